package app.print.support;

import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;

/**
 * Body composition of a weighing from weight, height, age, sex and the impedance the scale measured
 * (imp, in ohms), with published formulas:
 * - BMI: weight / height² (kg, m); standard weight at BMI 22, obesity degree and weight control
 *   against it.
 * - Fat-free mass: Sun et al. 2003 (NHANES III), from height²/impedance, weight and impedance.
 * - Water, protein and bone mineral: the reference composition of fat-free mass (Brozek et al.
 *   1963): 73.7 %, 19.4 % and 5.6 % of it. Muscle is the fat-free mass less bone mineral.
 * - Skeletal muscle: Janssen et al. 2000, from height²/impedance, sex and age.
 * - Visceral fat (kg): the share of body fat that lies in the abdomen (Wajchenberg 2000: 10-20 % in
 *   men, 5-8 % in women; the middle of each range); the rest of the fat is counted as subcutaneous.
 * - BMR: Katch-McArdle, from fat-free mass. Body age: the age at which Deurenberg et al. 1991's
 *   body fat from BMI, age and sex equals the measured one (within its subjects' ages, 7 to 83).
 * The scales call it under several names; all of them come here. Without an impedance only the
 * weight-based values are given.
 */
public class WeightCalculator {

    /**
     * Height is in centimetres. Example: 70 kg at 175 cm gives 70 / 1.75² ≈ 22.9.
     */
    public static double calculateBmi(double weightKg, int height) {
        // A non-positive height gives 0 instead of dividing by zero.
        if (height <= 0) {
            return 0;
        }
        double m = height / 100.0;
        return weightKg / (m * m);
    }

    /**
     * Same result as calculateBmi, under another name.
     */
    public static double calcBmi(double weightKg, int height) {
        return calculateBmi(weightKg, height);
    }

    /** Fills the body composition of the weighing in place. */
    public static void calculate(ICUserInfo user, ICWeightData data) {
        double weight = data.weight_kg;
        int height = user.height;
        boolean male = user.sex == ICConstant.ICSexType.ICSexTypeMale;
        data.bmi = calculateBmi(weight, height);
        // Only bmi has been written at this point; every other field keeps whatever it held.
        if (height <= 0 || weight <= 0) {
            return;
        }
        double m = height / 100.0;
        // Example: 175 cm gives 22 × 1.75² ≈ 67.4 kg; at 70 kg the control is ≈ -2.6 kg and the
        // obesity degree ≈ +3.9 %.
        data.weightStandard = 22 * m * m;
        data.weightControl = data.weightStandard - weight;
        data.obesityDegree = (weight - data.weightStandard) / data.weightStandard * 100;
        double r = data.imp;
        // Without an impedance the composition fields keep their old values.
        if (r <= 0) {
            return;
        }
        // Height in cm, squared, over ohms. Example: 175² / 500 = 61.25.
        double index = height * height / r;
        double ffm = male ? -10.678 + 0.652 * index + 0.262 * weight + 0.015 * r
                : -9.529 + 0.696 * index + 0.168 * weight + 0.016 * r;
        // Clamped to 0..weight, so fat and the shares below stay within 0..100 %.
        ffm = Math.max(0, Math.min(weight, ffm));
        double fat = weight - ffm;
        double visceral = fat * (male ? 0.15 : 0.065);
        double bone = ffm * 0.056;
        double skeletal = index * 0.401 + (male ? 3.825 : 0) - 0.071 * user.age + 5.102;
        data.bodyFatPercent = fat / weight * 100;
        data.visceralFat = visceral;
        data.subcutaneousFatPercent = (fat - visceral) / weight * 100;
        data.moisturePercent = ffm * 0.737 / weight * 100;
        data.proteinPercent = ffm * 0.194 / weight * 100;
        data.boneMass = bone;
        data.musclePercent = (ffm - bone) / weight * 100;
        // A negative estimate counts as 0.
        data.smPercent = Math.max(0, skeletal) / weight * 100;
        // Example: a fat-free mass of 55 kg gives 370 + 1188 = 1558.
        data.bmr = (int) Math.round(370 + 21.6 * ffm);
        // Deurenberg's BF% = 1.2 BMI + 0.23 age - 10.8 (male) - 5.4, solved for age; the next line
        // clamps it to 7..83.
        double age = (data.bodyFatPercent - 1.2 * data.bmi + (male ? 10.8 : 0) + 5.4) / 0.23;
        data.physicalAge = (int) Math.round(Math.max(7, Math.min(83, age)));
    }

    public static void calcBodyComposition(ICUserInfo user, ICWeightData data) {
        calculate(user, data);
    }

    public static void calculateBodyComposition(ICUserInfo user, ICWeightData data) {
        calculate(user, data);
    }

    public static void calculateBodyData(ICUserInfo user, ICWeightData data) {
        calculate(user, data);
    }

    public static void applyBfa(ICUserInfo user, ICWeightData data) {
        calculate(user, data);
    }

    /**
     * For a weighing whose scale computed part of the body composition itself: fills only the values
     * the scale left at zero.
     */
    public static void supplementBodyData(ICUserInfo user, ICWeightData data) {
        // The computation runs on a copy, so the scale's own values survive until the merge below.
        ICWeightData own = data.clone();
        calculate(user, own);
        // Zero counts as not sent, so a value the scale reports as exactly 0 is replaced.
        data.bmi = data.bmi != 0 ? data.bmi : own.bmi;
        data.bodyFatPercent = data.bodyFatPercent != 0 ? data.bodyFatPercent : own.bodyFatPercent;
        data.subcutaneousFatPercent = data.subcutaneousFatPercent != 0 ? data.subcutaneousFatPercent : own.subcutaneousFatPercent;
        data.visceralFat = data.visceralFat != 0 ? data.visceralFat : own.visceralFat;
        data.musclePercent = data.musclePercent != 0 ? data.musclePercent : own.musclePercent;
        data.bmr = data.bmr != 0 ? data.bmr : own.bmr;
        data.boneMass = data.boneMass != 0 ? data.boneMass : own.boneMass;
        data.moisturePercent = data.moisturePercent != 0 ? data.moisturePercent : own.moisturePercent;
        data.physicalAge = data.physicalAge != 0 ? data.physicalAge : own.physicalAge;
        data.proteinPercent = data.proteinPercent != 0 ? data.proteinPercent : own.proteinPercent;
        data.smPercent = data.smPercent != 0 ? data.smPercent : own.smPercent;
        // These three always come from the own computation, even when the scale sent them.
        data.weightStandard = own.weightStandard;
        data.weightControl = own.weightControl;
        data.obesityDegree = own.obesityDegree;
    }
}
