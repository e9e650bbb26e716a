package com.galsanix.sdk.utils;

import android.content.Context;

import java.io.File;

public final class FileUtils {
    /**
     * The SDK's data folder (downloaded models and sounds, masks), created if missing. The path
     * ends with "/", so callers append a file name to it.
     */
    public static String getFolder(Context context) {
        // App-specific external storage, which needs no storage permission and goes away with the
        // app.
        File folder = new File(context.getExternalFilesDir(null), "mw");
        folder.mkdirs();
        return folder.getAbsolutePath() + File.separator;
    }
}
