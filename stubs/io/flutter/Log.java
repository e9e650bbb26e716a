// Stand-in for the Flutter embedding's logger (io.flutter.Log): w is a warning, e an error with
// its throwable; both go to Android's log.
package io.flutter;

public final class Log {

    public static void w(String tag, String message) {
        android.util.Log.w(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        android.util.Log.e(tag, message, throwable);
    }
}
