package plugin.fortumo;

import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.fortumo.android.dr;
import com.naef.jnlua.LuaState;

/**
 * Calls the findPayment listener once; only status, product name and service id are known here, so
 * the other fields are null.
 */
class FindPaymentTask implements CoronaRuntimeTask
{
	final LuaStatusRunnable parent;

	FindPaymentTask(LuaStatusRunnable parent)
	{
		this.parent = parent;
	}
	
	public void executeUsing(CoronaRuntime runtime)
	{
		try
		{
			// Get the Corona runtime via this task's arguments.
			// This runtime instance has the already open/loaded Lua state for the Corona project.
			LuaState L = runtime.getLuaState();

			// If we were given a listener callback to call, then call that.
			if (parent.parent.callbackRef != CoronaLua.REFNIL)
			{
				L.rawGet(LuaState.REGISTRYINDEX, parent.parent.callbackRef);

				// Release the Lua listener from the Lua registry so that it can be GC'd.
				L.unref(LuaState.REGISTRYINDEX, parent.parent.callbackRef);

				// Push the fetched status information.
				parent.parent.loader.pushPaymentResponse(
						L,
						parent.status,
						null,
						null,
						null,
						null,
						null,
						null,
						parent.parent.productName,
						null,
						parent.parent.serviceId,
						null);

				// Call the Lua listener.
				L.call(1, 0);
			}
		}
		catch (Exception ex)
		{
			dr.b("findPayment", ex);
		}
	}
}
