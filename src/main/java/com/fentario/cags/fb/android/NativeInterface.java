/*
 * Static bridge between native code and the Facebook manager: the Java entry points forward to
 * FacebookManager.Manager, so init must run first or they throw NullPointerException. The native
 * methods are implemented on the C++ side and are called from FacebookManager to report results.
 */
package com.fentario.cags.fb.android;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

class NativeInterface {
	/*
	 * methods called from java
	 */
	public static void init(Activity activity, String appId, String[] permissions) {
		Log.w("fb_java", "Creating FacebookManager");
		FacebookManager.Manager = new FacebookManager(activity, appId, permissions);
	}

	public static void login() {
		FacebookManager.Manager.login();
	}
	
	public static void logout() {
		FacebookManager.Manager.logout();
	}
	
	public static boolean isLoggedIn() {
		return FacebookManager.Manager.isLoggedIn();
	}
	
	public static boolean isLoggingIn() {
		return FacebookManager.Manager.LoggingIn;
	}

	public static String getDeviceName() {
		return Build.MODEL;
	}
	
	public static void requestUsername() {
		FacebookManager.Manager.requestUsername();
	}
	
	public static void showFeedDialog(Object parameters) {
		// The argument must be a Bundle, otherwise the cast throws ClassCastException.
		FacebookManager.Manager.showFeedDialog((Bundle)parameters);
	}

	/*
	 * methods called from c++
	 */
	public static native String[] getTokenData();
	public static native void setUsername(String value);
	public static native void onLogin(String token, String expire);
	public static native void onLoginFail(boolean cancelled);
	public static native void onLogout();
	public static native void onError(String errorString);
	public static native void onFeedDialogComplete();
	public static native void onFeedDialogCancel();
}
