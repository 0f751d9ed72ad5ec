/*
 * Checks that the game activity forwards its lifecycle, memory warnings and results to native
 * code, adds a resolution argument on large screens and keeps its splash image until the content
 * window has drawn. KDNativeHost's @Before resets the engine record and the cached display
 * metrics, so each test reads only its own calls from KDEngine.calls.
 */
package com.g5e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import engine.KDEngine;

@RunWith(RobolectricTestRunner.class)
public class KDNativeActivityTest extends KDNativeHost {
    private static ActivityController<KDNativeActivity> start() {
        return Robolectric.buildActivity(KDNativeActivity.class).setup();
    }

    @Test
    public void forwardsLifecycleToNative() {
        ActivityController<KDNativeActivity> controller = start();
        KDNativeActivity activity = controller.get();
        // Calls before kdInitNative are not checked; from there the order must be init, then
        // create with the package name, then resume.
        assertEquals("[kdInitNative[], onCreateNative[[com.g5e]], onResumeNative[]]",
                KDEngine.calls.subList(KDEngine.calls.indexOf("kdInitNative[]"), KDEngine.calls.size()).toString());
        assertEquals("com.g5e", KDEngine.env.get("KD_APP_ID"));
        // Cleared so that the next assertion sees only the calls made after start.
        KDEngine.calls.clear();

        controller.pause().resume();
        activity.onLowMemory();
        // onLowMemory and a TRIM_MEMORY_COMPLETE trim each reach onLowMemNative.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        assertEquals("[onPauseNative[], onResumeNative[], onLowMemNative[], onLowMemNative[]]", KDEngine.calls.toString());

        List<Integer> results = new ArrayList<Integer>();
        KDNativeContext context = ReflectionHelpers.getField(activity, "m_NativeContext");
        // Results go to the listeners registered on the activity's native context, with the
        // request code unchanged.
        context.onResultListeners.add((requestCode, resultCode, data) -> results.add(requestCode));
        activity.onActivityResult(7, 0, new Intent());
        assertEquals("[7]", results.toString());

        activity.onBackPressed();
        // Back does not finish the activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xhdpi")
    public void largeScreensGetDoubleResolutionUnlessLowEnd() {
        start();
        // A 640x360 dp landscape xhdpi screen adds the -2x argument.
        assertTrue(KDEngine.calls.contains("onCreateNative[[com.g5e, -2x]]"));

        // The second start needs the same reset the @Before gave the first. With the board set to
        // "hero", the -2x argument is left out.
        resetEngineAndDisplay();
        ShadowBuild.setBoard("hero");
        start();
        assertTrue(KDEngine.calls.contains("onCreateNative[[com.g5e]]"));
    }

    @Test
    public void splashStaysUntilTheContentWindowHasDrawn() {
        // Set before start, so that the activity uses a web window as its content with the splash
        // image laid over it.
        KDEngine.webMainWindow = true;
        KDNativeActivity activity = start().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        KDNativeWebWindow window = (KDNativeWebWindow)content.getChildAt(0);
        ImageView splash = (ImageView)content.getChildAt(1);
        assertEquals(R.drawable.logo, shadowOf(splash.getDrawable()).getCreatedFromResId());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Time alone does not remove the splash while the window has not drawn.
        assertEquals(splash, content.getChildAt(1));

        // One draw of the window followed by 300 ms removes the splash, leaving only the window.
        window.draw(new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1, content.getChildCount());
    }
}
