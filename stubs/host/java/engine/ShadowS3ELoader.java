// Marmalade engine stand-in: the native callback of the Fortumo extension's S3ELoader. It records
// each response that native gets, with its status.
package engine;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import plugin.fortumo.S3ELoader;

@Implements(value = S3ELoader.class, isInAndroidSdk = false)
public class ShadowS3ELoader {
    /** Each callback as {response, status}, in order. */
    public static final List<Object[]> callbacks = new ArrayList<Object[]>();

    @Implementation
    protected void OnStatusChangeCallback(Object response, int status) {
        callbacks.add(new Object[] {response, status});
        System.out.println("native <- OnStatusChangeCallback[" + response.getClass().getSimpleName() + ", " + status + "]");
    }
}
