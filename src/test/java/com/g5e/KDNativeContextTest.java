/*
 * Exercises the native context that the game activity hands to native code. It covers the
 * environment built before kdInitNative, device id and display size, opening links and mail,
 * message dialogs, the idle timer, dispatch to the main and background queues, and store class
 * lookup by package. Most tests start the game through KDNativeHost, which keeps the activity and
 * its m_NativeContext in fields. They then call the context directly and check KDEngine.env and
 * KDEngine.calls.
 */
package com.g5e;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import engine.KDEngine;

@RunWith(RobolectricTestRunner.class)
public class KDNativeContextTest extends KDNativeHost {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void nativeReceivesItsEnvironment() throws Exception {
        File obb = File.createTempFile("main", ".obb");
        // The developer-mode file on external storage is honoured only because the app is marked
        // debuggable below; the next test shows it ignored otherwise.
        writeDeveloperMode();
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123abcd");
        // Integer meta-data of the application and of the game activity both reach native as
        // strings.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = bundle("APP_KEY", 1);
        ActivityInfo info = new ActivityInfo();
        info.name = KDNativeActivity.class.getName();
        info.packageName = app.getPackageName();
        info.metaData = bundle("ACTIVITY_KEY", 2);
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);

        // KD_LAUNCH_DATAPATH becomes KD_APP_PATH in the environment, while KD_OBB_PATH keeps its
        // name.
        Intent intent = new Intent(app, KDNativeActivity.class).putExtra("KD_OBB_PATH", obb.getPath())
                .putExtra("KD_LAUNCH_DATAPATH", "/data/game");
        startGame(intent);

        assertEquals("1", KDEngine.env.get("APP_KEY"));
        assertEquals("2", KDEngine.env.get("ACTIVITY_KEY"));
        assertEquals(obb.getPath(), KDEngine.env.get("KD_OBB_PATH"));
        assertEquals("/data/game", KDEngine.env.get("KD_APP_PATH"));
        assertEquals(app.getFilesDir().getAbsolutePath(), KDEngine.env.get("KD_DATA_PATH"));
        assertEquals(app.getCacheDir().getAbsolutePath(), KDEngine.env.get("KD_CACHE_PATH"));
        assertEquals(app.getApplicationInfo().sourceDir, KDEngine.env.get("KD_APK_PATH"));
        assertEquals("en_US", KDEngine.env.get("KD_LOCALE"));
        assertEquals("com.g5e", KDEngine.env.get("KD_APP_ID"));
        assertEquals(" JAR v1 (Mar 18 2014 17:35:39)", KDEngine.env.get("KD_JAR_VERSION"));
        assertEquals("0123abcd", KDEngine.env.get("KD_UDID"));
        // A line is split at its first '=', so "KD_SERVER=test=1" gives the value "test=1".
        // KD_DEVELOPER_MODE set to "1" shows that the file was read.
        assertEquals("test=1", KDEngine.env.get("KD_SERVER"));
        assertEquals("1", KDEngine.env.get("KD_DEVELOPER_MODE"));
        assertTrue(KDEngine.calls.contains("kdInitNative[]"));
    }

    private static void writeDeveloperMode() throws Exception {
        FileWriter developerMode = new FileWriter(new File(Environment.getExternalStorageDirectory(), "KD_DEVELOPER_MODE"));
        // Two lines: a key whose value itself contains '=', and a line with no '=' at all.
        developerMode.write("KD_SERVER=test=1\nno pair\n");
        developerMode.close();
    }

    @Test
    public void releaseBuildIgnoresTheDeveloperModeFile() throws Exception {
        writeDeveloperMode();
        // Without FLAG_DEBUGGABLE the file is skipped, yet native still starts.
        startGame();
        assertTrue(KDEngine.calls.contains("kdInitNative[]"));
        assertNull(KDEngine.env.get("KD_SERVER"));
        assertNull(KDEngine.env.get("KD_DEVELOPER_MODE"));
    }

    private static Bundle bundle(String key, int value) {
        Bundle b = new Bundle();
        b.putInt(key, value);
        return b;
    }

    @Test
    public void unreadableObbStopsTheStart() {
        // An expansion path that cannot be read finishes the activity before a native context
        // exists, so neither kdInitNative nor onCreateNative is called.
        startGame(new Intent(app, KDNativeActivity.class).putExtra("KD_OBB_PATH", "/nowhere/main.obb"));
        assertTrue(activity.isFinishing());
        assertNull(context);
        assertFalse(KDEngine.calls.contains("kdInitNative[]"));
        assertFalse(KDEngine.calls.toString().contains("onCreateNative"));
    }

    @Test
    public void udidFallsBackFromAndroidIdToDeviceIdToPushId() {
        startGame();
        // With this ANDROID_ID, kdGetUDID falls back to the telephony device id. With no device id
        // either, it uses "deviceid" from the named shared preferences file.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        shadowOf((TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
        assertEquals("358240051111110", context.kdGetUDID());

        shadowOf((TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
        app.getSharedPreferences("com.arellomobile.android.push.deviceid", Context.MODE_PRIVATE).edit()
                .putString("deviceid", "push-id").commit();
        assertEquals("push-id", context.kdGetUDID());
    }

    @Test
    public void displayAttributesAreLandscape() {
        startGame();
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        // Width is the longer side and height the shorter, whichever way the screen is turned.
        assertEquals(Math.max(dm.widthPixels, dm.heightPixels), context.kdQueryAttrib_WIDTH());
        assertEquals(Math.min(dm.widthPixels, dm.heightPixels), context.kdQueryAttrib_HEIGHT());
        // The cast truncates the summed dpi before the integer division by 2.
        assertEquals((int)(dm.xdpi + dm.ydpi) / 2, context.kdQueryAttrib_DPI());
    }

    @Test
    public void openUrlStartsViewOrMail() {
        startGame();
        // kdOpenURL returns 0 once an activity was started, and -1 when nothing handles the
        // intent.
        assertEquals(0, context.kdOpenURL("http://example.com/a"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.com/a", view.getDataString());

        // A mailto link becomes ACTION_SEND, with the address in EXTRA_EMAIL and the subject and
        // body query parameters in their own extras.
        assertEquals(0, context.kdOpenURL("mailto:help@example.com?subject=Hi&body=Thanks"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("text/plain", mail.getType());
        assertArrayEquals(new String[] {"help@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Thanks", mail.getStringExtra(Intent.EXTRA_TEXT));

        // A percent-encoded body starting with <html> makes the type text/html. The markup goes to
        // EXTRA_HTML_TEXT and the tag-free "Hi" goes to EXTRA_TEXT.
        assertEquals(0, context.kdOpenURL("mailto:help@example.com?body=%3Chtml%3E%3Cb%3EHi%3C%2Fb%3E"));
        mail = shadowOf(activity).getNextStartedActivity();
        assertEquals("text/html", mail.getType());
        assertEquals("<html><b>Hi</b>", mail.getStringExtra(Intent.EXTRA_HTML_TEXT));
        assertEquals("Hi", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

        // Makes startActivity fail for intents that no activity resolves, which the context
        // reports as -1.
        shadowOf(app).checkActivities(true);
        assertEquals(-1, context.kdOpenURL("nothing-handles:this"));
    }

    @Test
    public void messageChoiceOrDismissalReachesNative() {
        startGame();
        // Three labels fill the positive, negative and neutral buttons in order, so "C" is
        // neutral. Clicking B, the negative button, reports index 1 to native.
        context.kdShowMessage("Title", "Text", new String[] {"A", "B", "C"});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Text", shadowOf(dialog).getMessage().toString());
        assertEquals("C", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());

        context.kdShowMessage("Title", "Text", new String[] {"OK"});
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With one label, only the positive button is shown, and cancelling the dialog reports -1.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
        dialog.cancel();
        idle();
        assertEquals("[kdShowMessageNative[1], kdShowMessageNative[-1]]",
                KDEngine.calls.subList(KDEngine.calls.size() - 2, KDEngine.calls.size()).toString());
    }

    @Test
    public void idleTimerState() {
        startGame();
        // The idle timer state starts true and follows each set call.
        assertTrue(context.kdGetIdleTimerState());
        context.kdSetIdleTimerState(false);
        assertFalse(context.kdGetIdleTimerState());
        context.kdSetIdleTimerState(true);
        assertTrue(context.kdGetIdleTimerState());
    }

    @Test
    public void dispatchReachesNativeOnMainAndGlobalQueues() throws Exception {
        // Main-queue work is posted rather than run at once, so native sees it only after the main
        // looper idles.
        KDNativeContext.dispatchMainAsync(1, 2);
        assertFalse(KDEngine.calls.contains("dispatchInvoke[1, 2]"));
        idle();
        assertTrue(KDEngine.calls.contains("dispatchInvoke[1, 2]"));

        KDNativeContext.dispatchGlobalAsync(3, 4);
        // Global-queue work runs off the main thread, so the test polls for up to 100 times 50 ms,
        // five seconds in all.
        for (int i = 0; i < 100 && !KDEngine.calls.contains("dispatchInvoke[3, 4]"); ++i) {
            Thread.sleep(50);
        }
        assertTrue(KDEngine.calls.contains("dispatchInvoke[3, 4]"));
    }

    /** A game whose package carries the Amazon store suffix. */
    public static class AmazonGame extends Activity {
        @Override
        public String getPackageName() {
            return "com.g5e.game.amzn";
        }
    }

    @Test
    public void storeClassesComeFromTheStoreSubPackage() throws Exception {
        startGame();
        // For the package com.g5e, both lookups resolve to classes in com.g5e itself.
        assertSame(KDNativeStore.class, context.kdGetStoreClass("KDNativeStore", null));
        assertSame(KDNativeFacebook.class, KDNativeContext.kdGetSubPackageClass(null, "KDNativeFacebook"));

        // The package com.g5e.game.amzn leads the lookup to com.g5e.amzn, where no KDNativeStore
        // exists, so the exception names that class. This context is built from an activity that
        // was never set up.
        KDNativeContext amazon = new KDNativeContext(Robolectric.buildActivity(AmazonGame.class).get());
        ClassNotFoundException e = assertThrows(ClassNotFoundException.class, () -> amazon.kdGetStoreClass("KDNativeStore", null));
        assertTrue(e.getMessage().contains("com.g5e.amzn.KDNativeStore"));
    }

    @Test
    public void nativeGetsStoreAndFacebook() throws Exception {
        startGame();
        // The store keeps the handle native passed in, and the object from kdCreateFacebook keeps
        // the app id.
        assertEquals(5, context.kdCreateStore(5, "google").m_NativeHandle);
        assertEquals("app-id", context.kdCreateFacebook(6, "app-id").m_AppId);
    }
}
