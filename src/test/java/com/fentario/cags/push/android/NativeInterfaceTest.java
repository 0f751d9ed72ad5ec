/*
 * Robolectric tests for the Pushwoosh bridge. The bridge keeps a shared static pushManager, shows
 * a toast for each registration event, and registers broadcast receivers on the application. Setup
 * clears pushManager and counts the receivers already registered, so the tests can check that the
 * bridge adds exactly two on resume and removes them on pause.
 */
package com.fentario.cags.push.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.arellomobile.android.push.PushManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NativeInterfaceTest {
    private Activity game;
    private int otherReceivers;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        com.googlecode.april.android.NativeInterface.Activity = game;
        NativeInterface.pushManager = null;
        otherReceivers = shadowOf(game.getApplication()).getRegisteredReceivers().size();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void registeredPushShowsItsToastAndSendsTags() {
        // onCreate with its two ids registers through the PushManager double. The result toast
        // appears only after the main looper idles.
        NativeInterface.onCreate("APP-1", "42");
        idle();
        assertEquals("Pushwoosh registered.", ShadowToast.getTextOfLatestToast());
        NativeInterface.sendTag("level", "7");
        assertEquals("7", PushManager.tags.get("level"));

        ShadowToast.reset();
        // A delivered push shows no toast of its own.
        PushManager.deliverPush(game, "{\"title\":\"Hi\"}");
        idle();
        assertNull(ShadowToast.getTextOfLatestToast());

        NativeInterface.onPause();
        assertEquals(otherReceivers, shadowOf(game.getApplication()).getRegisteredReceivers().size());
        NativeInterface.onResume();
        assertEquals(otherReceivers + 2, shadowOf(game.getApplication()).getRegisteredReceivers().size());
    }

    @Test
    public void eachEventExtraShowsItsToastAndIsConsumedFromTheGameIntent() {
        // A queued register error makes the first toast show the error text.
        PushManager.nextRegisterError = "SERVICE_NOT_AVAILABLE";
        NativeInterface.onCreate("APP-1", "42");
        idle();
        assertEquals("Pushwoosh register error.", ShadowToast.getTextOfLatestToast());

        String[][] events = {{"UNREGISTER_EVENT", "Pushwoosh unregistered."}, {"UNREGISTER_ERROR_EVENT", "Pushwoosh unregister error."},
                {"REGISTER_EVENT", "Pushwoosh registered."}, {"PUSH_RECEIVE_EVENT", "Pushwoosh registered."}};
        for (String[] event : events) {
            NativeInterface.onNewIntent(new Intent().putExtra(event[0], "x"));
            assertEquals(event[1], ShadowToast.getTextOfLatestToast());
            // After each event, the game's current intent no longer carries that event's extra.
            assertFalse(game.getIntent().hasExtra(event[0]));
        }

        // The launch intent keeps extras other than the first event it carries.
        game.setIntent(new Intent().putExtra("REGISTER_EVENT", "a").putExtra("UNREGISTER_EVENT", "b"));
        // REGISTER_EVENT is checked before UNREGISTER_EVENT, so only REGISTER_EVENT is removed.
        NativeInterface.checkMessage(game.getIntent());
        assertTrue(game.getIntent().hasExtra("UNREGISTER_EVENT"));
        assertFalse(game.getIntent().hasExtra("REGISTER_EVENT"));
    }

    @Test
    public void withoutPushNothingHappensAndUnregisteringNeverRegisteredReceiversIsHarmless() {
        // Before onCreate, pushManager is null. Unregistering, resuming, tagging and new intents
        // then do nothing, and no receiver is added.
        NativeInterface.unregisterReceivers();
        NativeInterface.onResume();
        NativeInterface.sendTag("never", "sent");
        NativeInterface.onNewIntent(new Intent().putExtra("REGISTER_EVENT", "x"));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(PushManager.tags.containsKey("never"));
        assertEquals(otherReceivers, shadowOf(game.getApplication()).getRegisteredReceivers().size());
    }
}
