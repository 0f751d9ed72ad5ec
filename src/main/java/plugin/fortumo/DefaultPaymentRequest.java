/*
 * Builds an fa with constructor arguments null, null and 2000, keeping a reference to the loader.
 */
package plugin.fortumo;

import com.fortumo.android.fa;

class DefaultPaymentRequest extends fa
	{
		final S3ELoader loader;

		public DefaultPaymentRequest(S3ELoader loader)
		{
			super(null, null, 2000);
			this.loader = loader;
		}
	}
