package com.galsanix.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import java.util.Locale;

public final class AppUtils {
    /**
     * The host app's version name, or "" when it has none.
     */
    public static String getVersion(Context context) {
        try {
            // versionName is null when the manifest sets none.
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return version != null ? version : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The context with its configuration's locale set to the language code, e.g. "zh" or "en".
     */
    public static Context getConfigurationContext(Context context, String lang) {
        // A copy, so the context's own configuration is left unchanged.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        // new Locale takes a bare language code. A tag such as "zh-CN" is not split and becomes
        // language "zh-cn".
        configuration.setLocale(new Locale(lang));
        return context.createConfigurationContext(configuration);
    }
}
