// Start of a Corona game that uses the Fortumo plugin, under Robolectric: the Corona stand-in runs
// a Lua script that requires the plugin and uses every function; the payment screen is the Fortumo
// stand-in's, which bills nothing. Prints what Lua prints.
package starts;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.ansca.corona.CoronaActivity;
import com.fortumo.android.PaymentActivity;
import com.fortumo.android.ex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CoronaStart {
    private static final String MAIN = String.join("\n",
            "local fortumo = require 'plugin.fortumo'",
            "print('VERSION', fortumo.VERSION)",
            "for _, name in ipairs({'BILLING_STATUS_NOT_SENT', 'BILLING_STATUS_PENDING', 'BILLING_STATUS_BILLED',",
            "    'BILLING_STATUS_FAILED', 'BILLING_STATUS_USE_ALTERNATIVE_METHOD', 'SERVICE_STATUS_UNKNOWN',",
            "    'SERVICE_STATUS_AVAILABLE', 'SERVICE_STATUS_UNAVAILABLE'}) do",
            "  print(name, fortumo[name])",
            "end",
            "fortumo.setLoggingEnabled(true)",
            "local request = fortumo.newPaymentRequest()",
            "request:setService('service-1', 'secret-1')",
            "request:setConsumable(false)",
            "request:setProductName('gold_pack')",
            "request:setDisplayString('1000 gold')",
            "request:setPriceAmount('0.99')",
            "request:setPriceCurrency('EUR')",
            "request:setCreditsMultiplier(2)",
            "request:setIcon(7)",
            "fortumo.findService({serviceId = 'service-1', appSecret = 'secret-1'}, function(event)",
            "  print('findService listener:', event.serviceId, event.serviceStatus)",
            "end)",
            "fortumo.setStatusChangeListener(function(event)",
            "  print('status change listener:', event.billingStatus, event.productName)",
            "end)",
            "fortumo.makePayment(request, function(event)",
            "  print('makePayment listener:', event.billingStatus, event.productName, event.serviceId,",
            "        event.priceAmount, event.priceCurrency, event.messageId)",
            "end)");

    private static final String LATER = String.join("\n",
            "local fortumo = require 'plugin.fortumo'",
            "fortumo.findPayment({serviceId = 'service-1', appSecret = 'secret-1', productName = 'gold_pack'}, function(event)",
            "  print('findPayment listener:', event.billingStatus, event.productName, event.serviceId)",
            "end)");

    @Test
    public void start() throws Exception {
        // The merchant's service, as set up on Fortumo's side.
        ex.addService("service-1", "secret-1");
        ActivityController<CoronaActivity> game = Robolectric.buildActivity(CoronaActivity.class).setup();
        game.get().getRuntime().run(MAIN, "main.lua");
        idle();

        // Robolectric only records the payment screen; it is built and destroyed here with no user
        // input, and its result never reaches the game.
        Intent payment = shadowOf(game.get()).getNextStartedActivityForResult().intent;
        System.out.println("payment screen: " + payment.getComponent().getClassName());
        Robolectric.buildActivity(PaymentActivity.class, payment).setup().destroy();
        idle();

        game.get().getRuntime().run(LATER, "later.lua");
        // Polls 40 times at 50 ms, about 2 seconds, running whatever reached the main looper
        // meanwhile, since it never runs by itself here.
        for (int i = 0; i < 40; ++i) {
            Thread.sleep(50);
            idle();
        }
        // Robolectric does not end activities itself, so the lifecycle is driven here.
        game.pause().stop().destroy();
        System.out.println("runtime exited: " + game.get().getRuntime().isExited());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
