package channel;

import java.util.Map;

import cn.galvilio.icdevicemanager.model.data.ICScaleSoundSettingData;

/**
 * Where ScaleManager sends what the scale SDK reports, for the Flutter side.
 */
public interface EventSink {

    /** type 1: a BLE scale, 3: a Wi-Fi scale. */
    void onDeviceFound(int type, String mac, String name);

    void onConnected();

    void onDeviceInfo(String deviceName, String mac, int scanMode, String firmwareVer, ICScaleSoundSettingData soundSetting);

    /** 5: connected, 8: any other connection state, 12: result sent, 13: result without body composition. */
    void onBluetoothState(int state);

    void onConfigWifiResult(int state);

    /**
     * Keys and values are all strings.
     */
    void onBodyFatRecalculated(Map<String, String> result);

    /** "result", "bluetoothState" (live weight, impedance) and "updateSoundSettingFinish". */
    void sendEvent(String name, Map<String, ?> data);
}
