/*
 * Runs on the UI thread, wraps the captured service id and status in a PaymentStatusInfo and
 * reports it to the loader with the parent's request code.
 */
package plugin.fortumo;

class BillingCallbackRunnable implements Runnable
	{
		final BillingCallback parent;
		final String serviceId;
		final int status;

		BillingCallbackRunnable(BillingCallback parent, String serviceId, int status)
		{
			this.parent = parent;
			this.serviceId = serviceId;
			this.status = status;
		}

		public void run()
		{
			parent.loader.OnStatusChangeCallback(new PaymentStatusInfo(parent.loader, serviceId, status), parent.requestCode);
		}
	}
