/*
 * Implements IStore with the Fortumo payment library. A purchase launches Fortumo's payment
 * activity, using service credentials and an icon from NativeInterface. Its result returns through
 * onActivityResult and is decoded by _checkResponse. A restore synchronously queries the stored
 * status of one product, package name + ".unlock", and passes it through the same _checkResponse.
 * The restoring flag, set by whichever of the two calls ran last, decides whether outcomes go out
 * as purchase or restore reports.
 */
package com.fentario.cags.store.android;

import android.app.Activity;
import android.content.Intent;

import com.fentario.cags.store.android.Constants.PurchaseState;
import com.fentario.cags.store.android.Constants.RestoreState;
import com.fortumo.android.Fortumo;
import com.fortumo.android.PaymentRequestBuilder;
import com.fortumo.android.PaymentResponse;

public class StoreNook implements IStore {
	public static final String NAME = "Nook Shop";
	protected static final int REQUEST_CODE = 13270554;
	
	/**
	 * Written by requestPurchase and restorePurchases; read by _checkResponse and
	 * onActivityResult.
	 */
	protected boolean restoring = false;
	
	public StoreNook() {}

	@Override
	public void destroy() {
	}
	
	@Override
	public void onStart() {
		// Payment broadcasts are enabled each time onStart runs.
		Fortumo.enablePaymentBroadcast(NativeInterface.Activity, "com.fentario.cags.android.store.PAYMENT_BROADCAST_PERMISSION");
        Fortumo.setLoggingEnabled(true);
	}
	
	@Override
	public void onResume() {
	}

	@Override
	public boolean requestProductInfo(String productId) {
		return false;
	}
	
	@Override
	public boolean requestPurchase(String productId) {
		restoring = false;

		PaymentRequestBuilder builder = new PaymentRequestBuilder();
		builder.setService(NativeInterface.NookServiceId, NativeInterface.NookAppSecret);
		builder.setProductName(productId);
		// Non-consumable, the same kind of status that restorePurchases queries.
		builder.setConsumable(false);
		builder.setIcon(NativeInterface.NookIconId);
		
		com.fortumo.android.PaymentRequest paymentRequest = builder.build();
		
		NativeInterface.Activity.startActivityForResult(paymentRequest.toIntent(NativeInterface.Activity), REQUEST_CODE);
		
		return true;
	}
	
	@Override
	public boolean restorePurchases() {
		restoring = true;
		
		// A restore checks only this single product id, whatever ids were purchased.
		String productId = NativeInterface.Activity.getPackageName() + ".unlock";
		
		int status = Fortumo.getNonConsumablePaymentStatus(NativeInterface.Activity, productId);
		_checkResponse(status, productId);
		
		return true;
	}

	// status 2: paid, status 1: still pending, anything else: failed
	protected void _checkResponse(int status, String productId) {
		// Status 1 reports nothing. Example: a restore with status 2 sends PURCHASED, then a
		// restore COMPLETE, not a purchase COMPLETE.
		switch (status) {
		default:
			if (!restoring) {
				NativeInterface.purchaseResponse(PurchaseState.FAILED, productId, "Purchase failed!");
			} else {
				NativeInterface.restoreResponse(RestoreState.ERROR, "Restore failed!");
			}
			break;
			
		case 2:
			NativeInterface.purchaseResponse(PurchaseState.PURCHASED, productId);
			if (!restoring) {
				NativeInterface.purchaseResponse(PurchaseState.COMPLETE, productId);
			} else {
				NativeInterface.restoreResponse(RestoreState.COMPLETE);
			}
			break;
			
		case 1:
			break;
		}
	}
	
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes return false so the caller can offer them to another handler.
		if (requestCode != REQUEST_CODE) return false;
		
		// With null data nothing is reported, yet true is still returned.
		if (data != null) {
			PaymentResponse paymentResponse = new PaymentResponse(data);
			
			String productId = paymentResponse.getProductName();
			if (resultCode == Activity.RESULT_OK) {
				_checkResponse(paymentResponse.getBillingStatus(), productId);
			} else if (!restoring) {
				NativeInterface.purchaseResponse(PurchaseState.CANCELED, productId);
			} else {
				NativeInterface.restoreResponse(RestoreState.ABORTED);
			}
		}

		return true;
	}
}
