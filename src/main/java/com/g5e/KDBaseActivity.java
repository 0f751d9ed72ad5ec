package com.g5e;

import android.app.Activity;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.widget.AbsoluteLayout;

/**
 * Base of the game's activities: a main-thread handler, an AbsoluteLayout content view made on
 * first use, and the display, meta-data and data path lookups of KDUtils and KDNativeContext.
 */
public class KDBaseActivity extends Activity {
    /**
     * Created with the activity on the main thread, so posted work runs on that thread.
     */
    protected final Handler m_Handler = new Handler();
    private AbsoluteLayout m_AbsoluteLayout;

    public AbsoluteLayout getAbsoluteLayout() {
        // Made only once; the first call replaces any content view set before it.
        if (m_AbsoluteLayout == null) {
            m_AbsoluteLayout = new AbsoluteLayout(this);
            setContentView(m_AbsoluteLayout);
        }
        return m_AbsoluteLayout;
    }

    public DisplayMetrics getDisplayMetrics() {
        return KDUtils.getDisplayMetrics(this);
    }

    public String getMetaDataString(String key) {
        return KDUtils.getMetaDataString(this, key);
    }

    public int getMetaDataInt(String key) {
        // Throws NumberFormatException when the value is missing or is not a decimal integer.
        return Integer.parseInt(getMetaDataString(key));
    }

    /**
     * The KD_LAUNCH_DATAPATH extra, else the app's external files folder.
     */
    public String getExternalDataPath() {
        return new KDNativeContext(this).kdGetExternalDataPath();
    }
}
