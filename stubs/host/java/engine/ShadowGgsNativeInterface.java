// Engine stand-in: the natives of the Play Games bridge (see AprilEngine).
package engine;

import com.fentario.cags.android.ggs.NativeInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = NativeInterface.class, isInAndroidSdk = false)
public class ShadowGgsNativeInterface {
    @Implementation
    protected static void onAchievementsReceived(String[] names, float[] percents) {
        AprilEngine.record("onAchievementsReceived", names, percents);
    }

    @Implementation
    protected static void onAchievementsReceiveFailed() {
        AprilEngine.record("onAchievementsReceiveFailed");
    }

    @Implementation
    protected static void onAchievementSent() {
        AprilEngine.record("onAchievementSent");
    }

    @Implementation
    protected static void onAchievementSendFailed() {
        AprilEngine.record("onAchievementSendFailed");
    }

    @Implementation
    protected static void onConnectionFailed(String description) {
        AprilEngine.record("onConnectionFailed", description);
    }

    @Implementation
    protected static void onConnected() {
        AprilEngine.record("onConnected");
    }

    @Implementation
    protected static void onDisconnected() {
        AprilEngine.record("onDisconnected");
    }
}
