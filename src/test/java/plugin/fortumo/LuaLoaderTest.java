/*
 * Runs the Fortumo plugin inside a Corona Lua runtime under Robolectric. startGame registers
 * service s1 with secret k1 through ex, starts the activity and loads a script that requires
 * plugin.fortumo. It defines record, a listener that appends "status:name" to the Lua table
 * events, which tests read back with eval. Payments open PaymentActivity for a result; openScreen
 * builds that screen from the started intent. Listener results arrive on the main looper, so tests
 * idle it before reading events.
 */
package plugin.fortumo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.ansca.corona.CoronaActivity;
import com.fortumo.android.Fortumo;
import com.fortumo.android.PaymentActivity;
import com.fortumo.android.ex;
import com.naef.jnlua.LuaState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
    /**
     * Lua table for a non-consumable purchase of "gold" from service s1.
     */
    private static final String REQUEST = "{serviceId = 's1', appSecret = 'k1', productName = 'gold', consumable = false}";
    private ActivityController<CoronaActivity> game;

    @Before
    public void startGame() {
        ex.addService("s1", "k1");
        game = Robolectric.buildActivity(CoronaActivity.class).setup();
        // record writes a billed gold payment as "2:gold"; service events use serviceStatus and
        // serviceId instead.
        run("fortumo = require 'plugin.fortumo'\n"
                + "events = {}\n"
                + "function record(e) events[#events + 1] = tostring(e.billingStatus or e.serviceStatus) .. ':'"
                + " .. tostring(e.productName or e.serviceId) end");
    }

    @After
    public void exitGame() {
        // The last test destroys the game itself, so teardown only runs here while it is still
        // alive.
        if (!game.get().isDestroyed()) {
            game.pause().stop().destroy();
        }
    }

    private void run(String lua) {
        game.get().getRuntime().run(lua, "test.lua");
    }

    /**
     * Evaluates "return expression" as a chunk with one result, reads it as a string and pops it,
     * leaving the Lua stack as it was. A nil result reads as null, which the polling loops rely
     * on.
     */
    private String eval(String expression) {
        LuaState L = game.get().getRuntime().getLuaState();
        L.load("return " + expression, "eval.lua");
        L.call(0, 1);
        String value = L.toString(-1);
        L.pop(1);
        return value;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The payment screen that makePayment opened, once it has answered; it closes on destroy. */
    private ActivityController<PaymentActivity> openScreen() {
        // Takes the next started-for-result intent, so each call opens the next payment screen;
        // the screen is only created, not destroyed.
        Intent screen = shadowOf(game.get()).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(PaymentActivity.class, screen).create();
    }

    @Test
    public void luaGamePaysThroughThePlugin() throws Exception {
        assertEquals("9.0", eval("fortumo.VERSION"));
        assertEquals("2", eval("fortumo.BILLING_STATUS_BILLED"));
        assertEquals("2", eval("fortumo.SERVICE_STATUS_UNAVAILABLE"));

        run("request = fortumo.newPaymentRequest()\n"
                + "request:setService('s1', 'k1') request:setProductName('gold') request:setConsumable(false)\n"
                + "request:setDisplayString('Gold') request:setPriceAmount('0.99') request:setPriceCurrency('EUR')\n"
                + "request:setCreditsMultiplier(2) request:setIcon(7)\n"
                + "fortumo.setLoggingEnabled(true)\n"
                + "fortumo.findService({serviceId = 's1', appSecret = 'k1'}, record)\n"
                + "fortumo.findService({serviceId = 's2', appSecret = 'k2'}, record)\n"
                + "fortumo.makePayment(request, record)");
        // Setters store their values as fields on the request table, here icon 7 and appSecret k1,
        // while the methods stay callable.
        assertEquals("7 function k1", eval("request.icon .. ' ' .. type(request.setIcon) .. ' ' .. request.appSecret"));
        Intent screen = shadowOf(game.get()).peekNextStartedActivityForResult().intent;
        // setConsumable(false) reaches the payment screen as product type 1.
        assertEquals(1, screen.getIntExtra("com.fortumo.android.extra.PRODUCT_TYPE", 0));
        // The next screen answers BILLED, and it is destroyed right after creation.
        PaymentActivity.answerNext(Fortumo.BILLING_STATUS_BILLED);
        openScreen().destroy(); // closed before its status arrives
        idle();
        // Known service s1 reports status 1, unknown s2 reports 2 (unavailable), and the gold
        // payment reports billed, 2.
        assertEquals("1:s1,2:s2,2:gold", eval("table.concat(events, ',')"));

        run("events = {} fortumo.findPayment(" + REQUEST + ", record)");
        // findPayment answers later, so this polls up to 100 times 20 ms, idling the main looper
        // each round, until events[1] is set.
        for (int i = 0; i < 100 && eval("events[1]") == null; ++i) {
            Thread.sleep(20);
            idle();
        }
        // The earlier billed purchase is found again as "2:gold".
        assertEquals("2:gold", eval("events[1]"));
    }

    @Test
    public void statusListenerHearsPaymentsWithoutTheirOwnListener() {
        // The status listener gets the payment's status, 3, as soon as the screen is created, even
        // though makePayment was given no listener.
        run("fortumo.setStatusChangeListener(record)\nfortumo.makePayment(" + REQUEST + ")");
        openScreen();
        idle();
        assertEquals("3:gold", eval("table.concat(events, ',')"));
    }

    @Test
    public void paymentListenerWaitsForTheScreenToClose() {
        run("fortumo.makePayment(" + REQUEST + ", record)");
        ActivityController<PaymentActivity> screen = openScreen();
        idle();
        // The payment's own listener hears nothing while its screen is open, and gets 3 only once
        // the screen is destroyed.
        assertEquals("", eval("table.concat(events, ',')"));
        screen.destroy();
        idle();
        assertEquals("3:gold", eval("table.concat(events, ',')"));
    }

    @Test
    public void secondPaymentWhileOneRunsIsIgnored() {
        run("fortumo.makePayment(" + REQUEST + ", record)\nfortumo.makePayment(" + REQUEST + ", record)");
        shadowOf(game.get()).getNextStartedActivityForResult();
        // The second makePayment, made while the first screen is pending, starts no second screen.
        assertNull(shadowOf(game.get()).getNextStartedActivityForResult());
    }

    @Test
    public void badArgumentsRaiseLuaErrors() {
        // try runs f in pcall and returns the error as a string; each check only asserts that the
        // message contains the expected text.
        run("function try(f, ...) local ok, err = pcall(f, ...) return tostring(err) end");
        assertTrue(eval("try(fortumo.makePayment, {consumable = false, serviceId = 's1', appSecret = 'k1'})")
                .contains("Payment is non-consumable but no valid product name was specified."));
        assertTrue(eval("try(fortumo.makePayment, {consumable = true, serviceId = 's1'})")
                .contains("serviceId and appSecret must be specified."));
        assertTrue(eval("try(fortumo.findService, {serviceId = 's1'})").contains("serviceId and appSecret cannot be empty."));
        assertTrue(eval("try(fortumo.findPayment, {serviceId = 's1', appSecret = 'k1', productName = '  '})")
                .contains("productName, serviceId and appSecret cannot be empty."));
        assertTrue(eval("try(fortumo.setLoggingEnabled, 'yes')").contains("boolean expected"));
        assertTrue(eval("try(fortumo.newPaymentRequest().setIcon, {}, 'big')").contains("number expected"));
        // None of the rejected calls opened a payment screen.
        assertNull(shadowOf(game.get()).getNextStartedActivityForResult());
    }

    @Test
    public void nonFunctionListenersAndExitingStopTheStatusEvents() {
        // Setting a non-function replaces the listener with none, so the closed screen reports
        // nothing.
        run("fortumo.setStatusChangeListener(record)\nfortumo.setStatusChangeListener('not a function')\n"
                + "fortumo.makePayment(" + REQUEST + ")");
        openScreen().destroy();
        idle();
        assertEquals("", eval("table.concat(events, ',')"));

        run("fortumo.setStatusChangeListener(record)");
        game.pause().stop().destroy();
        // With the game destroyed it cannot start a screen, so one is built by hand; closing it
        // still gives no status event.
        Intent screen = new Intent(game.get(), PaymentActivity.class).putExtra("com.fortumo.android.extra.PRODUCT_NAME", "gold");
        Robolectric.buildActivity(PaymentActivity.class, screen).create().destroy();
        idle();
        assertEquals("", eval("table.concat(events, ',')"));
    }
}
