// Engine stand-in: the natives of the Facebook bridge (see AprilEngine). The game keeps the token
// and expiry of onLogin and the name of setUsername, answers them in getTokenData, and forgets
// them on onLogout.
package engine;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.fentario.cags.fb.android.NativeInterface", isInAndroidSdk = false)
public class ShadowFbNativeInterface {
    @Implementation
    protected static String[] getTokenData() {
        return AprilEngine.tokenData.clone();
    }

    @Implementation
    protected static void setUsername(String value) {
        AprilEngine.record("setUsername", value);
        AprilEngine.tokenData[2] = value;
    }

    @Implementation
    protected static void onLogin(String token, String expire) {
        AprilEngine.record("onLogin", token, expire);
        AprilEngine.tokenData[0] = token;
        AprilEngine.tokenData[1] = expire;
    }

    @Implementation
    protected static void onLoginFail(boolean cancelled) {
        AprilEngine.record("onLoginFail", cancelled);
    }

    @Implementation
    protected static void onLogout() {
        AprilEngine.record("onLogout");
        Arrays.fill(AprilEngine.tokenData, null);
    }

    @Implementation
    protected static void onError(String errorString) {
        AprilEngine.record("onError", errorString);
    }

    @Implementation
    protected static void onFeedDialogComplete() {
        AprilEngine.record("onFeedDialogComplete");
    }

    @Implementation
    protected static void onFeedDialogCancel() {
        AprilEngine.record("onFeedDialogCancel");
    }
}
