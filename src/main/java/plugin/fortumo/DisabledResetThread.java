/*
 * Background thread that waits about one second, then clears the loader's disabled flag; an
 * interrupt only shortens the wait.
 */
package plugin.fortumo;

class DisabledResetThread extends Thread
	{
		final S3ELoader loader;

		DisabledResetThread(S3ELoader loader)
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

			loader.disabled = false;
		}
	}
