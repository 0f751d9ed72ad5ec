// Stand-in for the Pushwoosh push SDK: registers the device and keeps the tags it was sent. Its
// answers arrive as the package's broadcasts, as Pushwoosh's do.
package com.arellomobile.android.push;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PushManager {
    /** When set, the next registration fails with this error. */
    public static String nextRegisterError;
    /** The tags sent, as the Pushwoosh server keeps them. */
    public static final Map<String, Object> tags = new HashMap<String, Object>();

    private final String applicationCode;

    public PushManager(Context context, String applicationCode, String projectId) {
        this.applicationCode = applicationCode;
    }

    /** Registers the device for the application's pushes. */
    public void onStartup(Context context) {
        Intent registered = new Intent(context.getPackageName() + ".com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION");
        if (nextRegisterError != null) {
            registered.putExtra("REGISTER_ERROR_EVENT", nextRegisterError);
            nextRegisterError = null;
        } else {
            registered.putExtra("REGISTER_EVENT", applicationCode + ":" + UUID.randomUUID());
        }
        context.sendBroadcast(registered);
    }

    public static void sendTagsFromUI(Context context, Map<String, Object> tagsToSend, Object callback) {
        // Unlike Pushwoosh, the callback is never called.
        tags.putAll(tagsToSend);
    }

    /** A push arriving for the package. */
    public static void deliverPush(Context context, String message) {
        context.sendBroadcast(new Intent(context.getPackageName() + ".action.PUSH_MESSAGE_RECEIVE")
                .putExtra("PUSH_RECEIVE_EVENT", message));
    }
}
