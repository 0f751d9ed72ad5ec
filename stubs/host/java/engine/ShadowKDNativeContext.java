// Engine stand-in: the natives of KDNativeContext (see KDEngine).
package engine;

import com.g5e.KDNativeContext;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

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
     * Opens the file that native's asset system holds for path, whole, and hands over its open descriptor;
     * -1 for any other path.
     */
    @Implementation
    protected int kdOpenAssetFd(String path, long[] offsetAndLength) throws IOException, ReflectiveOperationException {
        KDEngine.record("kdOpenAssetFd", path);
        File file = KDEngine.assets.get(path);
        if (file == null) {
            return -1;
        }
        offsetAndLength[0] = 0;
        offsetAndLength[1] = file.length();
        FileDescriptor descriptor = new FileInputStream(file).getFD();
        Method handOver = FileDescriptor.class.getDeclaredMethod("unregisterCleanup");
        handOver.setAccessible(true);
        handOver.invoke(descriptor); // the stream's cleaner no longer closes it: its new owner does
        Field fd = FileDescriptor.class.getDeclaredField("fd");
        fd.setAccessible(true);
        return fd.getInt(descriptor);
    }

    @Implementation
    protected static void dispatchInvoke(int context, int fn) {
        KDEngine.record("dispatchInvoke", context, fn);
    }
}
