package app.channel;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.MethodChannel;
import channel.EventSink;
import cn.galvilio.icdevicemanager.model.data.ICScaleSoundSettingData;

/**
 * Forwards what ScaleManager reports to the Flutter side, as calls on a method channel: each
 * method of EventSink by its name with its arguments in a map, and sendEvent by the event's name
 * with its data. ScaleManager reports from the SDK's threads, and a channel is used on the main
 * thread, so every call is posted there.
 */
public class ChannelEventSink implements EventSink {
    private final MethodChannel channel;
    /**
     * Bound to the main looper, whichever thread builds the sink.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    public ChannelEventSink(MethodChannel channel) {
        this.channel = channel;
    }

    private void invoke(String method, Object arguments) {
        // Posted, never run inline. Calls from one thread reach the Flutter side in the order they
        // were made, because the main looper runs posts first in, first out.
        main.post(() -> channel.invokeMethod(method, arguments));
    }

    @Override
    public void onDeviceFound(int type, String mac, String name) {
        // The keys are the names the Flutter side reads, so renaming one breaks that side.
        Map<String, Object> args = new HashMap<>();
        args.put("type", type);
        args.put("mac", mac);
        args.put("name", name);
        invoke("onDeviceFound", args);
    }

    @Override
    public void onConnected() {
        // null arguments: the Flutter side receives no payload.
        invoke("onConnected", null);
    }

    @Override
    public void onDeviceInfo(String deviceName, String mac, int scanMode, String firmwareVer, ICScaleSoundSettingData soundSetting) {
        Map<String, Object> args = new HashMap<>();
        args.put("deviceName", deviceName);
        args.put("mac", mac);
        args.put("scanMode", scanMode);
        args.put("firmwareVer", firmwareVer);
        // When the scale reports no sound settings, the soundSetting key is left out, not set to
        // null.
        if (soundSetting != null) {
            // Values must be types the standard codec encodes: numbers, strings, booleans, lists
            // and maps.
            Map<String, Object> sound = new HashMap<>();
            sound.put("soundLanguageCode", soundSetting.soundLanguageCode);
            sound.put("soundVolume", soundSetting.soundVolume);
            sound.put("soundBroadcastOn", soundSetting.soundBroadcastOn);
            sound.put("soundEffectsOn", soundSetting.soundEffectsOn);
            sound.put("listSoundSupportLanguage", soundSetting.listSoundSupportLanguage);
            args.put("soundSetting", sound);
        }
        invoke("onDeviceInfo", args);
    }

    @Override
    public void onBluetoothState(int state) {
        // A bare int, not a map, so the Flutter side receives the number itself.
        invoke("onBluetoothState", state);
    }

    @Override
    public void onConfigWifiResult(int state) {
        invoke("onConfigWifiResult", state);
    }

    @Override
    public void onBodyFatRecalculated(Map<String, String> result) {
        invoke("onBodyFatRecalculated", result);
    }

    @Override
    public void sendEvent(String name, Map<String, ?> data) {
        // The event's name becomes the method name, so it must not clash with the fixed names
        // above.
        invoke(name, data);
    }
}
