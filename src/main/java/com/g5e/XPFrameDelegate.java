/*
 * Bridges Playnomics placements to native code through a static registry keyed by offer id.
 * initOffer creates a delegate, which preloads its frame, and must come before showOffer.
 * showOffer shows the frame with that delegate as its callback target, and otherwise does nothing.
 * Each placement callback becomes a numbered event whose payload wrapJSON turns into JSON text,
 * passed with the offer id to the native onEvent. done empties the registry.
 */
package com.g5e;

import android.app.Activity;

import com.playnomics.android.sdk.IPlaynomicsPlacementDelegate;
import com.playnomics.android.sdk.Playnomics;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class XPFrameDelegate implements IPlaynomicsPlacementDelegate
{
    /**
     * The registry key and the first argument of every native event; the frame id names the
     * placement to preload and show.
     */
    final String m_offerId;
    final String m_frameId;

    /**
     * Hashtable rejects null keys and values, so initOffer with a null offer id throws
     * NullPointerException; its methods are synchronized.
     */
    static Map<String, XPFrameDelegate> g_XPFrameDelegates = new Hashtable<String, XPFrameDelegate>();

    private XPFrameDelegate(String offerId, String frameId)
    {
        m_offerId = offerId;
        m_frameId = frameId;

        // Load and cache the frame
        Playnomics.preloadPlacements(m_frameId);
    }

    static void done() {
        g_XPFrameDelegates.clear();
    }

    static void initOffer(String offerId, String frameId) {
        XPFrameDelegate xpFrameDelegate;

        xpFrameDelegate = new XPFrameDelegate(offerId, frameId);

        // Registering an offer id again replaces the earlier delegate, and the constructor
        // preloads its frame again.
        g_XPFrameDelegates.put(xpFrameDelegate.m_offerId, xpFrameDelegate);
    }

    static void showOffer(String offerId, Activity activity) {
        XPFrameDelegate xpFrameDelegate;

        xpFrameDelegate = g_XPFrameDelegates.get(offerId);
        // Offers never initialized, or removed by done, are skipped without error.
        if (xpFrameDelegate != null)
            Playnomics.showPlacement(xpFrameDelegate.m_frameId, activity, xpFrameDelegate);
    }

    native void onEvent(String offerId, int eventId, String eventData);

    // IPlaynomicsPlacementDelegate
    @Override
    public void onTouch(Map<String, Object> jsonData) {
        // Event ids passed to native code: 0 touch, 1 close, 2 show, 3 render failure.
        sendEvent(0, jsonData);
    }

    @Override
    public void onClose(Map<String, Object> jsonData) {
        sendEvent(1, jsonData);
    }

    @Override
    public void onShow(Map<String, Object> jsonData) {
        sendEvent(2, jsonData);
    }

    @Override
    public void onRenderFailed() {
        sendEvent(3, null);
    }

    private void sendEvent(int eventId, Map<String, Object> eventData)
    {
        try {
            Object wrapped = wrapJSON(eventData);
            // Objects are serialized with two-space indentation; a null payload becomes
            // JSONObject.NULL and is sent as the text "null".
            String data = wrapped instanceof JSONObject ? ((JSONObject)wrapped).toString(2) : String.valueOf(wrapped);
            onEvent(m_offerId, eventId, data);
        } catch(Throwable t) {
            // Any failure, including one in the native call, is printed and the event is dropped.
            t.printStackTrace();
        }
    }

    private static Object wrapJSON(Object o) {
        if (o == null) {
            return JSONObject.NULL;
        }
        if (o instanceof JSONArray || o instanceof JSONObject) {
            return o;
        }
        if (o.equals(JSONObject.NULL)) {
            return o;
        }
        try {
            if (o instanceof Collection) {
                JSONArray result = new JSONArray();
                for (Object v : (Collection)o) {
                    result.put(wrapJSON(v));
                }
                return result;
            } else if (o.getClass().isArray()) {
                JSONArray result = new JSONArray();
                for (int i = 0, l = Array.getLength(o); i < l; ++i) {
                    result.put(wrapJSON(Array.get(o, i)));
                }
                return result;
            } else if (o instanceof Map) {
                JSONObject result = new JSONObject();
                for (Map.Entry<?,?> i : ((Map<?,?>)o).entrySet()) {
                    // Keys are cast to String; any other key type throws, is caught below and
                    // turns the whole map into null. A null value from wrapJSON removes the key,
                    // since JSONObject.put with null removes the mapping.
                    result.put((String)i.getKey(), wrapJSON(i.getValue()));
                }
                return result;
            } else if (o instanceof Boolean ||
                       o instanceof Byte ||
                       o instanceof Character ||
                       o instanceof Double ||
                       o instanceof Float ||
                       o instanceof Integer ||
                       o instanceof Long ||
                       o instanceof Short ||
                       o instanceof String) {
                return o;
            } else if (o.getClass().getPackage().getName().startsWith("java.")) {
                return o.toString();
            }
        } catch (Exception e) {
            // Fall through
        }
        return null;
    }

}
