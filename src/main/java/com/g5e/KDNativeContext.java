/*
 * Connects an Android activity to a native runtime. start() first pushes name/value settings into
 * the native side through kdSetenvNative: the locale, app and activity metadata, launch extras,
 * storage paths, the package id, a device identifier and optional developer overrides. Only after
 * that does it call kdInitNative, and stop() ends it with kdShutdownNative. The kd-prefixed
 * methods answer display queries, open URLs and assets, show dialogs, toggle keep-screen-on and
 * create window, store and notification helpers. Work handed over as an int pair runs through
 * dispatchInvoke, either on the main looper or on a shared thread pool, and activity results fan
 * out to registered listeners.
 */
package com.g5e;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class KDNativeContext {

    /**
     * Bound to the main looper, so anything posted here runs on the UI thread whichever thread
     * posts it.
     */
    static final Handler dispatchMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Callers never see RejectedExecutionException from this executor: execute spins until the
     * underlying pool accepts the command, so it can hold the calling thread for as long as the
     * pool stays saturated.
     */
    static final Executor dispatchGlobalExec = new Executor() {
        // From API 11 on, the public AsyncTask pool is used; older releases read the private
        // static sExecutor field by reflection instead.
        final Executor exec = Build.VERSION.SDK_INT >= 11 ?
                AsyncTask.THREAD_POOL_EXECUTOR : loadSerialExecutor();

        private Executor loadSerialExecutor() {
            Executor exec = null;
            try {
                Field f = AsyncTask.class.getDeclaredField("sExecutor");
                f.setAccessible(true);
                // The field is static, so get takes null; on any failure the stack trace is
                // printed and null is returned.
                exec = (Executor)f.get(null);
            }catch(Exception ex) {
                ex.printStackTrace();
            }

            return exec;
        }

        @Override
        public void execute(final Runnable command) {
            // retry until the pool accepts the task
            for(boolean fired = false; !fired; ) {
                try {
                    exec.execute(command);
                    fired = true;
                }catch(RejectedExecutionException ex) {
                    // Yielding gives pool threads a chance to take queued work before the next
                    // attempt.
                    Thread.yield();
                }
            }
        }
    };

    /**
     * Substrings of the package name that pick a store sub-package in kdGetStoreClass; the first
     * entry found in the name wins.
     */
    static final String[] KNOWN_STORE_SUFFIXES = {
        // put known store names here
        ".amzn",
    };

    /**
     * A HashSet, so adding the same listener twice registers it once, and notification order is
     * unspecified.
     */
    final Set<OnResultListener> onResultListeners = new HashSet<OnResultListener>();
    public Runnable onMainLayoutAdded;
    public Runnable onMainLayoutRemoved;

    private final Activity m_Activity;

    public KDNativeContext(Activity context) {
        m_Activity = context;
    }

    /**
     * The order matters: every setting from init is in place before kdInitNative runs. Any checked
     * exception from init, such as a missing package or activity entry, is rethrown as an Error
     * and native init is skipped.
     */
    public void start() {
        try {
            init();
        } catch (Exception e) {
            throw new Error(e);
        }

        kdInitNative();
    }

    public void stop() {
        kdShutdownNative();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every listener receives every result whatever the requestCode.
        for(OnResultListener l : onResultListeners)
            l.onActivityResult(requestCode, resultCode, data);
    }

    public Activity getActivity() {
        return m_Activity;
    }

    private native void kdInitNative();
    private native void kdShutdownNative();
    private native void kdShowMessageNative(int choice);
    private native int kdSetenvNative(String name, String text);
    private native int kdOpenAssetFd(String path, long[] offset_and_length);

    /**
     * context and fn are opaque ints passed back to native unchanged.
     */
    static native void dispatchInvoke(int context, int fn);

    /**
     * Settings go in a fixed order: locale, application metadata, activity metadata, launch
     * extras, fixed paths and ids, then developer-mode lines last.
     */
    private void init() throws PackageManager.NameNotFoundException {
        kdSetenvNative("KD_LOCALE", Locale.getDefault().toString());

        // global metadata
        Bundle b = m_Activity.getPackageManager().getApplicationInfo(m_Activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
        if(null != b)
            kdSetenvBundle(b);

        // activity metadata
        if(null != m_Activity.getIntent()) {
            // getActivityInfo throws NameNotFoundException when the component is unknown; it
            // propagates to start.
            b = m_Activity.getPackageManager().getActivityInfo(m_Activity.getIntent().getComponent(), PackageManager.GET_META_DATA).metaData;
            if(null != b)
                kdSetenvBundle(b);

            // extras
            b = m_Activity.getIntent().getExtras();
            if(null != b) {
                kdSetenvBundle(b);

                // The OBB paths are pushed with the other extras first and checked afterwards; an
                // unreadable file aborts startup with an Error.
                if(b.containsKey("KD_OBB_PATH")) {
                    String path = b.get("KD_OBB_PATH").toString();
                    if(!(new File(path)).canRead())
                        throw new Error("can't read " + path);
                }

                if(b.containsKey("KD_OBB_PATCH_PATH")) {
                    String path = b.get("KD_OBB_PATCH_PATH").toString();
                    if(!(new File(path)).canRead())
                        throw new Error("can't read " + path);
                }
            }
        }

        kdSetenvNative("KD_APK_PATH", m_Activity.getApplicationInfo().sourceDir);
        // The launch extra KD_LAUNCH_DATAPATH can override this value; see kdGetExternalDataPath.
        kdSetenvNative("KD_APP_PATH", kdGetExternalDataPath());
        kdSetenvNative("KD_DATA_PATH", kdGetInternalDataPath());
        kdSetenvNative("KD_CACHE_PATH", kdGetInternalCachePath());
        kdSetenvNative("KD_APP_ID", m_Activity.getPackageName());
        kdSetenvNative("KD_JAR_VERSION", " JAR v1 (Mar 18 2014 17:35:39)");
        kdSetenvNative("KD_UDID", kdGetUDID());

        // optional key=value overrides from external storage, honoured in debuggable builds only
        File developerMode = new File(Environment.getExternalStorageDirectory(), "KD_DEVELOPER_MODE");
        // Both conditions are required: the build must be debuggable and the file must exist.
        if((m_Activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 && developerMode.exists()) {
            try {
                BufferedReader inp = new BufferedReader(new InputStreamReader(new FileInputStream(developerMode), "UTF-8"));
                for(String line = inp.readLine(); line != null; line = inp.readLine()) {
                    // The split is at the first '=', so the line "A=b=c" sets A to "b=c"; lines
                    // without '=' are skipped.
                    int i = line.indexOf('=');
                    if(i != -1 ) {
                        kdSetenvNative(line.substring(0, i), line.substring(i + 1));
                    }
                }
                inp.close();
            } catch (Throwable ignore) {
                ignore.printStackTrace();
            } finally {
                // This runs in finally, so developer mode is flagged even when reading the file
                // failed partway.
                kdSetenvNative("KD_DEVELOPER_MODE", "1");
            }
        }
    }

    static boolean dispatchMainHasThreadAccess() {
        // True only when called on the main thread.
        return dispatchMainHandler.getLooper() == Looper.myLooper();
    }

    static void dispatchMainAsync(final int context, final int function) {
        dispatchMainHandler.post(new Runnable() { @Override public void run() {
            dispatchInvoke(context, function);
        } });
    }

    static void dispatchGlobalAsync(final int context, final int function) {
        dispatchGlobalExec.execute(new Runnable() { @Override public void run() {
            dispatchInvoke(context, function);
        } });
    }

    AssetFileDescriptor openAssetFd(String path) throws IOException {
        final long[] offset_and_length = new long[2];
        // Native fills offset_and_length with the asset's offset and length inside the returned
        // descriptor and returns -1 when the asset is not found.
        final int fd = kdOpenAssetFd(path, offset_and_length);
        if(-1 == fd)
            throw new FileNotFoundException("Asset file: " + path);

        return new AssetFileDescriptor(KDUtils.adoptParcelFd(fd), offset_and_length[0], offset_and_length[1]);
    }

    String kdGetInternalDataPath() {
        String path;
        try {
            path = m_Activity.getFilesDir().getAbsolutePath();
        } catch (Throwable ignore) {
            // The fallback path ends in a slash, while the primary getAbsolutePath result does
            // not.
            path = Environment.getDataDirectory().getAbsolutePath() + "/data/" + m_Activity.getPackageName() + "/files/";
        }
        return path;
    }

    String kdGetInternalCachePath() {
        String path;
        try {
            path = m_Activity.getCacheDir().getAbsolutePath();
        } catch (Throwable ignore) {
            path = Environment.getDataDirectory().getAbsolutePath() + "/data/" + m_Activity.getPackageName() + "/cache/";
        }
        return path;
    }

    String kdGetExternalDataPath() {
        String path;
        Intent intent = m_Activity.getIntent();
        // The precedence is: launch extra, then getExternalFilesDir(null), then a path built by
        // hand. getExternalFilesDir returns null when storage is unavailable, and the resulting
        // NullPointerException lands in the catch.
        if(null != intent && intent.hasExtra("KD_LAUNCH_DATAPATH")) {
            path = intent.getExtras().get("KD_LAUNCH_DATAPATH").toString();
        }else{
            try {
                path = m_Activity.getExternalFilesDir(null).getAbsolutePath();
            } catch (Throwable ignore) {
                path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + m_Activity.getPackageName() + "/files/";
            }
        }
        return path;
    }

    /**
     * Keys with null values are skipped; every other value becomes text through toString, so
     * Integer 3 is pushed as "3" and true as "true".
     */
    void kdSetenvBundle(Bundle bundle) {
        Iterator<String> it = bundle.keySet().iterator();
        while(it.hasNext()) {
            String key = it.next();
            Object v = bundle.get(key);
            if(null == v)
                continue;

            String text = v.toString();
            if(null != text)
                kdSetenvNative(key, text);
        }
    }

    String kdGetUDID() {
        String udid = Settings.Secure.getString(m_Activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID is kept unless it is null or equals the literal compared here; only then are
        // the fallbacks tried.
        if(null == udid || udid.equals("9774d56d682e549c")) {
            try {
                // Anything thrown by the telephony lookup is swallowed, and a null device id also
                // falls through to the stored value.
                TelephonyManager tel = (TelephonyManager)m_Activity.getSystemService(Activity.TELEPHONY_SERVICE);
                String deviceId = tel.getDeviceId();
                if(null != deviceId) {
                    udid = deviceId;
                    return udid;
                }
            } catch (Throwable ignore) {
            }

            SharedPreferences prefs = m_Activity.getSharedPreferences("com.arellomobile.android.push.deviceid", Activity.MODE_WORLD_WRITEABLE);
            // Returns null when the key is absent, so the result of kdGetUDID can be null.
            udid = prefs.getString("deviceid", null);
        }
        return udid;
    }

    int kdQueryAttrib_WIDTH() {
        DisplayMetrics dm = KDUtils.getDisplayMetrics(m_Activity);
        return dm.widthPixels;
    }

    int kdQueryAttrib_HEIGHT() {
        DisplayMetrics dm = KDUtils.getDisplayMetrics(m_Activity);
        return dm.heightPixels;
    }

    int kdQueryAttrib_DPI() {
        DisplayMetrics dm = KDUtils.getDisplayMetrics(m_Activity);
        // The cast applies to the sum before dividing: xdpi 320.7 and ydpi 319.9 sum to 640.6,
        // which becomes 640, giving 320.
        return (int)(dm.xdpi + dm.ydpi) / 2;
    }

    /**
     * Returns 0 once the activity is launched and -1 if building the intent or startActivity
     * throws, for example when no app handles the URL.
     */
    int kdOpenURL(String url) {
        try {
            m_Activity.startActivity(KDUtils.intentForURL(url));
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
        return 0;
    }

    /**
     * Reports exactly one result to native. The button constants are POSITIVE -1, NEGATIVE -2 and
     * NEUTRAL -3, so -(which + 1) gives 0, 1 or 2, which is the index into options. Dismissal
     * without a button reports -1.
     */
    void kdShowMessage(String title, String message, String[] options) {
        // A one-element array gives the anonymous listeners a flag they can change from inside.
        final boolean hasResult[] = new boolean[1];
        final OnClickListener onClick = new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(!hasResult[0]) {
                    kdShowMessageNative(-(which + 1));
                    // The flag is set before dismiss, so the dismiss listener that dismiss
                    // triggers does not report -1 as a second result.
                    hasResult[0] = true;
                    dialog.dismiss();
                }
            }
        };

        final AlertDialog dlg = new AlertDialog.Builder(m_Activity).create();
        dlg.setTitle(title);
        dlg.setMessage(message);

        dlg.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(!hasResult[0]) {
                    kdShowMessageNative(-1);
                    hasResult[0] = true;
                }
            }
        });

        // At most three options are used and any further entries are ignored; with null or empty
        // options the only possible result is -1 on dismissal.
        if(null != options) {
            if(options.length > 0) dlg.setButton(DialogInterface.BUTTON_POSITIVE, options[0], onClick);
            if(options.length > 1) dlg.setButton(DialogInterface.BUTTON_NEGATIVE, options[1], onClick);
            if(options.length > 2) dlg.setButton(DialogInterface.BUTTON_NEUTRAL, options[2], onClick);
        }

        dlg.show();
    }

    boolean kdGetIdleTimerState() {
        // True means the idle timer is active, that is, keep-screen-on is not set.
        return (m_Activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0;
    }

    void kdSetIdleTimerState(boolean state) {
        // Passing true lets the screen sleep by clearing keep-screen-on; false keeps the screen
        // on.
        if(state)
            m_Activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            m_Activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    KDNativeWindow kdCreateWindow(int nativeHandle) {
        return new KDNativeWindow(m_Activity, nativeHandle);
    }

    KDNativeWebWindow kdCreateWebWindow(int nativeHandle) {
        return new KDNativeWebWindow(m_Activity, nativeHandle);
    }

    KDNativeVideoWindow kdCreateVideoWindow(int nativeHandle) {
        return new KDNativeVideoWindow(this, nativeHandle);
    }

    KDNativeStore kdCreateStore(int nativeHandle, String providerName) throws Exception {
        return KDNativeStore.create(this, nativeHandle, providerName);
    }

    KDNativeFacebook kdCreateFacebook(int nativeHandle, String appId) {
        return new KDNativeFacebook(this, nativeHandle, appId);
    }

    KDNativeNotification kdCreateNotification(int nativeHandle) {
        return new KDNativeNotification(m_Activity, nativeHandle);
    }

    Object[] kdQueryScheduledNotifications() {
        return KDNativeNotification.queryScheduledNotifications(m_Activity);
    }

    static Class<?> kdGetClass(String name) throws java.lang.ClassNotFoundException {
        // Class.forName with one argument uses the class loader of this class.
        return Class.forName(name);
    }

    static Class<?> kdGetSubPackageClass(String subPackage, String name) throws java.lang.ClassNotFoundException {
        // The package comes from this class's own name, so "com.g5e.KDNativeContext" gives
        // "com.g5e". subPackage is appended without adding a dot, so it must start with one:
        // ".amzn" and "Store" resolve to "com.g5e.amzn.Store".
        String ownPackageName = KDNativeContext.class.getName();
        int dotPos = ownPackageName.lastIndexOf('.');
        ownPackageName = ownPackageName.substring(0, dotPos);
        if(null != subPackage)
            ownPackageName += subPackage;

        return kdGetClass(ownPackageName + "." + name);
    }

    Class<?> kdGetStoreClass(String name, String subPackage) throws java.lang.ClassNotFoundException {
        // The package name is only searched when no sub-package is given. A package containing
        // ".amzn" anywhere matches; if nothing matches, subPackage stays null and the class is
        // looked up in this class's own package.
        if(null == subPackage) {
            String appPackageName = m_Activity.getPackageName();
            for(String suffix : KNOWN_STORE_SUFFIXES)
                if(appPackageName.contains(suffix)) {
                    subPackage = suffix;
                    break;
                }
        }

        return kdGetSubPackageClass(subPackage, name);
    }

    static interface OnResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }
}
