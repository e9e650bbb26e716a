package app;

import android.app.Activity;
import android.os.Bundle;

import app.channel.CheckMethodHandler;
import app.channel.Checker;
import app.plugins.PluginRegistrant;
import io.flutter.embedding.engine.FlutterEngine;

import aj.j_2;

/**
 * The app's start: the activity that the Flutter host runs. It registers the plugins and the
 * channel that answers "check".
 */
public class MainActivity extends Activity {
    /** The method channel on which the Flutter side calls "check". */
    public static final String CHECK_CHANNEL = "app/check";

    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        PluginRegistrant.registerPlugins(flutterEngine);
        new j_2(flutterEngine, CHECK_CHANNEL).setMethodCallHandler(new CheckMethodHandler(new Checker(this)));
        // TODO(issue 8, with the BLE SDK): hand ScaleManager an EventSink that forwards to the
        // Flutter side, then start the SDK:
        //   ScaleManager.getInstance().eventSink = ...;
        //   ScaleManager.getInstance().initSdk(getApplicationContext());
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
