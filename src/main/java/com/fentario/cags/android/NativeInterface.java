/*
 * Supplies the app's Java-side helpers for a device identifier and for opening URLs.
 * getUniqueHardwareId returns the first non-empty value among the secure Android ID, Build.DEVICE,
 * Build.MODEL and Build.PRODUCT, and otherwise a fixed string. openUrl launches a view intent, or
 * a store-specific action for URLs with a special prefix. Both read the static Activity field of
 * the april NativeInterface.
 */
package com.fentario.cags.android;

import android.content.Intent;
import android.net.Uri;

public class NativeInterface {
	
	public static boolean ForceFullVersion = false;
	
	private static final String NookRateMePrefix = "nookapps://details?ean=";
	
	public static String getUniqueHardwareId() { // falls back through several device identifiers until one is available
        String s = "";
        if (s == null || s.isEmpty()) {
                // A failure at any step, such as a null Activity, is swallowed and leaves s
                // unchanged, so the next fallback is tried.
                try {
                s = android.provider.Settings.Secure.getString(
                        com.googlecode.april.android.NativeInterface.Activity.getContentResolver(), 
                        android.provider.Settings.Secure.ANDROID_ID);
                } catch (Throwable t) {
                
                }
        }
        if (s == null || s.isEmpty()) {
                try {
                s = android.os.Build.DEVICE;
                } catch (Throwable t) {
                
                }
        }
        if (s == null || s.isEmpty()) {
                try {
                s = android.os.Build.MODEL;
                } catch (Throwable t) {
                
                }
        }
        if (s == null || s.isEmpty()) {
                try {
                s = android.os.Build.PRODUCT;
                } catch (Throwable t) {
                
                }
        }
        if (s == null || s.isEmpty()) { // shouldn't get here, but just in case
                s = "android_unique_hardware_id";
        }
        return s;
	}
	
	public static void openUrl(String url){

        Uri uri =  Uri.parse(url);
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri); 
        
        // For a URL made of the prefix followed by 123, ean becomes 123 and uri.getHost() gives
        // details, so the action becomes com.bn.sdk.shop.details. String.replace removes every
        // occurrence of the prefix, not just the leading one.
        if (url.startsWith(NookRateMePrefix)) {
			String ean = url.replace(NookRateMePrefix, "");
			
			intent.setAction("com.bn.sdk.shop." + uri.getHost());
			// The data is cleared so the action is resolved only from the action name and the ean
			// extra.
			intent.setData(null);
			intent.putExtra("product_details_ean",ean);
        }

        com.googlecode.april.android.NativeInterface.Activity.startActivity(intent); 
	}
	
}
