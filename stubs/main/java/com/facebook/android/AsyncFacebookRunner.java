// Stand-in for the Facebook Android SDK, a sign-in service: requests to the stand-in's server,
// answered on the main thread. "me" answers the logged-in user as JSON.
package com.facebook.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes no network call. The real runner calls its listeners from a worker thread, while this one
 * answers from the local session map.
 */
public class AsyncFacebookRunner {
    private final Facebook facebook;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface RequestListener {
        void onComplete(String response, Object state);

        void onIOException(IOException e, Object state);

        void onFileNotFoundException(FileNotFoundException e, Object state);

        void onMalformedURLException(MalformedURLException e, Object state);

        void onFacebookError(FacebookError e, Object state);
    }

    public AsyncFacebookRunner(Facebook facebook) {
        this.facebook = facebook;
    }

    public void request(final String graphPath, final RequestListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                String name = Facebook.sessions.get(facebook.getAccessToken());
                if (!facebook.isSessionValid() || name == null) {
                    listener.onFacebookError(new FacebookError("An active access token must be used."), null);
                } else if (!graphPath.equals("me")) {
                    listener.onFileNotFoundException(new FileNotFoundException(graphPath), null);
                } else {
                    try {
                        // The id is made from the token's hash, not a real user id, so it changes
                        // with each login.
                        JSONObject me = new JSONObject().put("id", Integer.toHexString(facebook.getAccessToken().hashCode()));
                        if (!name.isEmpty()) {
                            me.put("name", name);
                        }
                        listener.onComplete(me.toString(), null);
                    } catch (JSONException e) {
                        listener.onIOException(new IOException(e), null);
                    }
                }
            }
        });
    }

    /** Ends the session on the server and in the Facebook object. */
    public void logout(Context context, final RequestListener listener) {
        Facebook.sessions.remove(facebook.getAccessToken());
        facebook.setAccessToken(null);
        facebook.setAccessExpires(0);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete("true", null);
            }
        });
    }
}
