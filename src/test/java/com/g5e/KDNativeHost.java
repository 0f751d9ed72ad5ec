package com.g5e;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import engine.KDEngine;

/**
 * Starts the game as the KD start does, with a fresh engine stand-in and display, for the tests of
 * what native calls.
 */
abstract class KDNativeHost {
    KDNativeActivity activity;
    KDNativeContext context;

    @Before
    public void resetEngineAndDisplay() {
        // Each test starts with an empty call log and environment.
        KDEngine.reset();
        // Display metrics are cached statically; clearing them lets each test's screen qualifiers
        // take effect.
        ReflectionHelpers.setStaticField(KDUtils.class, "m_DisplayMetrics", null);
    }

    KDNativeActivity startGame(Intent intent) {
        activity = Robolectric.buildActivity(KDNativeActivity.class, intent).setup().get();
        // Null when the start was stopped before the native context was created.
        context = ReflectionHelpers.getField(activity, "m_NativeContext");
        return activity;
    }

    KDNativeActivity startGame() {
        // Starts with a null intent, so no OBB path or data path extra is given.
        return startGame(null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
