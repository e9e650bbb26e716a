package app.plugins;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.GeneratedPluginRegistrant;

import io.flutter.Log;

/**
 * Registers the generated plugins through reflection and logs instead of failing
 * when the generated registrant cannot be found or invoked.
 */
public class PluginRegistrant {

    /**
     * Invokes GeneratedPluginRegistrant.registerWith for the given engine.
     *
     * @param flutterEngine The flutterEngine
     */
    public static void registerPlugins(FlutterEngine flutterEngine) {
        try {
            // registerWith is static, so invoke takes a null receiver. Any failure here is caught,
            // so an engine without plugins still starts.
            GeneratedPluginRegistrant.class.getDeclaredMethod("registerWith", FlutterEngine.class).invoke(null, flutterEngine);
        } catch (Exception ex) {
            // Logs a summary with the engine, then the exception itself.
            Log.w("GeneratedPluginsRegister", "Tried to automatically register plugins with FlutterEngine (" + flutterEngine + ") but could not find or invoke the GeneratedPluginRegistrant.");
            Log.e("GeneratedPluginsRegister", "Received exception while registering", ex);
        }
    }
}
