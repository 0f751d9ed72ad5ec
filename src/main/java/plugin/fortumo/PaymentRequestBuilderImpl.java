/*
 * PaymentRequestBuilder subclass that only adds a reference to the S3ELoader; building behavior is
 * inherited unchanged.
 */
package plugin.fortumo;

import com.fortumo.android.PaymentRequestBuilder;

class PaymentRequestBuilderImpl extends PaymentRequestBuilder
	{
		final S3ELoader loader;

		PaymentRequestBuilderImpl(S3ELoader loader)
		{
			super();
			this.loader = loader;
		}
	}
