// Engine stand-in: the natives of KDNativeWindow (see KDEngine). Input reaches a window that
// native made and has not seen destroyed.
package engine;

import com.g5e.KDNativeWindow;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(value = KDNativeWindow.class, isInAndroidSdk = false)
public class ShadowKDNativeWindow extends ShadowSurfaceView {
    @Implementation
    protected static void kdHandleSurfaceDestroyedNative(int handle) {
        KDEngine.record("kdHandleSurfaceDestroyedNative", handle);
        KDEngine.windows.remove(handle);
    }

    @Implementation
    protected static boolean kdHandlePointerEventNative(int handle, int pointerId, int action, float x, float y) {
        KDEngine.record("kdHandlePointerEventNative", handle, pointerId, action, x, y);
        return KDEngine.windows.contains(handle);
    }

    @Implementation
    protected static boolean kdHandleKeyEventNative(int handle, int action, int keyCode) {
        KDEngine.record("kdHandleKeyEventNative", handle, action, keyCode);
        return KDEngine.windows.contains(handle);
    }

    @Implementation
    protected static boolean kdHandleCharEventNative(int handle, int charCode) {
        KDEngine.record("kdHandleCharEventNative", handle, charCode);
        return KDEngine.windows.contains(handle);
    }

    @Implementation
    protected static int kdGetSwapCountNative(int handle) {
        return KDEngine.swapCount(handle);
    }
}
