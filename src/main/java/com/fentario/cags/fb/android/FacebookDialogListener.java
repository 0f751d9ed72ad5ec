package com.fentario.cags.fb.android;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

/**
 * Base dialog listener that forwards every failure's localized message to the native onError
 * callback; subclasses handle completion and cancelling.
 */
abstract class FacebookDialogListener implements Facebook.DialogListener {
	/**
	 * Both kinds of failure go to the same native callback, so native cannot tell a Facebook error
	 * from a dialog error.
	 */
	public void onFacebookError(FacebookError e) {
		NativeInterface.onError(e.getLocalizedMessage());
	}

	public void onError(DialogError e) {
		NativeInterface.onError(e.getLocalizedMessage());
	}
}
