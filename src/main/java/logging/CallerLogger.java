package logging;

import android.util.Log;

public class CallerLogger {
    public static void logVerbose(String str) {
    }

    public static void logDebug(String str, String str2) {
    }

    public static void logError(String str) {
        logErrorChunked(callerTag(), str, null);
    }

    public static void logErrorWithTag(String str, String str2) {
        Log.e(str, str2);
    }

    public static void logErrorWithTagAndThrowable(String str, String str2, Throwable th) {
        logErrorChunked(str, str2, th);
    }

    public static void logErrorWithThrowable(String str, Throwable th) {
        logErrorChunked(callerTag(), str, th);
    }

    public static String callerTag() {
        // Index 2 skips this method and its direct CallerLogger caller, so the tag names the class
        // that called into the logger.
        StackTraceElement[] stackTrace = new Throwable().fillInStackTrace().getStackTrace();
        int i2 = 2;
        while (i2 < stackTrace.length && stackTrace[i2].getClass().equals(CallerLogger.class)) {
            i2++;
        }
        String str = "";
        if (i2 < stackTrace.length) {
            String className = stackTrace[i2].getClassName();
            // Keeps only the simple class name after the last dot; with no dot, lastIndexOf gives
            // -1 and the whole name is kept.
            str = className.substring(className.lastIndexOf(46) + 1);
        }
        return "HonorPush_" + str;
    }

    public static void logInfo(String str) {
        Log.i(callerTag(), str);
    }

    public static void logInfoWithTag(String str, String str2) {
        Log.i(str, str2);
    }

    public static void logErrorChunked(String str, String str2, Throwable th) {
        int i = 0;
        // Messages over 4000 characters go out as consecutive 4000-character pieces, each carrying
        // the same throwable; 9000 characters become pieces of 4000, 4000 and 1000.
        if (str2.length() > 4000) {
            while (i < str2.length()) {
                int i2 = i + 4000;
                Log.e(str, i2 < str2.length() ? str2.substring(i, i2) : str2.substring(i), th);
                i += 4000;
            }
            return;
        }
        Log.e(str, str2, th);
    }
}
