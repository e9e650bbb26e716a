// Stand-in for the Flutter embedding's method channel (io.flutter.plugin.common.MethodChannel),
// with its handler (MethodCallHandler) and result (Result) interfaces. A channel is named on an
// engine; the engine hands it the calls the Dart side sends on that name, and invokeMethod
// sends a call the other way, to the Dart side.
package io.flutter.plugin.common;

import io.flutter.embedding.engine.FlutterEngine;

public class MethodChannel {
    private final FlutterEngine engine;
    private final String name;

    public MethodChannel(FlutterEngine engine, String name) {
        this.engine = engine;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        engine.setHandler(name, handler);
    }

    /** A call to the Dart side on this channel (call it on the main thread, as Flutter wants). */
    public void invokeMethod(String method, Object arguments) {
        // Reaches the host at once; the real channel sends an asynchronous message.
        engine.toDart(name, new MethodCall(method, arguments));
    }

    /** Handles the calls of one channel. */
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /** The answer to one call: exactly one of its methods is called. */
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
