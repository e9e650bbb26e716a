package cn.galvilio.icdevicemanager.model.data;

/**
 * A weighing that the scale stored while no phone was connected, with its balance if it has one.
 */
public class ICWeightHistoryData extends ICWeightData
{
    public ICWeightCenterData centerData;

    @Override
    public ICWeightHistoryData clone()
    {
        // The cast holds because Object.clone keeps the runtime class; super.clone has already
        // copied impendences and extData, leaving only centerData.
        ICWeightHistoryData copy = (ICWeightHistoryData) super.clone();
        if (centerData != null)
            copy.centerData = centerData.clone();
        return copy;
    }
}
