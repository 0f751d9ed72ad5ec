package com.fentario.cags.store.android.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Google Play reports it: its JSON purchase data and the signature over it.
 */
public class Purchase {
	private final String sku;

	Purchase(String purchaseData) throws JSONException {
		// Only productId is kept, and a missing key throws JSONException.
		sku = new JSONObject(purchaseData).getString("productId");
	}

	public String getSku() {
		return sku;
	}
}
