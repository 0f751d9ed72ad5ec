/*
 * Robolectric tests for the store bridge. The bridge picks a provider from the package name given
 * to init: here com.fentario.game uses Google Play, the .amzn name uses Amazon, and the .nook name
 * uses Nook with Fortumo payments. It keeps that provider in the static Store field and reports
 * each result to native as name[args] strings in AprilEngine.calls. Purchases open a store screen
 * for a result, which the game hands back through onActivityResult; that method returns whether
 * the request code belonged to the store. Setup destroys any earlier store, clears the engine log
 * and the billing double's owned purchases, and installs Google Play for the new activity.
 */
package com.fentario.cags.store.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.vending.billing.BillingService;
import com.fortumo.android.PaymentActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import engine.AprilEngine;
import starts.AprilStart;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private Activity game;

    @Before
    public void startGame() {
        // destroy comes first because Store is static and would otherwise carry over from the
        // previous test.
        NativeInterface.destroy();
        AprilEngine.reset();
        // The owned lists are private static fields of the billing double, so they are reached by
        // reflection.
        ReflectionHelpers.<List<?>>getStaticField(BillingService.class, "ownedData").clear();
        ReflectionHelpers.<List<?>>getStaticField(BillingService.class, "ownedSignatures").clear();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        AprilStart.installGooglePlay(game.getApplication());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Buys productId; the store's screen answers and the game hands its result on. */
    private void buy(String productId) {
        // The purchase request must be accepted. When it starts a screen, that activity is built
        // from the intent's component, and its result must be claimed by onActivityResult.
        assertTrue(NativeInterface.requestPurchase(productId));
        idle();
        ShadowActivity.IntentForResult screen = shadowOf(game).getNextStartedActivityForResult();
        if (screen != null) {
            Activity answered;
            try {
                answered = Robolectric.buildActivity(Class.forName(screen.intent.getComponent().getClassName())
                        .asSubclass(Activity.class), screen.intent).setup().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            assertTrue(NativeInterface.onActivityResult(screen.requestCode, shadowOf(answered).getResultCode(),
                    shadowOf(answered).getResultIntent()));
        }
        idle();
    }

    /**
     * Builds purchase JSON for the given sku, with purchaseState 0 and a fixed order id.
     */
    private static String purchase(String sku) {
        return "{\"orderId\":\"1\",\"productId\":\"" + sku + "\",\"purchaseState\":0}";
    }

    @Test
    public void googlePlayPurchaseAndRestore() {
        NativeInterface.init(game, "com.fentario.game");
        // Google Play answers false to both requests until its setup has run on the main looper.
        assertFalse(NativeInterface.requestPurchase("gold")); // before its setup finished
        assertFalse(NativeInterface.restorePurchases());
        idle();
        buy("gold");
        assertTrue(NativeInterface.restorePurchases());
        idle();
        // The unanswered buy screen reports a cancel. A request code the store did not issue
        // returns false, and Google Play does not take product info requests.
        assertEquals("[onPurchaseCanceled[gold], onRestoreComplete[]]", AprilEngine.calls.toString());
        assertFalse(NativeInterface.onActivityResult(1, Activity.RESULT_OK, null));
        assertFalse(NativeInterface.requestProductInfo("gold"));
    }

    @Test
    public void googlePlayPurchasesMustVerify() {
        // Signatures are checked: the answered gold purchase fails verification and so does the
        // refresh of owned items. Sword, owned before init, still completes when it is bought.
        BillingService.own(purchase("sword"), "c2lnbmVk");
        NativeInterface.init(game, "com.fentario.game");
        idle();
        BillingService.answerNextPurchase(purchase("gold"), "c2lnbmVk");
        buy("gold");
        buy("sword");
        NativeInterface.restorePurchases();
        idle();
        assertEquals("[onPurchaseFailed[gold, Purchase failed: IabResult: Signature verification failed for sku gold (response: -1003)],"
                + " onPurchaseComplete[sword], onTransactionComplete[],"
                + " onRestoreFailed[Restore failed: IabResult: Error refreshing inventory (querying owned items). (response: -1003)]]",
                AprilEngine.calls.toString());
    }

    @Test
    public void amazonPurchaseAndRestore() {
        // Amazon reports a completed restore right after init. A purchase counts only when
        // payNextPurchase has marked it paid, and the paid sku is later restored.
        NativeInterface.init(game, "com.fentario.game.amzn");
        idle();
        buy("unpaid_sku");
        PurchasingManager.payNextPurchase();
        buy("paid_sku");
        NativeInterface.restorePurchases();
        idle();
        assertEquals("[onRestoreComplete[], onPurchaseCanceled[unpaid_sku], onPurchaseComplete[paid_sku], onTransactionComplete[],"
                + " onPurchaseComplete[paid_sku], onRestoreComplete[]]", AprilEngine.calls.toString());
        NativeInterface.destroy();
        // After destroy, no receiver is left for the Amazon notification broadcast.
        assertEquals(0, shadowOf(game.getApplication()).getReceiversForIntent(new Intent("com.amazon.inapp.purchasing.NOTIFY")).size());
    }

    @Test
    public void nookStatusesAndCancelledScreen() {
        // The last Nook parameter, 5, shows up later as the icon extra on the Fortumo screen.
        NativeInterface.setNookParameters("service-1", "secret-1", "nook-secret", 5);
        NativeInterface.init(game, "com.fentario.game.nook");
        NativeInterface.onStart();
        NativeInterface.restorePurchases();
        PaymentActivity.answerNext(1);
        buy("com.g5e.unlock");
        NativeInterface.restorePurchases();
        PaymentActivity.answerNext(2);
        buy("com.g5e.unlock");
        NativeInterface.restorePurchases();
        buy("gold");
        assertEquals("[onRestoreFailed[Restore failed!], onPurchaseComplete[com.g5e.unlock], onTransactionComplete[],"
                + " onPurchaseComplete[com.g5e.unlock], onRestoreComplete[], onPurchaseFailed[gold, Purchase failed!]]",
                AprilEngine.calls.toString());

        AprilEngine.calls.clear();
        NativeInterface.requestPurchase("gems");
        ShadowActivity.IntentForResult screen = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(5, screen.intent.getIntExtra("com.fortumo.android.extra.ICON", 0));
        // A cancelled screen reports a cancel of that product. After a restore, the same cancelled
        // result is reported as onRestoreCanceled.
        NativeInterface.onActivityResult(screen.requestCode, Activity.RESULT_CANCELED, screen.intent);
        NativeInterface.restorePurchases();
        NativeInterface.onActivityResult(screen.requestCode, Activity.RESULT_CANCELED, screen.intent);
        assertEquals("[onPurchaseCanceled[gems], onPurchaseComplete[com.g5e.unlock], onRestoreComplete[], onRestoreCanceled[]]",
                AprilEngine.calls.toString());
    }

    @Test
    public void bridgeHandsEveryStateToNative() {
        NativeInterface.init(game, "com.fentario.game.nook");
        IStore nook = NativeInterface.Store;
        NativeInterface.init(game, "com.fentario.game.amzn");
        // A second init keeps the existing store, even when the package name points to another
        // provider.
        assertSame(nook, NativeInterface.Store);
        // Each purchase and restore state maps to one native call. The failed purchase state
        // passes an empty message.
        for (Constants.PurchaseState state : Constants.PurchaseState.values()) {
            NativeInterface.purchaseResponse(state, "p");
        }
        for (Constants.RestoreState state : Constants.RestoreState.values()) {
            NativeInterface.restoreResponse(state);
        }
        assertEquals("[onTransactionComplete[], onPurchaseComplete[p], onPurchaseCanceled[p], onPurchaseRefunded[p],"
                + " onPurchaseFailed[p, ], onRestoreComplete[], onRestoreCanceled[], onRestoreFailed[]]", AprilEngine.calls.toString());
        NativeInterface.destroy();
        assertNull(NativeInterface.Store);
        // After destroy, Store is null and onActivityResult does not claim this result.
        assertFalse(NativeInterface.onActivityResult(13270554, Activity.RESULT_OK, new Intent()));
    }

    @Test
    public void urlsQueriesMetaDataAndBuyPage() {
        NativeInterface.init(game, "com.fentario.game.nook");
        // Parameters are matched by whole name, so ab is not taken for b. Values are URL-decoded,
        // so a%20b becomes "a b".
        assertEquals("2", NativeInterface.getQueryParameter("x?ab=1&b=2", "b"));
        assertNull(NativeInterface.getQueryParameter("x?ab=1", "b"));
        assertEquals("a b", NativeInterface.getQueryParameter("x?b=a%20b&c=3", "b"));
        assertNull(NativeInterface.getMetaDataString("STORE_MISSING"));

        NativeInterface.startIntentForUrl("http://shop.example.com/details");
        assertEquals("http://shop.example.com/details", shadowOf(game).getNextStartedActivity().getDataString());
        // Once an ean is set, a URL turns into a shop action named after its host, with the ean
        // carried as an extra.
        AprilEngine.ean = "2940043351122";
        NativeInterface.startIntentForUrl("http://shop.example.com/details");
        Intent shop = shadowOf(game).getNextStartedActivity();
        assertEquals("com.bn.sdk.shop.shop.example.com", shop.getAction());
        assertEquals("2940043351122", shop.getStringExtra("product_details_ean"));

        Intent buyPage = new Intent("com.android.vending.billing.BUY_PAGE");
        // The buy page's pending intent is started with the given fill-in intent.
        NativeInterface.buyPageIntentResponse(PendingIntent.getActivity(game, 0, buyPage, 0), new Intent());
        assertEquals("com.android.vending.billing.BUY_PAGE", shadowOf(game).getNextStartedActivity().getAction());
    }
}
