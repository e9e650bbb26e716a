package cn.galvilio.icdevicemanager.model.device;

/**
 * One nutrition value to show on a kitchen scale; type is an ICKitchenScaleNutritionFactType
 * ordinal.
 */
public class ICNutritionFact
{
    /**
     * A raw int, so an index with no constant is stored without complaint.
     */
    public int type;
    public double value;
}
