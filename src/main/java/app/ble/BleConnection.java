package app.ble;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

import java.util.List;

/**
 * What the scanner learnt about a device from its advertisement; WorkerManager picks the worker
 * from it and the worker keeps it as its deviceConfig.
 */
public class BleConnection {
    /**
     * The device key that BleEvent and BleUploadEvent identifiers refer to.
     */
    public String identifier;
    public String name;
    public Integer rssi;
    public List<String> services;
    public byte[] manufacturerData;
    /**
     * A plain int, so it reads 0 until the scanner sets it.
     */
    public int bodyFlag;
    public ICConstant.ICDeviceType deviceType;
    public ICConstant.ICDeviceCommunicationType communicationType;
    /** The model number from the advertisement (for example 3 to 12, or 0xFD7B). */
    public int deviceSubType;
    public int subType;
    public String macAddress;
    /** 1: DFU service advertised; 2: rope or renamed OTA device. */
    public int typeFlag;
    public int nodeId;
    public int manufacturerCode;
    public int protocolVer;
    public int electrode;
    public int algorithmType;
    public List<ICConstant.ICDeviceFunction> functions;
    public int deviceFlag;
}
