// Engine stand-in: the natives of the store bridge (see AprilEngine). getEan answers the EAN that
// native holds.
package engine;

import com.fentario.cags.store.android.NativeInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = NativeInterface.class, isInAndroidSdk = false)
public class ShadowStoreNativeInterface {
    @Implementation
    protected static String getEan() {
        // AprilStart.store sets this before each store's init: a fixed EAN for the .nook prefix,
        // null for the others.
        return AprilEngine.ean;
    }

    @Implementation
    protected static void onTransactionComplete() {
        AprilEngine.record("onTransactionComplete");
    }

    @Implementation
    protected static void onPurchaseComplete(String productId) {
        AprilEngine.record("onPurchaseComplete", productId);
    }

    @Implementation
    protected static void onPurchaseCanceled(String productId) {
        AprilEngine.record("onPurchaseCanceled", productId);
    }

    @Implementation
    protected static void onPurchaseFailed(String productId, String errorMessage) {
        AprilEngine.record("onPurchaseFailed", productId, errorMessage);
    }

    @Implementation
    protected static void onPurchaseRefunded(String productId) {
        AprilEngine.record("onPurchaseRefunded", productId);
    }

    @Implementation
    protected static void onRestoreComplete() {
        AprilEngine.record("onRestoreComplete");
    }

    @Implementation
    protected static void onRestoreCanceled() {
        AprilEngine.record("onRestoreCanceled");
    }

    @Implementation
    protected static void onRestoreFailed(String errorMessage) {
        AprilEngine.record("onRestoreFailed", errorMessage);
    }
}
