/*
 * Drives a device that reports skip counts, jump frequencies, battery and timing over BLE, either
 * through a GATT connection or by parsing broadcast advertisements, and turns its protocol packets
 * into data, history and battery upload events. onReady resets state and then either scans or
 * connects. A connection walks service discovery, reads the standard device information
 * characteristics one at a time, enables notifications on FFB2, and on the first successful notify
 * sends the user profile and announces the device. Incoming bytes from notifications or
 * manufacturer data pass through protocol.addData into handlePacket, which decodes records, drops
 * repeats using skipData and the last* fields, uploads events and acknowledges stored records.
 * Settings requests arrive in handleUnsupportedSetting and become encoded commands written in
 * chunks to FFB1.
 */
package app.valrivel;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData;
import cn.galvilio.icdevicemanager.model.data.ICSkipData;
import cn.galvilio.icdevicemanager.model.data.ICSkipFreqData;
import cn.galvilio.icdevicemanager.model.data.ICSkipSoundSettingData;
import cn.galvilio.icdevicemanager.model.device.ICSkipDeviceInfo;
import cn.galvilio.icdevicemanager.model.device.ICSkipParam;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import app.print.support.CommonUtils;
import app.print.support.IcLog;
import app.print.support.RepeatTimer;
import device.base.DeviceWorker;
import app.ble.BleConstants;
import app.ble.BleCharacteristic;
import app.ble.BleConnection;
import app.ble.CharacteristicProperties;
import app.event.SettingCodes;
import app.event.UploadEvents;

/**
 * State fields are public and shared by all the BLE callbacks below; onReady reinitialises most of
 * them, but deviceInfoSent, skipData, heartbeatTask and the lastSkipTime, lastElapsedTime and
 * lastHistoryTime fields keep their values across onReady calls.
 */
public class ValriVelDevice3 extends DeviceWorker {
    /**
     * Created in onReady for the ValriVel protocol version; it reassembles incoming bytes in
     * addData and encodes every outgoing command, so it is null until onReady has run.
     */
    public ICBleProtocol protocol;
    public Integer sequence;
    public boolean connected;
    public RepeatTimer heartbeatTask;
    /**
     * Set by the first successful notify; until then connection-mode settings are answered as
     * failed, and the flag also keeps onNotifyChanged's one-time setup from running twice.
     */
    public boolean settingsReady;
    /**
     * Last battery level uploaded; onReady sets it to -1 so the first battery value in any packet
     * differs and is uploaded, after which only changes produce a battery event.
     */
    public int battery;
    public boolean initialized;
    /**
     * Position of the next entry of deviceInfoUuids to read; it advances after each readValue, and
     * reaching deviceInfoUuids.size() ends the device information phase.
     */
    public int infoReadIndex;
    public boolean scanning;
    public ArrayList<Payload> dataList;
    /**
     * Record currently being built; a skip_count of -1 marks a fresh record so the first live
     * packet cannot match the repeat check. isStabilized true means it holds a finished result,
     * which makes the next 0xb0 packet start a new record.
     */
    public ICSkipData skipData;
    /**
     * The six standard device information characteristics, read strictly one after another in this
     * list's order by onCharacteristicsDiscovered and onDataRead.
     */
    public ArrayList<String> deviceInfoUuids;
    public ICSkipDeviceInfo deviceInfo;
    /**
     * Timestamp of the last stored record handled in the 0xa1, 0xa3, 0xa4 and 0xa5 paths; together
     * with lastElapsedTime it drops a record repeated with the same timestamp.
     */
    public int lastSkipTime = 0;
    public int lastElapsedTime = 0;
    /**
     * Timestamp of the last record passed to the filterOldData check, so a record repeated in that
     * mode is neither uploaded nor logged a second time.
     */
    public int lastHistoryTime = 0;
    /**
     * True when the configured device name is tmts; it moves repeat detection from lastSkipTime to
     * lastHistoryTime and turns on the minimum-timestamp check.
     */
    public boolean filterOldData = false;
    /**
     * Makes the 0xa0 branch send its device info event, with maxSkipCount filled in, only once for
     * this worker; onReady does not clear it.
     */
    public boolean deviceInfoSent = false;

    @Override
    public void disconnect() {
        // Broadcast mode has no link, so it only marks the worker disconnected, stops scanning and
        // finishes. Connected mode first turns notifications off on FFB2, then waits 150 ms before
        // super.disconnect so the two requests are not issued back to back.
        if (deviceConfig.communicationType == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            disconnected = true;
            stopScan();
            finishWork();
        } else {
            if (connectState == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected)
                setNotify(false, "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB2-0000-1000-8000-00805F9B34FB");

            try {
                Thread.sleep(150);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            super.disconnect();
        }
    }

    /**
     * Uses whole kilograms and integer long arithmetic: 600 s at 60.5 kg gives 60 * 12 = 720, 600
     * * 720 * 1000 / 3600 / 1000 = 120, so the value reaching truncateOneDecimal is already a
     * whole number. Zero or negative time or weight returns 0.
     */
    public final double calcCalories(long seconds, double weight) {
        if (seconds < 1 || weight <= 0) return 0;
        return CommonUtils.truncateOneDecimal(seconds * ((long) weight * 12) * 1000 / 3600 / 1000);
    }

    /**
     * Calories per hour of activity: 120 calories over 600 s gives 120 / 600 * 3600 = 720. Returns
     * 0 when there is no time or no calories, which also avoids dividing by zero.
     */
    public final double calcFatBurnEfficiency(long seconds, double calories) {
        if (seconds < 1 || calories <= 0) return 0;
        return CommonUtils.truncateOneDecimal(calories / seconds * 3600.);
    }

    /**
     * Puts the communication type in the high bits and the configured sub type in the low bits: a
     * connected device with sub type 2 gives 0x60 | 2 = 0x62, a broadcast one 0xE0 | 2 = 0xE2.
     * Every outgoing command carries this value as device_type.
     */
    public final int getDeviceType() {
        return self.deviceConfig.communicationType == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect ? (0x3 << 5) | self.deviceConfig.deviceSubType : (0x7 << 5) | self.deviceConfig.deviceSubType;
    }

    /**
     * Only perfect packets are decoded; error and verify-error packets are logged and others are
     * ignored. Each decoded record is dispatched on package_type: 0xa0 and 0xb0 update the live
     * record, 0xa3 and 0xa5 build separate history records, 0xa1 and 0xa4 finish the live record,
     * 0xb1 replaces it with a result, 0xa2 carries only battery, and any other type is skipped.
     * The characteristic argument is not read.
     */
    public final void handlePacket(ICBleProtocolPacketData packet, String characteristic) {
        if (packet.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusError) {
            IcLog.warn(device.getMacAddr(), "packet data error");
        } else if (packet.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect) {
            // One packet can decode to several records, each a map whose package_type selects the
            // branch; a return inside any branch leaves this method, so later records in the same
            // list are not handled.
            List<Map<String, Object>> parsed = protocol.decodeData(packet.data, 0);
            for (Map<String, Object> decoded : parsed) {
                Integer type = (Integer) decoded.get("package_type");
                IcLog.info(device.getMacAddr(), "decode data:%s", CommonUtils.listToJson(parsed));
                if (type == 0xa0) {
                    int mode = (Integer) decoded.get("mode");
                    int setting = (Integer) decoded.get("param");
                    int duration = (Integer) decoded.get("count_time");
                    int skipCount = (Integer) decoded.get("count");
                    int battery = (Integer) decoded.get("battery");
                    int calType = (Integer) decoded.get("type");

                    // maxSkipCount is optional in 0xa0 records; when it is absent or 0 the device
                    // info reports 9999.
                    int maxSkipCount = 0;
                    if (decoded.containsKey("maxSkipCount"))
                        maxSkipCount = (Integer) decoded.get("maxSkipCount");

                    // Only the first 0xa0 record sends device info, after maxSkipCount is stored
                    // on deviceInfo so the uploaded clone includes it.
                    if (!deviceInfoSent) {
                        deviceInfoSent = true;
                        int count = maxSkipCount != 0 ? maxSkipCount : 9999;
                        deviceInfo.maxSkipCount = count;
                        ICSkipDeviceInfo mdeviceInfo = deviceInfo.clone();
                        uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadDeviceInfo, mdeviceInfo);
                    }
                    // For calType 1 the record's realTime becomes the actual time used for
                    // actual_time, calories and efficiency; any other calType uses count_time for
                    // both elapsed and actual time.
                    int mduration = 0;
                    if (calType == 1) {
                        mduration = (Integer) decoded.get("realTime");
                    }

                    // In filterOldData mode lastSkipTime is kept at 0, so the same-timestamp check
                    // in the stored-record branches only matches a timestamp of 0 and
                    // lastHistoryTime does the repeat filtering instead.
                    if (lastSkipTime > 0 && filterOldData) {
                        lastSkipTime = 0;
                    }

                    if (this.battery != battery) {
                        this.battery = battery;
                        Map<String, Object> batteryMap = new HashMap<>();
                        batteryMap.put("battery", battery);
                        batteryMap.put("type", 4);
                        uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, batteryMap);
                    }

                    // The -1 count guarantees the repeat check below fails for the first packet of
                    // a new record.
                    if (skipData == null) {
                        skipData = new ICSkipData();
                        skipData.skip_count = -1;
                    }

                    ICConstant.ICSkipMode skipMode = ICConstant.ICSkipMode.ICSkipModeFreedom;
                    // Mode 0 stops all processing of this packet; any mode other than 0 to 3 keeps
                    // the Freedom default.
                    switch (mode) {
                        case 0:
                            return;
                        case 1:
                            skipMode = ICConstant.ICSkipMode.ICSkipModeFreedom;
                            break;
                        case 2:
                            skipMode = ICConstant.ICSkipMode.ICSkipModeTiming;
                            break;
                        case 3:
                            skipMode = ICConstant.ICSkipMode.ICSkipModeCount;
                            break;
                    }

                    // A packet whose count, count_time and mode all equal the current record is
                    // dropped without changing the record or uploading, so repeated live packets
                    // produce one event.
                    if (skipData.skip_count == skipCount &&
                            skipData.elapsed_time == duration &&
                            skipMode == skipData.mode) {
                        return;
                    }

                    skipData.mode = skipMode;
                    // Live records are stamped with the phone's current time in seconds, not a
                    // device time.
                    skipData.time = (int) (System.currentTimeMillis() / 1000L);
                    skipData.elapsed_time = duration;
                    skipData.actual_time = (calType == 1) ? mduration : duration;
                    skipData.skip_count = skipCount;
                    skipData.setting = setting;

                    // Calories are estimated locally from the actual time and the user's weight,
                    // but a calorie value sent by the device replaces the estimate, and efficiency
                    // is derived from whichever value is kept.
                    long actual = (calType == 1) ? (long) mduration : (long) duration;
                    double calories = calcCalories(actual, self.userInfo.weight);
                    if (decoded.containsKey("calorie")) {
                        calories = (Double) decoded.get("calorie");
                    }
                    skipData.calories_burned = calories;
                    skipData.fat_burn_efficiency = calcFatBurnEfficiency(actual, calories);
                    skipData.isStabilized = false;
                    // A clone is uploaded while skipData itself stays in place as the reference
                    // for the next repeat check.
                    uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, skipData.clone());
                } else if (type != 0xa1 && type != 0xa4) {
                    if (type == 0xa3 || type == 0xa5) {
                        // The mode field of these records is held in maxSkip and only used to pick
                        // the record's mode; values outside 1 to 3 leave the mode unset.
                        int maxSkip = (Integer) decoded.get("mode");
                        int setting = (Integer) decoded.get("setting");
                        int duration = (Integer) decoded.get("jumptime");
                        int timestamp = (Integer) decoded.get("time");
                        int skipCount = (Integer) decoded.get("jump");
                        int avg = (Integer) decoded.get("avg");
                        int fast = (Integer) decoded.get("fast");
                        int freqsCount = (Integer) decoded.get("freqsCount");
                        int mostJump = (Integer) decoded.get("mostJump");
                        // Flat list read in pairs below; for example [30, 80, 25, 70] gives two
                        // frequency entries, 30 with 80 skips and 25 with 70 skips.
                        List<Integer> hdata = (List<Integer>) decoded.get("durations");
                        int mduration = 0;
                        if (type == 0xa5) {
                            mduration = (Integer) decoded.get("realTime");
                        }

                        if (lastSkipTime > 0 && filterOldData) {
                            lastSkipTime = 0;
                        }
                        // A record with the same timestamp as the previous one is dropped, and not
                        // acknowledged, only when the previous duration was over 2; with a
                        // previous duration of 2 or less it is processed again.
                        if (lastSkipTime == timestamp && lastElapsedTime > 2) {
                            return;
                        }
                        // History records use their own object, so the live skipData record is
                        // left untouched by this branch.
                        ICSkipData sd = new ICSkipData();
                        sd.time = timestamp;
                        sd.isStabilized = true;
                        lastSkipTime = timestamp;
                        lastElapsedTime = duration;

                        switch (maxSkip) {
                            case 1:
                                sd.mode = ICConstant.ICSkipMode.ICSkipModeFreedom;
                                break;
                            case 2:
                                sd.mode = ICConstant.ICSkipMode.ICSkipModeTiming;
                                break;
                            case 3:
                                sd.mode = ICConstant.ICSkipMode.ICSkipModeCount;
                                break;
                        }

                        // durations come as (duration, skip count) pairs
                        List<ICSkipFreqData> freqs = new ArrayList<>();
                        // The loop steps by two, reading a duration at i and its skip count at i +
                        // 1.
                        for (int i = 0; i < hdata.size(); i += 2) {
                            ICSkipFreqData d = new ICSkipFreqData();
                            d.duration = hdata.get(i);
                            d.skip_count = hdata.get(i + 1);
                            freqs.add(d);
                        }
                        sd.freq_count = freqsCount;
                        sd.most_jump = mostJump;
                        sd.freqs = freqs;
                        sd.avg_freq = avg;
                        sd.fastest_freq = fast;
                        sd.elapsed_time = duration;
                        sd.actual_time = (type == 0xa5) ? mduration : duration;
                        sd.skip_count = skipCount;
                        sd.setting = setting;

                        long actual = (type == 0xa5) ? (long) mduration : (long) duration;
                        double calories = calcCalories(actual, self.userInfo.weight);
                        if (decoded.containsKey("calorie")) {
                            calories = (Double) decoded.get("calorie");
                        }
                        sd.calories_burned = calories;
                        sd.fat_burn_efficiency = calcFatBurnEfficiency(actual, calories);
                        // In filterOldData mode a timestamp is handled once: a record below the
                        // floor is only logged, a newer one is uploaded, and either way
                        // lastHistoryTime is updated so a repeat of it is ignored.
                        if (filterOldData) {
                            if (lastHistoryTime != timestamp) {
                                // records with an implausibly old timestamp are skipped
                                if (timestamp < 978279517) {
                                    IcLog.info(device.macAddr, "filter");
                                } else {
                                    uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadHistoryData, sd.clone());
                                }
                                lastHistoryTime = timestamp;
                            }
                        } else {
                            uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadHistoryData, sd.clone());
                        }
                        // The device is acknowledged with the record's own package type, including
                        // when the record was filtered or already seen through lastHistoryTime.
                        sendCommand(type);
                    } else if (type == 0xb0) {
                        int mode = (Integer) decoded.get("mode");
                        int setting = (Integer) decoded.get("param");
                        int duration = (Integer) decoded.get("count_time");
                        int skipCount = (Integer) decoded.get("count");
                        int battery = (Integer) decoded.get("battery");
                        int calType = (Integer) decoded.get("type");
                        int mduration = (Integer) decoded.get("realTime");

                        if (this.battery != battery) {
                            this.battery = battery;
                            Map<String, Object> batteryMap = new HashMap<>();
                            batteryMap.put("battery", battery);
                            batteryMap.put("type", 4);
                            uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, batteryMap);
                        }

                        // A finished (stabilized) record is discarded so this live packet starts a
                        // new record with the -1 count.
                        if (skipData != null) {
                            if (skipData.isStabilized) {
                                skipData = null;
                            }
                        }

                        if (skipData == null) {
                            skipData = new ICSkipData();
                            skipData.skip_count = -1;
                        }

                        ICConstant.ICSkipMode skipMode = ICConstant.ICSkipMode.ICSkipModeFreedom;
                        switch (mode) {
                            case 0:
                                return;
                            case 1:
                                skipMode = ICConstant.ICSkipMode.ICSkipModeFreedom;
                                break;
                            case 2:
                                skipMode = ICConstant.ICSkipMode.ICSkipModeTiming;
                                break;
                            case 3:
                                skipMode = ICConstant.ICSkipMode.ICSkipModeCount;
                                break;
                        }

                        // Same repeat rule as 0xa0: identical count, count_time and mode means no
                        // change and no upload.
                        if (skipData.skip_count == skipCount &&
                                skipData.elapsed_time == duration &&
                                skipMode == skipData.mode) {
                            return;
                        }

                        skipData.mode = skipMode;
                        skipData.time = (int) (System.currentTimeMillis() / 1000L);
                        skipData.elapsed_time = duration;
                        skipData.actual_time = mduration;
                        skipData.skip_count = skipCount;
                        skipData.setting = setting;
                        // Calories here come only from the local estimate over realTime; a device
                        // calorie value is not read in this branch.
                        skipData.calories_burned = calcCalories(mduration, self.userInfo.weight);
                        skipData.fat_burn_efficiency = calcFatBurnEfficiency(mduration, skipData.calories_burned);
                        skipData.isStabilized = false;
                        uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, skipData.clone());
                    } else if (type == 0xb1) {
                        int mode = (Integer) decoded.get("mode");
                        int setting = (Integer) decoded.get("setting");
                        int duration = (Integer) decoded.get("jumptime");
                        long time = CommonUtils.currentTimeSeconds();
                        int skipCount = (Integer) decoded.get("jump");
                        int avg = (Integer) decoded.get("avg");
                        int fast = (Integer) decoded.get("fast");
                        List<Integer> hdata = new ArrayList<>();
                        int mduration = (Integer) decoded.get("realTime");

                        ICConstant.ICSkipMode skipMode = ICConstant.ICSkipMode.ICSkipModeFreedom;
                        switch (mode) {
                            case 0:
                                return;
                            case 1:
                                skipMode = ICConstant.ICSkipMode.ICSkipModeFreedom;
                                break;
                            case 2:
                                skipMode = ICConstant.ICSkipMode.ICSkipModeTiming;
                                break;
                            case 3:
                                skipMode = ICConstant.ICSkipMode.ICSkipModeCount;
                                break;
                        }

                        // The result is dropped only when it matches a record that is already
                        // stabilized, so the first result after live 0xb0 updates is always
                        // uploaded.
                        if (skipData != null &&
                                skipData.skip_count == skipCount &&
                                skipData.elapsed_time == duration &&
                                skipMode == skipData.mode &&
                                skipData.isStabilized) {
                            IcLog.info(device.macAddr, "filter");
                            return;
                        }

                        // A new object replaces skipData with an empty frequency list and zero
                        // frequency counters; it is marked stabilized so the next 0xb0 packet
                        // starts a fresh record.
                        skipData = new ICSkipData();
                        skipData.time = (int) time - duration;
                        skipData.freq_count = 0;
                        skipData.most_jump = 0;
                        skipData.mode = skipMode;
                        List<ICSkipFreqData> freqs = new ArrayList<>();
                        skipData.isStabilized = true;
                        skipData.freqs = freqs;
                        skipData.avg_freq = avg;
                        skipData.fastest_freq = fast;
                        skipData.elapsed_time = duration;
                        skipData.actual_time = mduration;
                        skipData.skip_count = skipCount;
                        skipData.setting = setting;
                        skipData.calories_burned = calcCalories(mduration, self.userInfo.weight);
                        skipData.fat_burn_efficiency = calcFatBurnEfficiency(mduration, skipData.calories_burned);
                        uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, skipData.clone());
                    } else if (type == 0xa2) {
                        int battery = (Integer) decoded.get("battery");
                        if (this.battery != battery) {
                            this.battery = battery;
                            Map<String, Object> batteryMap = new HashMap<>();
                            batteryMap.put("battery", battery);
                            batteryMap.put("type", 4);
                            uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, batteryMap);
                        }
                    }
                } else {
                    // Types 0xa1 and 0xa4 complete the current record in place, or a new one if
                    // none exists, filling in timing, frequency pairs and calories; 0xa4 adds
                    // realTime as the actual time.
                    int mode = (Integer) decoded.get("mode");
                    int setting = (Integer) decoded.get("setting");
                    int duration = (Integer) decoded.get("jumptime");
                    int timestamp = (Integer) decoded.get("time");
                    int skipCount = (Integer) decoded.get("jump");
                    int avg = (Integer) decoded.get("avg");
                    int fast = (Integer) decoded.get("fast");
                    int freqsCount = (Integer) decoded.get("freqsCount");
                    int mostJump = (Integer) decoded.get("mostJump");
                    List<Integer> hdata = (List<Integer>) decoded.get("durations");
                    int mduration = 0;
                    if (type == 0xa4) {
                        mduration = (Integer) decoded.get("realTime");
                    }

                    if (lastSkipTime > 0 && filterOldData) {
                        lastSkipTime = 0;
                    }
                    // Same repeat rule as the history branch: same timestamp as the last stored
                    // record with a previous duration over 2 drops the record without an
                    // acknowledgement.
                    if (lastSkipTime == timestamp && lastElapsedTime > 2) {
                        return;
                    }
                    // A record created here has no -1 count marker, but it is cleared after the
                    // upload below anyway.
                    if (skipData == null) {
                        skipData = new ICSkipData();
                    }

                    skipData.time = timestamp;
                    skipData.isStabilized = true;
                    lastSkipTime = timestamp;
                    lastElapsedTime = duration;
                    skipData.freq_count = freqsCount;
                    skipData.most_jump = mostJump;

                    switch (mode) {
                        case 1:
                            skipData.mode = ICConstant.ICSkipMode.ICSkipModeFreedom;
                            break;
                        case 2:
                            skipData.mode = ICConstant.ICSkipMode.ICSkipModeTiming;
                            break;
                        case 3:
                            skipData.mode = ICConstant.ICSkipMode.ICSkipModeCount;
                            break;
                    }

                    // durations come as (duration, skip count) pairs
                    List<ICSkipFreqData> freqs = new ArrayList<>();
                    for (int i = 0; i < hdata.size(); i += 2) {
                        ICSkipFreqData d = new ICSkipFreqData();
                        d.duration = hdata.get(i);
                        d.skip_count = hdata.get(i + 1);
                        freqs.add(d);
                    }
                    skipData.freqs = freqs;
                    skipData.avg_freq = avg;
                    skipData.fastest_freq = fast;
                    skipData.elapsed_time = duration;
                    skipData.actual_time = (type == 0xa4) ? mduration : duration;
                    skipData.skip_count = skipCount;
                    skipData.setting = setting;

                    long actual = (type == 0xa4) ? (long) mduration : (long) duration;
                    double calories = calcCalories(actual, self.userInfo.weight);
                    if (decoded.containsKey("calorie")) {
                        calories = (Double) decoded.get("calorie");
                    }
                    skipData.calories_burned = calories;
                    skipData.fat_burn_efficiency = calcFatBurnEfficiency(actual, calories);

                    // Same timestamp filter as the history branch, but these records are uploaded
                    // as data events rather than history.
                    if (filterOldData) {
                        if (lastHistoryTime != timestamp) {
                            // records with an implausibly old timestamp are skipped
                            if (timestamp < 978279517) {
                                IcLog.info(device.macAddr, "filter");
                            } else {
                                uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, skipData.clone());
                            }
                            lastHistoryTime = timestamp;
                        }
                    } else {
                        uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, skipData.clone());
                    }
                    // Clearing skipData makes the next 0xa0 or 0xb0 packet start a new record
                    // before the acknowledgement is sent.
                    skipData = null;
                    sendCommand(type);
                }
            }

            // An empty decode result is logged with the raw bytes in hex.
            if (parsed.size() == 0) {
                IcLog.warn(device.getMacAddr(), "decode failed:%s", CommonUtils.toHexString(packet.data));
            }
        } else if (packet.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusImperfect) {

        } else if (packet.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusVerifyError) {
            IcLog.warn(device.getMacAddr(), "verify data error");
        }
    }

    /**
     * Uses the same 0xc2 command as sendCommand, told apart by type 1 and no cmd field.
     */
    public final void sendStopCommand() {
        HashMap<String, Object> sett = new HashMap<String, Object>();
        sett.put("device_type", getDeviceType());
        sett.put("type", 0x01);
        List<byte[]> tmp;
        tmp =  protocol.encodeData(sett, 0xc2);

        if (tmp != null && tmp.size() > 0) {
            for (byte[] bytes : tmp) {
                // Encoded data may span several chunks; each is written with response to FFB1,
                // with a 150 ms pause between writes that blocks the calling thread.
                writeValue(bytes, "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB1-0000-1000-8000-00805F9B34FB", BleConstants.WriteType.ICBlePWriteDataTypeWriteWithResponse);
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public final void sendSkipMode(int mode, int setting) {
        // Sends the mode, its parameter, the phone time in seconds, the UTC offset and the user
        // profile in one 0xc0 command; sendSkipMode(0, 0) is used to push time and profile without
        // choosing a mode.
        int time = (int) (System.currentTimeMillis() / 1000L);
        TimeZone tz = TimeZone.getDefault();
        // Standard-time offset in seconds, so UTC+8 gives 28800; getRawOffset leaves daylight
        // saving out.
        int timezone = tz.getRawOffset() / 1000;
        int weight;
        // Weight is sent in tenths of a kilogram and capped: 65.4 kg becomes 654, anything over
        // 320 kg becomes 3200.
        if (userInfo.weight > 320) {
            weight = 3200;
        } else {
            weight = (int) (userInfo.weight * 10);
        }
        HashMap<String, Object> sett = new HashMap<String, Object>();
        sett.put("device_type", getDeviceType());
        sett.put("time", time);
        sett.put("mode", mode);
        sett.put("param", setting);
        sett.put("utc_offset", timezone);
        sett.put("height", userInfo.height);
        sett.put("age", userInfo.age);
        sett.put("weight", weight);
        // The sex field is 1 only for the enum constant with ordinal 1; every other value is sent
        // as 0.
        sett.put("sex", userInfo.sex.ordinal() == 1 ? 1 : 0);

        List<byte[]> tmp;
        tmp = protocol.encodeData(sett, 0xc0);

        if (tmp != null && tmp.size() > 0) {
            for (byte[] bytes : tmp) {
                writeValue(bytes, "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB1-0000-1000-8000-00805F9B34FB", BleConstants.WriteType.ICBlePWriteDataTypeWriteWithResponse);
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The colour maps are passed to the encoder as given, and the light mode is sent as its enum
     * ordinal in a 0xc5 command.
     */
    public final void sendLightSettings(List<HashMap<String, Integer>> colorList, int mode) {
        HashMap<String, Object> sett = new HashMap<String, Object>();
        sett.put("device_type", getDeviceType());
        sett.put("colors", colorList);
        sett.put("mode", mode);
        List<byte[]> tmp;
        tmp = protocol.encodeData(sett, 0xc5);

        if (tmp != null && tmp.size() > 0) {
            for (byte[] bytes : tmp) {
                writeValue(bytes, "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB1-0000-1000-8000-00805F9B34FB", BleConstants.WriteType.ICBlePWriteDataTypeWriteWithResponse);
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Booleans are encoded as 2 for on and 1 for off, and the sound type and mode as enum
     * ordinals, in a 0xc6 command.
     */
    public void sendSoundSetting(ICSkipSoundSettingData settingData) {
        HashMap<String, Object> sett = new HashMap<String, Object>();
        sett.put("device_type", getDeviceType());
        sett.put("sound_enable", settingData.soundOn ? 2 : 1);
        sett.put("sound_type", settingData.soundType.ordinal());
        sett.put("sound_vol", settingData.soundVolume);
        sett.put("win_enable", settingData.fullScoreOn ? 2 : 1);
        sett.put("win_bpm", settingData.fullScoreBPM);
        sett.put("sound_mode", settingData.soundMode.ordinal());
        sett.put("sound_value", settingData.modeParam);
        sett.put("sound_flag", settingData.isAutoStop ? 2 : 1);
        List<byte[]> tmp;
        tmp = protocol.encodeData(sett, 0xc6);

        if (tmp != null && tmp.size() > 0) {
            for (byte[] bytes : tmp) {
                writeValue(bytes, "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB1-0000-1000-8000-00805F9B34FB", BleConstants.WriteType.ICBlePWriteDataTypeWriteWithResponse);
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Acknowledges a stored record by echoing its package type in cmd, with type 0, so the device
     * can move on; handlePacket calls it after 0xa1, 0xa3, 0xa4 and 0xa5 records.
     */
    public final void sendCommand(int ack) {
        HashMap<String, Object> sett = new HashMap<String, Object>();
        sett.put("device_type", getDeviceType());
        sett.put("type", 0x00);
        sett.put("cmd", ack);
        List<byte[]> tmp;
        tmp =  protocol.encodeData(sett, 0xc2);

        if (tmp != null && tmp.size() > 0) {
            for (byte[] bytes : tmp) {
                writeValue(bytes, "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB1-0000-1000-8000-00805F9B34FB", BleConstants.WriteType.ICBlePWriteDataTypeWriteWithResponse);
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void close() {
        // The heartbeat timer is stopped and dropped before the base close, the same cleanup done
        // on a disconnect in onConnectChanged.
        if (heartbeatTask != null) {
            heartbeatTask.stop();
            heartbeatTask = null;
        }
        super.close();
    }

    @Override
    public void onReady() {
        // Reset before connecting so settings fail and the notify setup runs again for this
        // session.
        settingsReady = false;
        // Name match ignores case, so TMTS and tmts both turn filtering on.
        filterOldData = deviceConfig.name.equalsIgnoreCase("tmts");
        deviceInfoUuids = new ArrayList<String>();
        deviceInfoUuids.add("00002a23-0000-1000-8000-00805f9b34fb");
        deviceInfoUuids.add("00002a24-0000-1000-8000-00805f9b34fb");
        deviceInfoUuids.add("00002a28-0000-1000-8000-00805f9b34fb");
        deviceInfoUuids.add("00002a26-0000-1000-8000-00805f9b34fb");
        deviceInfoUuids.add("00002a27-0000-1000-8000-00805f9b34fb");
        deviceInfoUuids.add("00002a29-0000-1000-8000-00805f9b34fb");
        infoReadIndex = 0;
        deviceInfo = new ICSkipDeviceInfo();
        connected = false;
        initialized = false;
        scanning = false;
        dataList = new ArrayList<Payload>();
        sequence = 0;
        battery = -1;
        // The protocol object is recreated here, so bytes buffered before onReady are discarded.
        protocol = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerValriVel);

        // Broadcast devices have no link, so connected is reported at once and data then arrives
        // through onScanDevice; connection mode reports connected later, from onNotifyChanged.
        if (self.deviceConfig.communicationType == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeConnected, null);
            startScan();
        } else {
            connect();
        }
    }

    @Override
    public void onStateChanged(ICConstant.ICBleState newState) {
        finishWork();
    }

    @Override
    public void handleUnsupportedSetting(Integer i, SettingCodes.SettingPublishCode code, Object data) {
        // On a connection, settings fail until the first notify succeeds. Once it has, user info is
        // stored before any other check, so it is kept even when the reply is unsupported.
        if (!settingsReady && self.deviceConfig.communicationType != ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            publishSettingResult(i, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
            return;
        }
        if (code == SettingCodes.SettingPublishCode.ICSettingPublishCodeSetUserInfo) {
            self.workerType = 1;
            self.userInfo = ((ICUserInfo) data).clone();
        }

        // Broadcast devices cannot receive commands, so every setting other than the stored user
        // info is answered as not supported.
        if (self.deviceConfig.communicationType == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast)
            self.publishSettingResult(i, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
        else if (code == SettingCodes.SettingPublishCode.ICSettingPublishCodeSetSkipMode) {
            Map<String, Object> map = (Map<String, Object>) data;
            int type = (Integer) map.get("type");
            // Type 0 carries the mode and its setting directly; any other type expects an
            // ICSkipParam under ext, and a missing one fails without writing anything. The enum
            // ordinal plus one is sent, so ordinal 0 becomes 1.
            if (type == 0) {
                ICConstant.ICSkipMode mode = (ICConstant.ICSkipMode) map.get("mode");
                int modeParamFreedom = (Integer) map.get("setting");
                sendSkipMode(mode.ordinal() + 1, modeParamFreedom);
            } else {
                ICSkipParam param = (ICSkipParam) map.get("ext");
                if (param == null) {
                    publishSettingResult(i, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                    return;
                }
                sendSkipMode(param.mode.ordinal() + 1, param.param);
            }
            // Success is reported once the command has been written, without waiting for any reply
            // from the device.
            publishSettingResult(i, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (code == SettingCodes.SettingPublishCode.ICSettingPublishCodeSetSkipLightSetting) {
            HashMap<String, Object> map = (HashMap<String, Object>) data;
            List<HashMap<String, Integer>> colors = (List<HashMap<String, Integer>>) map.get("colors");
            ICConstant.ICSkipLightMode colorMode = (ICConstant.ICSkipLightMode) map.get("mode");
            sendLightSettings(colors, colorMode.ordinal());
            publishSettingResult(i, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (code == SettingCodes.SettingPublishCode.ICSettingPublishCodeSetSkipStop) {
            sendStopCommand();
            publishSettingResult(i, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (code == SettingCodes.SettingPublishCode.ICSettingPublishCodeSetSkipSoundSetting) {
            // Sound settings are sent only when the configured sub type is 2.
            if (deviceConfig.subType != 2) {
                self.publishSettingResult(i, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
            } else {
                ICSkipSoundSettingData settingData = (ICSkipSoundSettingData) data;
                sendSoundSetting(settingData);
                publishSettingResult(i, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            }
        } else {
            self.publishSettingResult(i, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
        }
    }

    @Override
    public void onNotifyChanged(String s, BleCharacteristic characteristic, Exception e) {
        // A notify error releases the connection. On success the setup below runs once per
        // session, guarded by settingsReady: it sends time and user profile, then reports
        // connected and uploads the device info read during discovery.
        super.onNotifyChanged(s, characteristic, e);
        if (e != null) {
            releaseConnection();
            return;
        }
        if (settingsReady) return;
        sendSkipMode(0, 0);
        settingsReady = true;
        uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeConnected, null);
        uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadDeviceInfo, deviceInfo.clone());
    }

    @Override
    public void onUserInfoChanged(ICUserInfo newUser, ICUserInfo oldUser) {
        // Re-sends time and user profile with mode 0; sendSkipMode reads userInfo, which
        // handleUnsupportedSetting replaces on a user info setting.
        sendSkipMode(0, 0);
    }

    @Override
    public void onConnectChanged(ICConstant.ICDeviceConnectState newState, Exception e) {
        // A new connection starts discovery, which leads through onServicesDiscovered,
        // onCharacteristicsDiscovered and onDataRead to notifications. Any other state stops the
        // heartbeat, finishes the worker and reports the disconnect.
        if (newState == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
            discoverServices();
        } else {
            if (heartbeatTask != null) {
                heartbeatTask.stop();
                heartbeatTask = null;
            }
            connected = false;
            finishWork();
            uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeDisConnected, null);
        }
    }

    @Override
    public void onDataRead(byte[] value, String s, BleCharacteristic characteristic, Exception e) {
        // Device information reads are chained: each result is stored, then the next UUID is read
        // until the list is exhausted, after which the FFB0 service is discovered.
        if (s.equalsIgnoreCase("0000180a-0000-1000-8000-00805f9b34fb")) {
            // For 2a23 the stored value is the connection's MAC address, not the bytes read.
            if (characteristic.uuid.equalsIgnoreCase("00002a23-0000-1000-8000-00805f9b34fb"))
                deviceInfo.mac = device.macAddr;
            else if (characteristic.uuid.equalsIgnoreCase("00002a24-0000-1000-8000-00805f9b34fb"))
                deviceInfo.model = CommonUtils.bytesToCString(value);
            else if (characteristic.uuid.equalsIgnoreCase("00002a26-0000-1000-8000-00805f9b34fb"))
                deviceInfo.firmwareVer = CommonUtils.bytesToCString(value);
            else if (characteristic.uuid.equalsIgnoreCase("00002a28-0000-1000-8000-00805f9b34fb"))
                deviceInfo.softwareVer = CommonUtils.bytesToCString(value);
            else if (characteristic.uuid.equalsIgnoreCase("00002a27-0000-1000-8000-00805f9b34fb"))
                deviceInfo.hardwareVer = CommonUtils.bytesToCString(value);
            else if (characteristic.uuid.equalsIgnoreCase("00002a29-0000-1000-8000-00805f9b34fb"))
                deviceInfo.manufactureName = CommonUtils.bytesToCString(value);

            // Six reads: the read for index 5 leaves infoReadIndex at 6, so when its result
            // arrives 6 equals the list size and discovery moves on to FFB0.
            if (infoReadIndex == deviceInfoUuids.size()) {
                discoverCharacteristics("0000FFB0-0000-1000-8000-00805F9B34FB");
            } else {
                readValue("0000180a-0000-1000-8000-00805f9b34fb", deviceInfoUuids.get(infoReadIndex));
                infoReadIndex += 1;
            }
        } else if (s.equalsIgnoreCase("0000FFB0-0000-1000-8000-00805F9B34FB")) {
            // Data notifications also arrive through this callback; bytes are fed to the protocol
            // buffer and the returned packet status decides what handlePacket does.
            ICBleProtocolPacketData packet = protocol.addData(value);
            handlePacket(packet, characteristic.uuid);

        }
    }

    @Override
    public void onCharacteristicsDiscovered(String uuid, List<BleCharacteristic> list, Exception e) {
        // Any discovery error releases the connection, ending the chain before notifications are
        // enabled.
        if (e != null) {
            releaseConnection();
            return;
        }
        if (uuid.equalsIgnoreCase("0000180a-0000-1000-8000-00805f9b34fb")) {
            // Starts the chained reads with the first UUID; later reads are issued from
            // onDataRead.
            readValue("0000180a-0000-1000-8000-00805f9b34fb", deviceInfoUuids.get(infoReadIndex));
            infoReadIndex += 1;
        } else if (uuid.equalsIgnoreCase("0000FFB0-0000-1000-8000-00805F9B34FB")) {
            for (BleCharacteristic characteristic : list) {
                if (characteristic.uuid.equalsIgnoreCase("0000FFB1-0000-1000-8000-00805F9B34FB")) {
                    if ((characteristic.properties & CharacteristicProperties.BleCharacteristicProperty.ICBleCharacteristicPropertyWriteWithoutResponse.getValue()) == 1) {
                        break;
                    }
                }
            }
            // Notifications on FFB2 are enabled after the FFB0 characteristics are found; the
            // resulting onNotifyChanged completes setup.
            setNotify(true, "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB2-0000-1000-8000-00805F9B34FB");
        }
    }

    @Override
    public void onServicesDiscovered(List<String> list, Exception e) {
        // When the device information service is missing, discovery goes straight to FFB0 and
        // deviceInfo is uploaded with only its default fields.
        if (e != null || list == null) {
            releaseConnection();
            return;
        }
        if (list.contains("0000180a-0000-1000-8000-00805f9b34fb")) {
            discoverCharacteristics("0000180a-0000-1000-8000-00805f9b34fb");
        } else {
            discoverCharacteristics("0000FFB0-0000-1000-8000-00805F9B34FB");
        }
    }

    @Override
    public void onScanDevice(BleConnection bleConnection) {
        // Broadcast data is taken from the manufacturer data and goes through the same protocol
        // buffer and handlePacket as notifications; advertisements without manufacturer data are
        // ignored.
        if (bleConnection.manufacturerData != null) {
            ICBleProtocolPacketData packet = protocol.addData(bleConnection.manufacturerData);
            handlePacket(packet, "BROAD");

        }
    }

    public void onDataWritten(String s, BleCharacteristic characteristic, Exception e) {

    }
}
