/*
 * Runs on the UI thread and builds an Intent whose extras hold the fetched status plus the parent
 * thread's product name, service id and app secret. It then wraps that Intent in a
 * BundlePaymentResponse and hands it to the loader's OnStatusChangeCallback under the parent's
 * listenerRef.
 */
package plugin.fortumo;

import android.content.Intent;

class ResultIntentRunnable implements Runnable
	{
		final NonConsumableStatusThread parent;
		final int status;

		ResultIntentRunnable(NonConsumableStatusThread parent, int status)
		{
			this.parent = parent;
			this.status = status;
		}

		public void run()
		{
			Intent resultIntent = new Intent();
			resultIntent.putExtra("com.fortumo.android.result.BILLINGSTATUS", status);
			resultIntent.putExtra("com.fortumo.android.extra.PRODUCT_NAME", parent.productName);
			resultIntent.putExtra("com.fortumo.android.extra.SERVICE_ID", parent.serviceId);
			resultIntent.putExtra("com.fortumo.android.extra.APP_SECRET", parent.appSecret);
			BundlePaymentResponse response = new BundlePaymentResponse(parent.loader, resultIntent);
			parent.loader.OnStatusChangeCallback(response, parent.listenerRef);
		}
	}
