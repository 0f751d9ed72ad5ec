/*
 * Base listener for async Graph requests: onComplete does nothing until a subclass overrides it,
 * and each failure callback forwards the exception's localized message to the native onError
 * callback, ignoring the request state.
 */
package com.fentario.cags.fb.android;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

class FacebookRequestListener implements AsyncFacebookRunner.RequestListener {
	public void onComplete(String response, Object state) {}

	public void onIOException(IOException e, Object state) {
		NativeInterface.onError(e.getLocalizedMessage());
	}

	public void onFileNotFoundException(FileNotFoundException e, Object state) {
		NativeInterface.onError(e.getLocalizedMessage());
	}

	public void onMalformedURLException(MalformedURLException e, Object state) {
		NativeInterface.onError(e.getLocalizedMessage());
	}

	public void onFacebookError(FacebookError e, Object state) {
		NativeInterface.onError(e.getLocalizedMessage());
	}
}
