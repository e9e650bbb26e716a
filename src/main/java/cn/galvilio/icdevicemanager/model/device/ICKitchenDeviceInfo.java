package cn.galvilio.icdevicemanager.model.device;

import java.util.List;

/**
 * What a kitchen scale tells of itself: its stored readings and the function and data codes it
 * supports.
 */
public class ICKitchenDeviceInfo extends ICDeviceInfo
{
    public int historyCount;
    public List<Integer> supportFuns;
    public List<Integer> supportDataTypes;

    @Override
    public ICKitchenDeviceInfo clone()
    {
        // Shallow: the copy shares supportFuns and supportDataTypes, so replace a list rather than
        // change it in place.
        return (ICKitchenDeviceInfo) super.clone();
    }
}
