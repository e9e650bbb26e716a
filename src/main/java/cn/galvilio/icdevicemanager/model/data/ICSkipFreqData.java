package cn.galvilio.icdevicemanager.model.data;

/**
 * One stretch of a skipping session between two trips: how long it lasted and how many skips.
 */
public class ICSkipFreqData
{
    /**
     * ICSkipData.clone shares these objects between copies, so change one only before it is handed
     * on.
     */
    public int duration;
    public int skip_count;
}
