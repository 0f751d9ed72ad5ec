// Engine stand-in: plays an April game's native side for the CAGS bridges under Robolectric. Its
// shadows record every native call with its arguments and keep what a game keeps between
// launches: the Facebook token, its expiry and the user's name, and the game's Nook EAN.
package engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AprilEngine {
    /** Each native call as "name[arg, ...]", in order. */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    /** What getTokenData answers: token, expiry and user name. */
    public static final String[] tokenData = new String[3];
    /** The EAN of the game in the Nook shop, which getEan answers; null where it has none. */
    public static String ean;

    public static void record(String name, Object... args) {
        String call = name + Arrays.deepToString(args);
        calls.add(call);
        System.out.println("native <- " + call);
    }

    public static void reset() {
        calls.clear();
        Arrays.fill(tokenData, null);
        ean = null;
    }
}
