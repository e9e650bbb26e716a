package cn.galvilio.icdevicemanager.model.device;

import java.util.List;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

/**
 * A device that a scan found.
 */
public class ICScanDeviceInfo
{
    /**
     * No equals is defined, so two results for one address compare equal only when they are the
     * same object.
     */
    public String name;
    public String macAddr;
    public ICConstant.ICDeviceType type;
    public List<ICConstant.ICDeviceFunction> deviceFunctions; // null when the scan does not tell
}
