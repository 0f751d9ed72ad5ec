// Engine stand-in: the natives of KDNativeContext (see KDEngine).
package engine;

import android.os.ParcelFileDescriptor;

import com.g5e.KDNativeContext;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = KDNativeContext.class, isInAndroidSdk = false)
public class ShadowKDNativeContext {
    @Implementation
    protected void kdInitNative() {
        KDEngine.record("kdInitNative");
    }

    @Implementation
    protected void kdShutdownNative() {
        KDEngine.record("kdShutdownNative");
    }

    @Implementation
    protected void kdShowMessageNative(int choice) {
        KDEngine.record("kdShowMessageNative", choice);
    }

    @Implementation
    protected int kdSetenvNative(String name, String text) {
        KDEngine.record("kdSetenvNative", name, text);
        KDEngine.env.put(name, text);
        return 0;
    }

    /**
     * Opens the file that native's asset system holds for path, whole; -1 for any other path.
     */
    @Implementation
    protected int kdOpenAssetFd(String path, long[] offsetAndLength) throws IOException {
        KDEngine.record("kdOpenAssetFd", path);
        File file = KDEngine.assets.get(path);
        if (file == null) {
            return -1;
        }
        offsetAndLength[0] = 0;
        offsetAndLength[1] = file.length();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).detachFd();
    }

    @Implementation
    protected static void dispatchInvoke(int context, int fn) {
        KDEngine.record("dispatchInvoke", context, fn);
    }
}
