package plugin.fortumo;

import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;

/**
 * Decides on the UI thread whether a payment result goes to Lua now or is held until the payment
 * UI closes.
 */
class ResponseDispatchTask implements Runnable {

    ResponseDispatchTask( LuaLoader loader, boolean force, PaymentResultData response
                        , CoronaRuntimeTaskDispatcher dispatcher ) {
        this.loader   = loader;
        this.force    = force;
        this.response = response;
        this.dispatcher = dispatcher;
    }

    /**
     * With force, the held result is cleared and the current one is sent; otherwise, when a
     * payment listener exists, it replaces any earlier held result.
     */
    @Override
    public void run() {
        // This code is executed on UI thread and cannot perform lengthy operations.
        if( force || CoronaLua.REFNIL == loader.makePaymentRef ) {
            /** No payment listener is waiting or dispatch is forced: send the result now **/
            loader.pendingCallback = null;
            CompleteListenerTask task = new CompleteListenerTask( this );
            dispatcher.send( task );
        } else {
            /** A payment listener is waiting; store as pending **/
            loader.pendingCallback = response;
        }
    }

    final LuaLoader loader;
    final boolean    force;
    final PaymentResultData response;
    final CoronaRuntimeTaskDispatcher dispatcher;
};
