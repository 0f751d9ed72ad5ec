/*
 * Implements IStore on top of IabHelper. The constructor reads a public key from application
 * meta-data, builds the helper and starts its asynchronous setup. The setup callback sets running,
 * and until it succeeds, requestPurchase and restorePurchases return false without doing anything.
 * Both calls post their helper work to the UI thread. Each one translates the listener's response
 * code into NativeInterface purchase or restore reports. The activity result of a purchase flow
 * reaches the helper through onActivityResult.
 */
package com.fentario.cags.store.android;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.fentario.cags.store.android.Constants.PurchaseState;
import com.fentario.cags.store.android.Constants.RestoreState;
import com.fentario.cags.store.android.util.IabHelper;
import com.fentario.cags.store.android.util.IabResult;
import com.fentario.cags.store.android.util.Inventory;
import com.fentario.cags.store.android.util.Purchase;

import java.util.List;

import org.json.JSONObject;

public class StoreGooglePlay implements IStore {
	public static final String NAME = "Google Play Store";
	
	// request code for the purchase flow
    static final int RC_REQUEST = 1337;
	
	/**
	 * Set to null by destroy; onActivityResult checks for that.
	 */
	protected IabHelper helper = null;
	/**
	 * Written from the setup callback; it stays false if setup fails.
	 */
	protected boolean running = false;
	
	public StoreGooglePlay() {
		// Stays empty when neither meta-data source supplies a key. The helper is still created
		// with it, and an error is logged.
		String RSA_KEY = "";

		try {
			ApplicationInfo ai = NativeInterface.Activity.getPackageManager().getApplicationInfo(NativeInterface.Activity.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			if (bundle != null) {
				// Lookup order: a direct "RSA_KEY" entry first; otherwise a package-name +
				// ".STORE_CONFIG" entry holding JSON with an RSA_KEY field.
				Object keyObj = bundle.get("RSA_KEY");
				if (keyObj != null) {
					RSA_KEY = keyObj.toString();
				} else {
					keyObj = bundle.get(NativeInterface.Activity.getPackageName() + ".STORE_CONFIG");
					if (keyObj != null) {
						JSONObject json = new JSONObject(keyObj.toString());
						// org.json getString throws when the field is absent. The catch below then
						// logs and construction continues with the key still empty.
						String key = json.getString("RSA_KEY");
						if (key != null) RSA_KEY = key;
					}
				}
			}
			
			if (RSA_KEY.isEmpty()) {
				Log.e(NAME, "No RSA key specified! Use a <meta-data> tag within <application> with 'RSA_KEY' as name.");
			}
		} catch (Throwable t) {
			Log.e(NAME, t.getMessage());
			t.printStackTrace();
		}
		
		helper = new IabHelper(NativeInterface.Activity, RSA_KEY);
        helper.enableDebugLogging(true);
        
        // Setup finishes later, so requests made right after construction can still see running as
        // false.
        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
		         running = result.isSuccess();
				 if (!result.isSuccess()) {
		             Log.e(NAME, "Could not set up Store Manager: " + result);
		         }
			}
		});
	}

	@Override
	public void destroy() {
		if (helper != null) {
			helper.dispose();
			helper = null;
		}
	}
	
	@Override
	public void onStart() {
	}
	
	@Override
	public void onResume() {
	}

	@Override
	public boolean requestProductInfo(String productId) {
		return false;
	}
	
	@Override
	public boolean requestPurchase(final String productId) {
		if (!running) return false;
		
		NativeInterface.Activity.runOnUiThread(new Runnable() {
			public void run() {
				// On success the report uses the SKU from the returned purchase. Every other
				// branch uses the requested productId.
				helper.launchPurchaseFlow(NativeInterface.Activity, productId, RC_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {
					@Override
					public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
						switch (result.getResponse()) {
						case IabHelper.BILLING_RESPONSE_RESULT_OK:
							NativeInterface.purchaseResponse(PurchaseState.PURCHASED, purchase.getSku());
							NativeInterface.purchaseResponse(PurchaseState.COMPLETE, purchase.getSku());
							break;
						case IabHelper.IABHELPER_USER_CANCELLED:
							NativeInterface.purchaseResponse(PurchaseState.CANCELED, productId);
							break;
						case IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
							NativeInterface.purchaseResponse(PurchaseState.FAILED, productId, "Purchase failed: Billing API 3 not supported!");
							break;
						// An already-owned item is reported like a new purchase, PURCHASED then
						// COMPLETE, so the caller can unlock it.
						case IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
							NativeInterface.purchaseResponse(PurchaseState.PURCHASED, productId);
							NativeInterface.purchaseResponse(PurchaseState.COMPLETE, productId);
							break;
						default:
							NativeInterface.purchaseResponse(PurchaseState.FAILED, productId, "Purchase failed: " + result.toString());
						}
					}
				}, "");
			}
		});
		
		return true;
	}

	@Override
	public boolean restorePurchases() {
		if (!running) return false;
		
		NativeInterface.Activity.runOnUiThread(new Runnable() {
			public void run() {
				helper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
					@Override
					public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
						switch (result.getResponse()) {
						case IabHelper.BILLING_RESPONSE_RESULT_OK:
							// Every owned purchase is reported PURCHASED before the single
							// COMPLETE restore report.
							List<Purchase> purchaseList = inventory.getAllPurchases();
							for (Purchase purchase : purchaseList) {
								NativeInterface.purchaseResponse(PurchaseState.PURCHASED, purchase.getSku());
							}
							
							NativeInterface.restoreResponse(RestoreState.COMPLETE);
							break;
						// A cancellation becomes ABORTED, and every other non-OK code becomes
						// ERROR, both carrying the result text.
						case IabHelper.IABHELPER_USER_CANCELLED:
							NativeInterface.restoreResponse(RestoreState.ABORTED, "Restore aborted: " + result.toString());
							break;
						default:
							NativeInterface.restoreResponse(RestoreState.ERROR, "Restore failed: " + result.toString());
						}
					}
				});
			}
		});
		
		return true;
	}
	
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false once the helper is disposed, or when the helper does not claim this
		// result, so the caller can route it elsewhere.
		return helper != null && helper.handleActivityResult(requestCode, resultCode, data);
	}
}
