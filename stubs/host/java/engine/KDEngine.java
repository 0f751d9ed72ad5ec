// Engine stand-in: plays the KD game's native library "main" under Robolectric. Its shadows record
// every native call with its arguments, and answer from the state kept here: the environment it
// was given, the windows it made, the frames they drew, the URLs it takes over, the assets it opens.
package engine;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class KDEngine {
    /** Each native call as "name[arg, ...]", in order. */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    /** What kdSetenvNative gave it. */
    public static final Map<String, String> env = new HashMap<String, String>();
    /** Handles of the windows it made and has not seen destroyed. */
    public static final Set<Integer> windows = new HashSet<Integer>();
    /** Frames swapped, by window handle. */
    public static final Map<Integer, Integer> frames = new HashMap<Integer, Integer>();
    /** URLs that native loads itself in a web window. */
    public static final Set<String> takenUrls = new HashSet<String>();
    /** Files that native's asset system opens, by asset path. */
    public static final Map<String, File> assets = new HashMap<String, File>();
    /** Whether onCreateNative makes a web window, instead of a native window, its first window. */
    public static boolean webMainWindow;
    private static int lastHandle;

    public static void record(String name, Object... args) {
        String call = name + Arrays.deepToString(args);
        calls.add(call);
        System.out.println("native <- " + call);
    }

    public static int newHandle() {
        windows.add(++lastHandle);
        return lastHandle;
    }

    public static void drawFrame(int handle) {
        frames.put(handle, swapCount(handle) + 1);
    }

    static int swapCount(int handle) {
        return frames.containsKey(handle) ? frames.get(handle) : 0;
    }

    public static void reset() {
        calls.clear();
        env.clear();
        windows.clear();
        frames.clear();
        takenUrls.clear();
        assets.clear();
        webMainWindow = false;
        lastHandle = 0;
    }
}
