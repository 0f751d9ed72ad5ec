package plugin.fortumo;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.fortumo.android.Fortumo;
import com.fortumo.android.PaymentRequestBuilder;
import com.fortumo.android.dq;
import com.fortumo.android.ea;
import com.fortumo.android.ee;
import com.fortumo.android.ex;
import com.fortumo.android.fa;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

/**
 * Loader class that provides access to Fortumo Android Native API
 *
 */
public class LuaLoader implements CoronaRuntimeListener, JavaFunction {

    /**
     * Pending callback to dispatch once payment UI closes if receiver fires before
     */
    volatile PaymentResultData pendingCallback;

    /**
    * Reference to the Corona activity
    */
    CoronaActivity activity;

    /**
    * Reference to Lua event listener of the current payment
    */
    volatile int makePaymentRef;

    /**
     * Reference to Lua event listener
     */
    volatile int callbackRef;

    /**
     * listener to decide if payment UI completed its execution in case if Broadcast is not fired
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

    /**
     * Receiver listener for billing status.
     */
    private BroadcastReceiver paymentReceiver;

    /**
     * Name of permission to receive status event
     */
    private String receiverPermission;

    /**
     * lock
     */
    private Object lock;
    
    /**
     * True while a payment request is being processed
     */
    volatile boolean paymentInProgress;

    /**
     * Constructs this object and initializes event listeners
     */
	public LuaLoader() {
        // Assign the parent activity for later use
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        // Corona runs this constructor only while its activity exists; without one nothing below
        // can register receivers or broadcasting, so creation fails at once.
        if (activity == null) {
            throw new IllegalArgumentException("Activity cannot be null.");
        }
		this.activity = activity;
		CoronaEnvironment.addRuntimeListener(this);

        // Initialize listeners and event storages
		makePaymentRef = CoronaLua.REFNIL;
		callbackRef = CoronaLua.REFNIL;
		prefsListener = null;

        // Set receiver listener permissions
        receiverPermission = activity.getPackageName() + ".PAYMENT_BROADCAST_PERMISSION";
        // One monitor guards registration of both the receiver and the preferences listener, so a
        // register and an unregister on different threads cannot interleave.
        lock = new Object();
        paymentInProgress = false;

        ////////////////////////////////////////////////////////////////////////////////////////////////////
        ////////// ENABLING BROADCASTING IS MANDATORY FOR THIS PLUGIN TO WORK //////////////////////////////        
        ////////////////////////////////////////////////////////////////////////////////////////////////////
		Fortumo.enablePaymentBroadcast(this.activity, receiverPermission);
	}

    /**
     * Invoked when the library is loaded from Lua.
     * Registers all plugin's functions in a table named by the first argument
     * and sets the library constants.
     *
     * @return  Returns the number of return values pushed onto the Lua stack.
     */
	public int invoke(LuaState state) {
        // Register the library functions
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
			new FindServiceFunction(this),
			new FindPaymentFunction(this),
			new MakePaymentFunction(this),
			new NewPaymentRequestFunction(this),
			new SetLoggingEnabledFunction(this),			
			new SetStatusChangeListenerFunction(this),
		};
		// Argument 1 is the module name passed by require; the functions are registered into a
		// table of that name, which is left on top of the stack.
		String libName = state.toString( 1 );
		state.register(libName, luaFunctions);

        // Set the library version
		state.pushString( "9.0" );
		// Index -2 is the library table under the pushed value; each constant is set on it the
		// same way.
		state.setField(-2, "VERSION");
		
		// Billing status
        state.pushInteger( 0 );
        state.setField(-2, "BILLING_STATUS_NOT_SENT");
        state.pushInteger( 1 );
        state.setField(-2, "BILLING_STATUS_PENDING");
        state.pushInteger( 2 );
        state.setField(-2, "BILLING_STATUS_BILLED");
        state.pushInteger( 3 );
        state.setField(-2, "BILLING_STATUS_FAILED");
        state.pushInteger( 4 );
        state.setField(-2, "BILLING_STATUS_USE_ALTERNATIVE_METHOD");

        //ServiceStatus
        state.pushInteger( 0 );
        state.setField(-2, "SERVICE_STATUS_UNKNOWN");
        state.pushInteger( 1 );
        state.setField(-2, "SERVICE_STATUS_AVAILABLE");
        state.pushInteger( 2 );
        state.setField(-2, "SERVICE_STATUS_UNAVAILABLE");
        
        // Returns the library table left on the stack by register.
        return 1;
	}

    /**
     * Called after the Corona runtime has been created and just before executing
     * the "main.lua" file.
     *
     * @param 	runtime  	Reference to the CoronaRuntime object that has just been loaded/initialized.
     *						Provides Lua access to the CoronaRuntime.
     */
    @Override
    public void onLoaded(CoronaRuntime runtime) {
    }

    /**
    * Called just after the Corona runtime has executed the "main.lua" file.
    *
    * @param 	runtime  	Reference to the CoronaRuntime object that has just been loaded/initialized.
    *						Provides Lua access to the CoronaRuntime.
    */
    @Override
	public void onStarted(CoronaRuntime runtime) {
	}

    /**
    * Called just after the Corona runtime has been suspended which pauses all rendering, audio, timers,
    * and other Corona related operations. This can happen when another Android activity (ie: window) has
    * been displayed, when the screen has been powered off, or when the screen lock is shown.
    *
    * @param 	runtime  	Reference to the CoronaRuntime object that has just been suspended.
    *						Provides Lua access to the CoronaRuntime.
    */
    @Override
    public void onSuspended(CoronaRuntime runtime) {
    }

    /**
    * Called just after the Corona runtime has been resumed after a suspend.
    *
    * @param 	runtime  	Reference to the CoronaRuntime object that has just been resumed.
    *						Provides Lua access to the CoronaRuntime.
    */
    @Override
	public void onResumed(CoronaRuntime runtime) {
	}

    /**
    * Called just before the Corona runtime terminates.
    * This happens when the Corona activity is being destroyed which happens when the user presses the Back button
    * on the activity, when the native.requestExit() method is called in Lua, or when the activity's finish()
    * method is called. This does not mean that the application is exiting.
    *
    * @param 	runtime  	Reference to the CoronaRuntime object that is being terminated.
    *						Provides Lua access to the CoronaRuntime.
    */
    @Override
	public void onExiting(CoronaRuntime runtime) {
        // Teardown order: stop incoming broadcasts and preference events first, then drop the Lua
        // references they would have used.
        LuaState state = runtime.getLuaState();
        unregisterPaymentReceiver( state );
        unregisterPreferencesListener( state );

		// References are released only when held, and reset to REFNIL so a late callback sees no
		// listener.
		if (makePaymentRef != CoronaLua.REFNIL) {
            state.unref(LuaState.REGISTRYINDEX, makePaymentRef);
            makePaymentRef = CoronaLua.REFNIL;
        }
        if (callbackRef != CoronaLua.REFNIL) {
            state.unref(LuaState.REGISTRYINDEX, callbackRef);
            callbackRef = CoronaLua.REFNIL;
        }

        com.fortumo.android.a.a();
	}
	
	/**
	 * helper to push service status into lua
	 */
	void pushServiceStatus(LuaState state, int status, String serviceId) {
		// Leaves a new table on top of the stack for the caller; serviceId is omitted when null.
		state.newTable();
		int statusTable = state.getTop();
        state.pushNumber(status);
        state.setField(statusTable, "serviceStatus");
        if (null != serviceId) {
            state.pushString(serviceId);
            state.setField(statusTable, "serviceId");
        }
	}
	
	/**
	 * helper to push payment status into lua
	 */
	final void pushPaymentResponse(LuaState state, int status, String creditAmount, String creditName, String messageId, String paymentCode, String priceAmount,
            							String priceCurrency, String productName, String productSku, String serviceId, String userId) {
		// Names and values are matched by position; both arrays must keep the same order and
		// length. Note that productSku is published under the key "sku".
		String[] attr_names = { "creditAmount", "creditName", "messageId", "paymentCode", "priceAmount",
            							"priceCurrency", "productName", "sku", "serviceId", "userId"};
        String[] attr_values = { creditAmount, creditName, messageId, paymentCode, priceAmount,
        							 priceCurrency, productName, productSku, serviceId, userId};
		
		state.newTable();
		int response = state.getTop();
        state.pushNumber(status);
        state.setField(response, "billingStatus");
        // Null values leave their key absent, so Lua sees nil and not an empty string.
        for (int i = 0, count = attr_values.length; i < count; i++) {
        	if (null != attr_values[i]) {
            	state.pushString(attr_values[i]);
            	state.setField(response, attr_names[i]);
        	}
        }
	}

    /**
    * Dispatches a payment result to the Lua listener from the UI thread.
    *
    * @param   callback  	Callback to dispatch to Lua listener
    */
    void dispatchPending( final CoronaRuntimeTaskDispatcher dispatcher, final PaymentResultData callback
                                , final boolean force ) {
        // Runs on the UI thread, which serializes it with other UI-thread dispatches that touch
        // pendingCallback.
        Runnable runnable = new ResponseDispatchTask( this, force, callback, dispatcher );
        activity.runOnUiThread(runnable);
    }

    /**
    * Registers the payment status receiver if it is not registered yet.
    *
    * @param   state  	Lua state used to create the dispatcher passed along with receiver
    */
    private void registerPaymentReceiver( final LuaState state ) {
        /** dispatch code to Corona main thread **/
        final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher( state );

        /** register receiver for this activity **/
        synchronized( lock ) {
            // Registers at most once; later calls keep the first receiver and its dispatcher.
            if (null == paymentReceiver) {
                IntentFilter filter = new IntentFilter("com.fortumo.android.PAYMENT_STATUS_CHANGED");
                paymentReceiver = new PaymentResultReceiver(this, dispatcher);
                activity.registerReceiver(paymentReceiver, filter, receiverPermission, null);
            }
        }
    }

    /**
     * Idempotent; after null is set, a second call does nothing, which onExiting and setCallback
     * rely on.
     */
    final void unregisterPaymentReceiver(LuaState state) {
        synchronized (lock) {
            if (null != paymentReceiver) {
                activity.unregisterReceiver(paymentReceiver);
                paymentReceiver = null;
            }
        }
    }

    /**
    * Registers the preferences listener that notices when the payment UI finishes,
    * if it is not registered yet.
    *
    * @param   state  	Lua state used to create the dispatcher passed along with listener
    */
    private void registerPreferencesListener(LuaState state) {
        // The dispatcher is made from the Lua state of this call, so events run on that runtime.
        final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher( state );

        /** register listener for this activity **/
        synchronized( lock ) {
            // Only the first registration takes effect; makePayment unregisters first so a fresh
            // dispatcher is used.
            if (null == prefsListener) {
                prefsListener = new LuaStatusPreferenceListener(this, dispatcher);
                activity.getSharedPreferences("com.fortumo.android.PREFS", Context.MODE_PRIVATE)
                        .registerOnSharedPreferenceChangeListener( prefsListener );
            }
        }
    }

    /**
     * helper function which can unregister Listener; shared between all other methods here
     *
     * @param   state  	Lua state (not used)
     */
    private void unregisterPreferencesListener( LuaState state ) {
        /** thread safe cancellation of registered listener **/
        synchronized( lock ) {
            // The listener must be removed from the same preferences file it was registered on.
            if( null != prefsListener ) {
                final SharedPreferences pref = activity.getSharedPreferences(
                                                "com.fortumo.android.PREFS", Context.MODE_PRIVATE);
                pref.unregisterOnSharedPreferenceChangeListener(prefsListener);
                prefsListener = null;
            }
        }
    }

    /**
     * helper function to check permission and log error if any required permission not granted
     *
     * @param  permission  	A "permission" to look for
     */
    private void checkPermission(String permission)
    {
        // A missing permission is only logged; the payment still goes ahead.
        if ( PackageManager.PERMISSION_GRANTED != activity.checkCallingOrSelfPermission(permission) ) {
            final String error = String.format("Required permission \"%s\" is NOT granted.", permission);
            dq.b(error);
        }
    }

	final int setLoggingEnabled(LuaState state)
	{
		// Throws a Lua error when argument 1 is not a boolean.
		Fortumo.setLoggingEnabled(state.checkBoolean(1));
		return 0;
	}
	
	final int setCallback(LuaState state)
	{
        // Any earlier listener is released first, so setting a non-function clears the callback.
        if (callbackRef != CoronaLua.REFNIL) {
            state.unref(LuaState.REGISTRYINDEX, callbackRef);
            callbackRef = CoronaLua.REFNIL;
        }

        // A non-function argument is swallowed here, which leaves callbackRef at REFNIL.
        try {
        	state.checkType(1, LuaType.FUNCTION);
            state.pushValue(1);
            callbackRef = state.ref(LuaState.REGISTRYINDEX);
        } catch (Exception ex) {}
        
        // The receiver stays registered while either the global or the per-payment listener
        // exists.
        if (CoronaLua.REFNIL == callbackRef && CoronaLua.REFNIL == makePaymentRef) {
        	unregisterPaymentReceiver(state);
        } else {
            registerPaymentReceiver(state);
        }
        
		return 0;
	}
	
	final int findService(LuaState state)
	{
		final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(state);
		
		// The listener is optional; REFNIL is passed on when argument 2 is not a function.
		int callback = CoronaLua.REFNIL;
		try {
        	state.checkType(2, LuaType.FUNCTION);
            state.pushValue(2);
            callback = state.ref(LuaState.REGISTRYINDEX);
        } catch (Exception ex) {}
		
		state.getField(1, "timeout");
		// A missing or non-numeric timeout reads as 0.
		int timeout = state.toInteger(-1);
		state.pop(1);

		state.getField(1, "serviceId");
		String serviceId = state.toString(-1);
		state.pop(1);

		state.getField(1, "appSecret");
		String appSecret = state.toString(-1);
		state.pop(1);
		
		// Do not check for timeout here 
		if (TextUtils.isEmpty(serviceId) || TextUtils.isEmpty(appSecret)) {
			throw new IllegalArgumentException("Unable to find service for the request. serviceId and appSecret cannot be empty.");
		}
		// 0 means "unset" and becomes 2000; negative values pass through.
		if (0 == timeout) {
			timeout = 2000;
		}
		
		ex.a(activity, new fa(serviceId, appSecret, timeout), new LuaBillingCallback(this, callback, dispatcher));
		return 0;
	}
	
	final int findPayment(LuaState state)
	{
		final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(state);
		
		int callback = CoronaLua.REFNIL;
		try {
        	state.checkType(2, LuaType.FUNCTION);
            state.pushValue(2);
            callback = state.ref(LuaState.REGISTRYINDEX);
        } catch (Exception ex) {}
		
		state.getField(1, "productName");
		// Product name is passed through ee.a before being checked for emptiness.
		String productName = ee.a(state.toString(-1));
		state.pop(1);
		
		state.getField(1, "serviceId");
		String serviceId = state.toString(-1);
		state.pop(1);

		state.getField(1, "appSecret");
		String appSecret = state.toString(-1);
		state.pop(1);
		
		// Empty or missing values are rejected with a Lua-visible error before any thread starts.
		if (TextUtils.isEmpty(productName) || TextUtils.isEmpty(serviceId) || TextUtils.isEmpty(appSecret)) {
			throw new IllegalArgumentException("Unable to find payment for the request. productName, serviceId and appSecret cannot be empty.");
		}
		
		// All network calls have to be done in separate thread
		new LuaNonConsumableThread(this, serviceId, appSecret, productName, callback, dispatcher).start();
		return 0;
	}

    /**
     * Only one payment runs at a time; later calls while paymentInProgress is true are logged and
     * ignored, with no listener call.
     */
    final int makePayment(LuaState state) {

       if( paymentInProgress ) {
            dq.a("Another payment request was ignored");
        } else {
            dq.a("Starting payment. Fortumo in-app library v9.0 build 31");

            // The per-payment listener and any held result from the previous payment are cleared
            // before this payment starts.
            if (makePaymentRef != CoronaLua.REFNIL) {
                state.unref(LuaState.REGISTRYINDEX, makePaymentRef);
                makePaymentRef = CoronaLua.REFNIL;
            }
            pendingCallback = null;

            // initialize listener flag.
            final SharedPreferences prefs = activity.getSharedPreferences("com.fortumo.android.PREFS", Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = prefs.edit();
            // The UI-finished flag is reset to false; the payment UI writes the key named in
            // UI_FINISH_KEY, and the preferences listener reacts to that change.
            editor.putBoolean("plugin.fortumo.UI_STATE_CHANGE", false);
            ea.a(editor);

            // 1. callback to Lua
            try {
                state.checkType(2, LuaType.FUNCTION);
                state.pushValue(2);
                makePaymentRef = state.ref(LuaState.REGISTRYINDEX);
            } catch (Exception ex) {}

            // 2. Get an abstraction to Payment Request
            state.getField(1, "consumable");
            // Absent fields read as false, 0, or nil; icon is rounded to the nearest int, so 2.6
            // becomes 3.
            boolean isConsumable = state.toBoolean(-1);
            state.pop(1);

            state.getField(1, "displayString");
            String displayString = state.toString(-1);
            state.pop(1);

            state.getField(1, "creditsMultiplier");
            double creditsMultiplier = state.toNumber(-1);
            state.pop(1);

            state.getField(1, "icon");
            int icon = (int) Math.round(state.toNumber(-1));
            state.pop(1);

            state.getField(1, "priceAmount");
            String priceAmount = state.toString(-1);
            state.pop(1);

            state.getField(1, "priceCurrency");
            String priceCurrency = state.toString(-1);
            state.pop(1);

            state.getField(1, "productName");
            String productName = state.toString(-1);
            state.pop(1);

            state.getField(1, "serviceId");
            String serviceId = state.toString(-1);
            state.pop(1);

            state.getField(1, "appSecret");
            String appSecret = state.toString(-1);
            state.pop(1);

            // A consumable payment may have no product name, but a non-consumable one must have
            // it.
            if (!isConsumable && TextUtils.isEmpty(productName)) {
                throw new IllegalArgumentException("Payment is non-consumable but no valid product name was specified.");
            }
            // Only null is rejected here; empty strings pass.
            if (null == serviceId || null == appSecret) {
                throw new IllegalArgumentException("serviceId and appSecret must be specified.");
            }

            PaymentRequestBuilder builder = new PaymentRequestBuilder();
            builder.setConsumable(isConsumable);
            builder.setDisplayString(displayString);
            builder.setCreditsMultiplier(creditsMultiplier);
            builder.setIcon(icon);
            builder.setPriceAmount(priceAmount);
            builder.setPriceCurrency(priceCurrency);
            builder.setProductName(productName);
            builder.setService(serviceId, appSecret);

            // 3. Build request
            checkPermission(Manifest.permission.INTERNET);
            checkPermission(Manifest.permission.ACCESS_NETWORK_STATE);
            checkPermission(Manifest.permission.READ_PHONE_STATE);
            checkPermission(Manifest.permission.RECEIVE_SMS);
            checkPermission(Manifest.permission.SEND_SMS);
            final Intent intent = builder.build().toIntent(activity);
            intent.putExtra("com.fortumo.android.extra.UI_FINISH_KEY", "plugin.fortumo.UI_STATE_CHANGE");

            // Re-registering rebinds the listener to this call's dispatcher.
            unregisterPreferencesListener(state);
            registerPreferencesListener(state);

            // Same rule as setCallback: with no listener at all, status broadcasts are not
            // received.
            if (CoronaLua.REFNIL == makePaymentRef && CoronaLua.REFNIL == callbackRef) {
                unregisterPaymentReceiver(state);
            } else {
                /** register receiver if not yet active **/
                registerPaymentReceiver(state);
            }

            // 4. Ready to start an intent
            paymentInProgress = true;
            // The flag is set before launch so a call made while the UI is opening is ignored.
            activity.startActivityForResult(intent, 234567);

            // LuaResetThread is started after launch; it is given this loader.
            new LuaResetThread(this).start();
        }
		return 0;
	}

    public int createPaymentRequest(LuaState state)
    {
        // Defaults: consumable true, multiplier 1, icon -1; setters are stored on the same table
        // so calls with the colon syntax find the request at index 1.
        state.newTable();
		final int request = state.getTop();
        state.pushBoolean(true);
        state.setField(request, "consumable");
		state.pushNumber(1.f);
		state.setField(request, "creditsMultiplier");
		state.pushNumber(-1.f);
		state.setField(request, "icon");
		
		state.pushJavaFunction(new ConsumableFunction(this));
		state.setField(request, "setConsumable");
		state.pushJavaFunction(new CreditsMultiplierFunction(this));
		state.setField(request, "setCreditsMultiplier");
		state.pushJavaFunction(new DisplayStringFunction(this));
		state.setField(request, "setDisplayString");
		state.pushJavaFunction(new SetIconFunction(this));
		state.setField(request, "setIcon");
		state.pushJavaFunction(new PriceAmountFunction(this));
		state.setField(request, "setPriceAmount");
		state.pushJavaFunction(new PriceCurrencyFunction(this));
		state.setField(request, "setPriceCurrency");
		state.pushJavaFunction(new ProductNameFunction(this));
		state.setField(request, "setProductName");
		state.pushJavaFunction(new ServiceIdFunction(this));
		state.setField(request, "setService");
		return 1;
    }

    /**
     * Sets a single attribute of the "paymentRequest" container at stack index 1
     * from the value at stack index 2.
     *
     * @param 	state  			A pointer to Lua state.
     * @param 	attributeName  	An attribute name to set a value to.
     *
     * @return number of Lua return values (always 0)
     */
    int setRequestAttribute(LuaState state, String attributeName, int type) {
        // Passing null as the second name limits the write to one field.
        return setRequestAttributes(state, attributeName, null, type);
    }

    /**
     * Sets up to two attributes of the "paymentRequest" container at stack index 1
     * from the values following it on the stack.
     *
     * @param 	state  			A pointer to Lua state.
     * @param 	attribute1      First attribute name to set a value to.
     * @param   attribute2      Second attribute to set a value to.
     * @param   type            Value type: 0 string, 1 and 2 number, 3 boolean.
     *
     * @return number of Lua return values (always 0)
     */
    final int setRequestAttributes(LuaState state, String attribute1, String attribute2, int type)
    {
        // Values are read in order from stack index 2 onward; each written field moves the read
        // index by one.
        int stackCount = 0;
        final String[] entries = new String[] {attribute1 , attribute2};
        for( int index = 0; index < entries.length; index += 1 ) {
            if( null != entries[index] ) {
                switch( type ) {
                    case 0:
                        // Only strings accept nil, which clears the field; numbers and booleans
                        // throw on a wrong type.
                        if ( state.isNil(stackCount + 2) ) {
                            state.pushNil();
                        } else {
                            state.pushString(state.checkString(stackCount + 2));
                        }
                    break;

                    case 1:
                    case 2:
                        state.pushNumber(state.checkNumber(stackCount + 2));
                    break;

                    case 3:
                        state.pushBoolean(state.checkBoolean(stackCount + 2));
                    break;

                    // An unknown type code writes nil to the field.
                    default:
                        state.pushNil();
                }
                // Index 1 is the request table the setter was called on.
                state.setField(1, entries[index]);
                stackCount += 1;
            }
        }
        return 0;
    }

}
