/*
 * Robolectric tests for two static NativeInterface helpers: the hardware id and opening a URL.
 * Before each test, a freshly set-up bare activity is stored in the static Activity field of the
 * april NativeInterface, and the helpers use it for its content resolver and to start activities.
 */
package com.fentario.cags.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class NativeInterfaceTest {
    private Activity game;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        com.googlecode.april.android.NativeInterface.Activity = game;
    }

    @Test
    public void hardwareIdFallsBackThroughTheDeviceIdentifiers() {
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", NativeInterface.getUniqueHardwareId());
        // With ANDROID_ID emptied and Build.DEVICE empty, the id comes from Build.MODEL. Once the
        // model is null and the product is empty too, the fixed fallback string is returned.
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        ShadowBuild.setDevice("");
        ShadowBuild.setModel("Nook HD");
        assertEquals("Nook HD", NativeInterface.getUniqueHardwareId());
        ShadowBuild.setModel(null);
        ShadowBuild.setProduct("");
        assertEquals("android_unique_hardware_id", NativeInterface.getUniqueHardwareId());
    }

    @Test
    public void nookRateMeLinksOpenTheShop() {
        NativeInterface.openUrl("https://example.com/game");
        assertEquals("https://example.com/game", shadowOf(game).getNextStartedActivity().getDataString());

        // A nookapps details link is not opened as a URL. It becomes a shop details action with no
        // data, and the ean query value is carried as an extra.
        NativeInterface.openUrl("nookapps://details?ean=2940043351122");
        Intent shop = shadowOf(game).getNextStartedActivity();
        assertEquals("com.bn.sdk.shop.details", shop.getAction());
        assertNull(shop.getData());
        assertEquals("2940043351122", shop.getStringExtra("product_details_ean"));
    }
}
