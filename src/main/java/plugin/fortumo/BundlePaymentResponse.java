package plugin.fortumo;

import android.content.Intent;
import android.os.Bundle;

import com.fortumo.android.PaymentResponse;

/**
 * This object is created when Marmalade receives payment status from the Fortumo Library. It
 * adds message_id to the PaymentResponse in Fortumo Library.
 * Message_id is used to also identify the payment in the Fortumo database.
 *
 */
class BundlePaymentResponse extends PaymentResponse
{
	final S3ELoader loader;

	BundlePaymentResponse(S3ELoader loader, Intent data)
	{
		super(data);
		this.loader = loader;
	}

	BundlePaymentResponse(S3ELoader loader, Bundle extras)
	{
		// Missing string keys come back null; a missing billing_status becomes 0.
		super();
		this.loader = loader;

		messageId = extras.getString("message_id");
		a(extras.getInt("billing_status"));
		f(extras.getString("credit_amount"));
		e(extras.getString("credit_name"));
		b(extras.getString("payment_code"));
		h(extras.getString("price_amount"));
		g(extras.getString("price_currency"));
		a(extras.getString("product_name"));
		d(extras.getString("service_id"));
		i(extras.getString("sku"));
		c(extras.getString("user_id"));

	}

	protected String messageId;

	public String getMessageId()
	{
		return this.messageId;
	}
}
