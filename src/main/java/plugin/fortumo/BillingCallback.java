/*
 * Forwards a billing callback to the UI thread: method a copies the service id and status, then
 * queues a BillingCallbackRunnable that reports them to the loader.
 */
package plugin.fortumo;

import com.fortumo.android.fb;
import com.fortumo.android.fc;
import com.ideaworks3d.marmalade.LoaderActivity;

class BillingCallback implements fc
	{
		final S3ELoader loader;
		final int requestCode;

		BillingCallback(S3ELoader loader, int requestCode)
		{
			this.loader = loader;
			this.requestCode = requestCode;
		}

		public void a(fb paymentStatus)
		{
			final String serviceId = paymentStatus.b;
			final int status = paymentStatus.c;
			LoaderActivity.m_Activity.runOnUiThread(new BillingCallbackRunnable(this, serviceId, status));
		}
	}
