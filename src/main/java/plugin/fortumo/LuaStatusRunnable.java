/*
 * Runs on the UI thread and sends a FindPaymentTask wrapping itself through the parent thread's
 * dispatcher, carrying the fetched status to the Lua listener.
 */
package plugin.fortumo;

class LuaStatusRunnable implements Runnable
{
	final LuaNonConsumableThread parent;
	final int status;

	LuaStatusRunnable(LuaNonConsumableThread parent, int status)
	{
		this.parent = parent;
		this.status = status;
	}

	public void run()
	{
		FindPaymentTask task = new FindPaymentTask(this);
		parent.dispatcher.send(task);
	}
}
