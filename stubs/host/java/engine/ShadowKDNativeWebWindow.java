// Engine stand-in: the natives of KDNativeWebWindow (see KDEngine).
package engine;

import com.g5e.KDNativeWebWindow;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(value = KDNativeWebWindow.class, isInAndroidSdk = false)
public class ShadowKDNativeWebWindow extends ShadowWebView {
    @Implementation
    protected static void kdHandlePageStarted(int nativeHandle) {
        KDEngine.record("kdHandlePageStarted", nativeHandle);
    }

    @Implementation
    protected static void kdHandlePageFinished(int nativeHandle) {
        KDEngine.record("kdHandlePageFinished", nativeHandle);
    }

    @Implementation
    protected static void kdHandleReceivedError(int nativeHandle) {
        KDEngine.record("kdHandleReceivedError", nativeHandle);
    }

    /**
     * Native loads the URLs it takes over itself; the web window loads the rest.
     */
    @Implementation
    protected static boolean kdHandleUrlLoad(int nativeHandle, String url) {
        KDEngine.record("kdHandleUrlLoad", nativeHandle, url);
        return KDEngine.takenUrls.contains(url);
    }
}
