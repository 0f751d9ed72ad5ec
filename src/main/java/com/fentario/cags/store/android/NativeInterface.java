/*
 * Picks one IStore backend in init from the package prefix and forwards lifecycle, product,
 * purchase and restore calls to it; backends report back through purchaseResponse and
 * restoreResponse, which map state enums to native callbacks. Activity, Store and the reflected
 * startIntentSender are static and shared, and destroy clears them so init can run again. Helpers
 * parse URL query values, read activity meta-data and open store pages.
 */
package com.fentario.cags.store.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.lang.reflect.Method;

public class NativeInterface {
	public static Activity Activity = null;
	public static IStore Store = null;
	public static String StoreName;
	/**
	 * The Nook fields change only through setNookParameters; destroy leaves them in place.
	 */
	public static String NookServiceId;
	public static String NookAppSecret;
	public static String NookSecret;
	public static int NookIconId = 0;

	private static final Class[] START_INTENT_SENDER_SIG = new Class[] {
		IntentSender.class, Intent.class, int.class, int.class, int.class
	};

	private static Method startIntentSender = null;

	public static void init(Activity activity, String packagePrefix) {
		// A second init while a store exists only logs; the existing store, activity and name are
		// kept.
		if (Store != null) {
			Log.w("store", "[store] Unable to create Store Manager, '" + StoreName + "' already exists.");
		} else {
			Activity = activity;

		    try {
		        // getMethod finds only public methods; if the lookup fails the field stays null
		        // and buyPageIntentResponse falls back to PendingIntent.send.
		        startIntentSender = Activity.getClass().getMethod("startIntentSender", START_INTENT_SENDER_SIG);
		    } catch (SecurityException e) {
		    	Log.w("store", "[store] SecurityException occured on getting method startIntentSender.");
		    } catch (NoSuchMethodException e) {
		    	Log.w("store", "[store] NoSuchMethodException occured on getting method startIntentSender.");
		    }

			Log.i("store", "[store] Creating store for prefix: " + packagePrefix);
			StoreName = "";
			// The checks run in order and the first match wins, so a prefix containing both
			// ".amzn" and ".nook" takes the ".amzn" branch.
			if (packagePrefix.contains(".amzn")) {
				// Amazon
				StoreName = "Amazon Appstore";
				Store = new StoreAmazon();
			} else if (packagePrefix.contains(".nook")) {
				// Barnes & Noble
				StoreName = "Nook Shop";
				Store = new StoreNook();
			} else {
				// default to Google
				StoreName = "Google Play Store";
				Store = new StoreGooglePlay();
			}
			Log.i("store", "[store] Created store: " + StoreName);
		}
	}
	
	public static void destroy() {
		if (Store != null) {
			Store.destroy();

			Activity = null;
			Store = null;
			startIntentSender = null;
			StoreName = "";
		}
	}
	
	public static void onStart() {
		if (Store != null) {
			Store.onStart();
		}
	}
	
	public static void onResume() {
		if (Store != null) {
			Store.onResume();
		}
	}
	
	public static void setNookParameters(String serviceId, String appSecret, String secret, int iconId) {
		NookServiceId = serviceId;
		NookAppSecret = appSecret;
		NookSecret = secret;
		NookIconId = iconId;
	}
	
	public static void checkBillingSupportedResponse(boolean supported, String debugMessage) {
		Log.i("store", "[store] Store supported: " + (supported ? "yes; ": "no; ") + debugMessage);
	}
	
	public static boolean requestProductInfo(String productId) {
		// There is no null check, so calling this before init or after destroy throws
		// NullPointerException.
		return Store.requestProductInfo(productId);
	}
	
	public static boolean requestPurchase(String productId) {
		return Store.requestPurchase(productId);
	}
	
	public static boolean restorePurchases() {
		return Store.restorePurchases();
	}
	
	public static void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
	    if (startIntentSender != null) {
	    	// start through Activity.startIntentSender when available
	        try {
	            // The arguments are the sender and fill-in intent, then zero for flag mask, flag
	            // values and extra flags, boxed for invoke.
	            Object[] startIntentArgs = new Object[5];
	            startIntentArgs[0] = pendingIntent.getIntentSender();
	            startIntentArgs[1] = intent;
	            startIntentArgs[2] = 0;
	            startIntentArgs[3] = 0;
	            startIntentArgs[4] = 0;

	            startIntentSender.invoke(Activity, startIntentArgs);
	        } catch (Exception e) {
	        	Log.e("store", "[store] Error starting activity.", e);
	        }
	    } else {
	    	// otherwise send the pending intent directly
	        try {
	        	pendingIntent.send(Activity, 0, intent);
	        } catch (PendingIntent.CanceledException e) {
	        	Log.e("store", "[store] Error starting activity.", e);
	        }
	    }
	}
	
	public static void purchaseResponse(Constants.PurchaseState purchaseState, String productId) {
		purchaseResponse(purchaseState, productId, "");
	}
	
	public static void purchaseResponse(Constants.PurchaseState purchaseState, String productId, String errorMessage) {
		// Each listed state calls one native callback; only FAILED uses the error message, which
		// the short overload passes as empty.
		switch (purchaseState) {
			case COMPLETE:  onTransactionComplete(); break;
			case PURCHASED: onPurchaseComplete(productId); break;
			case CANCELED:  onPurchaseCanceled(productId); break;
			case REFUNDED:  onPurchaseRefunded(productId); break;
			case FAILED:    onPurchaseFailed(productId, errorMessage); break;
		}
	}
	
	public static void restoreResponse(Constants.RestoreState restoreState) {
		restoreResponse(restoreState, "");
	}
	
	public static void restoreResponse(Constants.RestoreState restoreState, String errorMessage) {
		switch (restoreState) {
			case COMPLETE: onRestoreComplete(); break;
			case ABORTED:  onRestoreCanceled(); break;
			case ERROR:    onRestoreFailed(errorMessage); break;
		}
	}
	
	public static String getQueryParameter(String url, String parameter) {
			int index = url.indexOf('?');
			if (index == -1) {
				// no parameters
				return null;
			}

			String query = url.substring(index + 1);

			// The key is percent-encoded so it matches the encoded form in the query, and the
			// value is decoded before it is returned.
			final String encodedKey = Uri.encode(parameter, null);
			int encodedKeyLength = encodedKey.length();
			for (int start = 0, end = (query.length() - (encodedKeyLength + 1)); start <= end;) {
				int nameStart = query.indexOf(encodedKey, start);
				if (nameStart == -1) {
					// not found
					return null;
				}
	
				int valueStart = nameStart + encodedKeyLength;
				if (valueStart >= query.length()) {
					// reach end of query
					return null;
				}
	
				// A match counts only when followed by "=" and preceded by the query start or "&",
				// so longer names containing the key are skipped.
				if (query.charAt(valueStart) != '=') {
					// partial
					start = valueStart + 1;
					continue;
				}
	
				if (nameStart != 0 && query.charAt(nameStart - 1) != '&') {
					// partial
					start = valueStart + 1;
					continue;
				}
	
				int nameEnd = query.indexOf('&', valueStart);
				// The last parameter runs to the end of the query; a trailing "b=" returns an
				// empty string, not null.
				if (nameEnd == -1) {
					nameEnd = query.length();
				}

				return Uri.decode(query.substring(valueStart + 1, nameEnd));
			}

			return null;
	}
	
	public static String getMetaDataString(String key) {
		String value = null;
		try {
			// Reads meta-data declared for the component of the activity's current intent; each
			// missing step logs and leaves the result null.
			ActivityInfo ai = Activity.getPackageManager().getActivityInfo(Activity.getIntent().getComponent(), PackageManager.GET_META_DATA);
			if (ai.metaData != null) {
				Object checkValue = ai.metaData.get(key);
				if (checkValue != null) {
					value = checkValue.toString();
				} else {
					Log.e("store", "[store] Could not find key: " + key);
				}
			} else {
				Log.e("store", "[store] Could not find metadata for key: " + key);
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("store", "[store] NameNotFoundException for: " + key);
		}
		return value;
	}
	
	public static boolean startIntentForUrl(String url) {
		Uri uri = Uri.parse(url);

		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		String ean = getEan();
		// With a non-empty EAN the VIEW intent gets an action built from the URL host, no data,
		// and the EAN extra; host "details" gives action "com.bn.sdk.shop.details".
		if (ean != null && !ean.isEmpty()) {
			intent.setAction("com.bn.sdk.shop." + uri.getHost());
			intent.setData(null);
			intent.putExtra("product_details_ean", ean);
		}
		// startActivity throws ActivityNotFoundException when nothing handles the intent;
		// otherwise the result is true.
		Activity.startActivity(intent);
		return true;
	}

	public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Store != null) {
			return Store.onActivityResult(requestCode, resultCode, data);
		} else {
			return false;
		}
	}

	/**
	 * getEan is supplied by native code; the remaining native methods receive results from
	 * purchaseResponse and restoreResponse.
	 */
	public static native String  getEan();
	public static native void    onTransactionComplete();
	public static native void    onPurchaseComplete(String productId);
	public static native void    onPurchaseCanceled(String productId);
	public static native void    onPurchaseFailed(String productId, String errorMessage);
	public static native void    onPurchaseRefunded(String productId);
	public static native void    onRestoreComplete();
	public static native void    onRestoreCanceled();
	public static native void    onRestoreFailed(String errorMessage);
}
