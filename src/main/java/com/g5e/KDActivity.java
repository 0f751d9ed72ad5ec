package com.g5e;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Shows the splash (R.drawable.logo) over the content until the content view, when it is a
 * SplashDelayer, reports that it is ready to show.
 */
public class KDActivity extends KDBaseActivity {
    /**
     * A content view that holds the splash until it has something to show.
     */
    public interface SplashDelayer {
        boolean isReadyToShow();
    }

    /**
     * How often the splash asks the content view whether it is ready.
     */
    private static final int SPLASH_CHECK_INTERVAL = 100; // ms

    private ImageView m_Splash;

    private final Runnable m_SplashCheck = new Runnable() {
        @Override
        public void run() {
            // Child 0 is the view set with setContentView. When none was set, child 0 is the
            // splash itself, which is not a SplashDelayer, so the splash is removed at once.
            View content = ((ViewGroup)findViewById(android.R.id.content)).getChildAt(0);
            if (content instanceof SplashDelayer && !((SplashDelayer)content).isReadyToShow()) {
                // Windows realized later are added above the splash, so it is lifted again.
                m_Splash.bringToFront();
                m_Handler.postDelayed(this, SPLASH_CHECK_INTERVAL);
            } else {
                ((ViewGroup)m_Splash.getParent()).removeView(m_Splash);
                // Cleared once removed, and the check is not posted again.
                m_Splash = null;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_Splash = new ImageView(this);
        m_Splash.setImageResource(R.drawable.logo);
        m_Splash.setScaleType(ImageView.ScaleType.CENTER);
        m_Splash.setBackgroundColor(0xFF000000);
        addContentView(m_Splash, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Posted rather than run so that the check comes after the subclass has set its content in
        // onCreate.
        m_Handler.post(m_SplashCheck);
    }
}
