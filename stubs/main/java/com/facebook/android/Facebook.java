// Stand-in for the Facebook Android SDK, a sign-in service: a session, its login screen and its
// dialogs. The stand-in's server side is the map of sessions that its login screen opens.
package com.facebook.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps sessions in a static map in this process instead of on Facebook's servers, and shows its
 * own screens instead of Facebook's web dialogs.
 */
public class Facebook {
    public static final int DEFAULT_AUTH_ACTIVITY_CODE = 32665;
    /** The user's name by access token, "" for a user who gave none. */
    static final Map<String, String> sessions = new HashMap<String, String>();

    private final String appId;
    private String accessToken;
    private long accessExpires;
    private DialogListener authorizeListener;

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    public interface ServiceListener {
    }

    public Facebook(String appId) {
        this.appId = appId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    /** When the token expires, in milliseconds since 1970; 0 for never. */
    public long getAccessExpires() {
        return accessExpires;
    }

    public void setAccessExpires(long time) {
        accessExpires = time;
    }

    public boolean isSessionValid() {
        return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
    }

    /** Opens the login screen; authorizeCallback hands its result to the listener. */
    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        authorizeListener = listener;
        // Always starts LoginActivity, while the real SDK first tries single sign-on through an
        // installed Facebook app.
        activity.startActivityForResult(new Intent(activity, LoginActivity.class)
                .putExtra("client_id", appId)
                .putExtra("scope", TextUtils.join(",", permissions)), DEFAULT_AUTH_ACTIVITY_CODE);
    }

    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        if (requestCode != DEFAULT_AUTH_ACTIVITY_CODE || authorizeListener == null) {
            return;
        }
        DialogListener listener = authorizeListener;
        authorizeListener = null;
        String error = data == null ? null : data.getStringExtra("error");
        if (resultCode == Activity.RESULT_OK && error == null) {
            setAccessToken(data.getStringExtra("access_token"));
            setAccessExpires(System.currentTimeMillis() + 1000 * Long.parseLong(data.getStringExtra("expires_in")));
            listener.onComplete(data.getExtras());
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onFacebookError(new FacebookError(error));
        } else if (error != null) {
            listener.onError(new DialogError(error));
        } else {
            listener.onCancel();
        }
    }

    /** The stand-in's tokens need no refresh. */
    public boolean extendAccessTokenIfNeeded(Context context, ServiceListener listener) {
        return false;
    }

    /** Shows a dialog asking to post the parameters' name and description to the user's feed. */
    public void dialog(Context context, String action, final Bundle parameters, final DialogListener listener) {
        if (!isSessionValid()) {
            listener.onFacebookError(new FacebookError("An active access token must be used."));
            return;
        }
        final boolean[] answered = new boolean[1];
        // A plain AlertDialog replaces the web feed dialog; Share posts nothing and only builds a
        // post id from the access token.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(action)
                .setMessage(parameters.getString("name", "") + "\n" + parameters.getString("description", ""))
                .setPositiveButton("Share", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answered[0] = true;
                        Bundle values = new Bundle();
                        values.putString("post_id", accessToken + "_post");
                        listener.onComplete(values);
                    }
                })
                .setNegativeButton("Cancel", null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (!answered[0]) {
                            listener.onCancel();
                        }
                    }
                })
                .create();
        dialog.show();
    }
}
