// Stand-in for the Facebook Android SDK, a sign-in service: an error of a Facebook dialog.
package com.facebook.android;

public class DialogError extends Throwable {
    public DialogError(String message) {
        super(message);
    }
}
