/*
 * Fetches a non-consumable payment status on its own thread, then posts a ResultIntentRunnable to
 * the activity's UI thread. That runnable packs the status, product name, service id and app
 * secret into an Intent and reports it to the S3ELoader under listenerRef.
 */
package plugin.fortumo;

import com.fortumo.android.Fortumo;
import com.ideaworks3d.marmalade.LoaderActivity;

class NonConsumableStatusThread extends Thread
	{
		final S3ELoader loader;
		final String serviceId;
		final String appSecret;
		final String productName;
		final int listenerRef;

		NonConsumableStatusThread(S3ELoader loader, String serviceId, String appSecret, String productName, int listenerRef)
		{
			super();

			this.loader = loader;
			this.serviceId = serviceId;
			this.appSecret = appSecret;
			this.productName = productName;
			this.listenerRef = listenerRef;
		}

		public void run()
		{
			int status = Fortumo.getNonConsumablePaymentStatus(LoaderActivity.m_Activity, serviceId, appSecret, productName);
			LoaderActivity.m_Activity.runOnUiThread(new ResultIntentRunnable(this, status));
		}
	}
