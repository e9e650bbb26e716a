package app;

import android.app.Activity;
import android.os.Bundle;

import app.channel.ChannelEventSink;
import app.channel.CheckMethodHandler;
import app.channel.Checker;
import app.channel.ScaleMethodHandler;
import app.plugins.PluginRegistrant;
import io.flutter.embedding.engine.FlutterEngine;
import scale.bridge.ScaleManager;

import io.flutter.plugin.common.MethodChannel;

/**
 * The app's start: the activity that the Flutter host runs. It registers the plugins, the
 * channel that answers "check" and the handler that passes the Flutter side's calls to
 * ScaleManager, hands ScaleManager the channel its events go to, and starts the scale SDK.
 */
public class MainActivity extends Activity {
    /** The method channel on which the Flutter side calls "check". */
    public static final String CHECK_CHANNEL = "app/check";
    /** The method channel on which the Flutter side calls ScaleManager and gets its events. */
    public static final String SCALE_CHANNEL = "app/scale";

    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        PluginRegistrant.registerPlugins(flutterEngine);
        new MethodChannel(flutterEngine, CHECK_CHANNEL).setMethodCallHandler(new CheckMethodHandler(new Checker(this)));
        ScaleManager scaleManager = ScaleManager.getInstance();
        // One channel serves both ways: the handler takes the Flutter side's calls, and the sink
        // sends events back on the same channel.
        MethodChannel scaleChannel = new MethodChannel(flutterEngine, SCALE_CHANNEL);
        scaleChannel.setMethodCallHandler(new ScaleMethodHandler());
        // Set before initSdk, so that whatever ScaleManager reports while the SDK starts already
        // has a channel to go to.
        scaleManager.eventSink = new ChannelEventSink(scaleChannel);
        scaleManager.initSdk(getApplicationContext());
    }

    /**
     * null until onCreate has run.
     */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
