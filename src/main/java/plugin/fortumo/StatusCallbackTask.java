/*
 * Runs on the UI thread to report a broadcast payment response to native code, tagged with whether
 * the preference flag named by the intent's UI_FINISH_KEY extra is set.
 */
package plugin.fortumo;

import android.content.Context;
import android.content.SharedPreferences;

import com.ideaworks3d.marmalade.LoaderActivity;

class StatusCallbackTask implements Runnable {
    final PaymentStatusReceiver receiver;
    final BundlePaymentResponse response;
    
    StatusCallbackTask(PaymentStatusReceiver receiver, BundlePaymentResponse response) {
        this.receiver = receiver;
        this.response = response;
    }
    
    @Override
    public void run() {
        // Check the payment UI state flag
        final SharedPreferences pref   = LoaderActivity.m_Activity.getSharedPreferences("com.fortumo.android.PREFS", Context.MODE_PRIVATE);
        final boolean           opened = pref.getBoolean("plugin.fortumo.UI_STATE_CHANGE", false);
         
        // The status is -1 while the flag is false or absent, and 0 once it is true; makePayment
        // writes false before each launch.
        int  status = -1;
        if (opened) 
            status = 0;
        
        /** Pass the response to the native callback **/
        receiver.loader.OnStatusChangeCallback(response, status);
    }
}
