package cn.galvilio.icdevicemanager.model.device;

/**
 * What a device tells of itself once connected; each kind of device adds its own.
 */
public class ICDeviceInfo implements Cloneable
{
    public String mac;
    public String model;
    public String sn;
    public String firmwareVer;
    public String hardwareVer;
    public String softwareVer;
    public String manufactureName;

    /**
     * All fields are Strings, which are immutable, so the shallow copy is independent. Subclasses
     * cast super.clone(), which keeps their runtime class.
     */
    @Override
    public ICDeviceInfo clone()
    {
        try
        {
            return (ICDeviceInfo) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new AssertionError(e);
        }
    }
}
