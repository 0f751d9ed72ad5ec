/*
 * Runs Fortumo.getNonConsumablePaymentStatus on its own thread once started, then posts the
 * integer result to the UI thread in a LuaStatusRunnable. That runnable dispatches a
 * FindPaymentTask, which reads this thread's loader, callbackRef, productName and serviceId to
 * answer the Lua listener.
 */
package plugin.fortumo;

import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.fortumo.android.Fortumo;

class LuaNonConsumableThread extends Thread
{
	final LuaLoader loader;
	final String serviceId;
	final String appSecret;
	final String productName;
	final int callbackRef;
	final CoronaRuntimeTaskDispatcher dispatcher;

	LuaNonConsumableThread(LuaLoader loader, String serviceId, String appSecret, String productName, int callbackRef, CoronaRuntimeTaskDispatcher dispatcher)
	{
		super();

		this.loader = loader;
		this.serviceId = serviceId;
		this.appSecret = appSecret;
		this.productName = productName;
		this.callbackRef = callbackRef;
		this.dispatcher = dispatcher;
	}

	public void run()
	{
		int paymentStatus = Fortumo.getNonConsumablePaymentStatus(loader.activity, serviceId, appSecret, productName);
		loader.activity.runOnUiThread(new LuaStatusRunnable(this, paymentStatus));
	}
}
