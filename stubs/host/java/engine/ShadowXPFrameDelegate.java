// Engine stand-in: the native of XPFrameDelegate (see KDEngine).
package engine;

import com.g5e.XPFrameDelegate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = XPFrameDelegate.class, isInAndroidSdk = false)
public class ShadowXPFrameDelegate {
    @Implementation
    protected void onEvent(String offerId, int eventId, String eventData) {
        KDEngine.record("onEvent", offerId, eventId, eventData);
    }
}
