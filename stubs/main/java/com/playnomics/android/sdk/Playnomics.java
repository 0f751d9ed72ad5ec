// Stand-in for the Playnomics ad SDK: a preloaded placement shows as a plain panel over the
// activity; a tap on it is a touch, its Close button a close. Nothing is fetched.
package com.playnomics.android.sdk;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Playnomics {
    private static final Set<String> preloaded = new HashSet<String>();

    public static void preloadPlacements(String... placementNames) {
        for (String name : placementNames) {
            preloaded.add(name);
        }
    }

    public static void showPlacement(final String placementName, Activity activity,
            final IPlaynomicsPlacementDelegate delegate) {
        if (!preloaded.contains(placementName)) {
            delegate.onRenderFailed();
            return;
        }
        final Map<String, Object> data = new HashMap<String, Object>();
        data.put("placement", placementName);

        final LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.DKGRAY);
        TextView frame = new TextView(activity);
        frame.setText(placementName);
        frame.setTextColor(Color.WHITE);
        frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.onTouch(data);
            }
        });
        panel.addView(frame);
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ViewGroup)panel.getParent()).removeView(panel);
                delegate.onClose(data);
            }
        });
        panel.addView(close);
        activity.addContentView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        delegate.onShow(data);
    }
}
