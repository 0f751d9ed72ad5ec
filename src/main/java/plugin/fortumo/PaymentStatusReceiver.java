/*
 * Turns each payment status broadcast into a BundlePaymentResponse, records it on the loader as
 * its pending response, and passes it to StatusCallbackTask on the UI thread.
 */
package plugin.fortumo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ideaworks3d.marmalade.LoaderActivity;

class PaymentStatusReceiver extends BroadcastReceiver {
    PaymentStatusReceiver(S3ELoader loader) {
        this.loader = loader;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final Bundle extra = intent.getExtras(); 
        final BundlePaymentResponse response = new BundlePaymentResponse(loader, extra);
        // makePayment resets this field to null when a new payment starts.
        loader.pendingResponse = response;
        // Deliver the response on the UI thread.
        LoaderActivity.m_Activity.runOnUiThread(new StatusCallbackTask(this, response));
    }

    final S3ELoader loader;
};
