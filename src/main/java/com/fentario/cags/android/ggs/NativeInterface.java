/*
 * Bridges Google Play Games achievements to native code through static methods and native
 * callbacks. init builds the shared apiClient only when Play Services is available, and connect
 * starts an asynchronous connection whose outcome reaches native code through connectionCallback
 * or connectionFailedListener. A failed connection launches a resolution screen, and the host
 * activity must forward its results to onActivityResult so that a successful resolution
 * reconnects. getAchievements fills the AchievementDefinition registry, and sendAchievement relies
 * on that registry, so an id can only be sent after a successful load has registered it.
 */
package com.fentario.cags.android.ggs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.Builder;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements.LoadAchievementsResult;
import com.google.android.gms.games.achievement.Achievements.UpdateAchievementResult;

public class NativeInterface {

	protected static String LOG_TAG = "Google Game Services";
	/**
	 * Stays null until init runs with Play Services available; connect and getAchievements check
	 * for null before using it.
	 */
	protected static GoogleApiClient apiClient = null;
	protected static ConnectionCallbacks connectionCallback = new ConnectionCallbacks(){

		@Override
		public void onConnected(Bundle connectionHint) {
			Log.i(LOG_TAG, "Connected.");
			NativeInterface.onConnected();
		}

		@Override
		public void onConnectionSuspended(int cause) {
			Log.i(LOG_TAG, "Connection suspended, cause: " + cause);
			NativeInterface.onDisconnected();
		}
		
	};
	protected static OnConnectionFailedListener connectionFailedListener = new OnConnectionFailedListener(){

		@Override
		public void onConnectionFailed(ConnectionResult result) {
			Log.e(LOG_TAG, "Connection failed: " + result);
			try {
				// The resolution screen's outcome comes back to onActivityResult under
				// REQUEST_CODE_RESOLUTION. If launching it fails, the native side is told through
				// onConnectionFailed with the error text.
				result.startResolutionForResult(com.googlecode.april.android.NativeInterface.Activity, REQUEST_CODE_RESOLUTION);
			} catch (Throwable t) {
				Log.e(LOG_TAG, "Sending intent failed: " + t);
				NativeInterface.onConnectionFailed("" + t);
			}
		}
		
	};
	
	public static void showNativeUI() {
		Log.i(LOG_TAG, "Showing Native GGS UI");
		Intent intent;
		
		// Any failure to build the intent, for example without a usable client, returns after
		// logging and opens no screen.
		try {
			intent = Games.Achievements.getAchievementsIntent(apiClient);
        } catch (Throwable t) {
        	Log.e(LOG_TAG, "Failed Showing Native GGS UI");
        	return;
        }

		// onActivityResult acts only on REQUEST_CODE_RESOLUTION, so returning from this screen
		// triggers nothing.
		com.googlecode.april.android.NativeInterface.Activity.startActivityForResult(intent, REQUEST_CODE_ACHIEVEMENTS);
	}
	
	/**
	 * Calling init again replaces apiClient with a new, unconnected client.
	 */
	public static void init() {
		Log.i(LOG_TAG, "Initializing GGS");
		
		if (isServiceAvailable()) {
			Builder builder = new GoogleApiClient.Builder(com.googlecode.april.android.NativeInterface.Activity, 
					connectionCallback, connectionFailedListener);
			builder.addApi(Games.API);
			builder.addScope(Games.SCOPE_GAMES);
			builder.setGravityForPopups(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			
			apiClient = builder.build();
		}
	}
	
	public static boolean isServiceAvailable() {
		return (GooglePlayServicesUtil.isGooglePlayServicesAvailable(com.googlecode.april.android.NativeInterface.Activity) == ConnectionResult.SUCCESS);
	}
	
	public static void connect() {
		if (apiClient != null) {
			Log.i(LOG_TAG, "Connecting to GGS...");
			// Returns at once; the result arrives later through connectionCallback or
			// connectionFailedListener.
			apiClient.connect();
		}
	}
	
	public native static void onAchievementsReceived(String[] names, float[] percents);
	public native static void onAchievementsReceiveFailed();
	public native static void onAchievementSent();
	public native static void onAchievementSendFailed();
	public native static void onConnectionFailed(String description);
	public native static void onConnected();
	public native static void onDisconnected();
	
	public static void getAchievements() {
		// Passing false means cached data is allowed rather than forcing a server reload. Each
		// successful load adds every achievement to the registry again, which leaves duplicates
		// behind. Without Play Services there is no client, and the load fails at once.
		if (apiClient == null) {
			NativeInterface.onAchievementsReceiveFailed();
			return;
		}
		PendingResult<LoadAchievementsResult> result = Games.Achievements.load(apiClient, false);
		
		result.setResultCallback(new ResultCallback<LoadAchievementsResult>(){

			@Override
			public void onResult(LoadAchievementsResult result) {
				if (result.getStatus().isSuccess()) {
					AchievementBuffer achievements = result.getAchievements();
					String[] achievementNames = new String[achievements.getCount()];
					float[] achievementStates = new float[achievements.getCount()];
					for(int i=0; i< achievements.getCount(); i++){
						achievementNames[i] = achievements.get(i).getAchievementId();
						AchievementDefinition definition;
						// Standard achievements become one-step definitions: unlocked gives 1 of
						// 1, which is 100 percent, and otherwise 0 percent. Incremental ones keep
						// their real steps, so 3 of 10 gives 30.
						if (achievements.get(i).getType() == Achievement.TYPE_STANDARD)
							definition = new AchievementDefinition(achievementNames[i], false, 
								(achievements.get(i).getState() == Achievement.STATE_UNLOCKED ? 1 : 0), 1);
						else
							definition = new AchievementDefinition(achievementNames[i], true, 
									achievements.get(i).getCurrentSteps(), achievements.get(i).getTotalSteps());
						AchievementDefinition.register(definition);
						achievementStates[i] = definition.getPercentComplete();
					}
					NativeInterface.onAchievementsReceived(achievementNames, achievementStates);
				} else {
					NativeInterface.onAchievementsReceiveFailed();
				}
				// Releasing the result frees the achievement buffer; this happens after every
				// entry has been read and also on failure.
				result.release();
			}
		});
	}
	
	/**
	 * The percentage is turned into steps on the stored definition before sending. An incremental
	 * achievement with 10 steps sent at 25 percent rounds 2.5 up to 3 steps. A standard one is
	 * unlocked only at 100 or more; below that nothing is sent, and no native callback fires.
	 */
	public static void sendAchievement(String id, float percentage){
		AchievementDefinition definition = AchievementDefinition.get(id);
		if (definition == null) {
			NativeInterface.onAchievementSendFailed();
		} else {
			PendingResult<UpdateAchievementResult> result = null;
			definition.setPercentComplete(percentage);
			if (definition.isIncremental()) {
				int currentSteps = definition.getCurrentSteps();
				// Zero steps results in no request and no callback.
				if (currentSteps > 0) {
					result = Games.Achievements.setStepsImmediate(apiClient, id, currentSteps);
				}
			} else {
				if (percentage >= 100.0f) {
					result = Games.Achievements.unlockImmediate(apiClient, id);
				}
			}
			
			if (result != null) {
				result.setResultCallback(new ResultCallback<UpdateAchievementResult>(){
				
					@Override
					public void onResult(UpdateAchievementResult result) {
						if (result.getStatus().isSuccess()) {
							NativeInterface.onAchievementSent();
						} else {
							NativeInterface.onAchievementSendFailed();
						}
					}
					
				});
			}
		}
	}
	
	/**
	 * These codes tell this class's activity results apart from others the activity receives.
	 */
	private static final int REQUEST_CODE_RESOLUTION = 1337889,
                      REQUEST_CODE_ACHIEVEMENTS = 1337890;
	
	/**
	 * Must be called from the host activity's onActivityResult. Codes other than
	 * REQUEST_CODE_RESOLUTION are ignored, and a non-OK resolution is reported to native code as a
	 * connection failure.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (apiClient != null && requestCode == REQUEST_CODE_RESOLUTION) {
			if (resultCode == Activity.RESULT_OK) {
				connect();
			} else {
				onConnectionFailed("onActivityResult returned Non-OK");
			}
		}
	}
	
}
