package app.valrivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.ble.BleConnection;
import app.event.SettingCodes.SettingPublishCode;
import app.event.UploadEvents.UploadEventType;

import cn.galvilio.icdevicemanager.model.data.ICSkipData;
import cn.galvilio.icdevicemanager.model.data.ICSkipSoundSettingData;
import cn.galvilio.icdevicemanager.model.device.ICSkipParam;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICDeviceCommunicationType;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICDeviceType;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICSettingCallBackCode;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICSkipMode;

import device.WorkerHarness;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import standin.BlePeripheral;

/** Each rope worker, started for the advert WorkerManager routes to it, against a rope stand-in. */
public class RopeWorkersTest extends WorkerHarness {
    static final String FFC0 = "0000ffc0-0000-1000-8000-00805f9b34fb";
    static final String FFF1 = "0000fff1-0000-1000-8000-00805f9b34fb";
    static final String FFF4 = "0000fff4-0000-1000-8000-00805f9b34fb";
    static final String FFF5 = "0000fff5-0000-1000-8000-00805f9b34fb";
    static final int WRITES = WRITE | WRITE_NO_RESPONSE;

    /** A frame of the hub protocols: every entry carries cmd, opcode, nodeId and nodeInfo. */
    void sendNode(String characteristic, int opcode, int nodeId, Object... keysAndValues) {
        Map<String, Object> frame = map(keysAndValues);
        frame.put("cmd", opcode);
        frame.put("opcode", opcode);
        frame.put("nodeId", nodeId);
        frame.put("nodeInfo", 0);
        send(characteristic, frame, opcode);
    }

    @Test
    public void hubRopeReportsNodeDataAndAnswersModeStopAndHeartRateBinding() {
        // category 6 model 6, node 5, name code 1234: WorkerManager starts ValriVelDevice
        BleConnection found = scan(new BlePeripheral.Description("ICHub_1234", "C8:47:8C:00:00:01")
                .manufacturerData(0xAC, 0x66, 0x01, 0x00, 0x00, 0x8C, 0x47, 0xC8, 0x00, 0x00, 0x05)
                .advertise(FFC0)
                .characteristic(FFC0, FFF5, WRITES)
                .characteristic(FFC0, FFF4, NOTIFY));
        assertEquals(ICDeviceType.ICDeviceTypeSkip, found.deviceType);
        assertEquals(6, found.deviceSubType);
        assertEquals(5, found.nodeId);
        start(ValriVelDevice.class, found, new ICUserInfo());
        assertTrue(waitFor(() -> uploads(UploadEventType.ICWUploadEventTypeConnected).size() == 2
                && peripheral.notifying.contains(FFF4)));
        // multi-node (FFF5): the local node is reported as node 1
        assertEquals(1, ((Map<?, ?>) uploads(UploadEventType.ICWUploadEventTypeConnected).get(1)).get("nodeId"));

        sendNode(FFF4, 0xF5, 0xFFFF, "mode", 2, "param", 60, "count_time", 10, "count", 25, "freq_count", 0,
                "battery", 80, "speed", 150, "hr", 90);
        sendNode(FFF4, 0xF6, 2, "mode", 2, "param", 60, "count_time", 60, "time", 1700000000, "count", 150,
                "avg", 150, "fast", 170, "freq_count", 1, "hr", 95, "mac", "AABBCCDDEEFF");
        sendNode(FFF4, 0xF7, 2, "battery", 70);
        sendNode(FFF4, 0xF7, 3, "battery", -1, "state", 1);
        assertTrue(waitFor(() -> uploadedMaps(0x100001).size() == 1));
        List<ICSkipData> data = uploaded(ICSkipData.class);
        assertEquals(2, data.size());
        ICSkipData live = data.get(0);
        assertEquals(1, live.nodeId);
        assertEquals(ICSkipMode.ICSkipModeTiming, live.mode);
        assertEquals(25, live.skip_count);
        assertEquals(10, live.elapsed_time);
        assertEquals(150, live.avg_freq);
        assertEquals(80, live.battery);
        assertEquals(90, live.hr);
        assertTrue(!live.isStabilized);
        ICSkipData result = data.get(1);
        assertTrue(result.isStabilized);
        assertEquals(2, result.nodeId);
        assertEquals(150, result.skip_count);
        assertEquals(1700000000L, result.time);
        assertEquals(170, result.fastest_freq);
        assertEquals("AA:BB:CC:DD:EE:FF", result.nodeMac);
        // 60 s at the default 60 kg: 60 * 720 / 3600 = 12 kcal
        assertEquals(12.0, result.calories_burned, 0.001);
        assertEquals(2, awaitFrame(FFF5, 0xA1).get("nodeId"));
        assertEquals(Map.of("type", 0xFF2F, "nodeId", 2, "battery", 70), uploadedMaps(0xFF2F).get(0));
        assertEquals(Map.of("nodeId", 3, "state", 1), uploadedMaps(0x100001).get(0).get("data"));

        assertEquals(ICSettingCallBackCode.ICSettingCallBackCodeSuccess, setting(
                SettingPublishCode.ICSettingPublishCodeSetSkipMode,
                map("type", 0, "mode", ICSkipMode.ICSkipModeCount, "setting", 100, "matchMode", 0)));
        // on FFF5, where a multi-node rope takes its commands
        assertEquals(3, awaitFrame(FFF5, 0xC0).get("mode"));
        assertEquals(100, awaitFrame(FFF5, 0xC0).get("param"));

        assertEquals(ICSettingCallBackCode.ICSettingCallBackCodeSuccess, setting(
                SettingPublishCode.ICSettingPublishCodeSetSkipStop, map("type", 1)));
        assertEquals(1, awaitFrame(FFF5, 0xC2).get("type"));

        // the binding is answered when the node reports it (0xCA)
        int bind = post(SettingPublishCode.ICSettingPublishCodeBindHRDevice,
                map("nodeId", 1, "device", "11:22:33:44:55:66"));
        assertEquals(0xFFFF, awaitFrame(FFF5, 0xCA).get("nodeId"));
        assertEquals(List.of(0x66, 0x55, 0x44, 0x33, 0x22, 0x11), awaitFrame(FFF5, 0xCA).get("macItems"));
        assertNull(result(bind));
        sendNode(FFF4, 0xCA, 0xFFFF, "state", 1);
        assertTrue(waitFor(() -> result(bind) != null));
        assertEquals(ICSettingCallBackCode.ICSettingCallBackCodeSuccess, result(bind));

        assertEquals(ICSettingCallBackCode.ICSettingCallBackCodeInvalidParameter, setting(
                SettingPublishCode.ICSettingPublishCodeChangeNickName, map("nodeId", 2, "nickname", "Ann",
                        "headType", 1, "class", 300, "grade", 2, "studentNo", 7)));
        assertEquals(ICSettingCallBackCode.ICSettingCallBackCodeSuccess, setting(
                SettingPublishCode.ICSettingPublishCodeChangeNickName, map("nodeId", 2, "nickname", "Ann",
                        "headType", 1, "class", 3, "grade", 2, "studentNo", 7)));
        assertEquals(3, awaitFrame(FFF5, 0xC3).get("class"));
        assertEquals(2, awaitFrame(FFF5, 0xC3).get("grade"));
    }

    @Test
    public void baseStationRopeReportsResultsWithFrequenciesAndAnswersModeStopBindingAndRename() {
        // category 6 model 5, station code 1234: WorkerManager starts SkipDevice2 (for code FFFF too)
        BleConnection found = scan(new BlePeripheral.Description("ICSt_1234", "C8:47:8C:00:00:02")
                .manufacturerData(0xAC, 0x65, 0x02, 0x00, 0x00, 0x8C, 0x47, 0xC8, 0x00, 0x00, 0x07)
                .advertise(FFC0)
                .characteristic(FFC0, FFF1, WRITES)
                .characteristic(FFC0, FFF4, NOTIFY));
        assertEquals(-2, found.subType);
        start(SkipDevice2.class, found, new ICUserInfo());
        // after notify is on, the station is greeted with its node id
        assertEquals(0x1234, awaitFrame(FFF1, 0xC1).get("nodeId"));
        assertEquals(0x65, awaitFrame(FFF1, 0xC1).get("device_type"));
        assertTrue(waitFor(() -> uploads(UploadEventType.ICWUploadEventTypeConnected).size() == 1));

        sendNode(FFF4, 0xF5, 7, "mode", 3, "param", 200, "count_time", 20, "count", 40, "freq_count", 0,
                "battery", 90);
        sendNode(FFF4, 0xF9, 7, "mode", 3, "param", 200, "count_time", 80, "time", 1700000100, "realTime", 85,
                "count", 200, "avg", 150, "fast", 160, "freq_count", 2, "mostJump", 120, "mostJumpTime", 50,
                "durations", List.of(50, 120, 30, 80));
        sendNode(FFF4, 0xF7, 7, "battery", 60);
        sendNode(FFF4, 0xF7, 8, "battery", -1, "state", 2);
        assertTrue(waitFor(() -> uploadedMaps(0x100001).size() == 1));
        List<ICSkipData> data = uploaded(ICSkipData.class);
        assertEquals(2, data.size());
        assertEquals(ICSkipMode.ICSkipModeCount, data.get(0).mode);
        assertEquals(40, data.get(0).skip_count);
        assertEquals(90, data.get(0).battery);
        ICSkipData result = data.get(1);
        assertTrue(result.isStabilized);
        assertEquals(200, result.skip_count);
        assertEquals(85, result.actual_time);
        assertEquals(120, result.most_jump);
        assertEquals(2, result.freqs.size());
        assertEquals(30, result.freqs.get(1).duration);
        assertEquals(80, result.freqs.get(1).skip_count);
        assertEquals(Map.of("cmd", 0xE1, "opcode", 0xF8, "nodeId", 7, "success", 3), awaitFrame(FFF1, 0xA1));
        assertEquals(Map.of("type", 0xFF2F, "nodeId", 7, "battery", 60), uploadedMaps(0xFF2F).get(0));
        assertEquals(Map.of("nodeId", 8, "state", 2), uploadedMaps(0x100001).get(0).get("data"));

        assertEquals(ICSettingCallBackCode.ICSettingCallBackCodeSuccess, setting(
                SettingPublishCode.ICSettingPublishCodeSetSkipMode,
                map("type", 0, "mode", ICSkipMode.ICSkipModeTiming, "setting", 30)));
        assertEquals(2, awaitFrame(FFF1, 0xC0).get("mode"));
        assertEquals(30, awaitFrame(FFF1, 0xC0).get("param"));
        assertEquals(ICSettingCallBackCode.ICSettingCallBackCodeSuccess, setting(
                SettingPublishCode.ICSettingPublishCodeSetSkipStop, map("type", 1)));
        awaitFrame(FFF1, 0xC2);
        assertEquals(ICSettingCallBackCode.ICSettingCallBackCodeSuccess, setting(
                SettingPublishCode.ICSettingPublishCodeBindDevice, map("dstId", 9, "st_no", 1001)));
        assertEquals(Map.of("device_type", 0x65, "srcId", 0x1234, "dstId", 9, "st_no", 1001),
                awaitFrame(FFF1, 0xC5));
        assertEquals(ICSettingCallBackCode.ICSettingCallBackCodeSuccess, setting(
                SettingPublishCode.ICSettingPublishCodeChangeStName, map("name", "Gym")));
        assertEquals("Gym", awaitFrame(FFF1, 0xC4).get("name"));
    }

    @Test
    public void broadcastingBaseStationRopeReportsTheDataItAdvertises() {
        // category 6 model 5 with the broadcast bit (type byte 0xE5): the advert is one frame
        Map<String, Object> frame = map("device_type", 0xE5, "cmd", 0xF5, "opcode", 0xF5, "nodeId", 7, "nodeInfo", 0,
                "mode", 1, "param", 0, "count_time", 12, "count", 33, "freq_count", 0, "battery", 55);
        BlePeripheral.Description rope = new BlePeripheral.Description("ICSt_1234", "C8:47:8C:00:00:06");
        rope.manufacturerData = frame(frame, 0xF5);
        BleConnection found = scan(rope);
        assertEquals(ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast, found.communicationType);
        assertEquals(-2, found.subType);
        start(SkipDevice2.class, found, new ICUserInfo());
        // the station goes on advertising its data
        peripheral.advertise();

        assertTrue(waitFor(() -> !uploaded(ICSkipData.class).isEmpty()));
        ICSkipData live = uploaded(ICSkipData.class).get(0);
        assertEquals(ICSkipMode.ICSkipModeFreedom, live.mode);
        assertEquals(33, live.skip_count);
        assertEquals(55, live.battery);
        assertEquals(7, live.nodeId);
    }

    @Test
    public void s2RopeReportsIntervalSessionAndBatteryAndAnswersIntervalModeSoundHeartRateAndPause() {
        String fff0 = "0000fff0-0000-1000-8000-00805f9b34fb";
        String fff2 = "0000fff2-0000-1000-8000-00805f9b34fb";
        String fff3 = "0000fff3-0000-1000-8000-00805f9b34fb";
        // the S2P advert: WorkerManager starts SkipRopeDevice
        BleConnection found = scan(new BlePeripheral.Description("galviLio-S2P-01", "C8:47:8C:00:00:03")
                .manufacturerData(0x7D, 0x02, 0x01, 0x04, 0x05, 0x00, 0xFF)
                .advertise(fff0)
                .characteristic(fff0, FFF1, NOTIFY)
                .characteristic(fff0, fff2, WRITES)
                .characteristic(fff0, fff3, WRITES | NOTIFY));
        assertEquals(-268435457, found.subType);
        start(SkipRopeDevice.class, found, new ICUserInfo());
        // both notifications on, then the time sync and the data request
        awaitFrame(fff2, 4);
        assertTrue(awaitFrame(fff2, 1).containsKey("time"));
        assertTrue(peripheral.notifying.contains(fff3));
        // the device information ends with the hardware version
        send(FFF1, map("cmd", 7, "model", "S2P"), 7);
        send(FFF1, map("cmd", 10, "hardware_ver", "1.2"), 10);
        assertTrue(waitFor(() -> uploads(UploadEventType.ICWUploadEventTypeUploadDeviceInfo).size() == 1));
        assertEquals(1, uploads(UploadEventType.ICWUploadEventTypeConnected).size());
        awaitFrame(fff2, 2);
        assertEquals(172, awaitFrame(fff3, 65289).get("height"));
        assertEquals(7, awaitFrame(fff2, 3).get("sub_command"));

        send(FFF1, map("cmd", 2, "battery", 66), 2);
        Object[] interval = {"cmd", 4, "avg_freq", 120, "freq_count", 1, "most_jump", 40, "calorie", 5,
                "have_ext", 1, "cur_freq", 130, "mode", 4, "interval_index", 1, "interval_time", 30, "skip_count", 40};
        Map<String, Object> jumping = map(interval);
        jumping.putAll(map("status", 1, "time", 30));
        send(FFF1, jumping, 4);
        Map<String, Object> over = map(interval);
        over.putAll(map("status", 0, "time", 35));
        send(FFF1, over, 4);
        assertTrue(waitFor(() -> uploaded(ICSkipData.class).size() == 2));
        assertEquals(Map.of("battery", 66, "type", 4), uploadedMaps(4).get(0));
        ICSkipData live = uploaded(ICSkipData.class).get(0);
        assertEquals(ICSkipMode.ICSkipModeInterruptTime, live.mode);
        assertTrue(!live.isStabilized);
        assertEquals(1, live.interrupts.size());
        assertEquals(130, live.interrupts.get(0).avg_freq);
        ICSkipData result = uploaded(ICSkipData.class).get(1);
        assertTrue(result.isStabilized);
        assertEquals(1, result.interrupts.size());
        assertEquals(30, result.interrupts.get(0).time);
        assertEquals(40, result.skip_count);
        assertEquals(30, result.actual_time);
        assertEquals(35, result.elapsed_time);
        assertEquals(5.0, result.calories_burned, 0.001);

        ICSkipParam param = new ICSkipParam();
        param.mode = ICSkipMode.ICSkipModeInterruptTime;
        param.param = 30;
        param.rest_time = 10;
        param.group = 3;
        assertEquals(ICSettingCallBackCode.ICSettingCallBackCodeSuccess, setting(
                SettingPublishCode.ICSettingPublishCodeSetSkipMode, map("type", 1, "ext", param)));
        assertTrue(waitFor(() -> Integer.valueOf(10).equals(awaitFrame(fff2, 3).get("sub_command"))));
        assertEquals(Map.of("sub_command", 10, "time", 30, "count", 0, "rest_time", 10, "group", 3),
                awaitFrame(fff2, 3));
        ICSkipSoundSettingData sound = new ICSkipSoundSettingData();
        sound.soundOn = true;
        sound.vibrationOn = true;
        assertEquals(ICSettingCallBackCode.ICSettingCallBackCodeSuccess, setting(
                SettingPublishCode.ICSettingPublishCodeSetSkipSoundSetting, sound));
        assertEquals(Map.of("on", 0, "assistant_on", 0, "bpm_on", 0, "vibration_on", 1, "hr_monitor_on", 0),
                awaitFrame(fff3, 257));
        assertEquals(ICSettingCallBackCode.ICSettingCallBackCodeSuccess, setting(
                SettingPublishCode.ICSettingPublishCodeSetHR, map("hr", 120)));
        assertEquals(120, awaitFrame(fff2, 5).get("hr"));
        assertEquals(ICSettingCallBackCode.ICSettingCallBackCodeSuccess, setting(
                SettingPublishCode.ICSettingPublishCodeSetSkipPause, null));
        assertTrue(waitFor(() -> Integer.valueOf(4).equals(awaitFrame(fff2, 3).get("sub_command"))));
    }

    @Test
    public void ffb0RopeSendsTheUserReportsLiveDataBatteryAndResultAndAnswersModeAndStop() {
        String ffb0 = "0000ffb0-0000-1000-8000-00805f9b34fb";
        String ffb1 = "0000ffb1-0000-1000-8000-00805f9b34fb";
        String ffb2 = "0000ffb2-0000-1000-8000-00805f9b34fb";
        // category 6 model 0: WorkerManager starts ValriVelDevice3
        BleConnection found = scan(new BlePeripheral.Description("ICRope", "C8:47:8C:00:00:04")
                .manufacturerData(0xAC, 0x60, 0x04, 0x00, 0x00, 0x8C, 0x47, 0xC8)
                .advertise(ffb0)
                .characteristic(ffb0, ffb1, WRITES)
                .characteristic(ffb0, ffb2, NOTIFY));
        assertEquals(0, found.subType);
        assertEquals(0, found.deviceSubType);
        start(ValriVelDevice3.class, found, new ICUserInfo());
        // with notify on, mode 0 carries the user (default 60 kg, 172 cm) to the rope
        assertEquals(600, awaitFrame(ffb1, 0xC0).get("weight"));
        assertEquals(172, awaitFrame(ffb1, 0xC0).get("height"));
        assertTrue(waitFor(() -> uploads(UploadEventType.ICWUploadEventTypeConnected).size() == 1));

        send(ffb2, map("package_type", 0xB0, "mode", 1, "param", 0, "count_time", 15, "count", 30,
                "battery", 77, "type", 0, "realTime", 15), 0xB0);
        send(ffb2, map("package_type", 0xA1, "mode", 1, "setting", 0, "jumptime", 60, "time", 1700000200,
                "jump", 120, "avg", 120, "fast", 140, "freqsCount", 1, "mostJump", 100, "durations", List.of(60, 120)),
                0xA1);
        assertTrue(waitFor(() -> uploaded(ICSkipData.class).size() == 2));
        assertEquals(Map.of("battery", 77, "type", 4), uploadedMaps(4).get(0));
        ICSkipData live = uploaded(ICSkipData.class).get(0);
        assertEquals(ICSkipMode.ICSkipModeFreedom, live.mode);
        assertEquals(30, live.skip_count);
        assertTrue(!live.isStabilized);
        ICSkipData result = uploaded(ICSkipData.class).get(1);
        assertTrue(result.isStabilized);
        assertEquals(120, result.skip_count);
        assertEquals(1700000200L, result.time);
        assertEquals(1, result.freqs.size());
        assertEquals(120, result.freqs.get(0).skip_count);
        // the result is acknowledged with its package type
        assertEquals(0xA1, awaitFrame(ffb1, 0xC2).get("cmd"));

        assertEquals(ICSettingCallBackCode.ICSettingCallBackCodeSuccess, setting(
                SettingPublishCode.ICSettingPublishCodeSetSkipMode,
                map("type", 0, "mode", ICSkipMode.ICSkipModeCount, "setting", 50)));
        assertEquals(3, awaitFrame(ffb1, 0xC0).get("mode"));
        assertEquals(50, awaitFrame(ffb1, 0xC0).get("param"));
        assertEquals(ICSettingCallBackCode.ICSettingCallBackCodeSuccess, setting(
                SettingPublishCode.ICSettingPublishCodeSetSkipStop, null));
        assertEquals(1, awaitFrame(ffb1, 0xC2).get("type"));
        // sound settings go to sub type 2 ropes only
        assertEquals(ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport, setting(
                SettingPublishCode.ICSettingPublishCodeSetSkipSoundSetting, new ICSkipSoundSettingData()));
    }
}
