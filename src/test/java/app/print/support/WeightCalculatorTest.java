/*
 * Checks WeightCalculator's body-composition values against hand-worked numbers for set users and
 * weighings. The helpers fill only height, age and sex, or only weight and impedance. One test
 * runs calculate for a man and calculateBodyData for a woman. The other runs applyBfa with zero
 * impedance and supplementBodyData on a weighing that already carries values from the scale.
 */
package app.print.support;

import static org.junit.Assert.assertEquals;

import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;

import org.junit.Test;

public class WeightCalculatorTest {

    static ICUserInfo user(int height, int age, ICConstant.ICSexType sex) {
        ICUserInfo user = new ICUserInfo();
        user.height = height;
        user.age = age;
        user.sex = sex;
        return user;
    }

    static ICWeightData weighing(double kg, double imp) {
        ICWeightData data = new ICWeightData();
        data.weight_kg = kg;
        data.imp = imp;
        return data;
    }

    /** Values worked out by hand from the published formulas for a man of 175 cm, 30 years, 70 kg, 500 ohm. */
    @Test
    public void bodyCompositionFromWeightHeightAgeSexAndImpedance() {
        ICWeightData data = weighing(70.0, 500.0);
        WeightCalculator.calculate(user(175, 30, ICConstant.ICSexType.ICSexTypeMale), data);
        // BMI is 70 / 1.75², which is 22.857.
        assertEquals(22.857, data.bmi, 0.001);
        assertEquals(21.29, data.bodyFatPercent, 0.01);
        assertEquals(18.10, data.subcutaneousFatPercent, 0.01);
        assertEquals(2.235, data.visceralFat, 0.001);
        assertEquals(58.01, data.moisturePercent, 0.01);
        assertEquals(15.27, data.proteinPercent, 0.01);
        assertEquals(3.085, data.boneMass, 0.001);
        assertEquals(74.30, data.musclePercent, 0.01);
        assertEquals(44.80, data.smPercent, 0.01);
        assertEquals(1560, data.bmr);
        assertEquals(44, data.physicalAge);
        assertEquals(67.375, data.weightStandard, 0.001);
        // Equals weightStandard minus the weight: 67.375 − 70.
        assertEquals(-2.625, data.weightControl, 0.001);

        // a woman's fat-free mass has its own equation, and her visceral share is smaller
        ICWeightData woman = weighing(55.0, 600.0);
        // The female constant is spelled ICSexTypeFemal; calculateBodyData is called here instead
        // of calculate.
        WeightCalculator.calculateBodyData(user(160, 30, ICConstant.ICSexType.ICSexTypeFemal), woman);
        assertEquals(29.08, woman.bodyFatPercent, 0.01);
        assertEquals(1.040, woman.visceralFat, 0.001);
    }

    @Test
    public void withoutImpedanceOnlyWeightBasedValuesAndTheScalesOwnValuesAreKept() {
        ICWeightData weightOnly = weighing(70.0, 0);
        // With impedance 0, BMI is still worked out from weight and height, but body fat and BMR
        // stay at 0.
        WeightCalculator.applyBfa(user(175, 30, ICConstant.ICSexType.ICSexTypeMale), weightOnly);
        assertEquals(22.857, weightOnly.bmi, 0.001);
        assertEquals(0, weightOnly.bodyFatPercent, 0);
        assertEquals(0, weightOnly.bmr);

        ICWeightData scale = weighing(70.0, 500.0);
        scale.bodyFatPercent = 18.0;
        scale.bmr = 1700;
        // The preset body fat and BMR must survive. The fields that were empty get the same values
        // calculate gave for these inputs, such as 58.01 moisture and 44.80 smPercent.
        WeightCalculator.supplementBodyData(user(175, 30, ICConstant.ICSexType.ICSexTypeMale), scale);
        assertEquals(18.0, scale.bodyFatPercent, 0);
        assertEquals(1700, scale.bmr);
        assertEquals(58.01, scale.moisturePercent, 0.01);
        assertEquals(44.80, scale.smPercent, 0.01);
    }
}
