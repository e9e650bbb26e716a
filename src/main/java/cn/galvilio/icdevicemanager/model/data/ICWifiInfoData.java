package cn.galvilio.icdevicemanager.model.data;

/**
 * A WiFi network that a scale found, or the one it joined.
 */
public class ICWifiInfoData
{
    /**
     * Values are stored as given; ssid and ip may be null and are not checked.
     */
    private String ssid;
    private int rssi;
    private int method;
    private int status;
    private String ip;

    public void setSsid(String ssid)
    {
        this.ssid = ssid;
    }

    public void setRssi(int rssi)
    {
        this.rssi = rssi;
    }

    public void setMethod(int method)
    {
        this.method = method;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public void setIp(String ip)
    {
        this.ip = ip;
    }
}
