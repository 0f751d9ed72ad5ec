package com.fentario.cags.fb.android;

/**
 * Request listener for requests whose answer does not matter; failures still reach native.
 */
class FacebookRequestListenerEmpty extends FacebookRequestListener {
}
