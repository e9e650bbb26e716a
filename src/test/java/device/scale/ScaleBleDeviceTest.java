package device.scale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.ble.BleConnection;
import app.event.SettingCodes.SettingPublishCode;
import app.event.UploadEvents.UploadEventType;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData;
import cn.galvilio.icdevicemanager.model.data.ICScaleSoundSettingData;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.data.ICWeightHistoryData;
import cn.galvilio.icdevicemanager.model.data.ICWifiInfoData;
import cn.galvilio.icdevicemanager.model.device.ICScaleDeviceInfo;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICMeasureStep;

import device.WorkerHarness;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import standin.BlePeripheral;

public class ScaleBleDeviceTest extends WorkerHarness {
    static final String FFB3 = "0000FFB3-0000-1000-8000-00805F9B34FB";
    static final String FFB4 = "0000FFB4-0000-1000-8000-00805F9B34FB";
    static final ICConstant.ICSettingCallBackCode SUCCESS = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
    /**
     * The bytes the file transfer must deliver in full. The last check compares against them.
     */
    static final byte[] NICKNAME = "a nickname bitmap!".getBytes();

    /** Every frame of this protocol carries its command, an index and the unit. */
    static HashMap<String, Object> packet(int cmd, Object... keysAndValues) {
        HashMap<String, Object> map = map(keysAndValues);
        map.put("cmd", cmd);
        // Every frame has index 9, which the worker's acknowledgement echoes as
        // reply_package_index.
        map.put("package_index", 9);
        map.put("unit", 0);
        return map;
    }

    static HashMap<String, Object> capabilities() {
        return packet(0xA1, "kg_division", 1, "lb_division", 1, "supportHr", 1, "supportGravity", 0,
                "supportBanlance", 0, "supportOTA", 1, "supportOffline", 1, "calc_type", 0, "supportUserInfo", 1,
                "userCount_max", 8, "unit_support_kg", 1, "unit_support_lb", 1, "unit_support_st", 1,
                "unit_support_jin", 0, "pole", 0, "freq_count", 1, "fun_open_imp", 1, "fun_open_banlance", 0,
                "fun_open_hr", 1, "fun_open_gravity", 0, "batter_type", 1, "alg_type", 0, "imp_property", 0,
                "imp_precision", 1, "imp_count", 1, "alg_type2", 0, "pole_support", 0, "battery", 76,
                "protocol_ver2", 1, "wifi_test_state", 0, "sound_language_code", 2, "sound_volume", 5,
                "sound_broadcast_enable", 1, "sound_effects_enable", 0,
                "sound_support_sound_language_list", List.of(1, 2), "support_funs", List.of(0, 1));
    }

    static HashMap<String, Object> weight(int cmd, double kg, Object... more) {
        HashMap<String, Object> map = packet(cmd, "precision_kg", 1, "precision_lb", 1, "weight_g",
                (int) Math.round(kg * 1000), "weight_kg", kg, "weight_lb", kg * 2.2046, "weight_st_lb", 0.3,
                "weight_st", 11, "hr", 0, "kg_division", 1, "lb_division", 1, "bfaType", 0, "imps", List.of(500.0));
        // Extra keys override the defaults, as "imps", List.of() replaces the single 500.0
        // impedance.
        map.putAll(map(more));
        return map;
    }

    /**
     * The scale answers each command with an 0xA0 reply to its index, a file header with the frame
     * size it takes, and each chunk of file frames with the next step until the whole file is in.
     */
    class Scale implements BlePeripheral.Answer {
        final ICBleProtocol commands = ICBleProtocol.create(null);
        /**
         * A separate codec for FFB4, so file chunks are never joined with command chunks.
         */
        final ICBleProtocol files = ICBleProtocol.create(null);
        final ByteArrayOutputStream file = new ByteArrayOutputStream();
        int fileSize;
        int frames;

        @Override
        public void onWrite(BlePeripheral device, String chr, byte[] value) {
            ICBleProtocolPacketData packet = (chr.equalsIgnoreCase(FFB4) ? files : commands).addData(value);
            if (packet.status != ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect) {
                return;
            }
            Map<String, Object> map = commands.decodeData(packet.data, 0).get(0);
            int cmd = (packet.data[5] & 0xFF) << 8 | packet.data[6] & 0xFF;
            if (cmd == 0xBC) {
                // The header gives the file size. Completion is judged against it.
                fileSize = (Integer) map.get("fileSize");
                device.notify(FFB2, frame(packet(0xAD, "status", 0, "fileType", 1,
                        "data", map("totalFrame", 2, "maxFrameLength", 6)), 0));
            } else if (cmd == 0xFFA0) {
                String hex = (String) map.get("data");
                for (int i = 0; i < hex.length(); i += 2) {
                    // The data comes as hex pairs, and each pair is one byte.
                    file.write(Integer.parseInt(hex.substring(i, i + 2), 16));
                }
                // Answers after every second frame, and once the received bytes reach fileSize.
                if (++frames % 2 == 0 || file.size() == fileSize) {
                    device.notify(FFB2, frame(file.size() == fileSize
                            ? packet(0xAD, "status", 4, "fileType", 1, "data", map("sendStatus", 0))
                            : packet(0xAD, "status", 1, "fileType", 1, "data", map("sendStatus", 0, "percent", 50)), 0));
                }
            } else if (cmd == 185 && Integer.valueOf(1).equals(map.get("mode"))) {
                device.notify(FFB2, frame(packet(0xA6, "data_type", 3, "state", 0), 0));
            } else if (cmd != 176 && map.containsKey("package_index")) {
                device.notify(FFB2, frame(packet(0xA0, "state", 0, "reply_package_index", map.get("package_index")), 0));
            }
        }
    }

    @Test
    public void capabilitiesMeasureStepsHistoryUsersAndEverySettingIncludingAFileTransfer() {
        Scale scale = new Scale();
        BleConnection found = scan(new BlePeripheral.Description("Scale", MAC)
                .manufacturerData(0xAC, 0x2C, 0x56, 0x34, 0x12, 0x8C, 0x47, 0xC8, 0x00, 0x00, 0x00, 0x00)
                .advertise(FFB0)
                .characteristic(DIS, MODEL, READ).value(MODEL, "BS-12")
                .characteristic(FFB0, FFB1, WRITE)
                .characteristic(FFB0, FFB2, NOTIFY)
                .characteristic(FFB0, FFB3, NOTIFY)
                .characteristic(FFB0, FFB4, WRITE_NO_RESPONSE)
                .answer(scale));
        assertEquals(12, found.deviceSubType);
        ScaleBleDevice worker = start(ScaleBleDevice.class, found, user(175, 30, ICConstant.ICSexType.ICSexTypeMale,
                ICConstant.ICWeightUnit.ICWeightUnitKg));
        // Notifications must be on before the capabilities frame is sent, or the worker never gets
        // it.
        assertTrue(BlePeripheral.waitFor(() -> worker.notifyEnabled, 5000));

        send(FFB2, frame(capabilities(), 0));
        awaitConnected();
        ICScaleDeviceInfo info = awaitUpload(UploadEventType.ICWUploadEventTypeUploadDeviceInfo,
                ICScaleDeviceInfo.class, i -> true);
        // The model is read from the DIS characteristic, not from the capabilities.
        assertEquals("BS-12", info.model);
        assertTrue(info.isSupportHr);
        assertEquals(8, info.maxUserCount);
        assertTrue(info.supportFuns.contains(ICConstant.ICDeviceFunction.ICDeviceFunctionWiFi));
        assertTrue(info.supportFuns.contains(ICConstant.ICDeviceFunction.ICDeviceFunctionSupportImpedance));
        assertEquals(5, info.icScaleSoundSettingData.soundVolume);
        // The battery level of 76 from the capabilities is uploaded as a map of type 11.
        assertEquals(76, awaitUpload(UploadEventType.ICWUploadEventTypeUploadData, Map.class,
                m -> Integer.valueOf(11).equals(m.get("type"))).get("battery"));
        // every packet is acknowledged with its index
        assertEquals(9, awaitFrame(FFB1, 176).get("reply_package_index"));

        // State 1 is the weight step, and state 2 starts the ADC. 0xA3 ends the measurement with
        // the impedance.
        send(FFB2, frame(weight(0xA2, 70.1, "state", 1), 0));
        step(ICMeasureStep.ICMeasureStepMeasureWeightData, ICWeightData.class, d -> d.weight_kg == 70.1);
        send(FFB2, frame(weight(0xA2, 70.2, "state", 2), 0));
        step(ICMeasureStep.ICMeasureStepAdcStart, ICWeightData.class, d -> d.weight_kg == 70.2);
        send(FFB2, frame(weight(0xA3, 70.2), 0));
        ICWeightData result = step(ICMeasureStep.ICMeasureStepMeasureOver, ICWeightData.class, d -> true);
        assertEquals(500.0, result.imp, 0.001);
        assertTrue(result.bodyFatPercent > 0);

        // History comes on FFB3, with its own time.
        send(FFB3, frame(weight(0xA4, 68.0, "time", 1690000000), 0));
        ICWeightHistoryData history = awaitUpload(UploadEventType.ICWUploadEventTypeUploadHistoryData,
                ICWeightHistoryData.class, h -> true);
        assertEquals(68.0, history.weight_kg, 0.001);
        assertEquals(1690000000, history.time);
        // The user list is uploaded as a map of type 250, and the Wi-Fi info as a map of type 10.
        send(FFB2, frame(packet(0xA8, "type", 0, "userlist", List.of(map("userId", 5, "headSeq", 1, "headIndex", 2,
                "nickNameCS", 77))), 0));
        List<?> users = (List<?>) awaitUpload(UploadEventType.ICWUploadEventTypeUploadData, Map.class,
                m -> Integer.valueOf(250).equals(m.get("type"))).get("users");
        assertEquals(5, ((ICUserInfo) users.get(0)).userId);
        send(FFB2, frame(packet(0xA6, "data_type", 5, "ssid", "home", "rssi", -50, "method", 3), 0));
        ICWifiInfoData wifi = (ICWifiInfoData) awaitUpload(UploadEventType.ICWUploadEventTypeUploadData, Map.class,
                m -> Integer.valueOf(10).equals(m.get("type"))).get("wifi_info");
        assertEquals("home", ReflectionHelpers.getField(wifi, "ssid"));

        // answered when the scale replies to the frame's index
        assertEquals(SUCCESS, setting(SettingPublishCode.ICSettingPublishCodeSetScaleUnit,
                ICConstant.ICWeightUnit.ICWeightUnitLb));
        // lb goes out as unit 1 in command 190.
        assertEquals(1, awaitFrame(FFB1, 190).get("unit"));
        assertEquals(SUCCESS, setting(SettingPublishCode.ICSettingPublishCodeSetScaleConfigWifi, map("ssid", "home",
                "password", "secret", "method", 3, "mode", ICConstant.ICConfigWifiMode.ICConfigWifiModeDefault)));
        assertEquals("secret", awaitFrame(FFB1, 185).get("password"));
        // a Wi-Fi scan is answered by the scale's scan reply
        assertEquals(SUCCESS, setting(SettingPublishCode.ICSettingPublishCodeSetScaleConfigWifi, map("ssid", "",
                "password", "", "method", 0, "mode", ICConstant.ICConfigWifiMode.ICConfigWifiModeStartScan)));
        assertEquals(SUCCESS, setting(SettingPublishCode.ICSettingPublishCodeSetScaleServerUrl,
                map("server", "http://127.0.0.1:8080")));
        assertEquals("http://127.0.0.1:8080", awaitFrame(FFB1, 181).get("url"));
        ICScaleSoundSettingData sound = new ICScaleSoundSettingData();
        sound.soundVolume = 7;
        assertEquals(SUCCESS, setting(SettingPublishCode.ICSettingPublishCodeSetScaleSoundSetting, sound));
        assertEquals(7, awaitFrame(FFB1, 183).get("volume"));
        assertEquals(SUCCESS, setting(SettingPublishCode.ICSettingPublishCodeSetScaleUIItem,
                map("items", List.of(1, 2))));
        assertEquals(List.of(1, 2), awaitFrame(FFB1, 182).get("items"));
        assertEquals(SUCCESS, setting(SettingPublishCode.ICSettingPublishCodeCommand, map("cmd", 7, "param", "x")));
        assertEquals(7, awaitFrame(FFB1, 0xBD).get("cmd"));

        // the nickname bitmap goes in frames of the size the scale asked for
        assertEquals(SUCCESS, setting(SettingPublishCode.ICSettingPublishCodeSendData, map("type",
                ICConstant.ICSendDataType.ICSendDataTypeNickName, "userId", 5, "obj", NICKNAME)));
        assertArrayEquals(NICKNAME, scale.file.toByteArray());
    }

    /** Scans a scale of the given model whose FFB1 takes writes of the given kind, and starts its worker. */
    void startScale(int model, int write) {
        BleConnection found = scan(new BlePeripheral.Description("Scale", MAC)
                .manufacturerData(0xAC, model, 0x56, 0x34, 0x12, 0x8C, 0x47, 0xC8, 0x00, 0x00, 0x00, 0x00)
                .advertise(FFB0)
                .characteristic(FFB0, FFB1, write)
                .characteristic(FFB0, FFB2, NOTIFY)
                .characteristic(FFB0, FFB3, NOTIFY)
                .answer(new Scale()));
        ScaleBleDevice worker = start(ScaleBleDevice.class, found, user(175, 30, ICConstant.ICSexType.ICSexTypeMale,
                ICConstant.ICWeightUnit.ICWeightUnitKg));
        assertTrue(BlePeripheral.waitFor(() -> worker.notifyEnabled, 5000));
    }

    @Test
    public void eightElectrodeScaleWeighingWithoutImpedancesIsStillReported() {
        startScale(0x2C, WRITE);
        HashMap<String, Object> eightElectrodes = capabilities();
        // A pole value of 1 makes this an eight-electrode scale.
        eightElectrodes.put("pole", 1);
        send(FFB2, frame(eightElectrodes, 0));
        awaitConnected();

        // weighed in socks: no impedance
        send(FFB3, frame(weight(0xA4, 68.0, "time", 1690000000, "imps", List.of()), 0));
        assertEquals(68.0, awaitUpload(UploadEventType.ICWUploadEventTypeUploadHistoryData,
                ICWeightHistoryData.class, h -> true).weight_kg, 0.001);
    }

    @Test
    public void withoutResponseEveryChunkOfAFrameGoesOutOnce() {
        // received() joins the chunks in order. The unit-1 frame is found only if each chunk
        // arrives exactly once.
        startScale(0x2B, WRITE_NO_RESPONSE);
        send(FFB2, frame(capabilities(), 0));
        awaitConnected();
        // model 0x2B takes the user with command 184, here in 20-byte writes
        assertEquals(175, awaitFrame(FFB1, 184).get("height"));
        assertEquals(SUCCESS, setting(SettingPublishCode.ICSettingPublishCodeSetScaleUnit,
                ICConstant.ICWeightUnit.ICWeightUnitLb));
        assertTrue(BlePeripheral.waitFor(() -> received(FFB1).stream()
                .anyMatch(f -> f.cmd == 184 && Integer.valueOf(1).equals(f.map.get("unit"))), 3000));
    }
}
