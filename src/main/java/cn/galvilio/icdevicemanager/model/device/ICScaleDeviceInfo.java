package cn.galvilio.icdevicemanager.model.device;

import java.util.List;

import cn.galvilio.icdevicemanager.model.data.ICScaleSoundSettingData;
import cn.galvilio.icdevicemanager.model.other.ICConstant;

/**
 * What a scale tells of itself: what it measures, its units, electrodes and functions.
 */
public class ICScaleDeviceInfo extends ICDeviceInfo
{
    public boolean isSettingUpdateUsers;
    public boolean isSupportUserInfo;
    public boolean isSupportHr;
    public boolean isSupportBalance;
    public boolean isSupportGravity;
    public boolean isSupportOTA;
    public boolean isSupportOffline;
    public boolean isSupportUnitKg;
    public boolean isSupportUnitLb;
    public boolean isSupportUnitStLb;
    public boolean isSupportUnitJin;
    public boolean isSupportChangePole;
    public boolean enableMeasureImpendence;
    public boolean enableMeasureBalance;
    public boolean enableMeasureGravity;
    public boolean enableMeasureHr;
    /**
     * Both default to Unknown rather than null, so a scale that reports no algorithm still has a
     * value.
     */
    public ICConstant.ICBFAType bfaType = ICConstant.ICBFAType.ICBFATypeUnknown;
    public ICConstant.ICBFAType bfaType2 = ICConstant.ICBFAType.ICBFATypeUnknown;
    public int bfDataCalcType;
    public int pole; // electrodes, 4 or 8
    public int impendenceCount;
    public int impendencePrecision;
    public int impendenceProperty;
    public int impendenceType;
    public int kg_scale_division;
    public int lb_scale_division;
    public int maxUserCount;
    public int batteryType;
    public List<ICConstant.ICDeviceFunction> supportFuns;
    public List<ICConstant.ICScaleUIItem> listSupportUIItem;
    public ICScaleSoundSettingData icScaleSoundSettingData;

    @Override
    public ICScaleDeviceInfo clone()
    {
        // Shallow: the copy shares supportFuns, listSupportUIItem and icScaleSoundSettingData with
        // this object; replace them rather than change them in place.
        return (ICScaleDeviceInfo) super.clone();
    }
}
