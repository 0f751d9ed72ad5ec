/*
 * Contract for a store backend; the store NativeInterface forwards lifecycle, product, purchase,
 * restore and activity-result calls to one instance.
 */
package com.fentario.cags.store.android;

import android.content.Intent;

public interface IStore {
	public void onStart();
	public void onResume();
	public void destroy();
	public boolean requestProductInfo(String id);
	public boolean requestPurchase(String id);
	public boolean restorePurchases();
	public boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
