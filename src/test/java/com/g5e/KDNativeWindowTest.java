/*
 * Robolectric tests for the game's native window, the first child of the content view once the
 * game starts. They cover focus and size, touch scaled to the size native was told, key and
 * character forwarding, the soft keyboard and surface loss. realize starts the game through the
 * host base, takes that child and clears KDEngine.calls. Assertions read the recorded native
 * calls; lastCalls checks only the newest entries, so earlier calls in a test do not matter.
 */
package com.g5e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import engine.KDEngine;

@RunWith(RobolectricTestRunner.class)
public class KDNativeWindowTest extends KDNativeHost {
    private KDNativeWindow window;

    private KDNativeWindow realize() {
        startGame();
        ViewGroup content = activity.findViewById(android.R.id.content);
        window = (KDNativeWindow)content.getChildAt(0);
        KDEngine.calls.clear();
        return window;
    }

    /**
     * Returns the last count recorded calls, e.g. count 2 gives the two pointer calls of one
     * two-finger move. It throws if fewer than count calls were recorded.
     */
    private String lastCalls(int count) {
        return KDEngine.calls.subList(KDEngine.calls.size() - count, KDEngine.calls.size()).toString();
    }

    @Test
    public void realizedWindowIsTheContentViewWithFocus() {
        realize();
        assertTrue(window.hasFocus());
        // The window is laid out as wide as the display in pixels.
        assertEquals(KDUtils.getDisplayMetrics(activity).widthPixels, window.getLayoutParams().width);
        assertFalse(window.isReadyToShow()); // no surface under the host
    }

    @Test
    public void touchIsScaledToTheNativeSizeAndMovesReportEveryPointer() {
        realize();
        // Halving the native size halves coordinates on the way to native: a touch at (100, 40)
        // arrives as (50.0, 20.0).
        window.setSize(window.getWidth() / 2, window.getHeight() / 2);
        long t = SystemClock.uptimeMillis();
        assertTrue(window.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 40, 0)));
        // Arguments are window handle 1, pointer id 0, action 0 (down), then x and y.
        assertEquals("[kdHandlePointerEventNative[1, 0, 0, 50.0, 20.0]]", KDEngine.calls.toString());

        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[0].id = 0;
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = 10;
        at[1].x = 30;
        at[1].y = 60;
        // A move reports one call per pointer with its own id and action 2, each scaled by half:
        // (10, 0) gives (5.0, 0.0) and (30, 60) gives (15.0, 30.0).
        window.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        assertEquals("[kdHandlePointerEventNative[1, 0, 2, 5.0, 0.0], kdHandlePointerEventNative[1, 1, 2, 15.0, 30.0]]", lastCalls(2));

        window.destroy();
        // Once the window is destroyed, touches are no longer handled.
        assertFalse(window.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0)));
    }

    @Test
    public void keysAndCharactersReachNative() {
        realize();
        window.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        // Pressing A gives its key event (code 29, 0 for down) followed by the character 97, 'a';
        // releasing gives only the key event with 1 for up.
        assertEquals("[kdHandleKeyEventNative[1, 0, 29], kdHandleCharEventNative[1, 97]]", KDEngine.calls.toString());
        window.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        assertEquals("[kdHandleKeyEventNative[1, 1, 29]]", lastCalls(1));
        window.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // For Enter the last call is character 10, a newline; for left Shift, which has no
        // character, the last call is its key event 59.
        assertEquals("[kdHandleCharEventNative[1, 10]]", lastCalls(1));
        window.onKeyDown(KeyEvent.KEYCODE_SHIFT_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT));
        assertEquals("[kdHandleKeyEventNative[1, 0, 59]]", lastCalls(1));

        KDEngine.calls.clear();
        // A multiple-characters event sends each character as a character event: "hé" gives 104
        // then 233.
        window.onKeyMultiple(KeyEvent.KEYCODE_UNKNOWN, 1, new KeyEvent(SystemClock.uptimeMillis(), "hé", 0, 0));
        assertEquals("[kdHandleCharEventNative[1, 104], kdHandleCharEventNative[1, 233]]", KDEngine.calls.toString());

        KDEngine.calls.clear();
        window.onCreateInputConnection(new EditorInfo()).deleteSurroundingText(3, 0);
        // Deleting three characters through the input connection becomes a single backspace: key
        // 67 down, character 8, key 67 up.
        assertEquals("[kdHandleKeyEventNative[1, 0, 67], kdHandleCharEventNative[1, 8], kdHandleKeyEventNative[1, 1, 67]]",
                KDEngine.calls.toString());
    }

    @Test
    public void softKeyboardShowsAndHides() {
        realize();
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // showKeyboard(true) makes the input method manager report the soft keyboard visible, and
        // false hides it again.
        window.showKeyboard(true);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        window.showKeyboard(false);
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void surfaceDestroyedReachesNative() {
        realize();
        window.surfaceDestroyed(window.getHolder());
        assertEquals("[kdHandleSurfaceDestroyedNative[1]]", KDEngine.calls.toString());
        // Losing the surface tells native with the window's handle but leaves the window in place
        // as the content view.
        assertSame(window, ((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0));
    }
}
