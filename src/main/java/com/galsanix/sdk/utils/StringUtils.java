/*
 * Converts enum-style names to lower camel case. Lowercasing uses the root locale, so the result
 * does not depend on the device language.
 */
package com.galsanix.sdk.utils;

import java.util.Locale;

public final class StringUtils {
    /**
     * UPPER_SNAKE to lowerCamel: "LEFT_SHOULDER" gives "leftShoulder", "NOSE" gives "nose".
     */
    public static String toHump(String name) {
        StringBuilder hump = new StringBuilder();
        for (String word : name.toLowerCase(Locale.ROOT).split("_")) {
            // A leading empty piece keeps the length at 0, so "_LEFT" gives "left".
            if (hump.length() == 0) {
                hump.append(word);
            } else if (!word.isEmpty()) {
                hump.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return hump.toString();
    }
}
