package cn.galvilio.icdevicemanager.model.device;

/**
 * A device as the SDK's caller names it: by its MAC address, which is also its identity.
 */
public class ICDevice
{
    /**
     * Public and mutable: changing it while the device is a key in a hash map or set leaves the
     * entry under the wrong hash.
     */
    public String macAddr;

    public String getMacAddr()
    {
        return macAddr;
    }

    public void setMacAddr(String macAddr)
    {
        this.macAddr = macAddr;
    }

    /**
     * Two devices are the same when their MAC addresses are, whatever their letter case.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!(obj instanceof ICDevice))
            return false;
        String other = ((ICDevice) obj).macAddr;
        return macAddr == null ? other == null : macAddr.equalsIgnoreCase(other);
    }

    @Override
    public int hashCode()
    {
        // Upper-casing gives "aa:bb" and "AA:BB" the same hash, as equals requires; a null address
        // hashes to 0 and equals only another null.
        return macAddr == null ? 0 : macAddr.toUpperCase().hashCode();
    }

    @Override
    public String toString()
    {
        return "ICDevice{macAddr='" + macAddr + "'}";
    }
}
