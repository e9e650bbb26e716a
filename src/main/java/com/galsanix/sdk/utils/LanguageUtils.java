package com.galsanix.sdk.utils;

import android.content.Context;

public final class LanguageUtils {
    /**
     * True when the context's first locale is Chinese.
     */
    public static boolean isChinese(Context context) {
        // Only the language is compared, so zh-CN, zh-TW and zh-HK all count.
        return "zh".equals(context.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
