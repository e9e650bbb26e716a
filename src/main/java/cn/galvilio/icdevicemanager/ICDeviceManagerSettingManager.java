package cn.galvilio.icdevicemanager;

import java.util.HashMap;
import java.util.Map;

import app.event.BaseEvent;
import app.event.EventBus;
import app.event.SettingCallBackEvent;
import app.event.SettingCodes;
import cn.galvilio.icdevicemanager.model.data.ICScaleSoundSettingData;
import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.model.other.ICConstant;

/**
 * Settings for a connected device. Each becomes a SettingCodes request with its own id, which the
 * device's worker (or WorkerManager, when the device has none) answers with a SettingCallBackEvent
 * of the same id; the answer goes to the request's callback.
 */
public class ICDeviceManagerSettingManager implements EventBus.EventListener
{
    /**
     * Called once per request, with the device's answer or with DeviceNotFound when no device was
     * given.
     */
    public interface ICSettingCallback
    {
        void onCallBack(ICConstant.ICSettingCallBackCode code);
    }

    private final Map<Integer, ICSettingCallback> callbacks = new HashMap<>();
    /**
     * Ids start at 1 and are handed out only under the callbacks lock, so two concurrent requests
     * never get the same one.
     */
    private int nextId = 1;

    /**
     * Must run before the first request; until then answers are not received and their callbacks
     * stay in the map.
     */
    void init()
    {
        EventBus.register(SettingCallBackEvent.class, this);
    }

    public void setCommand(ICDevice device, int cmd, Object param, ICSettingCallback callback)
    {
        Map<String, Object> data = new HashMap<>();
        // cmd is boxed into the map; the param object goes in as given, without a copy made here.
        data.put("cmd", cmd);
        data.put("param", param);
        publish(device, SettingCodes.SettingPublishCode.ICSettingPublishCodeCommand, data, callback);
    }

    public void setScaleSoundSetting(ICDevice device, ICScaleSoundSettingData data, ICSettingCallback callback)
    {
        publish(device, SettingCodes.SettingPublishCode.ICSettingPublishCodeSetScaleSoundSetting, data, callback);
    }

    public void configWifi(ICDevice device, ICConstant.ICConfigWifiMode mode, String ssid, String password, int method,
            ICSettingCallback callback)
    {
        HashMap<String, Object> data = new HashMap<>();
        data.put("ssid", ssid);
        data.put("password", password);
        data.put("method", method);
        // mode goes in as the enum constant itself, not as its ordinal.
        data.put("mode", mode);
        publish(device, SettingCodes.SettingPublishCode.ICSettingPublishCodeSetScaleConfigWifi, data, callback);
    }

    /**
     * Without a device (none is connected) the callback gets DeviceNotFound at once.
     */
    private void publish(ICDevice device, SettingCodes.SettingPublishCode code, Object data, ICSettingCallback callback)
    {
        if (device == null)
        {
            callback.onCallBack(ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeDeviceNotFound);
            return;
        }
        SettingCodes request = new SettingCodes();
        request.device = device;
        request.code = code;
        request.data = data;
        // The callback is stored before the request is posted, so an answer cannot arrive ahead of
        // its callback.
        synchronized (callbacks)
        {
            request.id = nextId++;
            callbacks.put(request.id, callback);
        }
        ICDeviceManager.post(request);
    }

    @Override
    public void onNotificationCallBack(BaseEvent e)
    {
        // Only SettingCallBackEvent is registered in init, so this cast holds.
        SettingCallBackEvent event = (SettingCallBackEvent) e;
        ICSettingCallback callback;
        synchronized (callbacks)
        {
            // Removing means each id is answered once; a repeated or unknown id finds nothing and
            // is dropped.
            callback = callbacks.remove(event.id);
        }
        // Called outside the lock, so a slow callback does not hold up other requests or answers.
        if (callback != null)
            callback.onCallBack(event.code);
    }
}
