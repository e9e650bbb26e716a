// Stand-in for the Flutter embedding's engine (io.flutter.embedding.engine.FlutterEngine), which
// runs the app's Dart code. Here the Dart side is the host that drives the program (the launcher
// in stubs/robolectric, or a test): it sends its method calls through send(), and the engine hands
// each to the handler registered on that channel, as the real engine does on the main thread. Calls
// the app makes to the Dart side go to the host's DartSide.
package io.flutter.embedding.engine;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class FlutterEngine {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private DartSide dartSide;

    /** The host's end: gets the calls the app makes to the Dart side. */
    public interface DartSide {
        void onMethodCall(String channel, MethodCall call);
    }

    public void setDartSide(DartSide dartSide) {
        this.dartSide = dartSide;
    }

    /** Called by a method channel's invokeMethod; dropped while no Dart side listens. */
    public void toDart(String channel, MethodCall call) {
        if (dartSide != null) {
            dartSide.onMethodCall(channel, call);
        }
    }

    /** Called by a method channel when it gets its handler. */
    public void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /** A call from the Dart side; a channel without a handler answers notImplemented. */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            // Runs the handler at once on the caller's thread; the real engine queues it on the
            // platform thread.
            handler.onMethodCall(call, result);
        }
    }
}
