/*
 * Method a copies the service id and status from its argument and posts a LuaCallbackRunnable to
 * the activity's UI thread. That runnable sends a FindServiceTask through the stored dispatcher,
 * which calls the Lua listener held at callbackRef.
 */
package plugin.fortumo;

import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.fortumo.android.fb;
import com.fortumo.android.fc;

class LuaBillingCallback implements fc
	{
		final LuaLoader loader;
		final int callbackRef;
		final CoronaRuntimeTaskDispatcher dispatcher;

		LuaBillingCallback(LuaLoader loader, int callbackRef, CoronaRuntimeTaskDispatcher dispatcher)
		{
			this.loader = loader;
			this.callbackRef = callbackRef;
			this.dispatcher = dispatcher;
		}

		public void a(fb paymentStatus)
		{
			final String serviceId = paymentStatus.b;
			final int status = paymentStatus.c;
			loader.activity.runOnUiThread(new LuaCallbackRunnable(this, status, serviceId));
		}
	}
