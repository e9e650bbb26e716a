/*
 * Exercises WeightScaleHandler against a test scale whose FFB1 characteristic is written either
 * with or without response, which decides when setting calls report success. The first test
 * follows the acknowledged path. It covers the profile and unit frames after connecting, a live
 * weight with temperature, and a stable weight merged with a later impedance frame into one
 * result. A balance reading and a unit change follow. The second test uses raw 0x07 weights that
 * need the decimal-point layout first, drops a frame with a bad check byte, takes over the unit
 * the scale shows and fills in body composition the scale only partly computes. The third checks a
 * 0xA9 weight straight after connecting.
 */
package device.scale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.ble.BleConnection;
import app.event.SettingCodes.SettingPublishCode;
import app.event.UploadEvents.UploadEventType;

import cn.galvilio.icdevicemanager.model.data.ICWeightCenterData;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.other.ICConstant;

import device.WorkerHarness;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import standin.BlePeripheral;

public class WeightScaleHandlerTest extends WorkerHarness {

    /**
     * writeProperties picks how FFB1 is written. With WRITE, each command gets a 0xCC
     * acknowledgement naming the command in its type field, and command 5 instead gets a 0x05
     * point-layout reply.
     */
    static BlePeripheral.Description scale(int writeProperties) {
        return new BlePeripheral.Description("Scale", MAC)
                .manufacturerData(0xAC, 0x02, 0x56, 0x34, 0x12, 0x8C, 0x47, 0xC8)
                .advertise(FFB0)
                .characteristic(FFB0, FFB1, writeProperties)
                .characteristic(FFB0, FFB2, NOTIFY)
                // each command is acknowledged (0xCC); the decimal-point request is answered too
                .answer(replies(FFB1, FFB2, frame -> frame.cmd == 5
                        ? List.of(map("package_type", 0x05, "point_src", 2, "point_st", 1, "point_lb", 1, "point_kg", 1))
                        : List.of(map("package_type", 0xCC, "type", frame.cmd, "state", 1))));
    }

    /**
     * Builds a weight frame of the given package type with fixed st values and temperature 22.0.
     * weight_lb is kg × 2.2046, and weight_g truncates kg × 1000.
     */
    static Map<String, Object> weight(int packageType, double kg) {
        return map("package_type", packageType, "weight_kg", kg, "weight_lb", kg * 2.2046, "weight_st", 11,
                "weight_st_lb", 2.5, "weight_g", (int) (kg * 1000), "kg_scale_division", 1, "lb_scale_division", 1,
                "precision", 1, "has_temperature", 1, "temperature", 22.0);
    }

    @Test
    public void acknowledgedCommandsWeightImpedanceResultBalanceAndUnitSetting() {
        BleConnection found = scan(scale(WRITE));
        start(WeightScaleHandler.class, found, user(170, 35, ICConstant.ICSexType.ICSexTypeFemal,
                ICConstant.ICWeightUnit.ICWeightUnitKg));
        // Connected follows the scale's acknowledgement of the time
        awaitConnected();
        // This female user is sent as sex 2, whereas WeightScaleDevice4 sends female as 1.
        Map<String, Object> profile = awaitFrame(FFB1, 2);
        assertEquals(2, profile.get("sex"));
        assertEquals(170, profile.get("height"));
        assertEquals(35, profile.get("age"));
        // Unit 0 is the kg unit taken from the user.
        assertEquals(0, awaitFrame(FFB1, 4).get("unit"));

        // 0xCE is a live frame: it is not stabilized and keeps its temperature.
        send(FFB2, frame(weight(0xCE, 70.2), 0));
        ICWeightData live = awaitUpload(UploadEventType.ICWUploadEventTypeUploadData, ICWeightData.class,
                d -> d.weight_kg == 70.2);
        assertFalse(live.isStabilized);
        assertEquals(22.0, live.temperature, 0.001);
        // The stabilized upload awaited next must combine this 70.3 kg with the adc 480 of the
        // 0xCB frame.
        send(FFB2, frame(weight(0xCA, 70.3), 0));
        send(FFB2, frame(map("package_type", 0xCB, "type", 0xFD, "data", map("state", 1, "adc", 480.0)), 0));
        ICWeightData result = awaitUpload(UploadEventType.ICWUploadEventTypeUploadData, ICWeightData.class,
                d -> d.isStabilized);
        assertEquals(70.3, result.weight_kg, 0.001);
        assertEquals(480.0, result.imp, 0.001);
        // BMI is 70.3 / 1.70² = 70.3 / 2.89 ≈ 24.32.
        assertEquals(24.32, result.bmi, 0.01);
        assertTrue(result.bodyFatPercent > 20 && result.bodyFatPercent < 50);

        // A 0xC4 balance frame gives each side's weight and share; 47.1 and 52.9 add up to 100.
        send(FFB2, frame(map("package_type", 0xC4, "weight_kg_l", 33.1, "weight_lb_l", 73.0, "weight_st_l", 5,
                "weight_st_lb_l", 3.0, "weight_kg_r", 37.2, "weight_lb_r", 82.0, "weight_st_r", 5, "weight_st_lb_r", 12.0,
                "precision", 1, "weight_percent_l", 47.1, "weight_percent_r", 52.9, "weight_g_l", 33100, "weight_g_r",
                37200, "kg_scale_division", 1, "lb_scale_division", 1), 0));
        ICWeightCenterData balance = awaitUpload(UploadEventType.ICWUploadEventTypeUploadData,
                ICWeightCenterData.class, c -> true);
        assertTrue(balance.isStabilized);
        assertEquals(33.1, balance.left_weight_kg, 0.001);
        assertEquals(37.2, balance.right_weight_kg, 0.001);
        assertEquals(47.1, balance.leftPercent, 0.001);

        // the unit request is answered when the scale acknowledges it
        assertEquals(ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess,
                setting(SettingPublishCode.ICSettingPublishCodeSetScaleUnit, ICConstant.ICWeightUnit.ICWeightUnitLb));
        // Pounds are sent as unit 1 in a new command-4 frame.
        assertEquals(1, awaitFrame(FFB1, 4).get("unit"));
    }

    @Test
    public void rawWeightsAfterThePointInfoAndTheScalesOwnBodyCompositionWithoutAcknowledgements() {
        // Without response, no 0xCC reply can be awaited for connecting or for settings.
        BleConnection found = scan(scale(WRITE_NO_RESPONSE));
        // The handler is kept so that its pointInfo field can be polled.
        WeightScaleHandler handler = start(WeightScaleHandler.class, found, user(175, 40,
                ICConstant.ICSexType.ICSexTypeMale, ICConstant.ICWeightUnit.ICWeightUnitKg));
        awaitConnected();

        // the first raw weight asks for the decimal-point layout; weights are converted with it
        send(FFB2, frame(map("package_type", 0x07, "state", 1, "weight", 7256, "temp", 0.0, "has_temperature", 0), 0));
        awaitFrame(FFB1, 5);
        // Waiting for pointInfo makes the second raw frame be read with the layout instead of
        // racing the 0x05 reply.
        assertTrue(BlePeripheral.waitFor(() -> handler.pointInfo != null, 3000));
        send(FFB2, frame(map("package_type", 0x07, "state", 1, "weight", 7256, "temp", 0.0, "has_temperature", 0), 0));
        ICWeightData raw = awaitUpload(UploadEventType.ICWUploadEventTypeUploadData, ICWeightData.class, d -> true);
        // The raw 7256 becomes 72.56 kg and 72560 g, and is shown with one decimal as 72.6 kg.
        assertEquals(72.6, raw.weight_kg, 0.001);
        assertEquals(72560, raw.weight_g);
        // 11 st is 154 lb, so 159.9 lb leaves 5.9 lb.
        assertEquals(159.9, raw.weight_lb, 0.001);
        assertEquals(11, raw.weight_st);
        assertEquals(5.9, raw.weight_st_lb, 0.001);

        // a frame that fails its check is dropped
        byte[] broken = frame(map("package_type", 0xAD, "state", 0, "unit", 1, "weight_kg", 99.0, "weight_lb", 218.3,
                "weight_st", 15, "weight_st_lb", 8.3, "weight_g", 99000, "kg_scale_division", 1, "lb_scale_division", 1,
                "precision_kg", 1, "precision_lb", 1), 0);
        // XOR-ing the last byte with 0x55 breaks the frame check.
        broken[broken.length - 1] ^= 0x55;
        send(FFB2, broken);
        // the scale shows pounds: the unit is taken over and reported
        send(FFB2, frame(map("package_type", 0xAD, "state", 0, "unit", 1, "weight_kg", 72.7, "weight_lb", 160.3,
                "weight_st", 11, "weight_st_lb", 6.3, "weight_g", 72700, "kg_scale_division", 1, "lb_scale_division", 1,
                "precision_kg", 1, "precision_lb", 1), 0));
        // Taking over the displayed unit is reported as a map of type 1 with unit 1.
        Map<?, ?> unit = awaitUpload(UploadEventType.ICWUploadEventTypeUploadData, Map.class, m -> true);
        assertEquals(1, unit.get("type"));
        assertEquals(1, unit.get("unit"));
        awaitUpload(UploadEventType.ICWUploadEventTypeUploadData, ICWeightData.class, d -> d.weight_kg == 72.7);
        // By the time the 72.7 kg weight has arrived, the 99.0 kg frame must have produced no
        // upload.
        assertTrue(uploads(UploadEventType.ICWUploadEventTypeUploadData).stream()
                .noneMatch(d -> d instanceof ICWeightData && ((ICWeightData) d).weight_kg == 99.0));

        // the scale computes the body composition itself; what it leaves out is filled in here
        send(FFB2, frame(map("package_type", 0x10), 0));
        send(FFB2, frame(map("package_type", 0x07, "state", 2, "weight", 7260, "temp", 0.0, "has_temperature", 0), 0));
        send(FFB2, frame(map("package_type", 0x01, "adc", 510.0, "bmi", 23.7, "fatRate", 18.5, "subcutaneousFat", 15.0,
                "visceralFat", 9.0, "muscle", 0.0, "bmr", 1650.0, "boneMass", 3.1, "moisture", 58.0, "physicalAge", 38,
                "proteinRate", 17.5), 0));
        ICWeightData own = awaitUpload(UploadEventType.ICWUploadEventTypeUploadData, ICWeightData.class,
                d -> d.isStabilized);
        // data_calc_type 1 marks values taken from the scale: fat, BMR and physical age come back
        // as sent.
        assertEquals(1, own.data_calc_type);
        assertEquals(18.5, own.bodyFatPercent, 0.001);
        assertEquals(1650, own.bmr);
        assertEquals(38, own.physicalAge);
        // The scale sent muscle as 0.0, yet both muscle figures must come out positive.
        assertTrue(own.musclePercent > 0);
        assertTrue(own.smPercent > 0);

        // without acknowledgements the unit request is answered as soon as it is written
        assertEquals(ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess,
                setting(SettingPublishCode.ICSettingPublishCodeSetScaleUnit, ICConstant.ICWeightUnit.ICWeightUnitSt));
        // Stones are sent as unit 2.
        assertEquals(2, awaitFrame(FFB1, 4).get("unit"));
    }

    @Test
    public void aTemperatureWeightFirstAfterConnectingIsReported() {
        start(WeightScaleHandler.class, scan(scale(WRITE)), user(170, 35, ICConstant.ICSexType.ICSexTypeFemal,
                ICConstant.ICWeightUnit.ICWeightUnitKg));
        awaitConnected();
        // 0xA9 is the first frame after connecting and must still yield a weight carrying its
        // temperature.
        send(FFB2, frame(weight(0xA9, 70.2), 0));
        ICWeightData live = awaitUpload(UploadEventType.ICWUploadEventTypeUploadData, ICWeightData.class,
                d -> d.weight_kg == 70.2);
        assertEquals(22.0, live.temperature, 0.001);
    }
}
