/*
 * Snapshot of one payment result read from an extras Bundle, with every field final and set once.
 * LuaStatusPreferenceListener later reads its messageId and statusCode from the loader's pending
 * copy.
 */
package plugin.fortumo;

import android.os.Bundle;

class PaymentResultData
{
	final int statusCode;
	final String creditAmount;
	final String creditName;
	final String messageId;
	final String paymentCode;
	final String priceAmount;
	final String priceCurrency;
	final String productName;
	final String sku;
	final String serviceId;
	final String userId;

	PaymentResultData(Bundle extras)
	{
		// getInt yields 0 when billing_status is absent, and each absent string key yields null.
		statusCode = extras.getInt("billing_status");
		creditAmount = extras.getString("credit_amount");
		creditName = extras.getString("credit_name");
		messageId = extras.getString("message_id");
		paymentCode = extras.getString("payment_code");
		priceAmount = extras.getString("price_amount");
		priceCurrency = extras.getString("price_currency");
		productName = extras.getString("product_name");
		sku = extras.getString("sku");
		serviceId = extras.getString("service_id");
		userId = extras.getString("user_id");
	}
}
