package cn.galvilio.icdevicemanager.model.data;

/**
 * One interval of an interval session: its jumping part and the rest after it.
 */
public class ICSkipInterruptData implements Cloneable
{
    public int index;
    public int time;
    public int rest_time;
    public int skip_count;
    public int avg_freq;
    public int freq_count;
    public double calories_burned;

    /**
     * All fields are primitives, so the shallow copy is independent; ICSkipData.clone depends on
     * this for each interval.
     */
    @Override
    public ICSkipInterruptData clone()
    {
        try
        {
            return (ICSkipInterruptData) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new AssertionError(e);
        }
    }
}
