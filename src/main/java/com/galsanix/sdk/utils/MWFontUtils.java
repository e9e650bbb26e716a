/*
 * Loads fonts/<name>.otf from the app assets and caches each resulting Typeface in a static map
 * keyed by name, so later calls reuse it.
 */
package com.galsanix.sdk.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class MWFontUtils {
    private static final HashMap<String, Typeface> fontCache = new HashMap<>();

    public static Typeface getTypeface(String fileName, Context context) {
        Typeface tf = fontCache.get(fileName);
        if (tf == null) {
            try {
                tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + fileName + ".otf");
            }
            catch (Exception e) {
                // On failure it returns null without caching anything, so later calls try the load
                // again.
                return null;
            }
            fontCache.put(fileName, tf);
        }
        return tf;
    }
}
