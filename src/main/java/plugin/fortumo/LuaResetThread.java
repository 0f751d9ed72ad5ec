/*
 * Background thread that waits about one second, then clears the loader's paymentInProgress flag;
 * an interrupt only ends the wait early.
 */
package plugin.fortumo;

class LuaResetThread extends Thread
	{
		final LuaLoader loader;

		LuaResetThread(LuaLoader loader)
		{
			super();

			this.loader = loader;
		}

		public void run()
		{
			try
			{
				Thread.sleep(1000);
			} catch (InterruptedException e)
			{
			}

			loader.paymentInProgress = false;
		}
	}
