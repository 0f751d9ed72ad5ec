// Engine stand-in: the natives of KDNativeActivity (see KDEngine).
package engine;

import com.g5e.KDNativeActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(value = KDNativeActivity.class, isInAndroidSdk = false)
public class ShadowKDNativeActivity extends ShadowActivity {
    @RealObject
    private KDNativeActivity activity;

    /**
     * What a game does first: it makes its window through the context and realizes it.
     */
    @Implementation
    protected void onCreateNative(String[] args) {
        KDEngine.record("onCreateNative", (Object)args);
        Object context = ReflectionHelpers.getField(activity, "m_NativeContext");
        ClassParameter<Integer> handle = ClassParameter.from(int.class, KDEngine.newHandle());
        Object window = ReflectionHelpers.callInstanceMethod(context,
                KDEngine.webMainWindow ? "kdCreateWebWindow" : "kdCreateWindow", handle);
        ReflectionHelpers.callInstanceMethod(window, "realize");
    }

    @Implementation
    protected void onDestroyNative() {
        KDEngine.record("onDestroyNative");
    }

    @Implementation
    protected void onPauseNative() {
        KDEngine.record("onPauseNative");
    }

    @Implementation
    protected void onResumeNative() {
        KDEngine.record("onResumeNative");
    }

    @Implementation
    protected void onLowMemNative() {
        KDEngine.record("onLowMemNative");
    }
}
