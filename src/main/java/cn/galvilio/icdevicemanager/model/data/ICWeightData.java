package cn.galvilio.icdevicemanager.model.data;

import java.util.ArrayList;
import java.util.List;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

/**
 * One weighing: the weight in every unit, the impedances and, once the body-fat algorithm has
 * run, the body composition.
 */
public class ICWeightData implements Cloneable
{
    public long userId;
    public boolean isStabilized;
    public long time; // unix time, seconds
    public int state; // the scale's state, or an ICMeasureStep ordinal

    public double weight_kg;
    public double weight_lb;
    public int weight_g;
    public int weight_st;
    public double weight_st_lb;
    public int precision_kg;
    public int precision_lb;
    public int precision_st_lb;
    public int kg_scale_division;
    public int lb_scale_division;
    public double temperature;

    public int electrode; // 4 or 8
    public double imp;
    public double imp2;
    public double imp3;
    public double imp4;
    public double imp5;
    /**
     * Boxed Doubles are immutable, so a new list that holds the same Doubles is already an
     * independent copy.
     */
    public List<Double> impendences;
    public int impendenceProperty;
    public int impendenceType;
    public boolean isSupportHR;
    public int hr;

    public ICConstant.ICBFAType bfa_type;
    public int data_calc_type; // 0 computed here, otherwise by the scale
    public double bmi;
    public double bodyFatPercent;
    public double subcutaneousFatPercent;
    public double visceralFat;
    public double musclePercent;
    public int bmr;
    public double boneMass;
    public double moisturePercent;
    public int physicalAge;
    public double proteinPercent;
    public double smPercent;
    public double bodyScore;
    public int bodyType;
    public double obesityDegree;
    public double weightStandard;
    public double weightControl;
    public double whr;
    public double neck;
    public double chest;
    public double waist;
    public double hip;
    public double arm;
    public double thigh;
    /**
     * Every weighing starts with its own ext data; it is null only if set so, and clone keeps such
     * a null.
     */
    public ICWeightExtData extData = new ICWeightExtData();

    @Override
    public ICWeightData clone()
    {
        try
        {
            ICWeightData copy = (ICWeightData) super.clone();
            // A null list stays null; otherwise the copy gets its own list, so adding to it leaves
            // this one unchanged.
            if (impendences != null)
                copy.impendences = new ArrayList<>(impendences);
            if (extData != null)
                copy.extData = extData.clone();
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            throw new AssertionError(e);
        }
    }
}
