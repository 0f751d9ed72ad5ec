/*
 * Drives the Marmalade Fortumo extension through S3ELoader's own request and response accessors.
 * Each callback to native lands in ShadowS3ELoader.callbacks as an argument array, the response
 * object first and a number second, and callbacks renders them as strings. startGame empties that
 * list, registers s1/k1 through ex, starts the loader activity and makes a fresh loader.
 */
package plugin.fortumo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.fortumo.android.Fortumo;
import com.fortumo.android.PaymentActivity;
import com.fortumo.android.ex;
import com.ideaworks3d.marmalade.LoaderActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import engine.ShadowS3ELoader;

@RunWith(RobolectricTestRunner.class)
public class S3ELoaderTest {
    private LoaderActivity game;
    private S3ELoader loader;

    @Before
    public void startGame() {
        ShadowS3ELoader.callbacks.clear();
        ex.addService("s1", "k1");
        game = Robolectric.buildActivity(LoaderActivity.class).setup().get();
        loader = new S3ELoader();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Non-consumable request for s1/k1; an empty product name is used to show such a request is
     * refused.
     */
    private Object request(String productName) {
        Object request = loader.payment_request_create();
        loader.payment_request_setService(request, "s1", "k1");
        loader.payment_request_setConsumable(request, false);
        loader.payment_request_setProductName(request, productName);
        return request;
    }

    /** Each callback native got, as "billing status/status" or "service:status/reference". */
    private List<String> callbacks() {
        List<String> result = new ArrayList<String>();
        for (Object[] callback : ShadowS3ELoader.callbacks) {
            result.add(callback[0] instanceof PaymentStatusInfo
                    ? loader.service_response_getServiceId(callback[0]) + ":" + loader.service_response_getServiceStatus(callback[0]) + "/" + callback[1]
                    : loader.payment_response_getBillingStatus(callback[0]) + "/" + callback[1]);
        }
        return result;
    }

    /**
     * Opens and destroys the next payment screen, then idles so its callbacks are delivered.
     */
    private void payScreen() {
        Intent screen = shadowOf(game).getNextStartedActivityForResult().intent;
        Robolectric.buildActivity(PaymentActivity.class, screen).create().destroy();
        idle();
    }

    @Test
    public void marmaladeGamePaysThroughTheExtension() throws Exception {
        Object service = loader.service_request_create();
        loader.service_request_setService(service, "s1", "k1");
        // The number 7 passed to findService returns as the callback's second element.
        loader.findService(service, 7);
        idle();
        assertEquals("[s1:1/7]", callbacks().toString());

        Object request = request("gold");
        PaymentActivity.answerNext(Fortumo.BILLING_STATUS_BILLED);
        // makePayment gives 0 when it starts a screen and -1 while one is still pending.
        assertEquals(0, loader.makePayment(request));
        assertEquals(-1, loader.makePayment(request));
        payScreen();
        // Callback 1 is the payment response: product gold, service s1, message id 1.
        Object response = ShadowS3ELoader.callbacks.get(1)[0];
        assertEquals("gold s1 1", loader.payment_response_getProductName(response) + " "
                + loader.payment_response_getServiceId(response) + " " + loader.payment_response_getMessageId(response));

        loader.findPayment(request, 9);
        // findPayment answers later, so this polls up to 100 times 20 ms until a third callback
        // arrives.
        for (int i = 0; i < 100 && ShadowS3ELoader.callbacks.size() < 3; ++i) {
            Thread.sleep(20);
            idle();
        }
        // The found payment is billed, 2, and carries the number 9 passed to findPayment.
        assertEquals("[s1:1/7, 2/0, 2/9]", callbacks().toString());
    }

    @Test
    public void statusBeforeTheScreenClosesIsReportedAgainOnClose() {
        loader.makePayment(request("gold"));
        Intent screen = shadowOf(game).getNextStartedActivityForResult().intent;
        ActivityController<PaymentActivity> payment =
                Robolectric.buildActivity(PaymentActivity.class, screen).create();
        idle();
        // A status received while the screen is open is sent with -1, then sent again with 0 when
        // the screen is destroyed.
        assertEquals("[3/-1]", callbacks().toString());
        payment.destroy();
        idle();
        assertEquals("[3/-1, 3/0]", callbacks().toString());
    }

    @Test
    public void badRequestsAreRefused() {
        // A non-consumable request without a product name, and a service request with no service,
        // both throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> loader.makePayment(request("")));
        assertThrows(IllegalArgumentException.class, () -> loader.findPayment(request(""), 1));
        assertThrows(IllegalArgumentException.class, () -> loader.findService(loader.service_request_create(), 1));
    }

    @Test
    public void terminateThenInitAgainStillHearsPayments() {
        loader.terminate();
        // A second terminate is tolerated, and after init the loader still delivers the closed
        // payment's status, 3 with 0.
        loader.terminate();
        loader.init();
        loader.makePayment(request("gold"));
        payScreen();
        assertEquals("[3/0]", callbacks().toString());
    }
}
