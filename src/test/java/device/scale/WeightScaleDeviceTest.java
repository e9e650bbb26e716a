/*
 * Runs WeightScaleDevice against a test scale with FFB1 writes and FFB2 notifications, and with
 * model and firmware readable from the device information service. Frames are built as maps and
 * encoded by frame(), so package_type selects the message. One measurement is walked through its
 * steps: weight, impedance start, impedance result, heart rate start and measure over. A history
 * record, light and sid reports follow, and last each setting is sent and the frame the worker
 * writes for it is checked. Each step is awaited before the next frame is sent, so uploads are
 * read in order.
 */
package device.scale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.ble.BleConnection;
import app.event.SettingCodes.SettingPublishCode;
import app.event.UploadEvents.UploadEventType;

import cn.galvilio.icdevicemanager.model.data.ICScaleLightSettingData;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.data.ICWeightHistoryData;
import cn.galvilio.icdevicemanager.model.device.ICScaleDeviceInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICMeasureStep;

import device.WorkerHarness;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import standin.BlePeripheral;

public class WeightScaleDeviceTest extends WorkerHarness {
    /**
     * Expected callback code of every setting call in this test.
     */
    static final ICConstant.ICSettingCallBackCode SUCCESS = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;

    /**
     * Builds a 0xD5 weight frame. State chooses the measure step: 0 is live and 1 is impedance
     * start in this test. weight_g is kg rounded to grams, so 69.9 gives 69900. The other weight
     * fields are fixed and never checked.
     */
    static HashMap<String, Object> weight(int state, double kg) {
        return map("package_type", 0xD5, "state", state, "dianji", 0, "supportZx", 0, "supportPh", 0, "supportHr", 1,
                "unit", 0, "precision_lb", 1, "precision_kg", 1, "weight_st_lb", 0.3, "weight_st", 11,
                "weight_lb", 154.3, "weight_g", (int) Math.round(kg * 1000), "weight_kg", kg, "kg_scale_division", 1,
                "lb_scale_division", 1, "has_temperature", 0);
    }

    @Test
    public void deviceInfoMeasureStepsHistoryReportsAndEverySetting() {
        BleConnection found = scan(new BlePeripheral.Description("Scale", MAC)
                .manufacturerData(0xAC, 0x2A, 0x56, 0x34, 0x12, 0x8C, 0x47, 0xC8)
                .advertise(FFB0)
                .characteristic(DIS, MODEL, READ).value(MODEL, "Model NumberWS-10")
                .characteristic(DIS, FIRMWARE, READ).value(FIRMWARE, "Firmware Revision1.0.7")
                .characteristic(FFB0, FFB1, WRITE)
                .characteristic(FFB0, FFB2, NOTIFY));
        // The worker's model, 0x0A, decides which setting and user-list commands are awaited
        // below.
        assertEquals(0x0A, found.deviceSubType);
        start(WeightScaleDevice.class, found, user(175, 30, ICConstant.ICSexType.ICSexTypeMale,
                ICConstant.ICWeightUnit.ICWeightUnitKg));
        awaitConnected();
        // model 0x0A takes its settings with command 3 and its user list with command 4
        Map<String, Object> settings = awaitFrame(FFB1, 3);
        // The settings frame echoes 0x2A, the second advertised byte, as device_type, and this
        // male user is sent as sex 1.
        assertEquals(0x2A, settings.get("device_type"));
        assertEquals(175, settings.get("height"));
        assertEquals(1, settings.get("sex"));
        awaitFrame(FFB1, 4);

        // mode and battery ride on the first weight frame; the battery comes back as a map of type
        // 7.
        HashMap<String, Object> first = weight(0, 69.9);
        first.put("mode", 1);
        first.put("battery", 90);
        send(FFB2, frame(first, 0));
        // Device info is uploaded once the first frame arrives; the READ values lose their "Model
        // Number" and "Firmware Revision" prefixes.
        ICScaleDeviceInfo info = awaitUpload(UploadEventType.ICWUploadEventTypeUploadDeviceInfo,
                ICScaleDeviceInfo.class, i -> true);
        assertEquals("WS-10", info.model);
        assertEquals("1.0.7", info.firmwareVer);
        assertEquals(90, awaitUpload(UploadEventType.ICWUploadEventTypeUploadData, Map.class,
                m -> Integer.valueOf(7).equals(m.get("type"))).get("battery"));
        // State 0 yields an unstabilized weight step.
        assertFalse(step(ICMeasureStep.ICMeasureStepMeasureWeightData, ICWeightData.class,
                d -> d.weight_kg == 69.9).isStabilized);

        // State 1 opens the impedance step for the 70.0 kg reading.
        send(FFB2, frame(weight(1, 70.0), 0));
        step(ICMeasureStep.ICMeasureStepAdcStart, ICWeightData.class, d -> d.weight_kg == 70.0);
        // a raw impedance: (4300 - 1000 - 280) / 0.6 / 10
        send(FFB2, frame(map("package_type", 0xD6, "adcs", List.of(4300.0), "device_type", 0x2A, "alg_type", 0), 0));
        ICWeightData result = step(ICMeasureStep.ICMeasureStepAdcResult, ICWeightData.class, d -> true);
        // 3020 / 0.6 / 10 gives 503.33, and BMI is 70.0 / 1.75² ≈ 22.86 for the 175 cm user.
        assertEquals(503.33, result.imp, 0.01);
        assertEquals(22.86, result.bmi, 0.01);
        assertTrue(result.musclePercent > 50);
        step(ICMeasureStep.ICMeasureStepHrStart, ICWeightData.class, d -> true);
        // Heart rate data ends the measurement; the MeasureOver step carries hr 75.
        send(FFB2, frame(map("package_type", 0xD7, "data_type", 0, "hr", 75), 0));
        assertEquals(75, step(ICMeasureStep.ICMeasureStepMeasureOver, ICWeightData.class, d -> true).hr);

        // A 0xD8 history record nests a whole weight frame. Its adc of 500 comes back unchanged as
        // imp, unlike the 4300 above.
        send(FFB2, frame(map("package_type", 0xD8, "weight", weight(0, 66.0), "coord", map(), "adcs", List.of(500.0),
                "hr", 68, "time", 1690000000, "uint", 0, "alg_type", 0, "device_type", 0x2A), 0));
        ICWeightHistoryData history = awaitUpload(UploadEventType.ICWUploadEventTypeUploadData,
                ICWeightHistoryData.class, h -> true);
        assertEquals(66.0, history.weight_kg, 0.001);
        assertEquals(500.0, history.imp, 0.001);
        assertEquals(1690000000, history.time);

        // A 0xDF light report is uploaded as a map of type 223, which is 0xDF, holding an
        // ICScaleLightSettingData.
        send(FFB2, frame(map("package_type", 0xDF, "operate_type", 1, "num", 2, "light_switch", 1, "brightness", 80,
                "r", 255, "g", 128, "b", 0), 0));
        ICScaleLightSettingData light = (ICScaleLightSettingData) awaitUpload(
                UploadEventType.ICWUploadEventTypeUploadData, Map.class,
                m -> Integer.valueOf(223).equals(m.get("type"))).get("lightSettingData");
        assertEquals(80, light.brightness);
        assertEquals(128, light.g);
        // A 0xDD sid report is uploaded with type 1048576 and the sid as data.
        send(FFB2, frame(map("package_type", 0xDD, "sid", "S-42"), 0));
        assertEquals("S-42", awaitUpload(UploadEventType.ICWUploadEventTypeUploadData, Map.class,
                m -> Integer.valueOf(1048576).equals(m.get("type"))).get("data"));

        // Changing the unit resends the command-3 settings frame with unit 1 for pounds, so all
        // received FFB1 frames are polled for one carrying it.
        assertEquals(SUCCESS, setting(SettingPublishCode.ICSettingPublishCodeSetScaleUnit,
                ICConstant.ICWeightUnit.ICWeightUnitLb));
        assertTrue(BlePeripheral.waitFor(() -> received(FFB1).stream()
                .anyMatch(f -> f.cmd == 3 && Integer.valueOf(1).equals(f.map.get("unit"))), 3000));
        assertEquals(SUCCESS, setting(SettingPublishCode.ICSettingPublishCodeSetScaleConfigWifi,
                map("ssid", "home", "password", "secret")));
        assertEquals("home", awaitFrame(FFB1, 0xDB).get("ssid"));
        assertEquals(SUCCESS, setting(SettingPublishCode.ICSettingPublishCodeSetScaleServerUrl,
                map("server", "http://127.0.0.1:8080")));
        assertEquals("http://127.0.0.1:8080", awaitFrame(FFB1, 0xDC).get("url"));
        // Raw command 7 with a URL param is written as the same 0xDC frame as the server-URL
        // setting.
        assertEquals(SUCCESS, setting(SettingPublishCode.ICSettingPublishCodeCommand,
                map("cmd", 7, "param", "http://127.0.0.1:9090")));
        assertTrue(BlePeripheral.waitFor(() -> received(FFB1).stream()
                .anyMatch(f -> f.cmd == 0xDC && "http://127.0.0.1:9090".equals(f.map.get("url"))), 3000));
        // Type 0 with subType 2 sends the param as a 0xDD sid.
        assertEquals(SUCCESS, setting(SettingPublishCode.ICSettingPublishCodeSetScaleOtherParam,
                map("type", 0, "subType", 2, "param", "S-43")));
        assertEquals("S-43", awaitFrame(FFB1, 0xDD).get("sid"));
        // Only operateType and brightness are set; the 0xDF frame must carry brightness 40.
        ICScaleLightSettingData setLight = new ICScaleLightSettingData();
        setLight.operateType = 2;
        setLight.brightness = 40;
        assertEquals(SUCCESS, setting(SettingPublishCode.ICSettingPublishCodeSetScaleLightSetting, setLight));
        assertEquals(40, awaitFrame(FFB1, 0xDF).get("brightness"));
    }
}
