package cn.galvilio.icdevicemanager.model.data;

/**
 * The body composition of each body segment that an eight-electrode weighing gives: fat and muscle,
 * as a percentage and in kg.
 */
public class ICWeightExtData implements Cloneable
{
    /**
     * For each of fat, fat kg, muscle and muscle kg: left and right arm, left and right leg, then
     * the whole body.
     */
    public double left_arm;
    public double right_arm;
    public double left_leg;
    public double right_leg;
    public double all_body;
    public double left_arm_kg;
    public double right_arm_kg;
    public double left_leg_kg;
    public double right_leg_kg;
    public double all_body_kg;
    public double left_arm_muscle;
    public double right_arm_muscle;
    public double left_leg_muscle;
    public double right_leg_muscle;
    public double all_body_muscle;
    public double left_arm_muscle_kg;
    public double right_arm_muscle_kg;
    public double left_leg_muscle_kg;
    public double right_leg_muscle_kg;
    public double all_body_muscle_kg;

    /**
     * Twenty doubles and nothing else, so the shallow copy is already complete.
     */
    @Override
    public ICWeightExtData clone()
    {
        try
        {
            return (ICWeightExtData) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new AssertionError(e);
        }
    }
}
