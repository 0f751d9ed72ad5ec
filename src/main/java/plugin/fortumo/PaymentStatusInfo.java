/*
 * Subclass of fb whose constructor fills fields b and c from the given service id and status.
 */
package plugin.fortumo;

import com.fortumo.android.fb;

class PaymentStatusInfo extends fb
	{
		final S3ELoader loader;

		public PaymentStatusInfo(S3ELoader loader, String serviceId, int status)
		{
			super();
			this.loader = loader;
			this.b = serviceId;
			this.c = status;
		}
	}
