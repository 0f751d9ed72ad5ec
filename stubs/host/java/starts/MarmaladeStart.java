// Start of a Marmalade game that uses the Fortumo extension, under Robolectric: makes the calls that
// Marmalade's native code makes on S3ELoader and prints each OnStatusChangeCallback that native
// gets. The payment screen is the Fortumo stand-in's, which bills nothing.
package starts;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.fortumo.android.PaymentActivity;
import com.fortumo.android.ex;
import com.ideaworks3d.marmalade.LoaderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import engine.ShadowS3ELoader;
import plugin.fortumo.S3ELoader;

@RunWith(RobolectricTestRunner.class)
public class MarmaladeStart {
    private S3ELoader loader;
    private int printed;

    @Test
    public void start() throws Exception {
        // The merchant's service, as set up on Fortumo's side.
        ex.addService("service-1", "secret-1");
        LoaderActivity game = Robolectric.buildActivity(LoaderActivity.class).setup().get();
        loader = new S3ELoader();
        loader.setLoggingEnabled(true);

        Object service = loader.service_request_create();
        loader.service_request_setService(service, "service-1", "secret-1");
        loader.service_request_setTimeout(service, 3000);
        loader.findService(service, 11);
        loader.service_request_delete(service);
        idle();

        Object payment = loader.payment_request_create();
        loader.payment_request_setService(payment, "service-1", "secret-1");
        loader.payment_request_setConsumable(payment, false);
        loader.payment_request_setProductName(payment, "gold_pack");
        loader.payment_request_setDisplayString(payment, "1000 gold");
        loader.payment_request_setPriceAmount(payment, "0.99");
        loader.payment_request_setPriceCurrency(payment, "EUR");
        loader.payment_request_setCreditsMultiplier(payment, 2);
        loader.payment_request_setIcon(payment, 7);
        System.out.println("makePayment: " + loader.makePayment(payment));
        System.out.println("makePayment again: " + loader.makePayment(payment));

        Intent screen = shadowOf(game).getNextStartedActivityForResult().intent;
        System.out.println("payment screen: " + screen.getComponent().getClassName());
        // Robolectric only records the payment screen; it is built and destroyed here with no user
        // input, and its result never reaches the loader.
        Robolectric.buildActivity(PaymentActivity.class, screen).setup().destroy();
        idle();

        loader.findPayment(payment, 12);
        // Polls up to 40 times at 50 ms, about 2 seconds, stopping once four callbacks have come;
        // the main looper runs only inside idle.
        for (int i = 0; i < 40 && ShadowS3ELoader.callbacks.size() < 4; ++i) {
            Thread.sleep(50);
            idle();
        }
        loader.payment_request_delete(payment);
        System.out.println("terminate: " + loader.terminate());
    }

    /**
     * Runs what the main looper holds, which it never runs by itself under Robolectric, then
     * prints each callback not yet printed, once.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (; printed < ShadowS3ELoader.callbacks.size(); ++printed) {
            Object response = ShadowS3ELoader.callbacks.get(printed)[0];
            int status = (Integer)ShadowS3ELoader.callbacks.get(printed)[1];
            if (response.getClass().getSimpleName().equals("PaymentStatusInfo")) {
                System.out.println("  service " + loader.service_response_getServiceId(response)
                        + ": status " + loader.service_response_getServiceStatus(response) + " (reference " + status + ")");
            } else {
                System.out.println("  payment " + loader.payment_response_getMessageId(response)
                        + ": billing status " + loader.payment_response_getBillingStatus(response)
                        + ", product " + loader.payment_response_getProductName(response)
                        + ", service " + loader.payment_response_getServiceId(response)
                        + ", price " + loader.payment_response_getPriceAmount(response)
                        + " " + loader.payment_response_getPriceCurrency(response)
                        + ", credits " + loader.payment_response_getCreditAmount(response)
                        + " " + loader.payment_response_getCreditName(response)
                        + ", code " + loader.payment_response_getPaymentCode(response)
                        + ", user " + loader.payment_response_getUserId(response)
                        + ", sku " + loader.payment_response_getSku(response) + " (status " + status + ")");
                loader.payment_response_delete(response);
            }
        }
    }
}
