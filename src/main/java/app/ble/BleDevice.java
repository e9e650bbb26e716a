package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

import java.util.List;

/**
 * BleHandler's cache entry for one device: what the scan decoded, and its GATT link.
 */
public class BleDevice {
    public String name;
    public String macAddress;
    /**
     * The key under which BleHandler caches this entry.
     */
    public String identifier;
    public List<String> services;
    public ICConstant.ICDeviceType deviceType;
    public ICConstant.ICDeviceCommunicationType communicationType;
    public int subType;
    public int deviceSubType;
    public int deviceFlag;
    public int protocolVer;
    public int manufacturerCode;
    /** The work mode the last scan decoded (2: broadcast), which WeightScaleDevice3 reads. */
    public int bodyFlag;
    public ICConstant.ICDeviceConnectState connectState;
    /**
     * The open link to device; GATT calls for this device go through it.
     */
    public BluetoothGatt gatt;
    public BluetoothDevice device;
    /** Seconds since the epoch of the last connect attempt. */
    public int lastConnectTime;
}
