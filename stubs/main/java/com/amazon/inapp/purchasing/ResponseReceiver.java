// Stand-in for Amazon's in-app purchasing SDK, a billing service: receives the SDK's NOTIFY
// broadcasts and hands each answer to the registered observer.
package com.amazon.inapp.purchasing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ResponseReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PurchasingManager.deliver(intent.getStringExtra("requestId"));
    }
}
