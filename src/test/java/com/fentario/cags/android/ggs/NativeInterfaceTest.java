/*
 * Robolectric tests for the Play Games bridge in this package: init and connect build the shared
 * static apiClient, achievements load into the AchievementDefinition registry, and every outcome
 * reaches native as a name[args] string recorded in AprilEngine.calls. Setup clears the engine
 * log, the registry and apiClient, then gives the Games double a standard "win" achievement and an
 * incremental "coins" at 1 of 4 steps. Callbacks queued on the paused main looper run only when
 * idle() drains it, so each test idles before checking their results.
 */
package com.fentario.cags.android.ggs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import engine.AprilEngine;

@RunWith(RobolectricTestRunner.class)
public class NativeInterfaceTest {
    private Activity game;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        com.googlecode.april.android.NativeInterface.Activity = game;
        AprilEngine.reset();
        AchievementDefinition.definitions.clear();
        NativeInterface.apiClient = null;
        Games.Achievements.give(new Achievement("win", Achievement.TYPE_STANDARD, Achievement.STATE_REVEALED, 0, 0));
        Games.Achievements.give(new Achievement("coins", Achievement.TYPE_INCREMENTAL, Achievement.STATE_REVEALED, 1, 4));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Calls init before connect, then idles so the connection result is delivered before the test
     * goes on.
     */
    private void connect() {
        NativeInterface.init();
        NativeInterface.connect();
        idle();
    }

    @Test
    public void achievementsLoadAndSendOnceConnected() {
        connect();
        NativeInterface.getAchievements();
        idle();
        NativeInterface.sendAchievement("win", 100);
        NativeInterface.sendAchievement("coins", 75);
        idle();
        // Percentages come from steps: win at 0 steps reads 0.0 and coins at 1 of 4 reads 25.0.
        // Sending 75% for coins sets it to 3 of 4 steps, because 0.75 × 4 = 3.
        assertEquals("[onConnected[], onAchievementsReceived[[win, coins], [0.0, 25.0]], onAchievementSent[], onAchievementSent[]]",
                AprilEngine.calls.toString());
        assertEquals(3, AchievementDefinition.get("coins").getCurrentSteps());

        // The second load reports the values just sent, win unlocked at 100.0 and coins at 75.0,
        // and it is the fifth recorded call.
        NativeInterface.getAchievements();
        idle();
        assertTrue(AprilEngine.calls.get(4).endsWith("[100.0, 75.0]]"));

        NativeInterface.showNativeUI();
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shadowOf(game).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void achievementsThatCannotBeSent() {
        connect();
        // An id that was never loaded into the registry fails at once, before any idle.
        NativeInterface.sendAchievement("never-loaded", 100);
        assertEquals("[onConnected[], onAchievementSendFailed[]]", AprilEngine.calls.toString());

        // Loaded, but then gone from the player's achievements: Play Games refuses the update.
        AchievementDefinition.register(new AchievementDefinition("retired", false, 0, 1));
        NativeInterface.sendAchievement("retired", 100);
        // Standard below 100% and incremental at zero steps send nothing.
        AchievementDefinition.register(new AchievementDefinition("half", false, 0, 1));
        AchievementDefinition.register(new AchievementDefinition("steps", true, 0, 10));
        NativeInterface.sendAchievement("half", 99);
        NativeInterface.sendAchievement("steps", 4);
        idle();
        // The second failure is the retired achievement's, delivered after idling. The half and
        // steps sends add no call of either kind.
        assertEquals("[onConnected[], onAchievementSendFailed[], onAchievementSendFailed[]]", AprilEngine.calls.toString());
    }

    @Test
    public void connectionFailureIsResolvedOrReported() {
        Intent signIn = new Intent("com.google.android.gms.SIGN_IN");
        // A failure that carries a resolution is not reported at first; its sign-in activity is
        // started for a result instead.
        GoogleApiClient.nextFailure = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
                PendingIntent.getActivity(game, 0, signIn, 0));
        connect();
        assertEquals("com.google.android.gms.SIGN_IN", shadowOf(game).getNextStartedActivityForResult().intent.getAction());
        // Both results use the bridge's request code 1337889. The cancelled one reports
        // onConnectionFailed with a fixed message, and the OK one is followed by onConnected once
        // the looper idles.
        NativeInterface.onActivityResult(1337889, Activity.RESULT_CANCELED, null);
        NativeInterface.onActivityResult(1337889, Activity.RESULT_OK, null);
        idle();
        assertEquals("[onConnectionFailed[onActivityResult returned Non-OK], onConnected[]]", AprilEngine.calls.toString());

        AprilEngine.reset();
        // With no pending intent to start, resolving fails and the SendIntentException text is
        // passed to onConnectionFailed.
        GoogleApiClient.nextFailure = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, null);
        NativeInterface.connect();
        idle();
        assertTrue(AprilEngine.calls.toString().startsWith("[onConnectionFailed[android.content.IntentSender$SendIntentException"));
    }

    @Test
    public void withoutPlayServicesNothingConnects() {
        // An availability code of 1 is not SUCCESS. The finally block puts SUCCESS back so the
        // static value does not leak into other tests.
        GooglePlayServicesUtil.available = 1;
        try {
            connect();
            NativeInterface.showNativeUI();
            NativeInterface.getAchievements();
            idle();
        } finally {
            GooglePlayServicesUtil.available = ConnectionResult.SUCCESS;
        }
        // No client is built, the native UI opens nothing, and loading achievements is reported as
        // failed.
        assertNull(NativeInterface.apiClient);
        assertEquals("[onAchievementsReceiveFailed[]]", AprilEngine.calls.toString());
        assertNull(shadowOf(game).getNextStartedActivityForResult());
    }

    @Test
    public void definitionsRegistry() {
        // Registering an id that is already present keeps the first definition, so steps stay at 1
        // rather than 3.
        AchievementDefinition.register(new AchievementDefinition("a", true, 1, 3));
        AchievementDefinition.register(new AchievementDefinition("a", true, 3, 3));
        assertEquals(1, AchievementDefinition.get("a").getCurrentSteps());
        assertNull(AchievementDefinition.get(null));
        // Percentages turn into whole steps out of 3: 50% is 1.5 steps and becomes 2, and 2 of 3
        // steps reads back as 66.666664%.
        AchievementDefinition.get("a").setPercentComplete(50);
        assertEquals(2, AchievementDefinition.get("a").getCurrentSteps());
        assertEquals(66.666664f, AchievementDefinition.get("a").getPercentComplete(), 0.0001f);
        AchievementDefinition.get("a").setPercentComplete(100);
        assertTrue(AchievementDefinition.get("a").isUnlocked());
    }
}
