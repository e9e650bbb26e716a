package cn.galvilio.icdevicemanager;

import cn.galvilio.icdevicemanager.model.device.ICScanDeviceInfo;

/**
 * Gets each device that a scan started by ICDeviceManager.scanDevice finds.
 */
public interface ICScanDeviceDelegate
{
    /**
     * deviceInfo.deviceFunctions can be null, so check it before reading the list.
     */
    void onScanResult(ICScanDeviceInfo deviceInfo);
}
