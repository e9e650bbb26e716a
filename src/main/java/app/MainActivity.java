package app;

import android.app.Activity;
import android.os.Bundle;

import app.channel.ChannelEventSink;
import app.channel.CheckMethodHandler;
import app.channel.Checker;
import app.plugins.PluginRegistrant;
import io.flutter.embedding.engine.FlutterEngine;
import scale.bridge.ScaleManager;

import aj.j_2;

/**
 * The app's start: the activity that the Flutter host runs. It registers the plugins and the
 * channel that answers "check", hands ScaleManager the channel its events go to, and starts the
 * scale SDK.
 */
public class MainActivity extends Activity {
    /** The method channel on which the Flutter side calls "check". */
    public static final String CHECK_CHANNEL = "app/check";
    /** The method channel on which ScaleManager's events reach the Flutter side. */
    public static final String SCALE_CHANNEL = "app/scale";

    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        PluginRegistrant.registerPlugins(flutterEngine);
        new j_2(flutterEngine, CHECK_CHANNEL).setMethodCallHandler(new CheckMethodHandler(new Checker(this)));
        ScaleManager scaleManager = ScaleManager.getInstance();
        scaleManager.eventSink = new ChannelEventSink(new j_2(flutterEngine, SCALE_CHANNEL));
        scaleManager.initSdk(getApplicationContext());
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
