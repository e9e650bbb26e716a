package cn.galvilio.icdevicemanager.model.data;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

/**
 * A rope's sound and vibration settings.
 */
public class ICSkipSoundSettingData
{
    /**
     * Each value stands alone: fullScoreBPM and modeParam keep their values even when the switch
     * beside them is off.
     */
    public boolean soundOn;
    public boolean assistantOn;
    public boolean bpmOn;
    public boolean vibrationOn;
    public boolean hrMonitorOn;
    public ICConstant.ICSkipSoundType soundType;
    public int soundVolume;
    public boolean fullScoreOn;
    public int fullScoreBPM;
    public ICConstant.ICSkipSoundMode soundMode;
    public int modeParam;
    public boolean isAutoStop;
}
