/*
 * Runs WyzeScaleDevice over one FD7B characteristic used for both writes and notifications, with
 * reply() supplying the scale's answers. The worker first gets a key from the command-240
 * handshake and puts it in later frames. A three-state measurement is then followed through the
 * step uploads, and a history record is acknowledged. Every Wyze setting is then sent and matched
 * to the frame the worker writes and the callback code it returns.
 */
package device.scale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.ble.BleConnection;
import app.event.SettingCodes.SettingPublishCode;
import app.event.UploadEvents.UploadEventType;

import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.data.ICWeightHistoryData;
import cn.galvilio.icdevicemanager.model.device.ICScaleDeviceInfo;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICMeasureStep;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICSettingCallBackCode;

import device.WorkerHarness;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import standin.BlePeripheral;

public class WyzeScaleDeviceTest extends WorkerHarness {
    /**
     * UUIDs in Bluetooth base form; DATA carries both directions.
     */
    static final String FD7B = "0000FD7B-0000-1000-8000-00805F9B34FB";
    static final String DATA = "00000001-0000-1000-8000-00805F9B34FB";
    static final ICSettingCallBackCode SUCCESS = ICSettingCallBackCode.ICSettingCallBackCodeSuccess;

    /**
     * Builds a 43016 weighing frame carrying the scale's own profile (user 42, sex 1, 40 years,
     * 180 cm), imp 520 and battery 64. State 0, 1 or 2 drives the steps below, and weight_g rounds
     * kg to grams.
     */
    static HashMap<String, Object> weighing(int state, double kg, int unit) {
        return map("cmd", 43016, "package_index", 3, "precision_kg", 1, "precision_lb", 1, "unit", unit,
                "weight_g", (int) Math.round(kg * 1000), "weight_kg", kg, "weight_lb", kg * 2.2046,
                "weight_st_lb", 0.3, "weight_st", 11, "state", state, "kg_division", 1, "lb_division", 1,
                "userId", 42L, "sex", 1, "age", 40, "height", 180, "ahleteMode", 0, "onlyWeight", 0,
                "imp", 520.0, "bfp", 0.0, "battery", 64);
    }

    /**
     * The scale answers the handshake with its key, each setting command with status 0 (a Wi-Fi
     * scan start with 1, a Wi-Fi configuration with 3 for connected), a bind with 137 and a
     * user query with its list.
     */
    static Map<String, Object> reply(Received frame) {
        // A null result means no answer is sent for that frame.
        int cmd = frame.cmd;
        if (cmd == 240) {
            return map("cmd", 240, "package_index", 0, "encrypt_key", "K1");
        } else if (cmd == 136) {
            return map("cmd", 137, "status", 0);
        } else if (cmd == 43032) {
            return map("cmd", 43032, "userlist", List.of(map("userId", 7L, "headSeq", 1, "headIndex", 2, "weight", 61.5,
                    "height", 165, "age", 33, "sex", 2, "ahleteMode", 1, "onlyWeight", 0, "lastImp", 480.0,
                    "targetType", 1, "targetStartValue", 65.0, "targetEndValue", 58.0, "nickname", "Ann")));
        } else if (cmd == 43027) {
            // The request's own cmd field picks the status: 0 gives 1 and anything else gives 3.
            // The field must be an Integer, since unboxing a missing value would throw.
            return map("cmd", 43027, "status", (Integer) frame.map.get("cmd") == 0 ? 1 : 3);
        } else if (cmd == 43029) {
            return map("cmd", 43029, "status", 3);
        } else if (cmd > 43010 && cmd != 43014 && cmd != 43016 && cmd != 43017 && cmd != 43020) {
            return map("cmd", cmd, "status", 0);
        }
        return null;
    }

    @Test
    public void handshakeMeasurementWithTheScalesProfileHistoryAndEverySetting() {
        // Only the first two of the twelve manufacturer bytes are set; the rest stay 0.
        int[] advert = new int[12];
        advert[0] = 0x4C;
        advert[1] = 0x57;
        BleConnection found = scan(new BlePeripheral.Description("WL Scale", MAC)
                .manufacturerData(advert)
                .advertise(FD7B)
                .characteristic(DIS, MODEL, READ).value(MODEL, "WL-1")
                .characteristic(FD7B, DATA, WRITE | NOTIFY)
                .answer(replies(DATA, DATA, frame -> {
                    Map<String, Object> answer = reply(frame);
                    return answer == null ? null : List.of(answer);
                })));
        // the route WorkerManager takes to this worker
        assertEquals(0xFD7B, found.deviceSubType);
        assertEquals(ICConstant.ICDeviceSubType.ICDeviceSubTypeNewScale.ordinal(), found.subType);
        start(WyzeScaleDevice.class, found, user(170, 30, ICConstant.ICSexType.ICSexTypeFemal,
                ICConstant.ICWeightUnit.ICWeightUnitKg));
        awaitConnected();
        assertEquals("WL-1", awaitUpload(UploadEventType.ICWUploadEventTypeUploadDeviceInfo, ICScaleDeviceInfo.class,
                i -> true).model);
        // every frame after the handshake carries the key it gave
        assertEquals("K1", awaitFrame(DATA, 43009).get("encrypt_key"));

        // State 0 is a live weight step; the frame's battery is uploaded as a map of type 11.
        send(DATA, frame(weighing(0, 79.5, 0), 0));
        step(ICMeasureStep.ICMeasureStepMeasureWeightData, ICWeightData.class, d -> d.weight_kg == 79.5);
        assertEquals(64, awaitUpload(UploadEventType.ICWUploadEventTypeUploadData, Map.class,
                m -> Integer.valueOf(11).equals(m.get("type"))).get("battery"));
        send(DATA, frame(weighing(1, 79.6, 0), 0));
        // State 1 opens the impedance step for 79.6 kg.
        step(ICMeasureStep.ICMeasureStepAdcStart, ICWeightData.class, d -> d.weight_kg == 79.6);
        // the body composition is that of the profile the scale reports (a man of 180 cm, 40 years)
        send(DATA, frame(weighing(2, 79.6, 2), 0));
        ICWeightData over = step(ICMeasureStep.ICMeasureStepMeasureOver, ICWeightData.class, d -> true);
        assertEquals(42L, over.userId);
        assertEquals(520.0, over.imp, 0.001);
        // BMI uses the frame's 180 cm: 79.6 / 1.8² = 79.6 / 3.24 ≈ 24.57.
        assertEquals(24.57, over.bmi, 0.01);
        ICUserInfo profile = user(180, 40, ICConstant.ICSexType.ICSexTypeMale, ICConstant.ICWeightUnit.ICWeightUnitKg);
        // The expected body fat is computed on a clone with the scale's profile, so a match shows
        // the started user (170 cm, 30 years, female) was not used.
        ICWeightData expected = over.clone();
        app.print.support.WeightCalculator.calculate(profile, expected);
        assertEquals(expected.bodyFatPercent, over.bodyFatPercent, 0.0001);
        // The frame's unit 2 is reported as a type-1 map with unit 1.
        assertEquals(1, awaitUpload(UploadEventType.ICWUploadEventTypeUploadData, Map.class,
                m -> Integer.valueOf(1).equals(m.get("type"))).get("unit"));
        // The worker acknowledges the finished weighing by writing 43016 back.
        awaitFrame(DATA, 43016);

        HashMap<String, Object> record = weighing(0, 77.0, 0);
        record.put("time", 1690000000);
        // A 43017 frame carries a list of records; each becomes a history upload with its time,
        // and the worker then writes 43017.
        send(DATA, frame(map("cmd", 43017, "package_index", 4, "weights", List.of(record)), 0));
        ICWeightHistoryData history = awaitUpload(UploadEventType.ICWUploadEventTypeUploadHistoryData,
                ICWeightHistoryData.class, h -> true);
        assertEquals(77.0, history.weight_kg, 0.001);
        assertEquals(1690000000, history.time);
        awaitFrame(DATA, 43017);

        assertEquals(SUCCESS, setting(SettingPublishCode.ICSettingPublishCodeSetScaleUnit,
                ICConstant.ICWeightUnit.ICWeightUnitLb));
        // Pounds go out as unit 1 in a 43012 frame.
        assertEquals(1, awaitFrame(DATA, 43012).get("unit"));
        assertEquals(SUCCESS, setting(SettingPublishCode.ICSettingPublishCodeWyzeScreenTime, 30));
        assertEquals(SUCCESS, setting(SettingPublishCode.ICSettingPublishCodeWyzeDelAllUser, null));
        assertEquals(SUCCESS, setting(SettingPublishCode.ICSettingPublishCodeWyzeWakeUp, null));
        assertEquals(SUCCESS, setting(SettingPublishCode.ICSettingPublishCodeWyzeStartScanWiFi, null));
        assertEquals(SUCCESS, setting(SettingPublishCode.ICSettingPublishCodeWyzeStopScanWiFi, null));
        // reply() answers the configuration with status 3, which the worker reports as success.
        assertEquals(SUCCESS, setting(SettingPublishCode.ICSettingPublishCodeWyzeConfigWiFi,
                map("ssid", "home", "password", "secret", "method", 3)));
        assertEquals("home", awaitFrame(DATA, 43029).get("ssid"));
        ICUserInfo user = user(165, 33, ICConstant.ICSexType.ICSexTypeFemal, ICConstant.ICWeightUnit.ICWeightUnitKg);
        assertEquals(SUCCESS, setting(SettingPublishCode.ICSettingPublishCodeWyzeUpdateUser, user));
        assertEquals(165, awaitFrame(DATA, 43034).get("height"));
        assertEquals(SUCCESS, setting(SettingPublishCode.ICSettingPublishCodeWyzeChangeUser, user));
        assertEquals(SUCCESS, setting(SettingPublishCode.ICSettingPublishCodeWyzeDeleteUser, 7L));
        assertEquals(7L, awaitFrame(DATA, 43019).get("userId"));
        assertEquals(SUCCESS, setting(SettingPublishCode.ICSettingPublishCodeWyzeHello, true));
        assertEquals(SUCCESS, setting(SettingPublishCode.ICSettingPublishCodeWyzePower, false));
        assertEquals(SUCCESS, setting(SettingPublishCode.ICSettingPublishCodeWyzeShowPages, List.of(1, 3)));
        // The 43040 frame carries the new version in parts; for 1.1.0, new_ver_2 is 1.
        assertEquals(SUCCESS, setting(SettingPublishCode.ICSettingPublishCodeWyzeStartUpgrade,
                map("currentVersion", "1.0.2", "newVersion", "1.1.0")));
        assertEquals(1, awaitFrame(DATA, 43040).get("new_ver_2"));
        // The shorter strings "1.0" and "2" are rejected, unlike the three-part versions above.
        assertEquals(ICSettingCallBackCode.ICSettingCallBackCodeInvalidParameter, setting(
                SettingPublishCode.ICSettingPublishCodeWyzeStartUpgrade, map("currentVersion", "1.0", "newVersion", "2")));
        assertEquals(SUCCESS, setting(SettingPublishCode.ICSettingPublishCodeWyzeReset, null));
        // Reset writes 43014, which reply() leaves unanswered.
        awaitFrame(DATA, 43014);
        // binding and its query are answered at once; the scale reports the binding as a state
        assertEquals(SUCCESS, setting(SettingPublishCode.ICSettingPublishCodeWyzeBind, null));
        assertEquals(1, awaitUpload(UploadEventType.ICWUploadEventTypeUploadData, Map.class,
                m -> Integer.valueOf(43020).equals(m.get("type"))).get("state"));
        assertEquals(SUCCESS, setting(SettingPublishCode.ICSettingPublishCodeWyzeQueryBind, null));
        awaitFrame(DATA, 43020);
        // Raw command 9 queries the scale's users; the 43032 reply is uploaded as a type-250 map
        // of ICUserInfo, nickname included.
        assertEquals(SUCCESS, setting(SettingPublishCode.ICSettingPublishCodeCommand, map("cmd", 9, "param", "")));
        List<?> users = (List<?>) awaitUpload(UploadEventType.ICWUploadEventTypeUploadData, Map.class,
                m -> Integer.valueOf(250).equals(m.get("type"))).get("users");
        assertEquals("Ann", ((ICUserInfo) users.get(0)).nickName);
        // Raw command 5 is not handled by this worker.
        assertEquals(ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport,
                setting(SettingPublishCode.ICSettingPublishCodeCommand, map("cmd", 5, "param", "")));
    }
}
