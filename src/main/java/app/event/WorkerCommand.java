/*
 * Holds the device list and the add or remove callback, plus an OTA file path and mode, for one
 * WorkerPublishEvent.
 */
package app.event;

import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.model.other.ICConstant;

import java.util.List;

/**
 * Payload of a {@link WorkerPublishEvent}.
 */
public class WorkerCommand {
    public List<ICDevice> devices;
    public ICConstant.ICAddDeviceCallBack addCallBack;
    public ICConstant.ICRemoveDeviceCallBack removeCallBack;
    public String otaFilePath;
    public ICConstant.ICOTAMode otaMode;
}
