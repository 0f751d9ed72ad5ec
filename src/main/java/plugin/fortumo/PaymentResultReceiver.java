/*
 * Broadcast receiver that turns each received intent's extras into a PaymentResultData and passes
 * it to the loader's dispatchPending, together with the UI_STATE_CHANGE flag read from the
 * com.fortumo.android.PREFS shared preferences, which is false when unset.
 */
package plugin.fortumo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ansca.corona.CoronaRuntimeTaskDispatcher;

class PaymentResultReceiver extends BroadcastReceiver {
		final LuaLoader loader;
		final CoronaRuntimeTaskDispatcher dispatcher;

		PaymentResultReceiver(LuaLoader loader, CoronaRuntimeTaskDispatcher dispatcher)
		{
			super();
			this.loader = loader;
			this.dispatcher = dispatcher;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			loader.dispatchPending(dispatcher, new PaymentResultData(intent.getExtras()),
					loader.activity.getSharedPreferences("com.fortumo.android.PREFS",
							android.content.Context.MODE_PRIVATE).getBoolean("plugin.fortumo.UI_STATE_CHANGE", false));
		}
	}
