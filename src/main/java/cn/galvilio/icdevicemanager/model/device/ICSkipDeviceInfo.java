package cn.galvilio.icdevicemanager.model.device;

/**
 * What a rope tells of itself.
 */
public class ICSkipDeviceInfo extends ICDeviceInfo
{
    public int maxSkipCount;

    @Override
    public ICSkipDeviceInfo clone()
    {
        // The one added field is an int, so the inherited shallow copy needs nothing more.
        return (ICSkipDeviceInfo) super.clone();
    }
}
