/*
 * Exposes Fortumo payments to native code through methods that take and return opaque Object
 * handles. Request and builder handles come from the create methods, are filled in by the setters,
 * and are then passed to findService, findPayment or makePayment. init registers a
 * permission-protected status receiver and a shared-preferences listener, and terminate removes
 * them. findService and findPayment hand this loader and the caller's reference to BillingCallback
 * and NonConsumableStatusThread. Payment status reaches native code through PaymentStatusReceiver
 * and StatusCallbackTask, which call the native OnStatusChangeCallback.
 */
package plugin.fortumo;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.fortumo.android.Fortumo;
import com.fortumo.android.dq;
import com.fortumo.android.ea;
import com.fortumo.android.ex;
import com.ideaworks3d.marmalade.LoaderActivity;

public class S3ELoader {

    /**
     * The same permission goes to Fortumo.enablePaymentBroadcast and to registerReceiver, so only
     * senders holding it can deliver status broadcasts to broadcastReceiver.
     */
    private static final String PERMISSION = "plugin.fortumo.PAYMENT_BROADCAST_PERMISSION";
    /**
     * Preference key that makePayment puts in the intent's UI_FINISH_KEY extra. It is written
     * false before each launch and read by StatusCallbackTask.
     */
    private static final String PREFERENCES_UI_STATE = "plugin.fortumo.UI_STATE_CHANGE";

    private BroadcastReceiver broadcastReceiver;
    private SharedPreferences.OnSharedPreferenceChangeListener preferencesListener;
    /**
     * Set true once a payment activity is launched. While it is true, makePayment returns -1
     * instead of starting another payment. It is volatile so that a write from another thread is
     * seen here.
     */
    volatile boolean disabled = false;
    /**
     * Latest response recorded by PaymentStatusReceiver. It is cleared to null before each new
     * payment so that a response from an earlier payment is not carried over.
     */
    volatile BundlePaymentResponse pendingResponse;
    
    /**
     * Registration happens at construction. Calling init again registers nothing twice, because
     * each registration is guarded by a null check.
     */
    public S3ELoader() {
        init();
    }
    
    /**
     * When the permission is not granted, an error message is passed to dq.b. Nothing is thrown,
     * so makePayment carries on either way.
     */
    private void checkPermission(String permission)
    {
        final Activity parent = LoaderActivity.m_Activity;
        if ( PackageManager.PERMISSION_GRANTED != parent.checkCallingOrSelfPermission(permission) ) {
            final String error = String.format("Required permission \"%s\" is NOT granted.", permission);
            dq.b(error);
        }
    }
    
    public void init() {
        // Set receiver listener permissions
        if (broadcastReceiver == null) {
            ////////////////////////////////////////////////////////////////////////////////////////////////////
            ////////// ENABLING BROADCASTING IS MANDATORY FOR THIS PLUGIN TO WORK //////////////////////////////        
            ////////////////////////////////////////////////////////////////////////////////////////////////////
            Fortumo.enablePaymentBroadcast(LoaderActivity.m_Activity, PERMISSION);
            // Broadcasting is enabled under PERMISSION before the receiver that requires the same
            // permission is registered.
            broadcastReceiver = new PaymentStatusReceiver(this);
            LoaderActivity.m_Activity.registerReceiver(broadcastReceiver, new IntentFilter("com.fortumo.android.PAYMENT_STATUS_CHANGED"), PERMISSION, null);
        }
        
        // The listener watches the same preferences file that makePayment writes its UI state flag
        // into.
        if (preferencesListener == null) {
            preferencesListener = new StatusPreferenceListener(this);
            final SharedPreferences pref = LoaderActivity.m_Activity.getSharedPreferences("com.fortumo.android.PREFS", Context.MODE_PRIVATE);
            pref.registerOnSharedPreferenceChangeListener( preferencesListener );
        }
    }
    
    /**
     * Removes the listener and the receiver and nulls each field, so a later init registers fresh
     * instances. The null checks skip anything already removed. It returns 0 in every case.
     */
    public int terminate() {
        if (preferencesListener != null) {
            final SharedPreferences pref = LoaderActivity.m_Activity.getSharedPreferences(
                                                    "com.fortumo.android.PREFS", Context.MODE_PRIVATE);
            pref.unregisterOnSharedPreferenceChangeListener(preferencesListener);
            preferencesListener = null;
        }
        
        if (broadcastReceiver != null) {
            LoaderActivity.m_Activity.unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        
        com.fortumo.android.a.a();
        return 0;
    }
    
    public void setLoggingEnabled(boolean enabled) {
        Fortumo.setLoggingEnabled(enabled);
    }
    
    /**
     * The handle must be a DefaultPaymentRequest from service_request_create, or the cast throws
     * ClassCastException. An empty or null serviceId or appSecret throws IllegalArgumentException.
     * The timeout is passed on as set, with no default applied here.
     */
    public void findService(Object serviceRequest, int reference)
    {
        final DefaultPaymentRequest pr = (DefaultPaymentRequest)serviceRequest;
        if (TextUtils.isEmpty(pr.serviceId) || TextUtils.isEmpty(pr.appSecret)) {
            throw new IllegalArgumentException("Unable to find service for the request. serviceId and appSecret cannot be empty.");
        }
        ex.a(LoaderActivity.m_Activity, pr, new BillingCallback(this, reference));
    }
    
    /**
     * The intent is built only to read the product name, service id and secret back from its
     * extras. All three must be non-empty before NonConsumableStatusThread starts with the native
     * reference.
     */
    public void findPayment(Object request, int reference)
    {
        // All network calls have to be done in separate thread
        final PaymentRequestBuilderImpl pb = (PaymentRequestBuilderImpl) request;
        final Intent intent = pb.build().toIntent(LoaderActivity.m_Activity);
        final String productName = intent.getStringExtra("com.fortumo.android.extra.PRODUCT_NAME");
        final String serviceId = intent.getStringExtra("com.fortumo.android.extra.SERVICE_ID");
        final String appSecret = intent.getStringExtra("com.fortumo.android.extra.APP_SECRET");
        if (TextUtils.isEmpty(productName) || TextUtils.isEmpty(serviceId) || TextUtils.isEmpty(appSecret)) {
            throw new IllegalArgumentException("Unable to find payment for the request. productName, serviceId and appSecret cannot be empty.");
        }
        new NonConsumableStatusThread(this, serviceId, appSecret, productName, reference).start();
    }
    
    /**
     * Returns 0 once the payment activity is started, and -1 while an earlier payment is still
     * marked as in progress. A non-consumable request without a product name throws
     * IllegalArgumentException.
     */
    public int makePayment(Object request)
    {
        int result = 0;
        
        PaymentRequestBuilderImpl pb = (PaymentRequestBuilderImpl) request;
        
        if( disabled ) {
            dq.a("Another payment request was ignored");
            result = -1;
            
        } else {
            dq.a("Starting payment. Fortumo in-app library v9.0 build 31");
            
            final Intent intent = pb.build().toIntent(LoaderActivity.m_Activity);
            // Prepare the intent
            intent.putExtra("com.fortumo.android.extra.UI_FINISH_KEY", PREFERENCES_UI_STATE);

            // PRODUCT_TYPE 1 is treated as non-consumable. A missing extra reads as 0, which
            // counts as consumable.
            boolean isNonConsumable = (intent.getIntExtra("com.fortumo.android.extra.PRODUCT_TYPE", 0) == 1);
            if (isNonConsumable && TextUtils.isEmpty(intent.getStringExtra("com.fortumo.android.extra.PRODUCT_NAME"))) {
                throw new IllegalArgumentException("Payment is non-consumable but no valid product name was specified.");
            }
            
            // Missing permissions are only reported, not enforced.
            checkPermission(Manifest.permission.INTERNET);
            checkPermission(Manifest.permission.ACCESS_NETWORK_STATE);
            checkPermission(Manifest.permission.READ_PHONE_STATE);
            checkPermission(Manifest.permission.RECEIVE_SMS);
            checkPermission(Manifest.permission.SEND_SMS);
            
            // Ready to start an intent
            pendingResponse = null;
    
            // Resetting the flag before launch means StatusCallbackTask reports -1 until the flag
            // is set true again.
            final SharedPreferences prefs = LoaderActivity.m_Activity.getSharedPreferences("com.fortumo.android.PREFS", Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(PREFERENCES_UI_STATE, false);
            ea.a(editor);
    
            // Request code 234567 is fixed. disabled is raised only after this call returns, so if
            // startActivityForResult throws, further payments are still accepted.
            LoaderActivity.m_Activity.startActivityForResult(intent, 234567);
            disabled = true;
            // DisabledResetThread receives this loader. Nothing in this class ever sets disabled
            // back to false.
            new DisabledResetThread(this).start();
        }
        return result;
    }
    
    /**
     * The matching payment_request_delete does nothing, so the builder is freed only by garbage
     * collection.
     */
    public Object payment_request_create() {
        return new PaymentRequestBuilderImpl(this);
    }
    
    public void payment_request_delete(Object request)
    {
    }
    
    /**
     * Each payment_request setter casts the handle to PaymentRequestBuilderImpl, so passing a
     * service request handle throws ClassCastException.
     */
    public void payment_request_setService(Object request, String serviceId, String appSecret) {
        final PaymentRequestBuilderImpl pb = (PaymentRequestBuilderImpl) request;
        pb.setService(serviceId, appSecret);
    }
    
    public void payment_request_setConsumable(Object request, boolean isConsumable) {
        final PaymentRequestBuilderImpl pb = (PaymentRequestBuilderImpl) request;
        pb.setConsumable(isConsumable);
    }
    
    public void payment_request_setCreditsMultiplier(Object request, double multiplier) {
        final PaymentRequestBuilderImpl pb = (PaymentRequestBuilderImpl) request;
        pb.setCreditsMultiplier(multiplier);
    }
    
    public void payment_request_setDisplayString(Object request, String display) {
        final PaymentRequestBuilderImpl pb = (PaymentRequestBuilderImpl) request;
        pb.setDisplayString(display);
    }
    
    public void payment_request_setIcon(Object request, int icon) {
        final PaymentRequestBuilderImpl pb = (PaymentRequestBuilderImpl) request;
        pb.setIcon(icon);
    }
    
    public void payment_request_setPriceAmount(Object request, String amount) {
        final PaymentRequestBuilderImpl pb = (PaymentRequestBuilderImpl) request;
        pb.setPriceAmount(amount);
    }
    
    public void payment_request_setPriceCurrency(Object request, String currency) {
        final PaymentRequestBuilderImpl pb = (PaymentRequestBuilderImpl) request;
        pb.setPriceCurrency(currency);
    }
    
    public void payment_request_setProductName(Object request, String product) {
        final PaymentRequestBuilderImpl pb = (PaymentRequestBuilderImpl) request;
        pb.setProductName(product);
    }
    
    public void payment_response_delete(Object response)
    {
    }
    
    /**
     * Response getters expect a BundlePaymentResponse, such as the one StatusCallbackTask passes
     * to OnStatusChangeCallback.
     */
    public int payment_response_getBillingStatus(Object response) {
            return ((BundlePaymentResponse)response).getBillingStatus();
    }
    
    public String payment_response_getCreditAmount(Object response) {
            return ((BundlePaymentResponse)response).getCreditAmount();
    }
    
    public String payment_response_getCreditName(Object response) {
            return ((BundlePaymentResponse)response).getCreditName();
    }
    
    public String payment_response_getPaymentCode(Object response) {
        return ((BundlePaymentResponse)response).getPaymentCode();
    }
    
    public String payment_response_getPriceAmount(Object response) {
            return ((BundlePaymentResponse)response).getPriceAmount();
    }
    
    public String payment_response_getPriceCurrency(Object response) {
            return ((BundlePaymentResponse)response).getPriceCurrency();
    }
    
    public String payment_response_getProductName(Object response) {
            return ((BundlePaymentResponse)response).getProductName();
    }
    
    public String payment_response_getMessageId(Object response) {
            return ((BundlePaymentResponse)response).getMessageId();
    }
    
    public String payment_response_getServiceId(Object response) {
            return ((BundlePaymentResponse)response).getServiceId();
    }
    
    public String payment_response_getUserId(Object response) {
            return ((BundlePaymentResponse)response).getUserId();
    }
    
    public String payment_response_getSku(Object response) {
        return ((BundlePaymentResponse)response).getSku();
    }
    
    public Object service_request_create() {
        return new DefaultPaymentRequest(this);
    }
    
    public void service_request_delete(Object request) {
    }
    
    /**
     * Fields are written without validation. Empty values are rejected only later, in findService.
     */
    public void service_request_setService(Object request, String serviceId, String appSecret) {
        DefaultPaymentRequest pr = (DefaultPaymentRequest) request;
        pr.serviceId = serviceId;
        pr.appSecret = appSecret;
    }
    
    /**
     * Stored exactly as given; unlike LuaLoader.findService, no 2000 ms default replaces 0 here.
     */
    public void service_request_setTimeout(Object request, int timeout) {
        final DefaultPaymentRequest pr = (DefaultPaymentRequest) request;
        pr.timeout = timeout;
    }

    public void service_response_delete(Object response) {
    }
    
    /**
     * Casts to PaymentStatusInfo, so passing a payment response handle here throws
     * ClassCastException.
     */
    public int service_response_getServiceStatus(Object response) {
            return ((PaymentStatusInfo)response).c;
    }
    
    public String service_response_getServiceId(Object response) {
            return ((PaymentStatusInfo)response).b;
    }

    /**
     * Implemented in native code. StatusCallbackTask calls it on the UI thread with the response
     * and a status of 0 or -1, depending on the UI state flag.
     */
    public native void OnStatusChangeCallback(Object response, int status);

}
