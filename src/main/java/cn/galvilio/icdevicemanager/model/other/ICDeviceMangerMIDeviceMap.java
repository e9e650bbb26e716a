package cn.galvilio.icdevicemanager.model.other;

/**
 * How a device that advertises only a product id (FE95 service data) is to be handled.
 */
public class ICDeviceMangerMIDeviceMap
{
    /**
     * Compared with the product id in FE95 service data; the other fields apply only on a match.
     */
    public int productId;
    public ICConstant.ICDeviceType type;
    public ICConstant.ICDeviceCommunicationType communicationType;
    public int subType; // BleConnection.deviceSubType
    public int otherFlag; // BleConnection.subType
}
