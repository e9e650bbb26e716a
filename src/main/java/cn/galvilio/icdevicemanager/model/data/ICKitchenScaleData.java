package cn.galvilio.icdevicemanager.model.data;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

/**
 * One reading of a kitchen scale, in every unit it knows.
 */
public class ICKitchenScaleData implements Cloneable
{
    public boolean isStabilized;
    public long time;
    public long userId;
    public int foodId;
    public boolean isTare;
    public boolean isNegative;
    public ICConstant.ICKitchenScaleUnit unit;
    public int unitType;

    public int value_mg;
    public double value_g;
    public double value_oz;
    public int value_lb;
    public double value_lb_oz;
    public double value_ml;
    public double value_ml_milk;
    public double value_fl_oz;
    public double value_fl_oz_uk;
    public double value_fl_oz_milk;
    public double value_fl_oz_milk_uk;

    public int precision; // of the value in the current unit
    public int precision_g;
    public int precision_ml;
    public int precision_lboz;
    public int precision_oz;
    public int precision_ml_milk;
    public int precision_floz_us;
    public int precision_floz_uk;
    public int precision_floz_milk_us;
    public int precision_floz_milk_uk;

    public boolean isStabilized()
    {
        return isStabilized;
    }

    public ICConstant.ICKitchenScaleUnit getUnit()
    {
        return unit;
    }

    /**
     * Every field is a primitive or an enum, so the shallow copy from Object.clone is already
     * independent of the original.
     */
    @Override
    public ICKitchenScaleData clone()
    {
        try
        {
            return (ICKitchenScaleData) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            // Cannot happen while the class implements Cloneable; it becomes an error instead of a
            // checked exception.
            throw new AssertionError(e);
        }
    }
}
