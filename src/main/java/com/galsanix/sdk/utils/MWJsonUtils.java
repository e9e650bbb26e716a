package com.galsanix.sdk.utils;

import h.d.d.j_2;

public class MWJsonUtils {
    public static String getString(j_2 field) {
        // A null field gives "", 0, or the supplied default instead of throwing.
        return field != null ? field.f() : "";
    }

    public static int getInt(j_2 field) {
        return field != null ? field.b() : 0;
    }

    public static boolean getBoolean(j_2 field, boolean defaultVal) {
        return field != null ? field.a() : defaultVal;
    }
}
