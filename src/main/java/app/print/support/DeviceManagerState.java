/*
 * Keeps shared device-manager settings and registries in one lazily created instance: an Android
 * Context, default codes and timeout, the known devices, device maps keyed by product ID, and a
 * name list. getInstance creates the instance under the lock on its first call. clearInstance
 * drops it, so the next getInstance builds a fresh one with the constructor defaults.
 */
package app.print.support;

import android.content.Context;

import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.model.other.ICDeviceMangerMIDeviceMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DeviceManagerState {
    
    public static DeviceManagerState instance = null;
    public static final Integer lock = Integer.valueOf(1);
    /**
     * Stays null until setContext is called. While it is null, IcLog skips writing to ICLogger and
     * getLogPath returns an empty string.
     */
    public Context context;
    
    public int defaultBfaCode = 36;
    public int defaultMode;
    public int defaultFlags;
    public ICConstant.ICSDKMode sdkMode;
    public int timeoutMs;
    public Set<ICDevice> devices = null;
    public Map<Integer, ICDeviceMangerMIDeviceMap> deviceMaps;
    public boolean enabled = false;
    public List<String> names;
    
    public DeviceManagerState()
    {
        this.defaultMode = 48;
        this.defaultFlags = 248;
        this.sdkMode = ICConstant.ICSDKMode.ICSDKModeDefault;
        this.timeoutMs = 5000;

        this.devices = new HashSet<>();
        this.deviceMaps = new HashMap<>();
        this.names = new ArrayList<>();
    }
    
    public static void clearInstance(){
        instance = null;
    }
    
    public static DeviceManagerState getInstance() {
        synchronized (lock) {
            if(null == instance){
                instance = new DeviceManagerState();
            }
        }
        return instance;
    }

    public void addDeviceMap(ICDeviceMangerMIDeviceMap deviceMap){
        // A later map with the same productId replaces the earlier one.
        deviceMaps.put(deviceMap.productId, deviceMap);
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Returns null when no map was added for the id.
     */
    public ICDeviceMangerMIDeviceMap getDeviceMapById(int productId){
        if (!deviceMaps.containsKey(productId)){
            return null;
        }
        return deviceMaps.get(productId);
    }

    public List<String> getNames() {
        return names;
    }
    
    public void setNames(List<String> names) {
        this.names = names;
    }
}
