package plugin.fortumo;

import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.fortumo.android.dq;
import com.naef.jnlua.LuaState;

/**
 * Calls the makePayment listener if one is set, otherwise the status listener, then pushes the
 * response table.
 */
class CompleteListenerTask implements CoronaRuntimeTask
	{
		final ResponseDispatchTask task;

		CompleteListenerTask(ResponseDispatchTask task)
		{
			this.task = task;
		}

		public void executeUsing(CoronaRuntime runtime)
		{
			try {
				// Make sure that we dispatch either the status or complete callback.
				boolean dispatchCallback = false;

				// Get the Corona runtime via this task's arguments.
				// This runtime instance has the already open/loaded Lua state for the Corona project.
				LuaState L = runtime.getLuaState();

				// If we were given a listener callback to call on completion, then call that.
				if (task.loader.makePaymentRef != CoronaLua.REFNIL) {
					// The listener is pushed before it is unreferenced, so the call below still
					// reaches it.
					L.rawGet(LuaState.REGISTRYINDEX, task.loader.makePaymentRef);
					dq.b("CALLING COMPLETE LISTENER status=" + task.response.statusCode);
					dispatchCallback = true;

					// Release the Lua listener from the Lua registry so that it can be GC'd.
					if (task.loader.makePaymentRef != CoronaLua.REFNIL)
					{
						// The makePayment listener is one-shot and is cleared after it is fetched;
						// the status listener stays registered.
						L.unref(LuaState.REGISTRYINDEX, task.loader.makePaymentRef);
						task.loader.makePaymentRef = CoronaLua.REFNIL;
					}
				} else if (task.loader.callbackRef != CoronaLua.REFNIL) {
					dq.b("CALLING STATUS LISTENER status=" + task.response.statusCode);
					L.rawGet(LuaState.REGISTRYINDEX, task.loader.callbackRef);
					dispatchCallback = true;
				}

				// Once neither listener is left, payment broadcasts are no longer needed.
				if (task.loader.makePaymentRef == CoronaLua.REFNIL && task.loader.callbackRef == CoronaLua.REFNIL)
				{
					// No need to listen to changes in payments state anymore.
					task.loader.unregisterPaymentReceiver(L);
				}

				if (dispatchCallback) {
					task.loader.pushPaymentResponse(L, task.response.statusCode,
							task.response.creditAmount,					task.response.creditName,
							task.response.messageId,					task.response.paymentCode,
							task.response.priceAmount,					task.response.priceCurrency,
							task.response.productName,					task.response.sku,
							task.response.serviceId,					task.response.userId);

					// One argument, the table pushed just above, and no results.
					L.call(1,0);
				}
			}
			catch (Exception e) {
				// Any Lua or runtime error is logged here and not thrown to the dispatcher.
				e.printStackTrace();
			}
		}
	}
