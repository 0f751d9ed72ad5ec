/*
 * Sets up push notifications through PushManager for the activity held in
 * com.googlecode.april.android.NativeInterface.Activity, which must be set before onCreate. A null
 * pushManager means push is off: onCreate leaves it null after any failure, and every other method
 * except the receiver helpers checks it first. Registration events that arrive by broadcast, by
 * new intent or in the launch intent go through checkMessage, which shows a toast and then strips
 * one event extra from the activity's current intent.
 */
package com.fentario.cags.push.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.Toast;

import com.arellomobile.android.push.BasePushMessageReceiver;
import com.arellomobile.android.push.PushManager;
import com.arellomobile.android.push.utils.RegisterBroadcastReceiver;

import java.util.HashMap;
import java.util.Map;

public class NativeInterface {
	protected static PushManager pushManager = null;
	protected static BroadcastReceiver broadcastReceiver = new RegisterBroadcastReceiver() {
		@Override
		public void onRegisterActionReceive(Context context, Intent intent) {
			checkMessage(intent);
		}
	};
	/**
	 * Push-message broadcasts are received here but not acted on.
	 */
	protected static BroadcastReceiver receiver = new BasePushMessageReceiver() {
		@Override
		protected void onMessageReceive(Intent intent) {
		}
	};
	
	public static void onCreate(String applicationCode, String projectId) {
		// Receivers are registered before the manager starts up, and the launch intent is checked
		// last.
		try {
			// create pushManager
			registerReceivers();
			pushManager = new PushManager(com.googlecode.april.android.NativeInterface.Activity, applicationCode, projectId);
			pushManager.onStartup(com.googlecode.april.android.NativeInterface.Activity);
			
			checkMessage(com.googlecode.april.android.NativeInterface.Activity.getIntent());
		} catch (Throwable e){
			Log.w("push", "Push not available on this device. ERROR: " + e.getMessage());
			unregisterReceivers();
			pushManager = null;
			return;
		}
	}
	
	public static void onResume() {
		if (pushManager != null) {
			registerReceivers();
		}
	}

	public static void onPause() {
		if (pushManager != null) {
			unregisterReceivers();
		}
	}

	public static void registerReceivers() {
		String packageName = com.googlecode.april.android.NativeInterface.Activity.getPackageName();
		IntentFilter intentFilter = new IntentFilter(packageName + ".action.PUSH_MESSAGE_RECEIVE");
		com.googlecode.april.android.NativeInterface.Activity.registerReceiver(receiver, intentFilter);
		com.googlecode.april.android.NativeInterface.Activity.registerReceiver(broadcastReceiver, new IntentFilter(packageName + ".com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION"));
	}

	public static void unregisterReceivers() {
		// unregister receivers onPause
		try {
			com.googlecode.april.android.NativeInterface.Activity.unregisterReceiver(receiver);
		} catch (Exception e) {
		}
		try {
			com.googlecode.april.android.NativeInterface.Activity.unregisterReceiver(broadcastReceiver);
		} catch (Exception e) {
		}
	}

	public static void onNewIntent(Intent intent) {
		if (pushManager != null) {
			// The intent is the activity's intent only while checkMessage runs, because
			// resetIntentValues works on the activity's current intent; an empty intent then
			// replaces it.
			com.googlecode.april.android.NativeInterface.Activity.setIntent(intent);
			checkMessage(intent);
			com.googlecode.april.android.NativeInterface.Activity.setIntent(new Intent());
		}
	}
	
	public static void checkMessage(Intent intent) {
		if (null != intent && pushManager != null) {
			// received push messages show no notice
			if (!intent.hasExtra("PUSH_RECEIVE_EVENT")) {
				if (intent.hasExtra("REGISTER_EVENT")) {
					showMessage("Pushwoosh registered.");
				} else if (intent.hasExtra("UNREGISTER_EVENT")) {
					showMessage("Pushwoosh unregistered.");
				} else if (intent.hasExtra("REGISTER_ERROR_EVENT")) {
					showMessage("Pushwoosh register error.");
				} else if (intent.hasExtra("UNREGISTER_ERROR_EVENT")) {
					showMessage("Pushwoosh unregister error.");
				}
			}
			
			// The reset acts on the activity's intent, not on the intent passed in, which for a
			// broadcast is a different object.
			resetIntentValues();
		}
	}

	private static void resetIntentValues() {
		if (pushManager != null) {
			Intent mainAppIntent = com.googlecode.april.android.NativeInterface.Activity.getIntent();
			// The else-if chain removes at most one extra per call; an intent holding both
			// PUSH_RECEIVE_EVENT and REGISTER_EVENT keeps REGISTER_EVENT.
			if (mainAppIntent.hasExtra("PUSH_RECEIVE_EVENT")) {
				mainAppIntent.removeExtra("PUSH_RECEIVE_EVENT");
			} else if (mainAppIntent.hasExtra("REGISTER_EVENT")) {
				mainAppIntent.removeExtra("REGISTER_EVENT");
			} else if (mainAppIntent.hasExtra("UNREGISTER_EVENT")) {
				mainAppIntent.removeExtra("UNREGISTER_EVENT");
			} else if (mainAppIntent.hasExtra("REGISTER_ERROR_EVENT")) {
				mainAppIntent.removeExtra("REGISTER_ERROR_EVENT");
			} else if (mainAppIntent.hasExtra("UNREGISTER_ERROR_EVENT")) {
				mainAppIntent.removeExtra("UNREGISTER_ERROR_EVENT");
			}

			com.googlecode.april.android.NativeInterface.Activity.setIntent(mainAppIntent);
		}
	}

	public static void showMessage(String msg) {
		if (pushManager != null) {
			Toast toast = Toast.makeText(com.googlecode.april.android.NativeInterface.Activity, msg, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	public static void sendTag(String key, String value) {
		if (pushManager != null) {
			Map<String, Object> pushTags = new HashMap<String, Object>();
			pushTags.put(key, value);
			// A map with one key and value is sent; the null argument asks for no result callback.
			PushManager.sendTagsFromUI(com.googlecode.april.android.NativeInterface.Activity, pushTags, null);
		}
	}
}
