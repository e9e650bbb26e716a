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

import device.WorkerHarness;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import standin.BlePeripheral;

public class ScaleDeviceTest extends WorkerHarness {

    static HashMap<String, Object> weight(int state, double kg, int unit) {
        return map("package_type", 165, "state", state, "dianji", 0, "supportZx", 0, "supportPh", 0, "supportHr", 0,
                "unit", unit, "precision_lb", 1, "precision_kg", 1, "weight_st_lb", 0.3, "weight_st", 11,
                "weight_lb", kg * 2.2046, "weight_g", (int) Math.round(kg * 1000), "weight_kg", kg,
                "kg_scale_division", 1, "lb_scale_division", 1, "has_temperature", 0);
    }

    static HashMap<String, Object> balance(int packageType, double leftKg) {
        return map("package_type", packageType, "weight_kg_l", leftKg, "weight_lb_l", 0.0, "weight_st_l", 0,
                "weight_st_lb_l", 0.0, "weight_kg_r", 0.0, "weight_lb_r", 0.0, "weight_st_r", 0, "weight_st_lb_r", 0.0,
                "precision", 1, "weight_percent_l", 48.0, "weight_percent_r", 52.0, "weight_g_l", (int) (leftKg * 1000),
                "weight_g_r", 0, "kg_scale_division", 1, "lb_scale_division", 1);
    }

    @Test
    public void weighingWithImpedanceBalanceHistoryUnitChangeAndUnitSetting() {
        BleConnection found = scan(new BlePeripheral.Description("Scale", MAC)
                .manufacturerData(0xAC, 0x20, 0x56, 0x34, 0x12, 0x8C, 0x47, 0xC8)
                .advertise(FFB0)
                .characteristic(FFB0, FFB1, WRITE)
                .characteristic(FFB0, FFB2, NOTIFY));
        assertEquals(4, found.subType);
        start(ScaleDevice.class, found, user(180, 30, ICConstant.ICSexType.ICSexTypeMale,
                ICConstant.ICWeightUnit.ICWeightUnitKg));
        awaitConnected();
        Map<String, Object> unit = awaitFrame(FFB1, 4);
        assertEquals(32, unit.get("device_type"));
        assertEquals(0, unit.get("unit"));

        send(FFB2, frame(weight(0, 69.8, 0), 0));
        ICWeightData live = awaitUpload(UploadEventType.ICWUploadEventTypeUploadData, ICWeightData.class, d -> true);
        assertFalse(live.isStabilized);
        assertEquals(69.8, live.weight_kg, 0.001);
        send(FFB2, frame(weight(1, 70.0, 0), 0));
        // a raw impedance from 1500 up is rescaled with the weight: (4300 - 1000 - 280) / 0.6 / 10
        send(FFB2, frame(map("package_type", 166, "adc1", 4300.0, "unit", 0, "bfaType", 0), 0));
        ICWeightData result = awaitUpload(UploadEventType.ICWUploadEventTypeUploadData, ICWeightData.class,
                d -> d.isStabilized);
        assertEquals(70.0, result.weight_kg, 0.001);
        assertEquals(503.33, result.imp, 0.01);
        assertTrue(result.bodyFatPercent > 5 && result.bodyFatPercent < 35);
        assertTrue(result.bmr > 1200);

        send(FFB2, frame(balance(164, 34.0), 0));
        ICWeightCenterData center = awaitUpload(UploadEventType.ICWUploadEventTypeUploadData,
                ICWeightCenterData.class, c -> true);
        assertTrue(center.isStabilized);
        assertEquals(36.0, center.right_weight_kg, 0.001);

        HashMap<String, Object> record = weight(0, 68.5, 0);
        record.put("package_type", 168);
        record.put("time", 1690000000);
        record.put("hr", 66);
        record.put("adc", 520.0);
        record.put("bfaType", 0);
        record.put("center", balance(0, 33.0));
        send(FFB2, frame(record, 0));
        ICWeightHistoryData history = awaitUpload(UploadEventType.ICWUploadEventTypeUploadData,
                ICWeightHistoryData.class, h -> true);
        assertEquals(68.5, history.weight_kg, 0.001);
        assertEquals(1690000000, history.time);
        assertEquals(66, history.hr);
        assertEquals(520.0, history.imp, 0.001);
        assertEquals(33.0, history.centerData.left_weight_kg, 0.001);

        // the scale switched to pounds: the unit is taken over and reported
        send(FFB2, frame(weight(0, 60.0, 1), 0));
        Map<?, ?> change = awaitUpload(UploadEventType.ICWUploadEventTypeUploadData, Map.class, m -> true);
        assertEquals(1, change.get("type"));
        assertEquals(1, change.get("unit"));

        assertEquals(ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess,
                setting(SettingPublishCode.ICSettingPublishCodeSetScaleUnit, ICConstant.ICWeightUnit.ICWeightUnitSt));
        assertTrue(BlePeripheral.waitFor(() -> received(FFB1).stream()
                .anyMatch(f -> f.cmd == 4 && Integer.valueOf(2).equals(f.map.get("unit"))), 3000));
    }
}
