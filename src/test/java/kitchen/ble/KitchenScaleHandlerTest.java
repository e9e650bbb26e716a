/*
 * Tests KitchenScaleHandler on FFB1 writes and FFB2 notifications. A 160 info frame yields device
 * info and battery uploads and makes the worker write 208 and 209 frames. Stable 166 weights are
 * uploaded and acknowledged, a unit change is reported as an Integer, and a 169 record becomes
 * history. Every kitchen setting is then sent and checked against the frame the worker writes;
 * most are command 210 with a type and a param, polled by assertSetting.
 */
package kitchen.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.ble.BleConnection;
import app.event.SettingCodes.SettingPublishCode;
import app.event.UploadEvents.UploadEventType;

import cn.galvilio.icdevicemanager.model.data.ICKitchenScaleData;
import cn.galvilio.icdevicemanager.model.device.ICKitchenDeviceInfo;
import cn.galvilio.icdevicemanager.model.device.ICNutritionFact;
import cn.galvilio.icdevicemanager.model.other.ICConstant;

import device.WorkerHarness;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import standin.BlePeripheral;

public class KitchenScaleHandlerTest extends WorkerHarness {
    /**
     * mg is converted to each unit by fixed factors: 125000 mg is 125 g, and 125000 / 28349.5 ≈
     * 4.41 oz. A 169 history frame gets a time where the others get state 1.
     */
    static HashMap<String, Object> weighing(int packageType, int mg, int unit) {
        HashMap<String, Object> map = map("package_type", packageType, "weight_mg", mg, "weight_g", mg / 1000.0,
                "weight_ml", mg / 1000.0, "weight_oz", mg / 28349.5, "weight_lboz_lb", 0, "weight_lboz_oz", mg / 28349.5,
                "weight_ml_milk", mg / 1030.0, "weight_floz_us", mg / 29573.5, "weight_floz_uk", mg / 28413.1,
                "weight_floz_milk_us", mg / 30460.7, "weight_floz_milk_uk", mg / 29265.5, "precision_g", 1,
                "precision_ml", 1, "precision_lboz", 2, "precision_oz", 2, "precision_ml_milk", 1, "precision_floz_us", 2,
                "precision_floz_uk", 2, "precision_floz_milk_us", 2, "precision_floz_milk_uk", 2, "unit", unit,
                "flag", 0, "isTare", 0, "foodId", 7, "userId", 2);
        map.put(packageType == 169 ? "time" : "state", packageType == 169 ? 1690000000 : 1);
        return map;
    }

    @Test
    public void deviceInfoWeightHistoryAndEverySetting() {
        BleConnection found = scan(new BlePeripheral.Description("Kitchen", MAC)
                .manufacturerData(0xAC, 0x40, 0x56, 0x34, 0x12, 0x8C, 0x47, 0xC8)
                .advertise(FFB0)
                .characteristic(DIS, MODEL, READ).value(MODEL, "Model NumberKS-01")
                .characteristic(DIS, FIRMWARE, READ).value(FIRMWARE, "Firmware RevisionV1.2")
                .characteristic(FFB0, FFB1, WRITE)
                .characteristic(FFB0, FFB2, NOTIFY));
        // The advertisement must be classified as a kitchen scale of sub type 2.
        assertEquals(ICConstant.ICDeviceType.ICDeviceTypeKitchenScale, found.deviceType);
        assertEquals(2, found.subType);
        start(KitchenScaleHandler.class, found, user(170, 30, ICConstant.ICSexType.ICSexTypeMale,
                ICConstant.ICWeightUnit.ICWeightUnitKg));
        awaitConnected();

        // The 160 frame's historyCount and battery feed the info and battery uploads; the READ
        // values lose their "Model Number" and "Firmware Revision" prefixes.
        send(FFB2, frame(map("package_type", 160, "device_type", 65, "funInfo", map("batteryType", 1, "unitType", 1),
                "historyCount", 3, "supportDataTypes", List.of(1, 2), "funInfo2", List.of(5), "battery", 80), 0));
        ICKitchenDeviceInfo info = awaitUpload(UploadEventType.ICWUploadEventTypeUploadDeviceInfo,
                ICKitchenDeviceInfo.class, i -> true);
        assertEquals("KS-01", info.model);
        assertEquals("V1.2", info.firmwareVer);
        assertEquals(MAC, info.mac);
        assertEquals(3, info.historyCount);
        // The battery map has type 11 and carries the frame's 80.
        Map<?, ?> battery = awaitUpload(UploadEventType.ICWUploadEventTypeUploadData, Map.class, m -> true);
        assertEquals(11, battery.get("type"));
        assertEquals(80, battery.get("battery"));
        // The worker answers with a 208 frame echoing device_type 65 and a 209 acknowledgement
        // naming package 160.
        assertEquals(65, awaitFrame(FFB1, 208).get("device_type"));
        assertEquals(160, awaitFrame(FFB1, 209).get("type"));

        // Unit 0 comes back as grams with precision 1, and foodId 7 is passed through.
        send(FFB2, frame(weighing(166, 125000, 0), 0));
        ICKitchenScaleData weight = awaitUpload(UploadEventType.ICWUploadEventTypeUploadData,
                ICKitchenScaleData.class, d -> true);
        assertTrue(weight.isStabilized);
        assertEquals(125.0, weight.value_g, 0.001);
        assertEquals(4.41, weight.value_oz, 0.01);
        assertEquals(ICConstant.ICKitchenScaleUnit.ICKitchenScaleUnitG, weight.unit);
        assertEquals(1, weight.precision);
        assertEquals(7, weight.foodId);
        // stable readings are acknowledged
        assertTrue(BlePeripheral.waitFor(() -> received(FFB1).stream()
                .anyMatch(f -> f.cmd == 209 && Integer.valueOf(166).equals(f.map.get("type"))), 3000));

        // the scale switched to ounces
        send(FFB2, frame(weighing(166, 130000, 3), 0));
        assertEquals(Integer.valueOf(3), awaitUpload(UploadEventType.ICWUploadEventTypeUploadData, Integer.class,
                u -> true));
        // The history record keeps its unit, so 3 comes back as ounces, and the time as sent.
        send(FFB2, frame(weighing(169, 80000, 3), 0));
        ICKitchenScaleData history = awaitUpload(UploadEventType.ICWUploadEventTypeUploadHistoryData,
                ICKitchenScaleData.class, d -> true);
        assertEquals(80.0, history.value_g, 0.001);
        assertEquals(1690000000, history.time);
        assertEquals(ICConstant.ICKitchenScaleUnit.ICKitchenScaleUnitOz, history.unit);

        ICConstant.ICSettingCallBackCode success = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
        assertEquals(success, setting(SettingPublishCode.ICSettingPublishCodeSetKitchenScaleUnit,
                ICConstant.ICKitchenScaleUnit.ICKitchenScaleUnitMl));
        // Milliliters go out as type 2, param 1.
        assertSetting(2, 1);
        assertEquals(success, setting(SettingPublishCode.ICSettingPublishCodeSetKitchenScaleTareWeight, null));
        // Tare is type 0 and power off is type 1, both with param 0.
        assertSetting(0, 0);
        assertEquals(success, setting(SettingPublishCode.ICSettingPublishCodeSetKitchenScalePowerOff, null));
        assertSetting(1, 0);
        assertEquals(success, setting(SettingPublishCode.ICSettingPublishCodeSetKitchenScaleWeight, 500));
        // A set weight of 500 is the param of type 3.
        assertSetting(3, 500);
        assertEquals(success, setting(SettingPublishCode.ICSettingPublishCodeSetKitchenScaleFactory, null));
        // Factory reset uses type 255.
        assertSetting(255, 0);
        assertEquals(success, setting(SettingPublishCode.ICSettingPublishCodeReadHistoryData, null));
        // Reading history writes command 212 rather than 210.
        awaitFrame(FFB1, 212);
        ICNutritionFact fact = new ICNutritionFact();
        fact.type = 2;
        fact.value = 12.5;
        assertEquals(success, setting(SettingPublishCode.ICSettingPublishCodeSetKitchenScaleCMD,
                map("foodId", 9, "facts", List.of(fact))));
        // Command 213 carries the foodId and each fact as a map of type and foodValue.
        Map<String, Object> facts = awaitFrame(FFB1, 213);
        assertEquals(9, facts.get("foodId"));
        assertEquals(List.of(map("type", 2, "foodValue", 12.5)), facts.get("foods"));
    }

    /**
     * Polls FFB1 for up to 3000 ms for a command-210 frame with both values. Integer.equals means
     * they must decode as Integer, not Long.
     */
    void assertSetting(int type, int param) {
        assertTrue(BlePeripheral.waitFor(() -> received(FFB1).stream().anyMatch(f -> f.cmd == 210
                && Integer.valueOf(type).equals(f.map.get("type")) && Integer.valueOf(param).equals(f.map.get("param"))),
                3000));
    }
}
