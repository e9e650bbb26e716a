// Stand-in for the class that the Flutter tool generates for each app from its pubspec
// (io.flutter.plugins.GeneratedPluginRegistrant). The app's pubspec is not in the tree, so it
// names no plugin and there is none to register.
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {

    public static void registerWith(FlutterEngine flutterEngine) {
    }
}
