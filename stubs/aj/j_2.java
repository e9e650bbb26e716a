// Stand-in for the Flutter embedding's method channel (io.flutter.plugin.common.MethodChannel)
// under the name the files use, with its handler (c_2) and result (d_2) interfaces. A channel is
// named on an engine; the engine hands it the calls the Dart side sends on that name, and
// invokeMethod sends a call the other way, to the Dart side.
package aj;

import io.flutter.embedding.engine.FlutterEngine;

public class j_2 {
    private final FlutterEngine engine;
    private final String name;

    public j_2(FlutterEngine engine, String name) {
        this.engine = engine;
        this.name = name;
    }

    public void setMethodCallHandler(c_2 handler) {
        engine.setHandler(name, handler);
    }

    /** A call to the Dart side on this channel (call it on the main thread, as Flutter wants). */
    public void invokeMethod(String method, Object arguments) {
        engine.toDart(name, new i_2(method, arguments));
    }

    /** Handles the calls of one channel. */
    public interface c_2 {
        void onMethodCall(i_2 call, d_2 result);
    }

    /** The answer to one call: exactly one of its methods is called. */
    public interface d_2 {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
