/*
 * Drives a balance scale through the whole worker path. After connecting, the worker writes a
 * profile frame (command 2) and a unit frame (command 4), which the scale acknowledges. Weight
 * frames are then notified and must come back as live and stable ICWeightData, and a
 * centre-of-pressure frame as ICCoordData. Setting requests are then checked against the answers
 * the scale gives.
 */
package device.scale;

import static org.junit.Assert.assertEquals;

import app.ble.BleConnection;
import app.event.SettingCodes.SettingPublishCode;
import app.event.UploadEvents.UploadEventType;

import cn.galvilio.icdevicemanager.model.data.ICCoordData;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.other.ICConstant;

import device.WorkerHarness;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import standin.BlePeripheral;

public class BalanceScaleDeviceTest extends WorkerHarness {

    /**
     * Builds the fields of a weight frame; the package type decides the kind of frame, here 206
     * for a live weight and 202 for a stable one. The gram value is the kilograms times 1000, cast
     * to int.
     */
    static Map<String, Object> weight(int packageType, double kg) {
        return map("package_type", packageType, "weight_kg", kg, "weight_lb", kg * 2.2046, "weight_st", 9,
                "weight_st_lb", 6.5, "weight_g", (int) (kg * 1000), "kg_scale_division", 1, "lb_scale_division", 2,
                "precision", 1, "has_temperature", 1, "temperature", 24.5);
    }

    @Test
    public void profileTimeAndUnitAreAcknowledgedThenWeightAndCentreOfPressureAreUploaded() {
        // The answer rule reads every whole frame written to FFB1 and notifies one acknowledgement
        // on FFB2 that names the frame's command.
        BleConnection found = scan(new BlePeripheral.Description("Balance", MAC)
                .manufacturerData(0xAC, 0x30, 0x56, 0x34, 0x12, 0x8C, 0x47, 0xC8)
                .advertise(FFB0)
                .characteristic(FFB0, FFB1, WRITE)
                .characteristic(FFB0, FFB2, NOTIFY)
                // the scale acknowledges each command: 204 with the command's type, state 1 (0 refuses lb)
                .answer(replies(FFB1, FFB2, frame -> List.of(map("package_type", 204, "type", frame.cmd,
                        "state", frame.cmd == 4 && (Integer) frame.map.get("unit") == 1 ? 0 : 1)))));
        assertEquals(ICConstant.ICDeviceType.ICDeviceTypeBalance, found.deviceType);
        start(BalanceScaleDevice.class, found, user(165, 28, ICConstant.ICSexType.ICSexTypeFemal,
                ICConstant.ICWeightUnit.ICWeightUnitKg));
        awaitConnected();
        // The profile frame carries the user given to start, so 165 cm and 28 years appear
        // unchanged.
        Map<String, Object> profile = awaitFrame(FFB1, 2);
        assertEquals(165, profile.get("height"));
        assertEquals(28, profile.get("age"));
        assertEquals(2, profile.get("device_type"));
        // A user who weighs in kg gets unit 0 in the unit frame.
        assertEquals(0, awaitFrame(FFB1, 4).get("unit"));

        // The frame is encoded with an MTU of 4096, so it goes out as one notification rather than
        // in 20-byte chunks.
        send(FFB2, frame(weight(206, 57.3), 0));
        ICWeightData live = awaitUpload(UploadEventType.ICWUploadEventTypeUploadData, ICWeightData.class,
                d -> !d.isStabilized);
        assertEquals(57.3, live.weight_kg, 0.001);
        assertEquals(24.5, live.temperature, 0.001);
        send(FFB2, frame(weight(202, 57.4), 0));
        ICWeightData stable = awaitUpload(UploadEventType.ICWUploadEventTypeUploadData, ICWeightData.class,
                d -> d.isStabilized);
        assertEquals(57.4, stable.weight_kg, 0.001);
        assertEquals(57400, stable.weight_g);
        // Package type 193 carries a point; the test expects the worker to upload it with x and y
        // unchanged, including the negative y.
        send(FFB2, frame(map("package_type", 193, "x", 12, "y", -7), 0));
        ICCoordData coord = awaitUpload(UploadEventType.ICWUploadEventTypeUploadData, ICCoordData.class, c -> true);
        assertEquals(12, (int) ReflectionHelpers.getField(coord, "x"));
        assertEquals(-7, (int) ReflectionHelpers.getField(coord, "y"));

        // each unit request is answered with the scale's acknowledgement, under the request's id
        assertEquals(ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess,
                setting(SettingPublishCode.ICSettingPublishCodeSetScaleUnit, ICConstant.ICWeightUnit.ICWeightUnitSt));
        // Lb goes out as unit 1 on command 4, which the answer rule refuses with state 0, so the
        // worker reports Failed. St gets state 1 and so Success.
        assertEquals(ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed,
                setting(SettingPublishCode.ICSettingPublishCodeSetScaleUnit, ICConstant.ICWeightUnit.ICWeightUnitLb));
        // The key setting is one this worker answers as not supported.
        assertEquals(ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport,
                setting(SettingPublishCode.ICSettingPublishCodeSetScaleKey, "key"));
    }
}
