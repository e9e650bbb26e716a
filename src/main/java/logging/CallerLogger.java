/*
 * Static logcat helpers that either take a tag from the caller or build one from the calling
 * class's simple name with a fixed prefix. Error messages longer than 4000 characters are split
 * into several logcat entries. The verbose and debug methods have empty bodies, so their messages
 * are never logged.
 */
package logging;

import android.util.Log;

public class CallerLogger {
    public static void logVerbose(String message) {
    }

    public static void logDebug(String tag, String message) {
    }

    public static void logError(String message) {
        logErrorChunked(callerTag(), message, null);
    }

    public static void logErrorWithTag(String tag, String message) {
        Log.e(tag, message);
    }

    public static void logErrorWithTagAndThrowable(String tag, String message, Throwable throwable) {
        logErrorChunked(tag, message, throwable);
    }

    public static void logErrorWithThrowable(String message, Throwable throwable) {
        logErrorChunked(callerTag(), message, throwable);
    }

    /**
     * Starts at frame 2 of a fresh Throwable: frame 0 is this method, frame 1 is the public
     * logging method, and frame 2 is the code that called it. A trace shorter than three frames
     * leaves the name empty.
     */
    public static String callerTag() {
        StackTraceElement[] stackTrace = new Throwable().fillInStackTrace().getStackTrace();
        int frame = 2;
        while (frame < stackTrace.length && stackTrace[frame].getClass().equals(CallerLogger.class)) {
            frame++;
        }
        String simpleName = "";
        if (frame < stackTrace.length) {
            String className = stackTrace[frame].getClassName();
            // 46 is the char code of '.', so this keeps the text after the last dot, or the whole
            // name when there is none.
            simpleName = className.substring(className.lastIndexOf(46) + 1);
        }
        return "HonorPush_" + simpleName;
    }

    public static void logInfo(String message) {
        Log.i(callerTag(), message);
    }

    public static void logInfoWithTag(String tag, String message) {
        Log.i(tag, message);
    }

    /**
     * message must not be null. Example: 9000 characters are logged as 0-4000, 4000-8000 and
     * 8000-9000, with the throwable attached to each part, so its stack trace appears three times.
     * Exactly 4000 characters go out in one call.
     */
    public static void logErrorChunked(String tag, String message, Throwable throwable) {
        int i = 0;
        if (message.length() > 4000) {
            while (i < message.length()) {
                int end = i + 4000;
                Log.e(tag, end < message.length() ? message.substring(i, end) : message.substring(i), throwable);
                i += 4000;
            }
            return;
        }
        Log.e(tag, message, throwable);
    }
}
