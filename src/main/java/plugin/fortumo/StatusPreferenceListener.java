/*
 * Watches shared preferences for the payment UI state-change flag and, when it is true, takes the
 * S3ELoader's pending BundlePaymentResponse and checks it against the payment the Fortumo Library
 * stored under its message id. Only when that record's f() value equals the response's billing
 * status is a StatusCallbackRunnable posted to the UI thread to report it.
 */
package plugin.fortumo;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.fortumo.android.cb;
import com.fortumo.android.dr;
import com.fortumo.android.lib.model.w;
import com.ideaworks3d.marmalade.LoaderActivity;

class StatusPreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener
{
	final S3ELoader loader;

	StatusPreferenceListener(S3ELoader loader)
	{
		this.loader = loader;
	}
	
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
	{
		// Called when the payment UI flags a state change.
		if (key.equals("plugin.fortumo.UI_STATE_CHANGE"))
		{
			boolean done = prefs.getBoolean("plugin.fortumo.UI_STATE_CHANGE", false);
			if (done)
			{
				if (loader.pendingResponse != null)
				{
					// Take the pending response so that it is handled only once.
					BundlePaymentResponse savedResponse = loader.pendingResponse;
					loader.pendingResponse = null;

					// Let's ask the Fortumo Library for the stored payment status.

					long messageID = -1;
					try
					{
						// A null or non-numeric id leaves -1, so the response is dropped, having
						// already been cleared from the loader.
						messageID = Long.valueOf(savedResponse.getMessageId());
					} catch (NumberFormatException e) {}

					if (messageID > 0)
					{
						cb DB = cb.a(LoaderActivity.m_Activity.getApplicationContext());
						SQLiteDatabase db = DB.a();
						try
						{
							w payment = w.a(db, messageID);

							if (payment != null)
							{
								// A status mismatch or a missing record means the response is not
								// reported at all.
								if (payment.f() == savedResponse.getBillingStatus())
								{
									LoaderActivity.m_Activity.runOnUiThread(new StatusCallbackRunnable(this, savedResponse));
								}
							}
						}
						catch (Exception e)
						{
							dr.b("registerPreferencesListener", e);
						}
						finally
						{
							// Called in finally so it runs after a found record, a null record or
							// a thrown exception alike.
							DB.b();
						}

					}
				}

			}
		}
	}
}
