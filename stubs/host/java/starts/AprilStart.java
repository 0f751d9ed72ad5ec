// Start of an April game that uses the CAGS bridges, under Robolectric: makes the calls an April
// game makes on the device, Play Games, Facebook, push and store bridges, answers the Facebook
// login screen as a user would, lets each store's screen answer, and prints what reaches native and
// what shows.
package starts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.BillingService;
import com.arellomobile.android.push.PushManager;
import com.facebook.android.LoginActivity;
import com.fentario.cags.fb.android.FacebookManager;
import com.fentario.cags.store.android.NativeInterface;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;

import engine.AprilEngine;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AprilStart {
    private Activity game;

    @Test
    public void start() throws Exception {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        com.googlecode.april.android.NativeInterface.Activity = game;

        System.out.println("== device");
        System.out.println("unique hardware id: " + com.fentario.cags.android.NativeInterface.getUniqueHardwareId());
        com.fentario.cags.android.NativeInterface.openUrl("http://example.com/news");
        printStarted();
        com.fentario.cags.android.NativeInterface.openUrl("nookapps://details?ean=2940043351122");
        printStarted();

        System.out.println("== Play Games");
        // The player's achievements, as Play Games holds them.
        Games.Achievements.give(new Achievement("first_win", Achievement.TYPE_STANDARD, Achievement.STATE_REVEALED, 0, 0));
        Games.Achievements.give(new Achievement("collector", Achievement.TYPE_INCREMENTAL, Achievement.STATE_REVEALED, 3, 10));
        // Games.Achievements.give and new Achievement(...) above are not in Google's Play Games
        // API, where Achievement is an interface; here they seed what the bridge reads.
        com.fentario.cags.android.ggs.NativeInterface.init();
        com.fentario.cags.android.ggs.NativeInterface.connect();
        idle();
        com.fentario.cags.android.ggs.NativeInterface.getAchievements();
        idle();
        com.fentario.cags.android.ggs.NativeInterface.sendAchievement("first_win", 100);
        com.fentario.cags.android.ggs.NativeInterface.sendAchievement("collector", 50);
        idle();
        com.fentario.cags.android.ggs.NativeInterface.showNativeUI();
        printStarted();

        System.out.println("== Facebook");
        Class<?> fb = Class.forName("com.fentario.cags.fb.android.NativeInterface");
        call(fb, "init", new Class<?>[] {Activity.class, String.class, String[].class}, game, "1234567890", new String[] {"publish_actions"});
        call(fb, "login", new Class<?>[0]);
        idle();
        // Robolectric only records this start, so the login screen is built by hand below and its
        // result passed to authorizeCallback.
        ShadowActivity.IntentForResult login = shadowOf(game).getNextStartedActivityForResult();
        System.out.println("login screen: " + login.intent.getComponent().getClassName());
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class, login.intent).setup();
        screen.get().name.setText("Alice");
        screen.get().login.performClick();
        FacebookManager.authorizeCallback(login.requestCode, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
        idle();
        System.out.println("logged in: " + call(fb, "isLoggedIn", new Class<?>[0]) + ", device " + call(fb, "getDeviceName", new Class<?>[0]));
        call(fb, "requestUsername", new Class<?>[0]);
        Bundle feed = new Bundle();
        feed.putString("name", "I won!");
        call(fb, "showFeedDialog", new Class<?>[] {Object.class}, feed);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("feed dialog: " + shadowOf(dialog).getMessage().toString().trim());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        FacebookManager.onResume();
        call(fb, "logout", new Class<?>[0]);
        idle();

        System.out.println("== push");
        com.fentario.cags.push.android.NativeInterface.onCreate("APP-12345", "987654321");
        idle();
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        com.fentario.cags.push.android.NativeInterface.sendTag("level", "5");
        System.out.println("tags on the push server: " + PushManager.tags);
        com.fentario.cags.push.android.NativeInterface.onPause();
        com.fentario.cags.push.android.NativeInterface.onResume();
        com.fentario.cags.push.android.NativeInterface.onNewIntent(new Intent().putExtra("UNREGISTER_EVENT", "x"));
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

        System.out.println("== store");
        installGooglePlay(game.getApplication());
        NativeInterface.setNookParameters("service-1", "secret-1", "nook-secret", 0);
        for (String prefix : new String[] {"com.fentario.game", "com.fentario.game.amzn", "com.fentario.game.nook"}) {
            store(prefix);
        }
    }

    private void store(String packagePrefix) throws Exception {
        AprilEngine.ean = packagePrefix.endsWith(".nook") ? "2940043351122" : null;
        NativeInterface.init(game, packagePrefix);
        System.out.println("-- " + NativeInterface.StoreName + " (" + packagePrefix + ")");
        NativeInterface.onStart();
        NativeInterface.onResume();
        idle();
        System.out.println("requestProductInfo: " + NativeInterface.requestProductInfo("gold"));
        // Robolectric keeps every screen started for result in a queue; this drops earlier ones so
        // the poll below sees the purchase's.
        while (shadowOf(game).getNextStartedActivityForResult() != null) {
            // screens opened before, already shown
        }
        System.out.println("requestPurchase: " + NativeInterface.requestPurchase("gold"));
        idle();
        ShadowActivity.IntentForResult screen = shadowOf(game).getNextStartedActivityForResult();
        if (screen != null) {
            // The store's screen answers, and the game hands its result to the store.
            System.out.println("store screen: " + screen.intent.getComponent().getClassName());
            Activity answered = Robolectric.buildActivity(Class.forName(screen.intent.getComponent().getClassName())
                    .asSubclass(Activity.class), screen.intent).setup().get();
            // The screen's result does not reach the game by itself under Robolectric, so it is
            // handed to onActivityResult here.
            System.out.println("onActivityResult: " + NativeInterface.onActivityResult(screen.requestCode,
                    shadowOf(answered).getResultCode(), shadowOf(answered).getResultIntent()));
        }
        idle();
        System.out.println("restorePurchases: " + NativeInterface.restorePurchases());
        idle();
        NativeInterface.startIntentForUrl("http://shop.example.com/details");
        printStarted();
        NativeInterface.destroy();
    }

    /** Installs Google Play's billing service on the device, as Android finds and binds it. */
    public static void installGooglePlay(Application app) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ComponentName billing = new ComponentName("com.android.vending", BillingService.class.getName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(billing);
        shadowOf(app.getPackageManager()).addIntentFilterForService(billing, new IntentFilter(bind.getAction()));
        // onBind runs once, here, and each bind for this intent gets that binder; Android would
        // create the service only when it is bound or started.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, billing,
                Robolectric.buildService(BillingService.class).create().get().onBind(bind));
    }

    /** The Facebook bridge is package-private: native reaches it through JNI, the start by reflection. */
    private static Object call(Class<?> bridge, String name, Class<?>[] types, Object... args) throws Exception {
        Method method = bridge.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    /**
     * Started activities are only recorded; one intent is taken, from the plain queue first, else
     * from the for-result one.
     */
    private void printStarted() {
        Intent intent = shadowOf(game).getNextStartedActivity();
        if (intent == null) {
            ShadowActivity.IntentForResult forResult = shadowOf(game).getNextStartedActivityForResult();
            intent = forResult == null ? null : forResult.intent;
        }
        System.out.println("started: " + intent + (intent == null ? "" : " " + intent.getExtras()));
    }

    /**
     * Nothing posted to the main looper runs until this is called, unlike on a device.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
