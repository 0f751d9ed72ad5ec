// Stand-in for Google Play's in-app billing service, a billing service. It answers unpaid: its buy
// screen (BuyActivity) ends with no payment and nothing is owned, unless a test's own call to own
// or answerNextPurchase says otherwise. Purchase data is "signed" with whatever signature the test
// gives, as no signing key is made.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingService extends Service {
    static final int RESULT_OK = 0;
    static final int RESULT_ITEM_ALREADY_OWNED = 7;

    private static final ArrayList<String> ownedData = new ArrayList<String>();
    private static final ArrayList<String> ownedSignatures = new ArrayList<String>();
    static String[] nextPurchase;

    /** For tests only: the user owns this purchase. */
    public static void own(String purchaseData, String signature) {
        ownedData.add(purchaseData);
        ownedSignatures.add(signature);
    }

    /** For tests only: the next buy screen is paid, answering this purchase data and signature. */
    public static void answerNextPurchase(String purchaseData, String signature) {
        nextPurchase = new String[] {purchaseData, signature};
    }

    private static boolean owns(String sku) throws JSONException {
        for (String data : ownedData) {
            if (new JSONObject(data).getString("productId").equals(sku)) {
                return true;
            }
        }
        return false;
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Subscriptions ("subs") are refused here, unlike Google Play, which can support them
            // in version 3.
            return apiVersion == 3 && "inapp".equals(type) ? RESULT_OK : 3;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle answer = new Bundle();
            try {
                if (owns(sku)) {
                    answer.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
                    return answer;
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            Intent screen = new Intent(BillingService.this, BuyActivity.class).putExtra("sku", sku);
            answer.putInt("RESPONSE_CODE", RESULT_OK);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(BillingService.this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
            return answer;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", RESULT_OK);
            // Unlike Google Play, type and continuation token are ignored and no
            // INAPP_PURCHASE_ITEM_LIST is given.
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(ownedData));
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(ownedSignatures));
            return answer;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
