/*
 * Robolectric tests for the Facebook bridge: NativeInterface.init takes the activity, app id and
 * permissions, login starts a LoginActivity for a result, and that result comes back through
 * FacebookManager.authorizeCallback. Outcomes reach native as name[args] strings in
 * AprilEngine.calls. The session is kept in AprilEngine.tokenData as token, expiry time in
 * milliseconds and user name, so a later init can restore it. Setup only resets the engine, so
 * each test calls init itself.
 */
package com.fentario.cags.fb.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.android.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import engine.AprilEngine;

@RunWith(RobolectricTestRunner.class)
public class FacebookManagerTest {
    private Activity game;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        AprilEngine.reset();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in through the login screen as the given user; null cancels it. */
    private void login(String name) {
        NativeInterface.login();
        idle();
        assertTrue(NativeInterface.isLoggingIn());
        ShadowActivity.IntentForResult login = shadowOf(game).getNextStartedActivityForResult();
        // The login screen is built from the very intent the bridge started. Typing a name and
        // clicking login, or pressing back, sets the result that is handed on.
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class, login.intent).setup();
        if (name != null) {
            screen.get().name.setText(name);
            screen.get().login.performClick();
        } else {
            screen.get().onBackPressed();
        }
        // The result is passed back by hand along with the request code the bridge chose.
        // isLoggingIn is true from login until this result has been handled and the looper idled.
        FacebookManager.authorizeCallback(login.requestCode, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
        idle();
        assertFalse(NativeInterface.isLoggingIn());
    }

    @Test
    public void loginFeedAndLogout() {
        NativeInterface.init(game, "app-1", new String[] {"publish_actions"});
        assertFalse(NativeInterface.isLoggedIn());
        login("Alice");
        assertTrue(NativeInterface.isLoggedIn());
        // A login first records onLogin, then setUsername with the name typed on the screen.
        assertTrue(AprilEngine.calls.get(0).startsWith("onLogin["));
        assertEquals("setUsername[Alice]", AprilEngine.calls.get(1));
        assertEquals(Build.MODEL, NativeInterface.getDeviceName());

        // A second login while already logged in adds no call, which is why the two feed results
        // sit at indexes 2 and 3.
        NativeInterface.login(); // already logged in
        Bundle post = new Bundle();
        post.putString("name", "High score");
        NativeInterface.showFeedDialog(post);
        idle();
        // The feed dialog is an AlertDialog: its positive button completes the post and its
        // negative button cancels it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        NativeInterface.showFeedDialog(post);
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        FacebookManager.onResume();
        assertEquals("[onFeedDialogComplete[], onFeedDialogCancel[]]", AprilEngine.calls.subList(2, 4).toString());

        // The game keeps the session: a new launch restores it.
        NativeInterface.init(game, "app-1", new String[0]);
        assertTrue(NativeInterface.isLoggedIn());
        // The restored session reports the stored name again.
        assertEquals("setUsername[Alice]", AprilEngine.calls.get(5));

        NativeInterface.logout();
        idle();
        assertFalse(NativeInterface.isLoggedIn());
        assertEquals("onLogout[]", AprilEngine.calls.get(6));
        NativeInterface.requestUsername();
        idle();
        // After logout, a name request still goes out, and it fails for lack of a token; the
        // failure is reported through onError.
        assertEquals("onError[An active access token must be used.]", AprilEngine.calls.get(7));
    }

    @Test
    public void loginCancelledOrFailed() {
        NativeInterface.init(game, "app-1", new String[0]);
        // Backing out of the screen reports onLoginFail[true]. An error extra is reported through
        // onError whether the result code is OK or cancelled.
        login(null);
        NativeInterface.login();
        idle();
        ShadowActivity.IntentForResult screen = shadowOf(game).getNextStartedActivityForResult();
        FacebookManager.authorizeCallback(screen.requestCode, Activity.RESULT_OK, new Intent().putExtra("error", "access_denied"));
        NativeInterface.login();
        idle();
        screen = shadowOf(game).getNextStartedActivityForResult();
        FacebookManager.authorizeCallback(screen.requestCode, Activity.RESULT_CANCELED, new Intent().putExtra("error", "net::ERR_FAILED"));
        assertEquals("[onLoginFail[true], onError[access_denied], onError[net::ERR_FAILED]]", AprilEngine.calls.toString());
        assertFalse(NativeInterface.isLoggingIn());
    }

    @Test
    public void storedSessionsThatExpiredOrLackAName() {
        // A stored session whose expiry is one second in the past is dropped on init, and native
        // is not called at all.
        AprilEngine.tokenData[0] = "old-token";
        AprilEngine.tokenData[1] = Long.toString(System.currentTimeMillis() - 1000);
        AprilEngine.tokenData[2] = "Bob";
        NativeInterface.init(game, "app-1", new String[0]);
        assertFalse(NativeInterface.isLoggedIn());
        assertTrue(AprilEngine.calls.isEmpty());

        AprilEngine.reset();
        NativeInterface.init(game, "app-1", new String[0]);
        // An empty name typed at login is reported as onError with the message about the missing
        // name value.
        login("");
        assertEquals("onError[No value for name]", AprilEngine.calls.get(1));
        // A stored session with an empty name asks for the name again on the next launch.
        AprilEngine.tokenData[2] = "";
        AprilEngine.calls.clear();
        NativeInterface.init(game, "app-1", new String[0]);
        idle();
        assertTrue(AprilEngine.calls.get(0).startsWith("onLogin["));
        assertEquals("onError[No value for name]", AprilEngine.calls.get(1));
    }
}
