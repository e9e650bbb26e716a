package cn.galvilio.icdevicemanager.model.data;

/**
 * A scale's light: which one, on or off, its brightness and colour.
 */
public class ICScaleLightSettingData
{
    /**
     * Values are kept as set; no range is checked here.
     */
    public int operateType;
    public int lightNum;
    public int lightOn;
    public int brightness;
    public int r;
    public int g;
    public int b;
}
