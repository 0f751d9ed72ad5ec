/*
 * Static helpers shared by the activity code. Display metrics are measured in landscape order,
 * adjusted for a few device types and, when already landscape, cached. Those metrics then drive
 * tablet detection, popup sizing and the density suffix chosen for bundled bitmaps.
 * getQueryParameter extracts a decoded query value and feeds intentForURL, which turns mailto
 * links that carry a body into send intents. The remaining helpers wrap a raw file descriptor in a
 * ParcelFileDescriptor and read manifest meta-data.
 */
package com.g5e;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

public class KDUtils
{
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public final static ParcelFileDescriptor adoptParcelFd(int fd)
    {
        ParcelFileDescriptor pfd = null;

        // This can be simplified, once the minimum supported API level goes to 13 or above.
        if (Build.VERSION.SDK_INT >= 13) {
            // The returned object takes ownership of the descriptor and closes it when it is
            // closed.
            pfd = ParcelFileDescriptor.adoptFd(fd);
        } else {
            try {
                // Older platforms lack adoptFd, so a FileDescriptor is built by writing its
                // private descriptor field, then passed to ParcelFileDescriptor's constructor
                // through reflection with access checks suppressed.
                Field descriptor = FileDescriptor.class.getDeclaredField("descriptor");
                descriptor.setAccessible(true);
                FileDescriptor fd1 = new FileDescriptor();
                descriptor.setInt(fd1, fd);
                Constructor<ParcelFileDescriptor> pfdConstructor = ParcelFileDescriptor.class.getDeclaredConstructor(FileDescriptor.class);
                pfdConstructor.setAccessible(true);
                pfd = pfdConstructor.newInstance(fd1);
            } catch (Exception e) {
                // Any reflection failure is printed and null is returned.
                e.printStackTrace();
            }
        }
        return pfd;
    }

    public static String getQueryParameter(String url, String name)
    {
        String results = null;
        int idx;
        String queryStr;

        // Find url query string
        idx = url.indexOf('?');
        if (idx == -1)
            return results;

        // Everything after the first '?' is searched; with no '?', the result is null.
        queryStr = url.substring(idx + 1);

        // Find key
        String key = Uri.encode(name, null);
        int keyLength = key.length();
        int valIdx;

        // Stops once too few characters remain for the key plus '='.
        for (idx = 0; idx <= queryStr.length() - (keyLength+1);) {
            idx = queryStr.indexOf(key, idx);
            if (idx == -1)
                return results;
            else
                idx += keyLength;

            if (idx >= queryStr.length())
                return results;

            // A match not followed by '=' is a prefix of a longer key; a match neither at the
            // start (idx equal to keyLength) nor after '&' is a suffix of one. Example: in
            // "ax=1&x=2" with name "x", the hit at 1 is rejected because 'a' precedes it, and the
            // hit at 5 yields "2".
            if (queryStr.charAt(idx) != '=') {
                ++idx;
                continue;
            }

            // Key needs to be at start of string or following an ampersand
            if (idx != keyLength && queryStr.charAt(idx - keyLength - 1) != '&') {
                ++idx;
                continue;
            }
            valIdx = idx + 1;

            // Find the end of the value
            idx = queryStr.indexOf('&', valIdx);
            // The last parameter runs to the end of the string; an empty value yields an empty
            // string.
            if (idx == -1)
                idx = queryStr.length();

            results = Uri.decode(queryStr.substring(valIdx, idx));
            break;
        }
        return results;
    }

    /**
     * Cached only when the first measurement is already landscape; a portrait measurement is
     * recomputed, swapped and adjusted on every call.
     */
    private static DisplayMetrics m_DisplayMetrics;

    synchronized public static DisplayMetrics getDisplayMetrics(Context context)
    {
        DisplayMetrics dm;

        if (m_DisplayMetrics != null) {
            dm = m_DisplayMetrics;
        } else {
            dm = new DisplayMetrics();

            Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            display.getMetrics(dm);

            int width = dm.widthPixels;
            int height = dm.heightPixels;

            if (width < height) {
                // Swap width and height to report landscape dimensions
                dm.widthPixels = height;
                dm.heightPixels = width;
            } else  {
                // Cached before the adjustments below, which change this same object, so the
                // cached metrics include them and are adjusted only once.
                m_DisplayMetrics = dm;
            }

            // Reduce the reported height on API levels 11 and 12 and on the Kindle Fire.
            if (Build.VERSION.SDK_INT == 11 || Build.VERSION.SDK_INT == 12) {
                dm.heightPixels -= 48;
            } else if (Build.MODEL.equals("Kindle Fire")) {
                dm.heightPixels -= 20;
            } else if (Build.MODEL.equals("HTC One X")) {
                // Override the display DPI reported by the One X
                dm.ydpi = 312;
                // These densities feed the diagonal that isTabletDisplay computes.
                dm.xdpi = 312;
            }
        }
        return dm;
    }

    public static boolean isTabletDisplay(Context context)
    {
        DisplayMetrics dm = KDUtils.getDisplayMetrics(context);

        // Use diagonalinches to determine wether device has a tablet display or not
        double diagonalInches = Math.sqrt( (dm.widthPixels * dm.widthPixels + dm.heightPixels * dm.heightPixels) / (dm.xdpi * dm.ydpi) );

        // The pixel sum is integer arithmetic, divided by the float dpi product, then rounded half
        // up. Example: 1280x800 at 160 dpi gives 2278400/25600 = 89, about 9.43 inches, rounded to
        // 9, a tablet; 800x480 at 240 dpi gives about 3.89, rounded to 4, not a tablet.
        long rounded = (long)Math.floor(diagonalInches + 0.5);
        if (rounded >= 7) {
            return true;
        } else {
            return false;
        }
    }

    public static ViewGroup.LayoutParams getRecommendedPopupLayout(Context context)
    {
        // Phones get a full-screen popup; tablets get a fraction of the landscape display.
        // Example: 1280x800 becomes 853 by 615.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

        if (KDUtils.isTabletDisplay(context)) {
            DisplayMetrics dm = KDUtils.getDisplayMetrics(context);
            double w = dm.widthPixels;
            double h = dm.heightPixels;
            lp.width = (int)(w / 1.5);
            lp.height = (int)(h / 1.3);
        }

        return lp;
    }

    public static String getMetaDataString(Context context, String key)
    {
        String value = null;
        Bundle metaData = null;

        if (context instanceof Activity) {
            try {
                PackageManager pm = context.getPackageManager();
                // Activity-level meta-data is tried first and wins over the application's; a
                // missing key or bundle throws and falls through to the application lookup.
                ActivityInfo info = pm.getActivityInfo(((Activity)context).getIntent().getComponent(), PackageManager.GET_META_DATA);
                metaData = info.metaData;
                return metaData.get(key).toString();
            } catch (Throwable e) {
            }
        }

        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            metaData = info.metaData;
            // Values of any type come back through toString, so numbers and booleans arrive as
            // text; null is returned when neither level has the key.
            value = metaData.get(key).toString();
        } catch (Throwable e) {
        }

        return value;
    }

    public static Intent intentForURL(String urlString) {
        Uri uri = Uri.parse(urlString);

        // A URL that is not mailto, or a mailto without a body parameter, is returned as this
        // plain view intent.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        if (MailTo.isMailTo(urlString)) {
            boolean isHTML = false;
            String value = getQueryParameter(urlString, "body");
            if (value != null) {
                // Only a body that begins exactly with "<html>" is treated as HTML.
                isHTML = value.startsWith("<html>");

                // HTML bodies are sent as plain text on Amazon devices with API level 16 and above.
                boolean isBuggyHTML = Build.MANUFACTURER.equalsIgnoreCase("amazon")
                                   && Build.VERSION.SDK_INT >= 16;

                // The mailto URI stays as the intent data while the action changes to send.
                intent.setAction(Intent.ACTION_SEND);
                intent.setType(isHTML ? "text/html" : "text/plain");

                MailTo mailTo = MailTo.parse(urlString);
                String field = mailTo.getTo();
                if (field != null && !field.isEmpty())
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{field});
                field = mailTo.getCc();
                if (field != null && !field.isEmpty())
                    intent.putExtra(Intent.EXTRA_CC, new String[]{field});
                field = mailTo.getSubject();
                if (field != null && !field.isEmpty())
                    intent.putExtra(Intent.EXTRA_SUBJECT, field);
                // For HTML, text converted from the markup goes in EXTRA_TEXT and the raw markup
                // in EXTRA_HTML_TEXT; on the flagged devices the raw markup goes in EXTRA_TEXT
                // instead.
                if (isHTML && !isBuggyHTML) {
                    intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(value));
                    intent.putExtra(Intent.EXTRA_HTML_TEXT, value);
                } else {
                    intent.putExtra(Intent.EXTRA_TEXT, value);
                }
            }
        }

        return intent;
    }

    public static Drawable createBitmap(Context context, String basename) {
        BitmapDrawable d;

        DisplayMetrics dm = getDisplayMetrics(context);

        String suffix = "";

        // Densities below medium pick -ldpi, and medium up to high keeps no suffix; each later
        // test overrides the earlier one. Example: densityDpi 240 yields basename + "-hdpi.png",
        // and 320 or more yields "-xhdpi".
        if (dm.densityDpi < DisplayMetrics.DENSITY_MEDIUM) {
            suffix = "-ldpi";
        }
        if (dm.densityDpi >= DisplayMetrics.DENSITY_HIGH) {
            suffix = "-hdpi";
        }
        if (dm.densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
            suffix = "-xhdpi";
        }
        String resourceName = basename + suffix + ".png";

        // A name without a leading slash resolves relative to this class's package on the
        // classpath.
        InputStream is = KDUtils.class.getResourceAsStream(resourceName);
        d = new BitmapDrawable(is);
        // The stream is closed after the drawable has decoded it; a missing resource leaves it
        // null and skips the close.
        if (is != null) {
            try {
                is.close();
            } catch (IOException ignore) {
            }
        }
        // Scales the bitmap for the display's density rather than the default density.
        d.setTargetDensity(dm.densityDpi);

        return d;
    }
}
