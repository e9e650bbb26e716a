package device.scale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.ble.BleConnection;
import app.event.SettingCodes.SettingPublishCode;
import app.event.UploadEvents.UploadEventType;

import cn.galvilio.icdevicemanager.model.data.ICWeightCenterData;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.data.ICWeightHistoryData;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICMeasureStep;

import device.WorkerHarness;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import standin.BlePeripheral;

public class WeightScaleDevice2Test extends WorkerHarness {

    static HashMap<String, Object> weight(int state, double kg) {
        return map("package_type", 0xA5, "state", state, "dianji", 0, "supportZx", 0, "supportPh", 1, "supportHr", 1,
                "unit", 0, "precision_lb", 1, "precision_kg", 1, "weight_st_lb", 0.3, "weight_st", 11,
                "weight_lb", 154.3, "weight_g", (int) Math.round(kg * 1000), "weight_kg", kg, "kg_scale_division", 1,
                "lb_scale_division", 1, "has_temperature", 0);
    }

    @Test
    public void measureStepsFromWeightThroughBalanceImpedanceAndHeartRateThenHistoryAndUnitSetting() {
        BleConnection found = scan(new BlePeripheral.Description("Scale", MAC)
                .manufacturerData(0xAC, 0x26, 0x56, 0x34, 0x12, 0x8C, 0x47, 0xC8)
                .advertise(FFB0)
                .characteristic(FFB0, FFB1, WRITE)
                .characteristic(FFB0, FFB2, NOTIFY));
        assertEquals(6, found.deviceSubType);
        start(WeightScaleDevice2.class, found, user(175, 30, ICConstant.ICSexType.ICSexTypeMale,
                ICConstant.ICWeightUnit.ICWeightUnitKg));
        awaitConnected();
        Map<String, Object> profile = awaitFrame(FFB1, 1);
        // the model with the connect flag
        assertEquals(0x26, profile.get("device_type"));
        assertEquals(1, profile.get("sex"));
        assertEquals(175, profile.get("height"));

        send(FFB2, frame(weight(0, 69.9), 0));
        ICWeightData live = step(ICMeasureStep.ICMeasureStepMeasureWeightData, ICWeightData.class,
                d -> d.weight_kg == 69.9);
        assertFalse(live.isStabilized);
        send(FFB2, frame(weight(1, 70.0), 0));
        assertTrue(step(ICMeasureStep.ICMeasureStepMeasureWeightData, ICWeightData.class,
                d -> d.weight_kg == 70.0).isStabilized);

        send(FFB2, frame(map("package_type", 0xC4, "weight_kg_l", 33.0, "weight_lb_l", 0.0, "weight_st_l", 0,
                "weight_st_lb_l", 0.0, "weight_kg_r", 0.0, "weight_lb_r", 0.0, "weight_st_r", 0, "weight_st_lb_r", 0.0,
                "precision", 1, "weight_percent_l", 47.1, "weight_percent_r", 52.9, "weight_g_l", 33000,
                "weight_g_r", 37000, "kg_scale_division", 1, "lb_scale_division", 1), 0));
        ICWeightCenterData center = step(ICMeasureStep.ICMeasureStepMeasureCenterData, ICWeightCenterData.class,
                c -> true);
        assertEquals(37.0, center.right_weight_kg, 0.001);
        // the left side in pounds from its kilograms, the right side the rest of the total
        assertEquals(72.8, center.left_weight_lb, 0.001);
        assertEquals(81.5, center.right_weight_lb, 0.001);
        assertEquals(5, center.left_weight_st);
        step(ICMeasureStep.ICMeasureStepAdcStart, ICWeightData.class, d -> true);

        send(FFB2, frame(map("package_type", 0xA6, "adcs", List.of(500.0), "unit", 0, "device_type", 0x26), 0));
        ICWeightData impedance = step(ICMeasureStep.ICMeasureStepAdcResult, ICWeightData.class, d -> true);
        assertEquals(500.0, impedance.imp, 0.001);
        assertEquals(22.86, impedance.bmi, 0.01);
        assertTrue(impedance.bodyFatPercent > 10 && impedance.bodyFatPercent < 30);
        step(ICMeasureStep.ICMeasureStepHrStart, ICWeightData.class, d -> true);
        send(FFB2, frame(map("package_type", 0xA7, "data_type", 0, "hr", 72), 0));
        assertEquals(72, step(ICMeasureStep.ICMeasureStepHrResult, ICWeightData.class, d -> true).hr);
        ICWeightData over = step(ICMeasureStep.ICMeasureStepMeasureOver, ICWeightData.class, d -> true);
        assertEquals(72, over.hr);
        assertEquals(500.0, over.imp, 0.001);

        // a stored record, its weights boxed as the worker reads them
        send(FFB2, frame(map("package_type", 0xCD, "weight", map("dianji", 0, "supportZx", 0, "supportPh", 0,
                "supportHr", 0, "precision_lb", 1, "precision_kg", 1, "weight_st_lb", 4.0f, "weight_st", 10,
                "weight_lb", 144.0f, "weight_g", 65300, "weight_kg", 65.3f, "kg_scale_division", 1,
                "lb_scale_division", 1, "has_temperature", 0), "coord", map(), "adcs", List.of(480.0), "hr", 70,
                "time", 1690000000, "uint", 0, "alg_type", 0, "device_type", 0x26), 0));
        ICWeightHistoryData history = awaitUpload(UploadEventType.ICWUploadEventTypeUploadData,
                ICWeightHistoryData.class, h -> true);
        assertEquals(65.3, history.weight_kg, 0.001);
        assertEquals(480.0, history.imp, 0.001);
        assertEquals(70, history.hr);
        assertEquals(1690000000, history.time);

        assertEquals(ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess,
                setting(SettingPublishCode.ICSettingPublishCodeSetScaleUnit, ICConstant.ICWeightUnit.ICWeightUnitLb));
        assertTrue(BlePeripheral.waitFor(() -> received(FFB1).stream()
                .anyMatch(f -> f.cmd == 1 && Integer.valueOf(1).equals(f.map.get("unit"))), 3000));
    }
}
