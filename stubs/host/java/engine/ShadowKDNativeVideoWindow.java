// Engine stand-in: the natives of KDNativeVideoWindow (see KDEngine).
package engine;

import com.g5e.KDNativeVideoWindow;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(value = KDNativeVideoWindow.class, isInAndroidSdk = false)
public class ShadowKDNativeVideoWindow extends ShadowSurfaceView {
    @Implementation
    protected static void kdHandleError(int nativeHandle) {
        KDEngine.record("kdHandleError", nativeHandle);
    }

    @Implementation
    protected static void kdHandlePlaybackFinished(int nativeHandle) {
        KDEngine.record("kdHandlePlaybackFinished", nativeHandle);
    }
}
