/*
 * Tests the KDUtils helpers without starting the game. They cover query parameter lookup, mailto
 * intents, the order in which meta-data is searched, and popup layouts for phone and tablet
 * displays, working against the Robolectric application.
 */
package com.g5e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class KDUtilsTest extends KDNativeHost {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void queryParameterMatchesWholeKeysOnly() {
        assertEquals("2", KDUtils.getQueryParameter("game://a?x=1&y=2", "y"));
        assertEquals("1", KDUtils.getQueryParameter("game://a?x=1&y=2", "x"));
        // Keys must match whole: "xy" is not taken for "y", so the later y=2 is found.
        assertEquals("2", KDUtils.getQueryParameter("game://a?xy=1&y=2", "y"));
        // Values come back percent-decoded.
        assertEquals("a b", KDUtils.getQueryParameter("game://a?q=a%20b", "q"));
        assertNull(KDUtils.getQueryParameter("game://a?xy=1", "y"));
        // A key written without "=" counts as absent and gives null, not an empty string.
        assertNull(KDUtils.getQueryParameter("game://a?y", "y"));
        assertNull(KDUtils.getQueryParameter("game://a", "y"));
    }

    @Test
    public void mailtoWithoutBodyStaysAView() {
        Intent intent = KDUtils.intentForURL("mailto:help@example.com");
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Without a body the mailto link stays a plain view intent with no extras.
        assertNull(intent.getExtras());
    }

    @Test
    public void metaDataComesFromTheActivityBeforeTheApplication() {
        Bundle appMeta = new Bundle();
        appMeta.putString("KD_LAUNCH_EXE", "app.Exe");
        appMeta.putInt("KD_LEVEL", 3);
        // Application-level meta-data is set through the shadow package info.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = appMeta;
        KDLauncherActivity launcher = Robolectric.buildActivity(KDLauncherActivity.class).get();

        // The launcher activity's own value wins over the application's "app.Exe".
        assertEquals("com.g5e.KDNativeActivity", KDUtils.getMetaDataString(launcher, "KD_LAUNCH_EXE"));
        // A key the activity lacks falls back to the application, and an int value comes back as
        // its string, "3".
        assertEquals("3", KDUtils.getMetaDataString(launcher, "KD_LEVEL"));
        assertEquals("app.Exe", KDUtils.getMetaDataString(app, "KD_LAUNCH_EXE"));
        assertNull(KDUtils.getMetaDataString(launcher, "KD_MISSING"));
    }

    @Test
    public void phoneGetsAFullScreenPopup() {
        // The default Robolectric display counts as a phone, so the popup fills its parent both
        // ways.
        assertFalse(KDUtils.isTabletDisplay(app));
        ViewGroup.LayoutParams lp = KDUtils.getRecommendedPopupLayout(app);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, lp.width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, lp.height);
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public void tabletGetsASmallerPopup() {
        assertTrue(KDUtils.isTabletDisplay(app));
        ViewGroup.LayoutParams lp = KDUtils.getRecommendedPopupLayout(app);
        assertEquals(853, lp.width);
        assertEquals(615, lp.height);
    }
}
