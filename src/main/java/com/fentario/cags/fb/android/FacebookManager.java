/*
 * Wraps the Facebook SDK for native code: the constructor restores a saved session, and login,
 * logout, username and feed dialog calls report their results through the fb NativeInterface
 * native callbacks. The instance stores itself in the static Manager field, which the static
 * lifecycle hooks at the bottom depend on. Authorize and dialog calls are posted to the activity's
 * UI thread, while Graph requests go through the async runner. LoggingIn stays true from the start
 * of login until one of its dialog callbacks fires.
 */
package com.fentario.cags.fb.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookManager {
	// globals
	public static FacebookManager Manager = null;
	
	// instance variables
	public Facebook Facebook = null;
	public AsyncFacebookRunner AsyncFacebook = null;
	public Activity Activity = null;
	public boolean LoggingIn = false;
	public Bundle Parameters = null;
	public String[] Permissions;
	
	/*
	 * methods called from java
	 */
	public FacebookManager(Activity activity, String appId, String[] permissions) {
		Log.w("fb_java", "Starting FacebookManager init");

		// store globals
		Manager = this;
        Permissions = permissions;
        Activity = activity;
        
        // create facebook object
        Log.w("fb_java", "creating Facebook class");
        Facebook = new Facebook(appId);
        
        // create AsyncFacebookRunner
		Log.w("fb_java", "creating AsyncFacebookRunner");
		AsyncFacebook = new AsyncFacebookRunner(Facebook);
		
		// check if user is currently logged in and has valid token
        LoggingIn = false;
		// The native side returns three strings: token, expiry as a decimal long, and saved
		// username; a non-numeric expiry makes parseLong throw out of the constructor.
		String[] tokenAndExpire = NativeInterface.getTokenData();
		if (tokenAndExpire[0] != null && tokenAndExpire[1] != null && tokenAndExpire[2] != null) {
			Facebook.setAccessToken(tokenAndExpire[0]);
			Facebook.setAccessExpires(Long.parseLong(tokenAndExpire[1]));
			// An expired restored token is still set on the SDK but counts as not logged in, so no
			// callback fires.
			if (isLoggedIn()) {
				// call onLogin callback
				NativeInterface.onLogin(tokenAndExpire[0], tokenAndExpire[1]);
				
				// update username
				if (tokenAndExpire[2] == null || tokenAndExpire[2].isEmpty()) {
					Activity.runOnUiThread(new Runnable() {
					    public void run() {
							requestUsername();
					    }
					});
				} else {
					NativeInterface.setUsername(tokenAndExpire[2]);
				}
			}
		}
		
		// done!
        Log.w("fb_java", "Java Facebook classes successfully created.");
	}
	
	public void login() {
		if (isLoggedIn()) {
			return;
		}
		
		// start authorization process
		LoggingIn = true;
		Activity.runOnUiThread(new Runnable() {
		    public void run() {
		    	Facebook.authorize(Activity, Permissions, new FacebookDialogListener() {
		    		// Every outcome clears LoggingIn first; success and cancel report to native
		    		// code directly, while the error cases defer to the base listener.
		    		@Override
		    		public void onComplete(Bundle values) {
		    			LoggingIn = false;
		    			NativeInterface.onLogin(Facebook.getAccessToken(), Long.toString(Facebook.getAccessExpires()));
		    			requestUsername();
		    		}
		    		
		    		@Override
		    		public void onCancel() {
		    			LoggingIn = false;
		    			NativeInterface.onLoginFail(true);
		    		}
		    		
		    		@Override
		    		public void onFacebookError(FacebookError e) {
		    			LoggingIn = false;
		    			super.onFacebookError(e);
		    		}
		    		
		    		@Override
		    		public void onError(DialogError e) {
		    			LoggingIn = false;
		    			super.onError(e);
		    		}
		    	});
		    }
		});
	}
	
	public void logout() {
	    // The logout request runs asynchronously with a listener that does nothing, and onLogout
	    // is reported at once without waiting for it.
	    AsyncFacebook.logout(Activity, new FacebookRequestListenerEmpty());
	    NativeInterface.onLogout();
	}
	
	public boolean isLoggedIn() {
		return Facebook.isSessionValid();
	}
	
	public void requestUsername() {
		AsyncFacebook.request("me", new FacebookRequestListener() {
			@Override
			public void onComplete(String response, Object state) {
				JSONObject object;
				try {
					object = new JSONObject(response);
					// A response without a "name" key throws JSONException, which is reported as
					// an error; transport failures go to the base listener's handlers.
					NativeInterface.setUsername(object.getString("name"));
				} catch (JSONException e) {
					NativeInterface.onError(e.getLocalizedMessage());
				}
			}
		});
	}
	
	public void showFeedDialog(final Bundle parameters) {
		// The runnable reads this field when it runs, not the argument, so a later call made
		// before it runs replaces the bundle.
		Parameters = parameters;
		Activity.runOnUiThread(new Runnable() {
			public void run() {
				Facebook.dialog(Activity, "feed", Parameters, new FacebookDialogListener() {
					public void onComplete(Bundle values) {
						NativeInterface.onFeedDialogComplete();
					}
					
					public void onCancel() {
						NativeInterface.onFeedDialogCancel();
					}
				});
			}
		});
	}
	
	/*
	 * static methods called from android system
	 */
	public static void onResume() {
		if (Manager != null) {
			Manager.Facebook.extendAccessTokenIfNeeded(Manager.Activity, null);
		}
	}
	
	public static void authorizeCallback(int requestCode, int resultCode, Intent data) {
		if (Manager != null) {
			// The host activity must pass its activity results here so the SDK can finish the
			// authorize flow started by login; with no instance the result is dropped.
			Manager.Facebook.authorizeCallback(requestCode, resultCode, data);
		}
	}
}
