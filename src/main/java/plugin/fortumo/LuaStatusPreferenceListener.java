/*
 * Watches shared preferences for the payment UI state-change flag and, once it is true, checks the
 * loader's pending PaymentResultData against the payment the Fortumo Library stored under the same
 * message id. Only when the stored record's f() value equals the saved status code is the result
 * passed to dispatchPending.
 */
package plugin.fortumo;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.fortumo.android.cb;
import com.fortumo.android.dr;
import com.fortumo.android.lib.model.w;

class LuaStatusPreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener
{
	final LuaLoader loader;
	final CoronaRuntimeTaskDispatcher dispatcher;

	LuaStatusPreferenceListener(LuaLoader loader, CoronaRuntimeTaskDispatcher dispatcher)
	{
		this.loader = loader;
		this.dispatcher = dispatcher;
	}
	
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
	{
		// Called when the payment UI flags a state change.
		if (key.equals("plugin.fortumo.UI_STATE_CHANGE"))
		{
			boolean done = prefs.getBoolean("plugin.fortumo.UI_STATE_CHANGE", false);
			if (done)
			{
				if (loader.pendingCallback != null)
				{
					PaymentResultData savedResponse = loader.pendingCallback;

					// Let's ask the Fortumo Library for the stored payment status.

					long messageID = -1;
					// A null or non-numeric message id throws NumberFormatException and leaves
					// messageID at -1, skipping the lookup; for example "12345" parses to 12345
					// and proceeds.
					try
					{
						messageID = Long.valueOf(savedResponse.messageId);
					} catch (NumberFormatException e) {}

					// Zero and negative ids are treated the same as a missing id, so nothing is
					// dispatched.
					if (messageID > 0)
					{
						cb DB = cb.a(loader.activity.getApplicationContext());
						SQLiteDatabase db = DB.a();
						try
						{
							w payment = w.a(db, messageID);

							if (payment != null)
							{
								if (payment.f() == savedResponse.statusCode)
								{
									// The third argument is true because the flag was just read as
									// set; PaymentResultReceiver passes that same flag's current
									// value.
									loader.dispatchPending(dispatcher, savedResponse, true);
								}
							}
						}
						catch (Exception e)
						{
							// Any failure during the lookup is handed to dr.b and the pending
							// result is not dispatched.
							dr.b("registerPreferencesListener", e);
						}
						finally
						{
							// Called in finally so it runs whether the lookup finds a record,
							// returns null or throws.
							DB.b();
						}
					}
				}
			}
		}
	}
}
