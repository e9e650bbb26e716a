package app.valrivel;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icbleprotocol.ICBleProtocol.ICBleProtocolVer;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData.ICBlePacketStatus;
import cn.galvilio.icdevicemanager.model.data.ICSkipData;
import cn.galvilio.icdevicemanager.model.data.ICSkipInterruptData;
import cn.galvilio.icdevicemanager.model.data.ICSkipSoundSettingData;
import cn.galvilio.icdevicemanager.model.device.ICDeviceInfo;
import cn.galvilio.icdevicemanager.model.device.ICSkipParam;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICBleState;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICDeviceCommunicationType;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICDeviceConnectState;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICSettingCallBackCode;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICSkipMode;

import static cn.galvilio.icdevicemanager.model.other.ICConstant.ICSkipMode.ICSkipModeCount;
import static cn.galvilio.icdevicemanager.model.other.ICConstant.ICSkipMode.ICSkipModeFreedom;
import static cn.galvilio.icdevicemanager.model.other.ICConstant.ICSkipMode.ICSkipModeInterruptCount;
import static cn.galvilio.icdevicemanager.model.other.ICConstant.ICSkipMode.ICSkipModeInterruptTime;
import static cn.galvilio.icdevicemanager.model.other.ICConstant.ICSkipMode.ICSkipModeTiming;
import static cn.galvilio.icdevicemanager.model.other.ICConstant.ICSkipStatus.ICSkipStatusJumpOver;
import static cn.galvilio.icdevicemanager.model.other.ICConstant.ICSkipStatus.ICSkipStatusJumping;
import static cn.galvilio.icdevicemanager.model.other.ICConstant.ICSkipStatus.ICSkipStatusRest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.print.support.CommonUtils;
import app.print.support.IcLog;
import app.print.support.RepeatTimer;
import app.print.support.StreamBuffer;
import app.ble.BleCharacteristic;
import app.ble.CharacteristicProperties.BleCharacteristicProperty;
import device.base.DeviceWorker;
import app.event.SettingCodes.SettingPublishCode;
import app.ble.BleConstants.WriteType;
import app.event.UploadEvents;

/**
 * Worker for a BLE skip rope on service 0000FFF0. Incoming notifications on FFF1 go through the
 * protocol decoder. Data on other characteristics is parsed here by hand. Writes go out one chunk
 * at a time, with response, and each completed write triggers the next one. Per-session state
 * lives in skipData, interrupts, mostJump, stillSince and lastSkipCount, and is rebuilt whenever a
 * new session is detected.
 */
public class SkipRopeDevice extends DeviceWorker {

    public ICBleProtocol protocol;
    public ICDeviceInfo deviceInfo;
    public boolean infoReady;
    public int lastStabilizedElapsed = 0;

    public ArrayList<Payload> writeQueue;
    public Integer writeIndex;

    public boolean connected8;
    public boolean initialized;
    public boolean writing;
    public RepeatTimer connectionTimer;
    public int battery;
    public RepeatTimer heartbeatTimer;
    public ICSkipData skipData;
    public RepeatTimer historyTimer;
    public int historyCounter;
    public int mostJump;
    public RepeatTimer modeChangeTimer;
    public boolean awaitingHistory;
    public boolean modeChangePending;
    public ICSkipParam nextParam;
    public ICSkipParam pendingParam;
    public List<ICSkipInterruptData> interrupts;
    public int lastSkipCount;
    public long stillSince;
    public int ackCount = 0;
    public int writeAttempts;

    public final void sendPackets(List<byte[]> chunks) {
        Payload payload = new Payload();
        payload.status = 0;
        payload.chunks = chunks;
        queueWrite(payload);
    }

    public final void sendPacketsTo(List<byte[]> chunks, String characteristic) {
        Payload payload = new Payload();
        payload.status = 0;
        payload.chunks = chunks;
        payload.name = characteristic;
        queueWrite(payload);
    }

    /**
     * A write starts here only when nothing is in flight and the queue was empty before this add.
     * Otherwise the chunk waits until onDataWritten calls writeNextPacket. A null request or one
     * with no chunks is logged and dropped, so it never stalls the queue.
     */
    public final void queueWrite(Payload request) {
        if (request != null && request.chunks.size() != 0) {
            Integer prevSize = writeQueue.size();
            writeQueue.add(request);
            if (!writing && prevSize == 0) {
                writeIndex = 0;
                List<byte[]> chunks;
                request = writeQueue.get(0);
                chunks = request.chunks;
                writing = true;
                if (request.name != null) {
                    // A named request goes to its own characteristic. Unnamed ones default to
                    // FFF2.
                    writeValue(chunks.get(writeIndex), "0000FFF0-0000-1000-8000-00805F9B34FB", request.name, WriteType.ICBlePWriteDataTypeWriteWithResponse);
                } else {
                    writeValue(chunks.get(writeIndex), "0000FFF0-0000-1000-8000-00805F9B34FB", "0000FFF2-0000-1000-8000-00805F9B34FB", WriteType.ICBlePWriteDataTypeWriteWithResponse);
                }
            }
        } else {
            IcLog.warn(device.macAddr, "write data is empty");
        }
    }

    /**
     * Called after each write completes. It advances writeIndex within the head payload, and once
     * every chunk of that payload is sent it removes the payload and starts at chunk 0 of the next
     * one. Example: with payloads of 2 and 1 chunks, the calls send A[1], then B[0], then leave
     * writing false with an empty queue.
     */
    public final void writeNextPacket() {
        List<byte[]> nextPayload;
        if (writeQueue.size() == 0) {
            writeIndex = 0;
            writing = false;
        } else {
            writeIndex += 1;
            // writing is cleared first so that it stays false when nothing remains to send.
            writing = false;
            Payload currentRequest = writeQueue.get(0);
            List<byte[]> chunks = currentRequest.chunks;
            if (writeIndex >= chunks.size()) {
                writeIndex = 0;
                writeQueue.remove(0);
                if (writeQueue.size() != 0) {
                    currentRequest = writeQueue.get(0);
                    chunks = currentRequest.chunks;
                } else {
                    chunks = null;
                }
            }
            nextPayload = chunks;
            if (nextPayload != null) {
                writing = true;
                if (currentRequest.name != null) {
                    writeValue(nextPayload.get(writeIndex), "0000FFF0-0000-1000-8000-00805F9B34FB", currentRequest.name, WriteType.ICBlePWriteDataTypeWriteWithResponse);
                } else {
                    writeValue(nextPayload.get(writeIndex), "0000FFF0-0000-1000-8000-00805F9B34FB", "0000FFF2-0000-1000-8000-00805F9B34FB", WriteType.ICBlePWriteDataTypeWriteWithResponse);
                }
            }
        }
    }

    /**
     * Returns calories per hour, truncated to one decimal. For example, 50 kcal over 300 s gives
     * 50 / 300 * 3600 = 600.0. A time under 1 s or non-positive calories returns 0 and avoids
     * dividing by zero.
     */
    public final double calcFatBurnEfficiency(long timeSeconds, double calories) {
        if (timeSeconds < 1L || calories <= 0.0D) {
            return 0.0D;
        }
        return CommonUtils.truncateOneDecimal(calories / (double) timeSeconds * 3600.0D);
    }

    public void requestBattery() {
        List<byte[]> packets = protocol.encodeData(new HashMap<String, Object>(), 2);

        if (packets != null && packets.size() > 0) {
            sendPackets(packets);

        }
    }

    @Override
    public void onDataRead(byte[] value, String service, BleCharacteristic characteristic, Exception error) {
        StreamBuffer reader;
        int command;

        // Only FFF1 carries framed protocol packets, which addData may reassemble across
        // notifications. Any other characteristic on this service is read raw, in little-endian
        // order.
        if (service.equalsIgnoreCase("0000FFF0-0000-1000-8000-00805F9B34FB")) {
            if (characteristic.uuid.equalsIgnoreCase("0000FFF1-0000-1000-8000-00805F9B34FB")) {
                ICBleProtocolPacketData packetData = protocol.addData(value);

                handlePacket(packetData, characteristic.uuid);
            } else {
                // skip mode reported by the rope itself, applied when the next start is pushed
                reader = StreamBuffer.wrapBytes(value);

                reader.setBigEndian(false);
                reader.skip(2);
                // After a 2-byte prefix, a 3 marks a mode report. The next byte selects the mode:
                // 0 is ignored, 2 is timing, 3 is count, 5 is interval, and anything else stays
                // freedom.
                if (reader.readByte() == 3) {
                    command = reader.readByte();
                    if (command == 0) {
                        return;
                    } else {
                        reader.skip(2);
                        // The report is kept in pendingParam, not applied, until a cmd 11 status 1
                        // packet starts the session with it.
                        pendingParam = new ICSkipParam();
                        pendingParam.mode = ICSkipModeFreedom;
                        if (command == 2) {
                            command = reader.readShort();
                            pendingParam.mode = ICSkipModeTiming;
                            pendingParam.param = command;
                        } else if (command == 3) {
                            command = reader.readShort();
                            pendingParam.mode = ICSkipModeCount;
                            pendingParam.param = command;
                        } else if (command == 5) {
                            int time = reader.readShort();
                            int count = reader.readShort();
                            int restTime = reader.readShort();
                            int group = reader.readByte();

                            // In an interval report a non-zero time wins over count. If both are
                            // zero the mode stays freedom, but rest time and group are still
                            // stored.
                            if (time != 0) {
                                pendingParam.mode = ICSkipModeInterruptTime;
                                pendingParam.param = time;
                            } else if (count != 0) {
                                pendingParam.mode = ICSkipModeInterruptCount;
                                pendingParam.param = count;
                            }
                            pendingParam.rest_time = restTime;
                            pendingParam.group = group;
                        }
                    }
                }
            }
        }
    }

    public void sendSkipStop() {
        this.sendCommand(6, new HashMap<String, Object>());
    }

    public void sendSkipStart(ICSkipMode mode, int param) {
        // Interval modes have no sub-command of their own here and fall back to 1. Send those
        // through sendInterruptSkip.
        int subCommand = mode == ICSkipModeFreedom ? 1 : (mode == ICSkipModeTiming ? 2 : (mode == ICSkipModeCount ? 3 : 1));
        HashMap<String, Object> data = new HashMap<>();
        data.put("param", param);
        this.sendCommand(subCommand, data);
    }


    public void sendSkipResume() {
        this.sendCommand(5, new HashMap<String, Object>());
    }

    public void sendSkipPause() {
        this.sendCommand(4, new HashMap<String, Object>());
    }

    public void sendInterruptSkip(int time, int count, int restTime, int group) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("time", time);
        data.put("count", count);
        data.put("rest_time", restTime);
        data.put("group", group);
        this.sendCommand(10, data);
    }

    public void sendHistoryCount(int count) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("param", count);
        this.sendCommand(8, data);
    }

    public void sendSkipSync() {
        HashMap<String, Object> data = new HashMap<>();
        // The history counter is reset before every sync, so the count acknowledged later covers
        // only the records returned by this sync.
        historyCounter = 0;
        this.sendCommand(7, data);
    }

    public void sendTimeSync() {
        long time = CommonUtils.currentTimeSeconds();
        HashMap<String, Object> data = new HashMap<>();
        data.put("time", time);

        List<byte[]> packets = protocol.encodeData(data, 1);

        if (packets != null && packets.size() > 0) {
            sendPackets(packets);
        }
    }

    public void requestSkipData() {
        List<byte[]> packets = protocol.encodeData(new HashMap<String, Object>(), 4);

        if (packets != null && packets.size() > 0) {
            sendPackets(packets);
        }
    }

    public void sendCommand(int subCommand, HashMap<String, Object> data) {
        HashMap<String, Object> commandData = new HashMap<>();
        commandData.put("sub_command", subCommand);
        if (data != null) {
            commandData.putAll(data);
        }
        var packets = protocol.encodeData(commandData, 3);
        if (packets != null && packets.size() > 0) {
            sendPackets(packets);
        }
    }

    public void sendUserInfo() {
        HashMap<String, Object> data = new HashMap<>();
        data.put("weight", userInfo.weight);
        // These values are read from self.userInfo, so sendUserInfo must not run before user info
        // exists. Callers gate it on infoReady.
        data.put("height", self.userInfo.height);
        data.put("sex", self.userInfo.sex.ordinal());
        var packets = protocol.encodeData(data, 65289);
        if (packets != null && packets.size() > 0) {
            sendPacketsTo(packets, "0000FFF3-0000-1000-8000-00805F9B34FB");
        }
    }

    public void sendHeartRate(int hr) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("hr", hr);
        List<byte[]> packets = protocol.encodeData(data, 5);

        if (packets != null && packets.size() > 0) {
            sendPackets(packets);
        }

    }

    public void sendMaxHeartRate(int hr) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("hr", hr);
        var packets = protocol.encodeData(data, 517);
        if (packets != null && packets.size() > 0) {
            sendPacketsTo(packets, "0000FFF3-0000-1000-8000-00805F9B34FB");
        }
    }

    public void sendVolume(int volume) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("vol", volume);

        var packets = protocol.encodeData(data, 65281);

        if (packets != null && packets.size() > 0) {
            sendPacketsTo(packets, "0000FFF3-0000-1000-8000-00805F9B34FB");
        }
    }

    public void sendBpm(int type, int bpm) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("bpm_type", type);
        data.put("bpm", bpm);
        List<byte[]> packets = protocol.encodeData(data, 516);

        if (packets != null && packets.size() > 0) {
            sendPacketsTo(packets, "0000FFF3-0000-1000-8000-00805F9B34FB");
        }
    }

    public void sendSkipPlayFreq(int frequency) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("freq", frequency);
        List<byte[]> packets = protocol.encodeData(data, 65288);
        if (packets != null && packets.size() > 0) {
            sendPacketsTo(packets, "0000FFF3-0000-1000-8000-00805F9B34FB");
        }
    }

    public void sendSoundSettings(ICSkipSoundSettingData settings) {
        HashMap<String, Object> data = new HashMap<>();
        // soundOn is sent inverted: true becomes 0. Every other flag sends 1 for true.
        data.put("on", settings.soundOn ? 0 : 1);
        data.put("assistant_on", settings.assistantOn ? 1 : 0);
        data.put("bpm_on", settings.bpmOn ? 1 : 0);
        data.put("vibration_on", settings.vibrationOn ? 1 : 0);
        data.put("hr_monitor_on", settings.hrMonitorOn ? 1 : 0);

        List<byte[]> packets = protocol.encodeData(data, 257);

        if (packets != null && packets.size() > 0) {
            sendPacketsTo(packets, "0000FFF3-0000-1000-8000-00805F9B34FB");
        }
    }

    public final void handlePacket(ICBleProtocolPacketData packetData, String characteristic) {

        // Imperfect packets are still being assembled and are silently awaited. Only perfect
        // packets are decoded.
        if (packetData.status == ICBlePacketStatus.ICBlePacketStatusPerfect) {
            List<Map<String, Object>> jsonArray = protocol.decodeData(packetData.data, 0);
            for (Map obj : jsonArray) {
                IcLog.info(device.getMacAddr(), "decode data:%s", CommonUtils.listToJson(jsonArray));
                // cmd 2 is battery, 4 is live skip data, 5 is a history record, 11 is a status
                // change, and 6 through 10 are device info fields.
                int cmd = (int) obj.get("cmd");
                if (cmd == 2) {
                    int battery1 = (int) obj.get("battery");
                    // Battery is uploaded only when it changes. The initial -1 set in onReady
                    // makes the first real reading always upload.
                    if (battery != battery1) {
                        battery = battery1;
                        Map data = new HashMap();
                        data.put("battery", battery1);
                        data.put("type", 4);
                        uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, data);
                    }
                } else if (cmd == 4) {

                    //status : 0:跳绳结束 1:跳绳中 2:间隔休息中
                    int status = (int) obj.get("status");
                    int time = (int) obj.get("time");
                    int skipCount = (int) obj.get("skip_count");
                    int avgSpeed = (int) obj.get("avg_freq");
                    int freqCount = (int) obj.get("freq_count");
                    int jump = (int) obj.get("most_jump");
                    int calories = (int) obj.get("calorie");
                    int extSetting = (int) obj.get("have_ext");

                    // After a session ends, the rope keeps repeating the final packet. Any packet
                    // 0 to 2 s past the stabilized elapsed time is dropped. Example: stabilized at
                    // 120 drops 120, 121 and 122 but lets 123 or 100 through.
                    if (lastStabilizedElapsed > 0 && (time - lastStabilizedElapsed <= 2 && time - lastStabilizedElapsed >= 0)) {
                        IcLog.warn(self.device.macAddr, "filter same skip data _lastStabilizedElapsedTime");
                        continue;
                    }

                    // The same 2-second duplicate window, checked against the finished session
                    // still held in skipData.
                    if (skipData != null && skipData.isStabilized && (time - skipData.elapsed_time <= 2 && time - skipData.elapsed_time >= 0)) {
                        IcLog.warn(self.device.macAddr, "filter same skip data");
                        continue;
                    }

                    // While a mode change is pending, elapsed time or count going backwards means
                    // the rope started the new session, so the old one is discarded. For interval
                    // modes only elapsed time is compared, because there the count is reported per
                    // interval.
                    if (skipData != null && modeChangePending && !(skipData.mode == ICConstant.ICSkipMode.ICSkipModeInterruptCount || skipData.mode == ICConstant.ICSkipMode.ICSkipModeInterruptTime)) {
                        if (skipData.elapsed_time > time || skipData.skip_count > skipCount) {
                            modeChangePending = false;
                            skipData = null;
                            interrupts = new ArrayList<>();
                        }
                    }

                    if (skipData != null && modeChangePending && (skipData.mode == ICConstant.ICSkipMode.ICSkipModeInterruptCount || skipData.mode == ICConstant.ICSkipMode.ICSkipModeInterruptTime)) {
                        if (skipData.elapsed_time > time) {
                            modeChangePending = false;
                            skipData = null;
                            interrupts = new ArrayList<>();
                        }
                    }

                    // A finished session is never updated again. Any packet that survives the
                    // filters above starts a fresh session.
                    if (skipData != null && skipData.isStabilized) {
                        skipData = null;
                        interrupts = new ArrayList<>();
                    }

                    if (skipData == null) {
                        stillSince = 0;
                        lastSkipCount = 0;
                        skipData = new ICSkipData();
                        skipData.time = (int) CommonUtils.currentTimeSeconds();
                        mostJump = 0;
                        interrupts = new ArrayList<>();

                        // A mode requested by the app, and not yet applied, labels the new
                        // session.
                        if (nextParam != null) {
                            skipData.mode = nextParam.mode;
                            skipData.setting = nextParam.param;
                            skipData.setting_group = nextParam.group;
                            skipData.setting_rest_time = nextParam.rest_time;
                            nextParam = null;
                        }
                    }

                    if (jump > mostJump) {
                        mostJump = jump;
                    }

                    // A time of 0 is set by the cmd 11 start path. The start is then back-dated by
                    // elapsed seconds. For example, now 1000 with elapsed 30 gives a start of 970.
                    if (skipData.time == 0) {
                        skipData.time = (int) (CommonUtils.currentTimeSeconds() - time);
                    }

                    // Status 2 (rest) leaves isStabilized unchanged. Only 0 ends a session and 1
                    // reopens it.
                    if (status == 0) {
                        skipData.status = ICSkipStatusJumpOver;
                        skipData.isStabilized = true;
                        lastStabilizedElapsed = time;
                    } else if (status == 1) {
                        skipData.status = ICSkipStatusJumping;
                        skipData.isStabilized = false;
                        lastStabilizedElapsed = 0;
                    } else if (status == 2) {
                        skipData.status = ICSkipStatusRest;
                        lastStabilizedElapsed = 0;
                    }

                    skipData.cur_speed = avgSpeed;

                    if (extSetting == 1) {
                        int currentSpeed = (int) obj.get("cur_freq");
                        int mode = (int) obj.get("mode");
                        // Interval fields exist only when have_ext is 1 and the mode is 4 or 5.
                        // Each interval_index keeps one entry, updated in place on each packet.
                        if (mode == 4 || mode == 5) {
                            if (mode == 4) {
                                skipData.mode = ICSkipModeInterruptTime;
                            } else if (mode == 5) {
                                skipData.mode = ICSkipModeInterruptCount;
                            }

                            int index = (int) obj.get("interval_index");
                            int intervalTime = (int) obj.get("interval_time");

                            if (interrupts == null) {
                                interrupts = new ArrayList<>();
                            }
                            ICSkipInterruptData interruptData = null;
                            for (ICSkipInterruptData item : interrupts) {
                                if (item.index == index) {
                                    interruptData = item;
                                    break;
                                }
                            }

                            if (interruptData == null) {
                                interruptData = new ICSkipInterruptData();
                                interrupts.add(interruptData);
                            }

                            interruptData.index = index;
                            interruptData.skip_count = skipCount;
                            // During rest only the rest time of the interval is updated. While
                            // jumping, its time, calories, speed and freq count are updated. This
                            // way one entry ends up holding both phases.
                            if (skipData.status == ICSkipStatusRest) {
                                interruptData.rest_time = intervalTime;
                            } else if (skipData.status == ICSkipStatusJumping) {
                                interruptData.time = intervalTime;
                                interruptData.calories_burned = calories;
                                interruptData.avg_freq = currentSpeed;
                                interruptData.freq_count = freqCount;
                            }
                            skipData.interrupts = interrupts;
                        }
                    }

                    // For a finished interval session the totals are sums over all intervals.
                    // actual_time includes rest. Example: intervals of 60+30 and 60+0 give 150.
                    if (skipData.isStabilized && (skipData.mode == ICSkipModeInterruptCount || skipData.mode == ICSkipModeInterruptTime)) {

                        int totalActualTime = 0;
                        int totalSkipCount = 0;
                        int totalFreqCount = 0;
                        int totalCalories = 0;

                        for (ICSkipInterruptData item : interrupts) {

                            totalActualTime += item.time + item.rest_time;
                            totalSkipCount += item.skip_count;
                            totalCalories += item.calories_burned;
                            totalFreqCount += item.freq_count;
                        }

                        skipData.actual_time = totalActualTime;
                        skipData.skip_count = totalSkipCount;
                        skipData.freq_count = totalFreqCount;
                        skipData.calories_burned = totalCalories;

                    } else {
                        // In count and timing modes, lastSkipCount holds the previous report's
                        // count. If the count stays unchanged for more than 1000 ms, the session
                        // is shown as resting with speed 0. The first unchanged report only starts
                        // the clock.
                        if (skipData.mode == ICSkipModeCount || skipData.mode == ICSkipModeTiming) {
                            lastSkipCount = skipData.skip_count;
                            long nowTimeStamp = System.currentTimeMillis();

                            if (lastSkipCount == skipCount && stillSince == 0) {
                                stillSince = nowTimeStamp;
                            } else if (lastSkipCount == skipCount) {
                                if (nowTimeStamp - stillSince > 1000) {
                                    skipData.status = ICSkipStatusRest;
                                    skipData.cur_speed = 0;
                                }
                            } else {
                                stillSince = 0;
                            }
                        }
                        skipData.actual_time = time;
                        skipData.skip_count = skipCount;
                        skipData.freq_count = freqCount;
                        skipData.calories_burned = calories;
                    }

                    // Speed is forced to 0 whenever resting, whichever path set the rest status.
                    if (skipData.status == ICSkipStatusRest) {
                        skipData.cur_speed = 0;
                    }

                    skipData.elapsed_time = time;
                    skipData.most_jump = mostJump;
                    skipData.avg_freq = avgSpeed;
                    skipData.fat_burn_efficiency = calcFatBurnEfficiency(time, skipData.calories_burned);

                    // The first finished session after a mode request is sent as history data. All
                    // others are sent as live data. Clones are uploaded so later mutation doesn't
                    // reach the receiver.
                    if (skipData.status == ICSkipStatusJumpOver && awaitingHistory) {
                        awaitingHistory = false;
                        uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadHistoryData, skipData.clone());
                    } else {
                        uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, skipData.clone());
                    }

                    // When a session ends and a mode request is queued, an empty session is
                    // prepared straight away for the next packets.
                    if (skipData.status == ICSkipStatusJumpOver) {
                        mostJump = 0;
                        if (nextParam != null) {
                            interrupts = new ArrayList<>();
                            skipData = new ICSkipData();
                            skipData.time = (int) CommonUtils.currentTimeSeconds();
                            skipData.mode = nextParam.mode;
                            skipData.setting = nextParam.param;
                            skipData.setting_group = nextParam.group;
                            skipData.setting_rest_time = nextParam.rest_time;
                            nextParam = null;
                        }
                    }

                } else if (cmd == 5) {
                    // 历史记录总数量
                    int historyCount = (int) obj.get("historyCount");
                    int time = (int) obj.get("time");

                    // 跳绳总时长
                    int totalTime = (int) obj.get("skip_time");
                    // 跳绳数量
                    int skipCount = (int) obj.get("skip_count");
                    int freqCount = (int) obj.get("freq_count");
                    // 最大单次
                    int maxJump = (int) obj.get("most_jump");
                    // 燃烧卡路里总数
                    int calories = (int) obj.get("calorie");

                    // 后续是否有数据
                    int haveExt = (int) obj.get("have_ext");

                    ICSkipData result = new ICSkipData();

                    if (haveExt == 1) {
                        // 跳绳模式
                        int mode = (int) obj.get("mode");
                        int avgSpeed = (int) obj.get("avg_freq");
                        int maxFreq = (int) obj.get("max_jump");

                        List<Map<String, Object>> interrupts = (List<Map<String, Object>>) obj.get("interval_skip");
                        if (mode == 4) {
                            result.mode = ICSkipModeInterruptTime;
                        } else if (mode == 5) {
                            result.mode = ICSkipModeInterruptCount;
                        }

                        List<ICSkipInterruptData> interruptsResult = new ArrayList<>();
                        for (Map<String, Object> item : interrupts) {
                            int index = (int) item.get("index");
                            int restTime = (int) item.get("rest_time");
                            int jumpCount = (int) item.get("count");
                            int subTime = (int) item.get("time");
                            int subCalories = (int) item.get("calorie");
                            int subAvgFreq = (int) item.get("avg_freq");
                            int subFreqCount = (int) item.get("freq_count");

                            ICSkipInterruptData subInterrupt = new ICSkipInterruptData();
                            subInterrupt.index = index;
                            subInterrupt.rest_time = restTime;
                            subInterrupt.skip_count = jumpCount;
                            subInterrupt.calories_burned = subCalories;
                            subInterrupt.avg_freq = subAvgFreq;
                            subInterrupt.time = subTime;
                            subInterrupt.freq_count = subFreqCount;

                            interruptsResult.add(subInterrupt);
                        }
                        result.interrupts = interruptsResult;
                        result.avg_freq = avgSpeed;
                        result.fastest_freq = maxFreq;
                    }
                    result.status = ICSkipStatusJumpOver;
                    result.time = time;
                    result.isStabilized = true;
                    result.most_jump = maxJump;
                    result.elapsed_time = totalTime;
                    result.actual_time = totalTime;
                    result.skip_count = skipCount;
                    result.freq_count = freqCount;
                    result.calories_burned = calories;
                    result.fat_burn_efficiency = calcFatBurnEfficiency(totalTime, result.calories_burned);
                    // Records with zero skips are not uploaded, but they still count toward the
                    // acknowledged total below.
                    if (skipCount == 0) {
                        IcLog.warn(self.device.macAddr, "filter skip_count = 0");
                    } else {
                        uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadHistoryData, result);
                    }

                    // Each history record restarts a 1 s timer. Only after 1 s with no new record
                    // is the total count sent back. Example: three records in quick succession
                    // send 3 once.
                    if (historyTimer != null) {
                        historyTimer.stop();
                        historyTimer = null;
                    }

                    historyCounter += 1;
                    historyTimer = RepeatTimer.create(1000, new RepeatTimer.TickListener() {
                        @Override
                        public void onTick() {
                            sendHistoryCount(historyCounter);
                            historyCounter = 0;
                            historyTimer.stop();
                            historyTimer = null;
                        }
                    });
                    historyTimer.start();
                } else if (cmd == 11) {
                    int status = (int) obj.get("status");
                    // Status 1 resumes an existing session. If the rope reported a mode earlier,
                    // it also starts a new session in that mode.
                    if (status == 1) {
                        if (skipData != null) {
                            sendSkipResume();
                        }

                        if (pendingParam != null) {
                            stillSince = 0;
                            lastSkipCount = 0;
                            interrupts = new ArrayList<>();

                            skipData = new ICSkipData();
                            // A start time of 0 lets the first cmd 4 packet back-date it from
                            // elapsed time.
                            skipData.time = 0;
                            skipData.mode = pendingParam.mode;
                            skipData.setting = pendingParam.param;
                            skipData.setting_group = pendingParam.group;
                            skipData.setting_rest_time = pendingParam.rest_time;

                            switch (skipData.mode) {
                                case ICSkipModeFreedom:
                                case ICSkipModeCount:
                                case ICSkipModeTiming:
                                    sendSkipStart(pendingParam.mode, pendingParam.param);
                                    break;
                                case ICSkipModeInterruptTime:
                                    sendInterruptSkip(pendingParam.param, 0, pendingParam.rest_time, pendingParam.group);
                                    break;
                                case ICSkipModeInterruptCount:
                                    sendInterruptSkip(0, pendingParam.param, pendingParam.rest_time, pendingParam.group);
                                    break;
                            }

                            pendingParam = null;
                        }

                    } else if (status == 2) {
                        // Status 2 pauses. The current session is immediately published as resting
                        // with speed 0.
                        sendSkipPause();

                        if (skipData != null) {
                            skipData.cur_speed = 0;
                            skipData.status = ICSkipStatusRest;
                            uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, skipData.clone());
                        }
                    } else if (status == 3) {
                        sendSkipStop();

                        // Status 3 stops. It has nothing to finalize when there is no session, the
                        // session is already finished, or it has zero skips.
                        if (skipData == null || skipData.isStabilized || skipData.skip_count == 0) {
                            continue;
                        }

                        stillSince = 0;
                        lastSkipCount = 0;
                        skipData.isStabilized = true;

                        // Interval totals are recomputed here the same way as in the cmd 4 path,
                        // because no final cmd 4 packet may follow the stop.
                        if (skipData.mode == ICSkipModeInterruptCount || skipData.mode == ICSkipModeInterruptTime) {
                            int totalActualTime = 0;
                            int totalSkipCount = 0;
                            int totalFreqCount = 0;
                            int totalCalories = 0;

                            for (ICSkipInterruptData item : interrupts) {
                                totalActualTime += item.time + item.rest_time;
                                totalSkipCount += item.skip_count;
                                totalCalories += item.calories_burned;
                                totalFreqCount += item.freq_count;
                            }

                            skipData.actual_time = totalActualTime;
                            skipData.skip_count = totalSkipCount;
                            skipData.freq_count = totalFreqCount;
                            skipData.calories_burned = totalCalories;
                        }

                        skipData.status = ICSkipStatusJumpOver;
                        skipData.most_jump = mostJump;

                        if (awaitingHistory) {
                            awaitingHistory = false;
                            uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadHistoryData, skipData.clone());
                        } else {
                            uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, skipData.clone());
                        }

                        mostJump = 0;

                        if (nextParam != null) {
                            stillSince = 0;
                            lastSkipCount = 0;
                            interrupts = new ArrayList<>();

                            skipData = new ICSkipData();
                            skipData.time = (int) CommonUtils.currentTimeSeconds();
                            skipData.mode = nextParam.mode;
                            skipData.setting = nextParam.param;
                            skipData.setting_group = nextParam.group;
                            skipData.setting_rest_time = nextParam.rest_time;
                            nextParam = null;
                        }
                    }
                } else if (cmd == 6) {
                    String name = (String) obj.get("manufacturer_name");
                    deviceInfo.manufactureName = name;
                } else if (cmd == 7) {
                    String model = (String) obj.get("model");
                    deviceInfo.model = model;
                } else if (cmd == 8) {
                    String sn = (String) obj.get("sn");
                    deviceInfo.sn = sn;
                } else if (cmd == 9) {
                    String fwVersion = (String) obj.get("software_ver");
                    deviceInfo.firmwareVer = fwVersion;
                } else if (cmd == 10) {
                    String hwVersion = (String) obj.get("hardware_ver");
                    deviceInfo.hardwareVer = hwVersion;
                    deviceInfo.mac = device.macAddr;
                    // Hardware version is treated as the last info field. Only then is the device
                    // reported as connected, and the battery, user info and sync requests follow.
                    infoReady = true;
                    uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeConnected, null);
                    uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadDeviceInfo, deviceInfo.clone());
                    requestBattery();
                    sendUserInfo();
                    sendSkipSync();
                }
            }
            if (jsonArray.size() == 0) {
                IcLog.warn(device.getMacAddr(), "decode failed:%s", CommonUtils.toHexString(packetData.data));
            }
        } else if (packetData.status == ICBlePacketStatus.ICBlePacketStatusImperfect) {
            return;
        } else if (packetData.status == ICBlePacketStatus.ICBlePacketStatusVerifyError) {
            IcLog.warn(device.getMacAddr(), "verify data error");
        } else if (packetData.status == ICBlePacketStatus.ICBlePacketStatusError) {
            IcLog.warn(device.getMacAddr(), "packet data error");
        }


    }

    @Override
    public void disconnect() {
        // Broadcast devices have no GATT link, so only local state is reset.
        if (deviceConfig.communicationType == ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            disconnected = true;
            stopScan();
            finishWork();
        } else {
            if (connectState == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
                // Notifications are turned off one at a time, with short pauses, before the link
                // is dropped.
                this.setNotify(false, "0000FFF0-0000-1000-8000-00805F9B34FB", "0000FFF1-0000-1000-8000-00805F9B34FB");
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                this.setNotify(false, "0000FFF0-0000-1000-8000-00805F9B34FB", "0000FFF3-0000-1000-8000-00805F9B34FB");
            }
            try {
                Thread.sleep(150);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            super.disconnect();
        }
    }

    @Override
    public void close() {
        if (connectionTimer != null) {
            connectionTimer.stop();
            connectionTimer = null;
        }

        if (heartbeatTimer != null) {
            heartbeatTimer.stop();
            heartbeatTimer = null;
        }

        if (historyTimer != null) {
            historyTimer.stop();
            historyTimer = null;
        }

        if (modeChangeTimer != null) {
            modeChangeTimer.stop();
            modeChangeTimer = null;
        }

        super.close();
    }

    @Override
    public void onConnectChanged(ICDeviceConnectState state, Exception error) {
        // A connect callback that carries an error releases the link instead of going on to
        // discovery.
        if (error != null && state == ICDeviceConnectState.ICDeviceConnectStateConnected) {
            releaseConnection();
            return;
        }

        if (state == ICDeviceConnectState.ICDeviceConnectStateConnected) {
            discoverServices();
        } else {
            // Every timer is stopped on disconnect so no tick writes to a closed link.
            if (connectionTimer != null) {
                connectionTimer.stop();
                connectionTimer = null;
            }

            if (heartbeatTimer != null) {
                heartbeatTimer.stop();
                heartbeatTimer = null;
            }

            if (historyTimer != null) {
                historyTimer.stop();
                historyTimer = null;
            }

            if (modeChangeTimer != null) {
                modeChangeTimer.stop();
                modeChangeTimer = null;
            }

            connected8 = false;
            finishWork();
            uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeDisConnected, null);
        }

    }

    @Override
    public void onDataWritten(String service, BleCharacteristic characteristic, Exception error) {
        writeNextPacket();
    }

    /**
     * Resets all connection state and starts the heartbeat before connecting, so stale queue or
     * session data never carries over.
     */
    @Override
    public void onReady() {
        stillSince = 0;
        lastSkipCount = 0;
        mostJump = 0;
        awaitingHistory = false;
        modeChangePending = false;
        infoReady = false;
        writeAttempts = 0;
        deviceInfo = new ICDeviceInfo();
        writing = false;
        connected8 = false;
        initialized = false;
        writeQueue = new ArrayList<>();
        writeIndex = 0;
        battery = -1;
        // Every 10 s a sync is sent, but only after device info is complete and while no session
        // is running or the last one has finished.
        heartbeatTimer = RepeatTimer.create(10 * 1000, new RepeatTimer.TickListener() {
            @Override
            public void onTick() {
                if (!infoReady) {
                    return;
                }

                if (skipData == null) {
                    sendSkipSync();
                } else if (skipData.isStabilized) {
                    sendSkipSync();
                }
            }
        });
        heartbeatTimer.start();
        protocol = ICBleProtocol.create(ICBleProtocolVer.ICBleProtocolVerValriVelS2);
        connect();
    }

    @Override
    public void onStateChanged(ICBleState state) {
        if (heartbeatTimer != null) {
            heartbeatTimer.stop();
            heartbeatTimer = null;
        }

        if (historyTimer != null) {
            historyTimer.stop();
            historyTimer = null;
        }

        if (modeChangeTimer != null) {
            modeChangeTimer.stop();
            modeChangeTimer = null;
        }

        finishWork();
    }

    @Override
    public void onServicesDiscovered(List<String> services, Exception error) {
        if (error != null || services == null) {
            releaseConnection();
            return;
        }
        this.discoverCharacteristics("0000FFF0-0000-1000-8000-00805F9B34FB");
    }


    @Override
    public void onCharacteristicsDiscovered(String service, List<BleCharacteristic> characteristics, Exception error) {
        if (error != null) {
            releaseConnection();
            return;
        }
        if (service.equalsIgnoreCase("0000FFF0-0000-1000-8000-00805F9B34FB")) {
            for (BleCharacteristic item : characteristics) {
                if (item.uuid.equalsIgnoreCase("0000FFF2-0000-1000-8000-00805F9B34FB")) {
                    if ((item.properties & BleCharacteristicProperty.ICBleCharacteristicPropertyWriteWithoutResponse.getValue()) == 1) {
                        break;
                    }
                }
            }
            // Notification setup is chained. FFF1 is enabled first, its callback enables FFF3, and
            // that callback sends the time sync and requests skip data.
            this.setNotify(true, "0000FFF0-0000-1000-8000-00805F9B34FB", "0000FFF1-0000-1000-8000-00805F9B34FB");
        }
    }

    @Override
    public void onNotifyChanged(String serviceUUID, BleCharacteristic characteristic, Exception error) {
        super.onNotifyChanged(serviceUUID, characteristic, error);
        if (error != null) {
            releaseConnection();
        } else {
            if (characteristic.uuid.equalsIgnoreCase("0000FFF1-0000-1000-8000-00805F9B34FB")) {
                this.setNotify(true, "0000FFF0-0000-1000-8000-00805F9B34FB", "0000FFF3-0000-1000-8000-00805F9B34FB");
            } else {
                sendTimeSync();
                requestSkipData();
            }
        }
    }

    @Override
    public void handleUnsupportedSetting(Integer callbackId, SettingPublishCode code, Object payload) {
        // Settings fail until device info is complete, because writes before that point race the
        // setup sequence.
        if (!infoReady) {
            publishSettingResult(callbackId, ICSettingCallBackCode.ICSettingCallBackCodeFailed);
            return;
        }

        // User info is stored even for broadcast devices, although such devices then report the
        // setting as unsupported.
        if (code == SettingPublishCode.ICSettingPublishCodeSetUserInfo) {
            this.self.workerType = 1;
            this.self.userInfo = ((ICUserInfo) payload).clone();
        }

        if (this.self.deviceConfig.communicationType == ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            this.self.publishSettingResult(callbackId, ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
        } else {
            if (code == SettingPublishCode.ICSettingPublishCodeSetSkipMode) {

                Map data = (Map) payload;
                int type = (int) data.get("type");

                stillSince = 0;
                lastSkipCount = 0;
                if (modeChangeTimer != null) {
                    modeChangeTimer.stop();
                    modeChangeTimer = null;
                }
                // This one-shot timer clears awaitingHistory and modeChangePending after 1 s. That
                // limits how long the next finished session can be sent as history and how long a
                // reset can be detected.
                modeChangeTimer = RepeatTimer.create(1000, new RepeatTimer.TickListener() {
                    @Override
                    public void onTick() {
                        if (awaitingHistory) {
                            awaitingHistory = false;
                        }
                        if (modeChangePending) {
                            modeChangePending = false;
                        }
                        if (modeChangeTimer != null) {
                            modeChangeTimer.stop();
                            modeChangeTimer = null;
                        }
                    }
                });
                modeChangeTimer.start();
                // Type 0 carries a plain mode and setting. Any other type carries a full
                // ICSkipParam in "ext".
                if (type == 0) {
                    ICSkipMode mode = (ICSkipMode) data.get("mode");
                    int param = (int) data.get("setting");
                    awaitingHistory = true;
                    modeChangePending = true;
                    lastStabilizedElapsed = 0;
                    nextParam = new ICSkipParam();
                    nextParam.mode = mode;
                    nextParam.param = param;
                    interrupts = new ArrayList<>();
                    sendSkipStart(mode, param);
                } else {
                    ICSkipParam param = (ICSkipParam) data.get("ext");
                    // A missing ext fails the setting. The timer just started is stopped so it
                    // leaves no stale state.
                    if (param == null) {
                        if (modeChangeTimer != null) {
                            modeChangeTimer.stop();
                            modeChangeTimer = null;
                        }
                        publishSettingResult(callbackId, ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                        return;
                    }
                    lastStabilizedElapsed = 0;
                    nextParam = param;
                    awaitingHistory = true;
                    modeChangePending = true;
                    switch (nextParam.mode) {
                        case ICSkipModeFreedom:
                        case ICSkipModeCount:
                        case ICSkipModeTiming:
                            sendSkipStart(nextParam.mode, nextParam.param);
                            break;
                        case ICSkipModeInterruptTime:
                            sendInterruptSkip(nextParam.param, 0, nextParam.rest_time, nextParam.group);
                            break;
                        case ICSkipModeInterruptCount:
                            sendInterruptSkip(0, nextParam.param, nextParam.rest_time, nextParam.group);
                            break;
                    }
                }
                publishSettingResult(callbackId, ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            } else if (code == SettingPublishCode.ICSettingPublishCodeSetSkipStop) {
                sendSkipStop();
                // After a stop, a sync is sent so the rope returns its records.
                sendSkipSync();
                publishSettingResult(callbackId, ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            } else if (code == SettingPublishCode.ICSettingPublishCodeSetSkipPause) {
                sendSkipPause();
                publishSettingResult(callbackId, ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            } else if (code == SettingPublishCode.ICSettingPublishCodeSetSkipResume) {
                sendSkipResume();
                publishSettingResult(callbackId, ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            } else if (code == SettingPublishCode.ICSettingPublishCodeSetMaxHR) {
                Map data = (Map) payload;
                int hr = (int) data.get("hr");
                sendMaxHeartRate(hr);
                publishSettingResult(callbackId, ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            } else if (code == SettingPublishCode.ICSettingPublishCodeSetHR) {
                Map data = (Map) payload;
                int hr = (int) data.get("hr");
                sendHeartRate(hr);
                publishSettingResult(callbackId, ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            } else if (code == SettingPublishCode.ICSettingPublishCodeSetBPM) {
                Map data = (Map) payload;
                int bpm = (int) data.get("bpm");
                int type = (int) data.get("bpm_type");
                sendBpm(type, bpm);
                publishSettingResult(callbackId, ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            } else if (code == SettingPublishCode.ICSettingPublishCodeSetVolume) {
                Map data = (Map) payload;
                int volume = (int) data.get("volume");
                sendVolume(volume);
                publishSettingResult(callbackId, ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            } else if (code == SettingPublishCode.ICSettingPublishCodeSetSkipPlayFreq) {
                Map data = (Map) payload;
                int freq = (int) data.get("freq");
                sendSkipPlayFreq(freq);
                publishSettingResult(callbackId, ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            } else if (code == SettingPublishCode.ICSettingPublishCodeSetSkipSoundSetting) {
                ICSkipSoundSettingData data = (ICSkipSoundSettingData) payload;
                sendSoundSettings(data);
                publishSettingResult(callbackId, ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            } else {
                this.self.publishSettingResult(callbackId, ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
            }
        }
    }

    @Override
    public void onUserInfoChanged(ICUserInfo newUserInfo, ICUserInfo oldUserInfo) {
        super.onUserInfoChanged(newUserInfo, oldUserInfo);
        // Before device info is complete, changes are only stored. Setup sends the current user
        // info when the cmd 10 packet arrives.
        if (infoReady) {
            sendUserInfo();
        }
    }
}
