/*
 * Runs on the UI thread and sends a FindServiceTask wrapping itself through the parent's
 * dispatcher, so the Lua listener is called later with the Corona runtime's Lua state.
 */
package plugin.fortumo;

class LuaCallbackRunnable implements Runnable
	{
		final LuaBillingCallback parent;
		final int status;
		final String serviceId;

		LuaCallbackRunnable(LuaBillingCallback parent, int status, String serviceId)
		{
			this.parent = parent;
			this.status = status;
			this.serviceId = serviceId;
		}

		public void run()
		{
			FindServiceTask task = new FindServiceTask(this);
			parent.dispatcher.send(task);
		}
	}
