/*
 * Drives one offer through the frame delegate: initialization, show, both button clicks, render
 * failure and done. Each step is checked as an onEvent native call with the offer name, an event
 * code and the placement JSON.
 */
package com.g5e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import engine.KDEngine;

@RunWith(RobolectricTestRunner.class)
public class XPFrameDelegateTest extends KDNativeHost {
    /**
     * The JSON text native receives for placement "frame_main", with its line breaks and two-space
     * indent.
     */
    private static final String DATA = "{\n  \"placement\": \"frame_main\"\n}";

    @Test
    public void offerEventsReachNativeAsJson() {
        startGame();
        KDEngine.calls.clear();
        XPFrameDelegate.initOffer("offer", "frame_main");
        XPFrameDelegate.showOffer("never-initialized", activity);
        // Showing an offer that was never initialized records nothing.
        assertTrue(KDEngine.calls.isEmpty());

        XPFrameDelegate.showOffer("offer", activity);
        assertEquals("[onEvent[offer, 2, " + DATA + "]]", KDEngine.calls.toString());

        ViewGroup content = activity.findViewById(android.R.id.content);
        // The shown frame is the last child of the content view; its first button gives event 0,
        // its second gives event 1, and the frame is then removed.
        ViewGroup frame = (ViewGroup)content.getChildAt(content.getChildCount() - 1);
        frame.getChildAt(0).performClick();
        frame.getChildAt(1).performClick();
        assertEquals("[onEvent[offer, 2, " + DATA + "], onEvent[offer, 0, " + DATA + "], onEvent[offer, 1, " + DATA + "]]",
                KDEngine.calls.toString());
        assertEquals(null, frame.getParent());

        XPFrameDelegate.g_XPFrameDelegates.get("offer").onRenderFailed();
        // A render failure gives event 3 with null data, the fourth recorded call.
        assertEquals("onEvent[offer, 3, null]", KDEngine.calls.get(3));
        XPFrameDelegate.done();
        // done empties the static delegate map, so a later test starts with no offers.
        assertTrue(XPFrameDelegate.g_XPFrameDelegates.isEmpty());
    }
}
