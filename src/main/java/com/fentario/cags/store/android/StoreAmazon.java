/*
 * Connects the Amazon in-app purchasing observer callbacks to IStore and reports every outcome
 * through NativeInterface. The constructor registers a broadcast receiver and this observer, then
 * asks for the user id. The user-id callback starts a restore from the first offset. A purchase
 * records its product id in a pending list and under its request id. onPurchaseResponse finds the
 * product from the receipt SKU, or from that map when there is no receipt, and reports it only if
 * it is still pending. Restore responses report each receipt as purchased and page onward until
 * none remain.
 */
package com.fentario.cags.store.android;

import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.ResponseReceiver;
import com.fentario.cags.store.android.Constants.PurchaseState;
import com.fentario.cags.store.android.Constants.RestoreState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class StoreAmazon extends BasePurchasingObserver implements IStore {
	public static final String NAME = "Amazon Appstore";
	
	/**
	 * A response is forwarded only while its product is listed here. Duplicates are allowed: two
	 * requests for "x" add two entries, and each matching response removes one.
	 */
	private ArrayList<String> purchaseProductIds = new ArrayList<String>();
	private final ResponseReceiver responseReceiver = new ResponseReceiver();
	/**
	 * Maps request ids to product ids. It is read only when a purchase response carries no
	 * receipt.
	 */
	private final Map<String, String> requestIdToProductIdMap = new HashMap<String, String>();
	
	public StoreAmazon() {
		super(NativeInterface.Activity);
		
		// destroy unregisters this same instance, which is why it is kept in a final field.
		NativeInterface.Activity.registerReceiver(responseReceiver, new IntentFilter("com.amazon.inapp.purchasing.NOTIFY"));
		registerAsObserver();
		// The user-id response calls restorePurchases, so every construction begins a restore.
		requestUserId();
	}

	protected void registerAsObserver() {
		Log.w(NAME, "Registering as observer.");
		PurchasingManager.registerObserver( this );
	}

	protected void requestUserId() {
		Log.w(NAME, "Requesting User ID.");
		PurchasingManager.initiateGetUserIdRequest();
	}

	@Override
	public void destroy() {
		NativeInterface.Activity.unregisterReceiver(responseReceiver);
	}
	
	@Override
	public void onStart() {
	}
	
	@Override
	public void onResume() {}

	@Override
	public boolean requestProductInfo(String productId) {
		return false;
	}
	
	@Override
	public boolean requestPurchase(String productId) {
		// The id is listed before the request starts, so the response can be matched against it.
		purchaseProductIds.add(productId);
		String requestId = PurchasingManager.initiatePurchaseRequest(productId);
		requestIdToProductIdMap.put(requestId, productId);
		return true;
	}

	@Override
	public boolean restorePurchases() {
		PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
		return true;
	}
	
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		PurchaseState state;
		
		// ALREADY_ENTITLED counts as a purchase. Every other status becomes CANCELED, with no
		// FAILED distinction.
		switch (response.getPurchaseRequestStatus()) {
		case ALREADY_ENTITLED:
		case SUCCESSFUL:
			state = PurchaseState.PURCHASED;
			break;
		default:
			state = PurchaseState.CANCELED;
			break;
		}
	     
		// Without a receipt, fall back to the product id recorded for this request
		String productId = null;
		if (response.getReceipt() != null) {
			productId = response.getReceipt().getSku();
		} else {
			productId = requestIdToProductIdMap.get(response.getRequestId());
		}
	    Log.w(NAME, "onPurchaseResponse: " + state.toString());
	    // A null id, or one no longer pending, is dropped silently.
	    if (productId != null && purchaseProductIds.contains(productId)) {
	    	purchaseProductIds.remove(productId);
			NativeInterface.purchaseResponse(state, productId);
			// A successful purchase produces two reports: PURCHASED, then COMPLETE.
			if (state == PurchaseState.PURCHASED) {
				NativeInterface.purchaseResponse(PurchaseState.COMPLETE, productId);
			}
	    }
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		// A non-successful status skips the receipts and goes straight to the COMPLETE restore
		// report.
		if (response.getPurchaseUpdatesRequestStatus() == PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL) {
			for (Receipt receipt : response.getReceipts()) {
				Log.w(NAME, "onPurchaseUpdatesResponse: " + PurchaseState.PURCHASED.toString());
				NativeInterface.purchaseResponse(PurchaseState.PURCHASED, receipt.getSku());
			}
			
			// When more pages remain, the next page is requested from the returned offset.
			// Returning here means COMPLETE is sent only after the last page.
			if (response.isMore()) {
				PurchasingManager.initiatePurchaseUpdatesRequest(response.getOffset());
				return;
			}
		}

		NativeInterface.restoreResponse(RestoreState.COMPLETE);
	}

	@Override
	public void onGetUserIdResponse(GetUserIdResponse response) {
		// The response content is ignored; the response only triggers the restore.
		restorePurchases();
	}

	@Override
	public void onSdkAvailable(boolean isSandboxMode) {
		if (isSandboxMode) {
			Log.w(NAME, "sandbox mode");
		}
	}
}
