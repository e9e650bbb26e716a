/*
 * Reads Gson elements as a string, an int or a boolean. An absent or JSON-null element falls back
 * to an empty string, zero or the caller's default.
 */
package com.galsanix.sdk.utils;

import com.google.gson.JsonElement;

public class MWJsonUtils {
    public static String getString(JsonElement field) {
        return field != null && !field.isJsonNull() ? field.getAsString() : "";
    }

    public static int getInt(JsonElement field) {
        return field != null && !field.isJsonNull() ? field.getAsInt() : 0;
    }

    public static boolean getBoolean(JsonElement field, boolean defaultVal) {
        return field != null && !field.isJsonNull() ? field.getAsBoolean() : defaultVal;
    }
}
