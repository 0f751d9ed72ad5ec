/*
 * Robolectric tests for the web window that the game's context makes for a native handle. They
 * cover realizing it, loading HTML, routing the back key, page and link callbacks, vnd links,
 * scripts with and without a result, and destroying it. Every test first calls realize, which
 * starts the game through the shared host base, focuses the game's window, creates and realizes
 * the web window, and clears KDEngine.calls. Assertions compare that list of recorded native
 * calls, each written as "name[args]", so they see only calls made after setup.
 */
package com.g5e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import engine.KDEngine;

@RunWith(RobolectricTestRunner.class)
public class KDNativeWebWindowTest extends KDNativeHost {
    private KDNativeWebWindow web;
    /**
     * Native handle given to kdCreateWebWindow; calls that come from the web window carry it as
     * their first argument.
     */
    private int handle;

    private void realize() {
        startGame();
        // Robolectric reports the focused view only as the host sets it: the game's window.
        shadowOf(activity).setCurrentFocus(((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0));
        // newHandle registers the handle in KDEngine.windows, as native would for a window it
        // made.
        handle = KDEngine.newHandle();
        web = context.kdCreateWebWindow(handle);
        web.realize();
        // Setup itself records native calls, so the log is emptied to keep each assertion to the
        // calls the test causes.
        KDEngine.calls.clear();
    }

    /**
     * Goes through dispatchKeyEvent, the path the view system uses, instead of calling onKeyDown,
     * and returns whether the window handled the key.
     */
    private boolean keyDown(int keyCode) {
        return web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void realizedWindowShowsHtmlAndClosesOnBackWhenItOffersClose() {
        realize();
        // A second realize on the same window throws an Error, so realize must run once per
        // window.
        assertThrows(Error.class, web::realize);

        web.loadHtml("<p>news</p>");
        // The HTML reaches the WebView URL-encoded, as Uri.encode gives it.
        assertEquals(Uri.encode("<p>news</p>"), shadowOf(web).getLastLoadData().data);
        // Without a close link, system keys go to the game's window.
        keyDown(KeyEvent.KEYCODE_BACK);
        // The handle 1 is the game's window, not this web window; 0 marks a key press (1 is a
        // release) and 4 is KEYCODE_BACK.
        assertEquals("[kdHandleKeyEventNative[1, 0, 4]]", KDEngine.calls.toString());

        KDEngine.calls.clear();
        // Marking ui:close as a URL native takes over, and then loading a page that links to it,
        // is what makes back close the web window.
        KDEngine.takenUrls.add("ui:close");
        web.loadHtml("<a href='ui:close'>close</a>");
        keyDown(KeyEvent.KEYCODE_BACK); // now the web window's own
        assertTrue(web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // The back presses end as one URL load of the close link with this window's handle, and no
        // key event goes to the game's window.
        assertEquals("[kdHandleUrlLoad[" + handle + ", ui:close]]", KDEngine.calls.toString());
    }

    @Test
    public void pageEventsAndLinksReachNative() {
        realize();
        // The client comes from the shadow so the test can fire the WebView's callbacks directly.
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, "http://example.com", null);
        client.onPageFinished(web, "http://example.com");
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", "http://example.com");
        // Each callback gives exactly one native call with the web window's handle, in the order
        // they fired.
        assertEquals("[kdHandlePageStarted[" + handle + "], kdHandlePageFinished[" + handle + "], kdHandleReceivedError[" + handle + "]]",
                KDEngine.calls.toString());

        KDEngine.takenUrls.add("game://shop");
        // A URL native takes is overridden, so the WebView does not load it; any other URL returns
        // false and the WebView loads it itself.
        assertTrue(client.shouldOverrideUrlLoading(web, "game://shop"));
        assertFalse(client.shouldOverrideUrlLoading(web, "http://example.com/next"));
    }

    @Test
    public void vndLinksGoToAnAppWithTheMobileYoutubeFallback() {
        realize();
        ComponentName browser = new ComponentName("org.browser", "org.browser.Main");
        // Only a browser that views http links is installed, and checkActivities makes starting an
        // intent that no activity resolves fail, so only the fallback URL can open.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter http = new IntentFilter(Intent.ACTION_VIEW);
        http.addCategory(Intent.CATEGORY_DEFAULT);
        http.addDataScheme("http");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, http);
        shadowOf(activity.getApplication()).checkActivities(true);
        WebViewClient client = shadowOf(web).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(web, "vnd.youtube:abc123"));
        assertEquals("http://m.youtube.com/watch?v=abc123", shadowOf(activity).getNextStartedActivity().getDataString());

        assertFalse(client.shouldOverrideUrlLoading(web, "vnd.other:x"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A vnd link with no app to take it starts nothing, is not overridden, and still reaches
        // native as a URL load.
        assertEquals("[kdHandleUrlLoad[" + handle + ", vnd.other:x]]", KDEngine.calls.toString());
    }

    @Test
    public void scriptsRunWithOrWithoutResult() throws Exception {
        realize();
        // Without a result, runScript returns null at once and passes the script unchanged to
        // evaluateJavascript.
        assertNull(web.runScript("start()", false));
        assertEquals("start()", shadowOf(web).getLastEvaluatedJavascript());

        // The page answers through the KDWebWindow interface while runScript waits.
        @SuppressWarnings("unchecked")
        ValueCallback<String> page = (ValueCallback<String>)shadowOf(web).getJavascriptInterface("KDWebWindow");
        // runScript blocks the test thread while it waits, so the page's answer must come from
        // another thread. That thread spins until a javascript: URL has been loaded, which means
        // the script was issued.
        new Thread(() -> {
            while (shadowOf(web).getLastLoadedUrl() == null) {
                Thread.yield();
            }
            page.onReceiveValue("42");
        }).start();
        assertEquals("42", web.runScript("score()", true));
        // With a result, the script runs as a javascript: URL that evals it inside try and hands
        // the value to KDWebWindow.onReceiveValue.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:try{KDWebWindow.onReceiveValue(eval('score()'"));
    }

    @Test
    public void scriptWithBackslashesAndLineBreaksStaysOneStringLiteral() throws Exception {
        realize();
        // No page answers: runScript waits out its two seconds.
        assertNull(web.runScript("say('a\\b')\r\nend()", true));
        // Tracing the input say('a\b') CR LF end(): each quote becomes \', the backslash becomes
        // \\, and the CR LF pair becomes one space, so the whole script stays inside a
        // single-quoted literal.
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("eval('say(\\'a\\\\b\\') end()')"));
    }

    @Test
    public void destroyRemovesTheWindow() {
        realize();
        web.destroy();
        // After destroy the window is detached from its parent and no longer reports itself ready
        // to show.
        assertNull(web.getParent());
        assertFalse(web.isReadyToShow());
        idle();
    }
}
