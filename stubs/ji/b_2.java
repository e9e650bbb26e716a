// Stand-in for the Flutter embedding's logger (io.flutter.Log) under the name the files use:
// b is a warning, c an error with its throwable; both go to Android's log.
package ji;

import android.util.Log;

public final class b_2 {

    public static void b(String tag, String message) {
        Log.w(tag, message);
    }

    public static void c(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
