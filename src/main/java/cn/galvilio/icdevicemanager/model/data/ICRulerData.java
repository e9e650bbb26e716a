package cn.galvilio.icdevicemanager.model.data;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

/**
 * One measurement of a tape ruler.
 */
public class ICRulerData implements Cloneable
{
    public boolean isStabilized;
    public long time;
    public int distance; // the ruler's raw length
    public double distance_cm;
    public double distance_in;
    public int distance_ft;
    public double distance_ft_in;
    public int precision_cm;
    public int precision_in;
    public ICConstant.ICRulerUnit unit;
    public ICConstant.ICRulerMeasureMode mode;
    public ICConstant.ICRulerBodyPartsType partsType;

    /**
     * All fields are primitives or enums, so the shallow copy shares nothing that can change.
     */
    @Override
    public ICRulerData clone()
    {
        try
        {
            return (ICRulerData) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            // Unreachable while the class implements Cloneable.
            throw new AssertionError(e);
        }
    }
}
