/*
 * Converts dp and sp to pixels using the display metrics of the given resources, and shows long
 * toasts from a string or a string resource id.
 */
package com.galsanix.sdk.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.widget.Toast;

/**
 * View Utils
 */
public final class MWViewUtils {
    public static float dp2px(Resources resources, float dp) {
        final float scale = resources.getDisplayMetrics().density;
        // Adding 0.5 lets an int cast round to the nearest pixel; e.g. 3dp at density 1.5 gives
        // 5.0.
        return dp * scale + 0.5f;
    }

    public static float sp2px(Resources resources, float sp) {
        final float scale = resources.getDisplayMetrics().scaledDensity;
        return sp * scale;
    }

    public static void toast(Activity activity, String tip) {
        Toast.makeText(activity, tip, Toast.LENGTH_LONG).show();
    }

    public static void toast(Activity activity, int tip) {
        Toast.makeText(activity, tip, Toast.LENGTH_LONG).show();
    }
}
