package cn.galvilio.icdevicemanager.model.data;

import java.util.List;

/**
 * A talking scale's sound settings, and the languages it speaks.
 */
public class ICScaleSoundSettingData
{
    public int soundLanguageCode;
    public int soundVolume;
    public boolean soundBroadcastOn;
    public boolean soundEffectsOn;
    /**
     * Held by reference, so any object copied field by field shares this list.
     */
    public List<Integer> listSoundSupportLanguage;
}
