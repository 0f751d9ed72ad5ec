/*
 * Runs on the UI thread and reports the saved response through the listener's loader via
 * OnStatusChangeCallback, always passing request code 0.
 */
package plugin.fortumo;

class StatusCallbackRunnable implements Runnable
		{
			final StatusPreferenceListener outer;
			final BundlePaymentResponse response;

			StatusCallbackRunnable(StatusPreferenceListener outer, BundlePaymentResponse response)
			{
				this.outer = outer;
				this.response = response;
			}

			public void run()
			{
				outer.loader.OnStatusChangeCallback(response, 0);
			}
		}
