package cn.galvilio.icdevicemanager.model.data;

import java.util.ArrayList;
import java.util.List;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

/**
 * One skipping session of a rope, live or from its history.
 */
public class ICSkipData implements Cloneable
{
    public int nodeId;
    public int nodeInfo;
    public String nodeMac;
    public int battery;
    public boolean isStabilized;
    public long time; // start, unix time in seconds
    public ICConstant.ICSkipMode mode;
    public ICConstant.ICSkipStatus status;
    public int setting;
    public int setting_group;
    public int setting_rest_time;
    public int elapsed_time;
    public int actual_time;
    public int skip_count;
    public int freq_count;
    public int avg_freq;
    public int fastest_freq;
    public int cur_speed;
    public int most_jump;
    public int hr;
    public double calories_burned;
    public double fat_burn_efficiency;
    public List<ICSkipFreqData> freqs;
    public List<ICSkipInterruptData> interrupts;

    /**
     * The lists are copied, and so are the intervals, which the rope workers go on filling after
     * they hand on a copy.
     */
    @Override
    public ICSkipData clone()
    {
        try
        {
            ICSkipData copy = (ICSkipData) super.clone();
            // A null list stays null in the copy.
            if (freqs != null)
                copy.freqs = new ArrayList<>(freqs);
            if (interrupts != null)
            {
                // A fresh list of cloned entries, in the same order; the original's entries are
                // left untouched.
                copy.interrupts = new ArrayList<>();
                for (ICSkipInterruptData interrupt : interrupts)
                    copy.interrupts.add(interrupt.clone());
            }
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            // Unreachable while the class implements Cloneable.
            throw new AssertionError(e);
        }
    }
}
