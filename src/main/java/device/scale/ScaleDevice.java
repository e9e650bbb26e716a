/*
 * Drives a body scale over BLE, either through a GATT connection or by reading manufacturer data
 * from scan results, and turns the scale's decoded packets into weight, balance, impedance,
 * temperature and history events passed to uploadEvent. onReady resets the measurement flags and
 * creates the protocol object, then either starts scanning or connects. A connection goes through
 * service and characteristic discovery, enables notifications, writes the user's unit and the
 * clock, and only then sets ready. The notify path and the scan path feed bytes into the same
 * protocol object and then into handlePacket, which shares the measuring and uploaded flags and
 * the weightData, lastWeight and centerData objects with the upload helpers. A changing weight is
 * sent repeatedly as unstabilized, and one stabilized result follows, sent by a restartable timer,
 * by the first balance packet or by an impedance packet.
 */
package device.scale;

import device.base.DeviceWorker;
import app.ble.BleCharacteristic;
import app.ble.BleConnection;
import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData;
import cn.galvilio.icdevicemanager.model.data.ICWeightCenterData;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.data.ICWeightHistoryData;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import app.event.SettingCodes;
import app.ble.BleConstants;
import app.event.UploadEvents;
import app.print.support.CommonUtils;
import app.print.support.IcLog;
import app.print.support.RepeatTimer;
import app.print.support.WeightCalculator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Relies on DeviceWorker for connect, scan, write, notify and uploadEvent. All state below is
 * public fields changed from the callbacks and from the timer's tick, and this class does no
 * locking of its own.
 */
public class ScaleDevice extends DeviceWorker {
    /**
     * Last value from a temperature packet, copied into each final weight result; onReady sets it
     * back to 0.
     */
    public double temperature;
    /**
     * Set from the supportPh flag of the first non-zero-state weight packet of a measurement;
     * onReady clears it.
     */
    public boolean supportPh;
    /**
     * True only after the connected path has enabled notifications and issued the unit and time
     * writes, and settings are refused while it is false. In broadcast mode nothing in this class
     * sets it, so settings there always get the failed code.
     */
    public boolean ready;
    /**
     * The pending final-upload timer from scheduleUpload, or null when none is pending; every
     * place that stops it also sets it to null.
     */
    public RepeatTimer timeoutTask;
    /**
     * Created again in each onReady. One instance both assembles incoming bytes through addData
     * and encodes outgoing commands, so it must exist before any write or packet.
     */
    public ICBleProtocol protocol;
    /**
     * The measurement in progress. It is created on the first weight packet and set to null after
     * its final result is uploaded, so null here means there is nothing to finish and nothing to
     * attach impedance or temperature to.
     */
    public ICWeightData weightData;
    /**
     * Refers to the same object as weightData, not a copy, from the first non-zero-state packet
     * on. Balance packets use it as the total to split into left and right. Only a zero-state
     * packet clears it, so it stays set after weightData becomes null.
     */
    public ICWeightData lastWeight;
    /**
     * Balance values being built, and null blocks all live balance updates. A new empty object is
     * created after each final weight upload, and the stabilized balance branches set it back to
     * null once they have sent it.
     */
    public ICWeightCenterData centerData;
    /**
     * Within this class it is only written in onReady.
     */
    public boolean initialized;
    /**
     * True from the first non-zero-state weight packet until a zero-state packet or a disconnect.
     */
    public boolean measuring;
    /**
     * Keeps the final result from going out twice. The timer tick, finishMeasurement and the
     * impedance packet set it; a zero-state packet and onReady clear it.
     */
    public boolean uploaded;

    @Override
    public void disconnect() {
        if (deviceConfig.communicationType == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            this.disconnected = true;
            stopScan();
            finishWork();
        } else {
            super.disconnect();
        }
    }

    @Override
    public void onStateChanged(ICConstant.ICBleState state) {
        this.finishWork();
    }

    @Override
    public void onConnectChanged(ICConstant.ICDeviceConnectState connectState, Exception exception) {
        if (connectState == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
            this.discoverServices();
            return;
        }
        if (this.timeoutTask != null) {
            this.timeoutTask.stop();
            this.timeoutTask = null;
        }
        this.measuring = false;
        this.finishWork();
        this.uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeDisConnected, null);
    }

    // Splits a weight in pounds into whole stones and the remaining pounds.
    public final List splitStones(double weightLb) {
        // The int cast truncates toward zero. For example, 30 lb gives 2 stones and 30 - 28 = 2.0
        // lb, and -5 lb gives 0 stones and -5.0 lb.
        int stones = (int) (weightLb / 14);
        // Autoboxing leaves an Integer at index 0 and a Double at index 1, which are the types the
        // callers cast to.
        ArrayList arr = new ArrayList();
        arr.add(stones);
        arr.add(weightLb - stones * 14);
        return arr;
    }

    /**
     * Arms a one-shot final upload of a snapshot of weightData. It returns false and does nothing
     * once the result was already sent. Each call cancels the previous timer first, so a stream of
     * calls keeps pushing the upload back and only the last snapshot is sent. weightData and
     * userInfo must be non-null.
     */
    public boolean scheduleUpload() {
        if (this.uploaded) {
            return false;
        }
        this.cancelTimeout();
        // The clone is taken now, so changes made to weightData after this call do not reach this
        // upload.
        ICWeightData data = this.weightData.clone();
        data.isStabilized = true;
        data.temperature = this.temperature;
        Integer height = this.userInfo.height;
        // BMI uses weight_kg narrowed to float together with the user's height.
        data.bmi = WeightCalculator.calculateBmi((float) this.weightData.weight_kg, height);
        // Time is kept in whole seconds since the epoch.
        data.time = System.currentTimeMillis() / 1000;
        // The tick stops and clears the timer before uploading, so it fires once. It then marks
        // the result uploaded and gives centerData a new empty object, which is what lets later
        // balance packets start filling it.
        this.timeoutTask = RepeatTimer.create(5000, new RepeatTimer.TickListener() {
            @Override
            public void onTick() {
                if (ScaleDevice.this.timeoutTask != null) {
                    ScaleDevice.this.timeoutTask.stop();
                    ScaleDevice.this.timeoutTask = null;
                }
                ScaleDevice.this.uploaded = true;
                ScaleDevice.this.uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, data);
                ScaleDevice.this.centerData = new ICWeightCenterData();
            }
        });
        this.timeoutTask.start();
        return true;
    }

    /**
     * Stops and drops any pending final upload; with none pending it does nothing.
     */
    public void cancelTimeout() {
        if (this.timeoutTask != null) {
            this.timeoutTask.stop();
            this.timeoutTask = null;
        }
    }

    /**
     * Encodes the unit's integer value with encodeData using command 4 and writes every resulting
     * chunk, in order and with response, to characteristic FFB1 of service FFB0. It runs on
     * connection, on a user unit change and for the unit setting, and it needs the protocol object
     * that onReady creates.
     */
    public final void sendWeightUnit(ICConstant.ICWeightUnit unit) {
        IcLog.info(this.device.getMacAddr(), "update weight unit:%s", unit);
        HashMap<String, Object> data = new HashMap<>();
        data.put("device_type", 32);
        data.put("unit", Integer.valueOf(unit.getValue()));
        ArrayList<byte[]> list = this.protocol.encodeData(data, 4);
        Iterator<byte[]> it = list.iterator();
        while (it.hasNext()) {
            byte[] bytes = it.next();
            writeValue(bytes, "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB1-0000-1000-8000-00805F9B34FB", BleConstants.WriteType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }

    /**
     * Sends the current time as seconds since the epoch, cast to int, using command 6.
     */
    public void syncTime() {
        IcLog.info(this.device.getMacAddr(), "update time");
        HashMap<String, Object> data = new HashMap<>();
        data.put("device_type", 32);
        int timestamp = (int) (System.currentTimeMillis() / 1000);
        data.put("time", Integer.valueOf(timestamp));
        ArrayList<byte[]> list = this.protocol.encodeData(data, 6);
        // Only list.get(0) is written, so any further chunks that encodeData might return are not
        // sent.
        writeValue(list.get(0), "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB1-0000-1000-8000-00805F9B34FB", BleConstants.WriteType.ICBlePWriteDataTypeWriteWithResponse);
    }

    /**
     * Sends the final result at once instead of after the timer. It cancels any pending timer and
     * builds the same stabilized snapshot with temperature, BMI and time that scheduleUpload
     * would. Then it marks the result uploaded, resets centerData to an empty object for the
     * balance packets that follow and clears weightData. It returns at once if the result was
     * already uploaded, and it expects weightData to be non-null.
     */
    public void finishMeasurement() {
        if (this.uploaded) {
            return;
        }
        this.cancelTimeout();
        ICWeightData data = this.weightData.clone();
        data.isStabilized = true;
        data.temperature = this.temperature;
        Integer height = this.userInfo.height;
        data.bmi = WeightCalculator.calculateBmi((float) this.weightData.weight_kg, height);
        data.time = System.currentTimeMillis() / 1000;
        this.uploaded = true;
        this.uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, data);
        this.centerData = new ICWeightCenterData();
        // lastWeight still refers to the uploaded object, so balance packets can keep using its
        // totals after this.
        this.weightData = null;
    }

    @Override
    public void close() {
        if (this.timeoutTask != null) {
            this.timeoutTask.stop();
            this.timeoutTask = null;
        }
        super.close();
    }

    @Override
    public void onReady() {
        this.ready = false;
        this.initialized = false;
        this.measuring = false;
        this.uploaded = false;
        this.temperature = 0.0d;
        this.supportPh = false;
        this.protocol = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerScaleNew);
        if (this.deviceConfig.communicationType == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            this.uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeConnected, null);
            this.startScan();
            return;
        }
        this.connect();
    }

    @Override
    public void handleUnsupportedSetting(Integer msgId, SettingCodes.SettingPublishCode cmd, Object data) {
        if (!this.ready) {
            this.publishSettingResult(msgId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
        } else if (cmd == SettingCodes.SettingPublishCode.ICSettingPublishCodeSetScaleUnit) {
            ICConstant.ICWeightUnit unit = (ICConstant.ICWeightUnit) data;
            this.userInfo.weightUnit = unit;
            this.sendWeightUnit(unit);
            this.publishSettingResult(msgId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else {
            this.publishSettingResult(msgId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
        }
    }

    @Override
    public void onCharacteristicsDiscovered(String serviceUuid, List<BleCharacteristic> characteristics, Exception error) {
        if (serviceUuid.equalsIgnoreCase("0000FFB0-0000-1000-8000-00805F9B34FB")) {
            this.setNotify(true, "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB2-0000-1000-8000-00805F9B34FB");
            try {
                // The pause blocks the calling thread. If it is interrupted, the stack trace is
                // printed and setup goes on without the rest of the wait.
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            ICUserInfo info = this.userInfo;
            this.sendWeightUnit(info.weightUnit);
            this.syncTime();
            this.ready = true;
            this.uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeConnected, null);
        }
    }

    @Override
    public void onServicesDiscovered(List<String> services, Exception error) {
        // Ignores the listed services and the error and always asks for the characteristics of
        // FFB0.
        this.discoverCharacteristics("0000FFB0-0000-1000-8000-00805F9B34FB");
    }

    @Override
    public void onDataRead(byte[] value, String serviceUuid, BleCharacteristic thisCharacteristic, Exception exception) {
        // Bytes from FFB0 pass through protocol.addData, which returns packet data with a status,
        // and then go to handlePacket. Data from any other service is dropped.
        if (serviceUuid.equalsIgnoreCase("0000FFB0-0000-1000-8000-00805F9B34FB")) {
            this.handlePacket(this.protocol.addData(value), thisCharacteristic.uuid);
        }
    }

    @Override
    public void onScanDevice(BleConnection device) {
        // In broadcast mode each scan result's manufacturer data goes through the same protocol
        // object; results without it are skipped. The "A" passed as uuid is not read by
        // handlePacket.
        byte[] scanRecord = device.manufacturerData;
        if (scanRecord != null) {
            ICBleProtocolPacketData data = this.protocol.addData(scanRecord);
            this.handlePacket(data, "A");
        }
    }

    @Override
    public void onUserInfoChanged(ICUserInfo newInfo, ICUserInfo oldInfo) {
        // The base class handles the change first. Then a new weight unit is written to the scale,
        // and changes to other fields send nothing.
        super.onUserInfoChanged(newInfo, oldInfo);
        ICConstant.ICWeightUnit newWeightUnit = newInfo.weightUnit;
        if (newWeightUnit != oldInfo.weightUnit) {
            this.sendWeightUnit(newWeightUnit);
        }
    }

    /**
     * Only packets with Perfect status are decoded; Error and VerifyError are logged. Each decoded
     * map is dispatched on package_type: 165 and 173 are weight packets, 160 and 192 balance
     * packets sent as unstabilized, 164 and 196 balance packets sent as stabilized, 166 carries
     * adc1, 169 temperature and 168 a history record. A return inside any branch skips the
     * remaining maps of the packet.
     */
    public final void handlePacket(ICBleProtocolPacketData pData, String uuid) {
        ICBleProtocolPacketData.ICBlePacketStatus status = pData.status;
        if (status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusError) {
            IcLog.warn(this.device.getMacAddr(), "packet data error");
            return;
        }
        if (status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect) {
            List<Map<String, Object>> list = this.protocol.decodeData(pData.data, 0);
            for (Map<String, Object> map : list) {
                Integer pkType = (Integer) map.get("package_type");
                // The whole list is logged once for each map, so a packet that decodes into three
                // maps logs it three times.
                IcLog.info(this.device.getMacAddr(), "decode data:%s", CommonUtils.listToJson(list));
                // Comparing pkType with an int unboxes it, so a map without package_type throws
                // NullPointerException here.
                if (pkType == 165 || pkType == 173) {
                    // Every field is read up front, so a map missing any of these keys throws
                    // NullPointerException on unboxing before any state changes.
                    int state = (Integer) map.get("state");
                    int electrodeFlag = (Integer) map.get("dianji");
                    int supportZx = (Integer) map.get("supportZx");
                    int supportPhFlag = (Integer) map.get("supportPh");
                    int supportHr = (Integer) map.get("supportHr");
                    int unit = (Integer) map.get("unit");
                    int precision_lb = (Integer) map.get("precision_lb");
                    int precision_kg = (Integer) map.get("precision_kg");
                    double weight_st_lb = (Double) map.get("weight_st_lb");
                    int weight_st = (Integer) map.get("weight_st");
                    double weight_lb = (Double) map.get("weight_lb");
                    int weight_g = (Integer) map.get("weight_g");
                    double weight_kg = (Double) map.get("weight_kg");
                    int kg_scale_division = (Integer) map.get("kg_scale_division");
                    int lb_scale_division = (Integer) map.get("lb_scale_division");
                    int hasTemperature = (Integer) map.get("has_temperature");
                    // A zero state restarts the cycle. If a measurement was in progress, its
                    // current reading is sent once as stabilized unless it was already uploaded.
                    // Then the flags and the balance objects are cleared.
                    if (state == 0) {
                        if (this.measuring) {
                            this.cancelTimeout();
                            if (this.weightData != null && !this.uploaded) {
                                this.weightData.isStabilized = true;
                                this.uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, this.weightData.clone());
                            }
                            this.weightData = null;
                        }
                        // Clearing uploaded here is what allows the next measurement's final
                        // upload to go out.
                        this.uploaded = false;
                        this.measuring = false;
                        this.centerData = null;
                        this.lastWeight = null;
                        // After a finished measurement weightData is null, so a new one is started
                        // with the user's bfaType. Otherwise the existing one keeps its last
                        // weight for the change check below.
                        if (this.weightData == null) {
                            ICWeightData weightData = new ICWeightData();
                            this.weightData = weightData;
                            weightData.bfa_type = this.userInfo.bfaType;
                        }
                        // When the unit the scale reports differs from userInfo, userInfo is
                        // overwritten and a map holding unit and type 1 is uploaded. Every branch
                        // below that reads a unit does the same.
                        ICConstant.ICWeightUnit weightUnit = ICConstant.ICWeightUnit.valueOf(unit);
                        ICUserInfo hostInfo = this.userInfo;
                        if (weightUnit != hostInfo.weightUnit) {
                            hostInfo.weightUnit = weightUnit;
                            HashMap<String, Object> info = new HashMap<>();
                            info.put("unit", unit);
                            info.put("type", 1);
                            this.uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, info);
                        }
                        // Only changes above about 0.0001 kg count. For example, 70.00 followed by
                        // 70.05 kg sends an update, while a repeated 70.00 only refreshes
                        // isSupportHR.
                        boolean weightChanged = Math.abs(weight_kg - this.weightData.weight_kg) > 9.999999747378752E-5d;
                        this.weightData.isSupportHR = supportHr == 1;
                        if (weightChanged) {
                            this.weightData.kg_scale_division = kg_scale_division;
                            this.weightData.lb_scale_division = lb_scale_division;
                            // A dianji value of 1 gives electrode 8 and any other value gives 4;
                            // history records use the same mapping.
                            this.weightData.electrode = electrodeFlag == 1 ? 8 : 4;
                            this.weightData.precision_kg = precision_kg;
                            // precision_lb fills both precision_st_lb and precision_lb.
                            this.weightData.precision_st_lb = precision_lb;
                            this.weightData.precision_lb = precision_lb;
                            this.weightData.weight_g = weight_g;
                            this.weightData.weight_kg = weight_kg;
                            this.weightData.weight_lb = weight_lb;
                            this.weightData.weight_st = weight_st;
                            this.weightData.weight_st_lb = weight_st_lb;
                            this.weightData.time = System.currentTimeMillis() / 1000;
                            // Zero-state readings always go out as not stabilized, and only when
                            // the weight has moved.
                            this.weightData.isStabilized = false;
                            this.uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, this.weightData.clone());
                        }
                    } else {
                        // A non-zero state drives the end of a measurement. The first such packet,
                        // when measuring is false, copies the reading, links lastWeight to
                        // weightData and arms the final timer. Each later one only re-arms the
                        // timer and returns, so weightData keeps the first reading.
                        ICConstant.ICWeightUnit weightUnit = ICConstant.ICWeightUnit.valueOf(unit);
                        ICUserInfo hostInfo = this.userInfo;
                        if (weightUnit != hostInfo.weightUnit) {
                            hostInfo.weightUnit = weightUnit;
                            HashMap<String, Object> info2 = new HashMap<>();
                            info2.put("unit", unit);
                            info2.put("type", 1);
                            this.uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, info2);
                        }
                        if (this.measuring) {
                            this.scheduleUpload();
                            return;
                        }
                        if (this.weightData == null) {
                            ICWeightData weightData2 = new ICWeightData();
                            this.weightData = weightData2;
                            weightData2.bfa_type = this.userInfo.bfaType;
                        }
                        // measuring is always false when this line runs, because the measuring
                        // case returned above. weightChanged therefore starts true, and the first
                        // packet's fields are always copied and uploaded.
                        boolean weightChanged = !this.measuring;
                        this.measuring = true;
                        if (Math.abs(weight_kg - this.weightData.weight_kg) > 9.999999747378752E-5d) {
                            weightChanged = true;
                        }
                        this.weightData.isSupportHR = supportHr == 1;
                        this.supportPh = supportPhFlag == 1;
                        if (weightChanged) {
                            this.weightData.kg_scale_division = kg_scale_division;
                            this.weightData.lb_scale_division = lb_scale_division;
                            this.weightData.electrode = electrodeFlag == 1 ? 8 : 4;
                            this.weightData.precision_kg = precision_kg;
                            this.weightData.precision_st_lb = precision_lb;
                            this.weightData.precision_lb = precision_lb;
                            this.weightData.weight_g = weight_g;
                            this.weightData.weight_kg = weight_kg;
                            this.weightData.weight_lb = weight_lb;
                            this.weightData.weight_st = weight_st;
                            this.weightData.weight_st_lb = weight_st_lb;
                            // This is not a copy: lastWeight and weightData share this object
                            // until weightData is cleared.
                            this.lastWeight = this.weightData;
                            this.uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, this.weightData.clone());
                            // The unstabilized clone goes out at once. The stabilized one follows
                            // when the timer ticks, unless a balance or impedance packet finishes
                            // the measurement first.
                            this.scheduleUpload();
                        }
                    }
                } else if (pkType == 160) {
                    // The first balance packet after a non-zero-state weight ends the measurement
                    // early through finishMeasurement, which also creates the empty centerData
                    // that this branch then fills.
                    double weight_kg_l = (Double) map.get("weight_kg_l");
                    double weight_lb_l = (Double) map.get("weight_lb_l");
                    int weight_st_l = (Integer) map.get("weight_st_l");
                    double weight_st_lb_l = (Double) map.get("weight_st_lb_l");
                    double weight_kg_r = (Double) map.get("weight_kg_r");
                    double weight_lb_r = (Double) map.get("weight_lb_r");
                    int weight_st_r = (Integer) map.get("weight_st_r");
                    double weight_st_lb_r = (Double) map.get("weight_st_lb_r");
                    int precision = (Integer) map.get("precision");
                    double leftPercent = (Double) map.get("weight_percent_l");
                    double rightPercent = (Double) map.get("weight_percent_r");
                    int weight_g_l = (Integer) map.get("weight_g_l");
                    int weight_g_r = (Integer) map.get("weight_g_r");
                    int scale_division = (Integer) map.get("kg_scale_division");
                    int lb_scale_division3 = (Integer) map.get("lb_scale_division");
                    if (this.lastWeight != null && !this.uploaded && this.measuring) {
                        this.finishMeasurement();
                    }
                    // Both objects must exist. centerData is null until a final weight upload
                    // creates it, and lastWeight is null until a non-zero-state weight packet sets
                    // it.
                    if (this.centerData != null && this.lastWeight != null) {
                        // A reading within 0.001 kg of the previous left weight is dropped; for
                        // example, 32.5004 after 32.5000 returns here.
                        if (Math.abs(weight_kg_l - this.centerData.left_weight_kg) < 0.001d) {
                            return;
                        }
                        // The right side comes from the total, not from the packet: a 70.0 kg
                        // total with 32.5 kg on the left gives 37.5 kg on the right.
                        double weight_kg_r2 = this.lastWeight.weight_kg - weight_kg_l;
                        this.centerData.left_weight_g = weight_g_l;
                        this.centerData.right_weight_g = weight_g_r;
                        this.centerData.kg_scale_division = scale_division;
                        this.centerData.lb_scale_division = lb_scale_division3;
                        this.centerData.isStabilized = false;
                        this.centerData.time = System.currentTimeMillis() / 1000;
                        this.centerData.leftPercent = leftPercent;
                        this.centerData.rightPercent = rightPercent;
                        this.centerData.left_weight_kg = weight_kg_l;
                        this.centerData.right_weight_kg = weight_kg_r2;
                        // Pounds are found the same way. The left kg is converted at the packet's
                        // precision, the right side is total lb minus left lb, and both are split
                        // with splitStones; for example, 82.6 lb becomes 5 stones and 12.6 lb.
                        double weight_lb_l2 = CommonUtils.kilogramsToPounds(weight_kg_l, precision);
                        double weight_lb_r2 = this.lastWeight.weight_lb - weight_lb_l2;
                        List arr = this.splitStones(weight_lb_r2);
                        int weight_st_r2 = (Integer) arr.get(0);
                        double weight_st_lb_r2 = (Double) arr.get(1);
                        List arr2 = this.splitStones(weight_lb_l2);
                        int weight_st_l2 = (Integer) arr2.get(0);
                        double weight_st_lb_l2 = (Double) arr2.get(1);
                        this.centerData.left_weight_lb = weight_lb_l2;
                        this.centerData.right_weight_lb = weight_lb_r2;
                        this.centerData.left_weight_st = weight_st_l2;
                        this.centerData.right_weight_st = weight_st_r2;
                        this.centerData.left_weight_st_lb = weight_st_lb_l2;
                        this.centerData.right_weight_st_lb = weight_st_lb_r2;
                        this.centerData.precision_kg = precision;
                        this.centerData.precision_lb = precision;
                        this.centerData.precision_st_lb = precision;
                        // A clone is uploaded because centerData goes on being updated by later
                        // packets.
                        this.uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, this.centerData.clone());
                    }
                } else if (pkType == 164) {
                    // Same filling as the unstabilized balance branch, but with no repeat filter
                    // and isStabilized set to true.
                    double weight_kg_l2 = (Double) map.get("weight_kg_l");
                    double weight_lb_l3 = (Double) map.get("weight_lb_l");
                    int weight_st_l3 = (Integer) map.get("weight_st_l");
                    double weight_st_lb_l3 = (Double) map.get("weight_st_lb_l");
                    double weight_kg_r3 = (Double) map.get("weight_kg_r");
                    double weight_lb_r3 = (Double) map.get("weight_lb_r");
                    int weight_st_r3 = (Integer) map.get("weight_st_r");
                    double weight_st_lb_r3 = (Double) map.get("weight_st_lb_r");
                    int precision2 = (Integer) map.get("precision");
                    double leftPercent2 = (Double) map.get("weight_percent_l");
                    double rightPercent2 = (Double) map.get("weight_percent_r");
                    int weight_g_l2 = (Integer) map.get("weight_g_l");
                    int weight_g_r2 = (Integer) map.get("weight_g_r");
                    int scale_division2 = (Integer) map.get("kg_scale_division");
                    int lb_scale_division4 = (Integer) map.get("lb_scale_division");
                    if (this.lastWeight != null && !this.uploaded && this.measuring) {
                        this.finishMeasurement();
                    }
                    if (this.centerData != null && this.lastWeight != null) {
                        double weight_kg_r4 = this.lastWeight.weight_kg - weight_kg_l2;
                        this.centerData.left_weight_g = weight_g_l2;
                        this.centerData.right_weight_g = weight_g_r2;
                        this.centerData.kg_scale_division = scale_division2;
                        this.centerData.lb_scale_division = lb_scale_division4;
                        this.centerData.isStabilized = true;
                        this.centerData.time = System.currentTimeMillis() / 1000;
                        this.centerData.leftPercent = leftPercent2;
                        this.centerData.rightPercent = rightPercent2;
                        this.centerData.left_weight_kg = weight_kg_l2;
                        this.centerData.right_weight_kg = weight_kg_r4;
                        double weight_lb_l4 = CommonUtils.kilogramsToPounds(weight_kg_l2, precision2);
                        double weight_lb_r5 = this.lastWeight.weight_lb - weight_lb_l4;
                        List arr3 = this.splitStones(weight_lb_r5);
                        int weight_st_r5 = (Integer) arr3.get(0);
                        double weight_st_lb_r5 = (Double) arr3.get(1);
                        List arr4 = this.splitStones(weight_lb_l4);
                        int weight_st_l4 = (Integer) arr4.get(0);
                        double weight_st_lb_l4 = (Double) arr4.get(1);
                        this.centerData.left_weight_lb = weight_lb_l4;
                        this.centerData.right_weight_lb = weight_lb_r5;
                        this.centerData.left_weight_st = weight_st_l4;
                        this.centerData.right_weight_st = weight_st_r5;
                        this.centerData.left_weight_st_lb = weight_st_lb_l4;
                        this.centerData.right_weight_st_lb = weight_st_lb_r5;
                        this.centerData.precision_kg = precision2;
                        this.centerData.precision_lb = precision2;
                        this.centerData.precision_st_lb = precision2;
                        this.uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, this.centerData.clone());
                        // After this, further balance packets are ignored until a final weight
                        // upload creates a new centerData.
                        this.centerData = null;
                    }
                } else if (pkType == 192) {
                    // Handled in the same way as 160: sent as unstabilized and filtered against
                    // the previous left weight.
                    double weight_kg_l3 = (Double) map.get("weight_kg_l");
                    double weight_lb_l4 = (Double) map.get("weight_lb_l");
                    int weight_st_l4 = (Integer) map.get("weight_st_l");
                    double weight_st_lb_l4 = (Double) map.get("weight_st_lb_l");
                    double weight_kg_r4 = (Double) map.get("weight_kg_r");
                    double weight_lb_r5 = (Double) map.get("weight_lb_r");
                    int weight_st_r5 = (Integer) map.get("weight_st_r");
                    double weight_st_lb_r5 = (Double) map.get("weight_st_lb_r");
                    int precision3 = (Integer) map.get("precision");
                    double leftPercent3 = (Double) map.get("weight_percent_l");
                    double rightPercent3 = (Double) map.get("weight_percent_r");
                    int weight_g_l3 = (Integer) map.get("weight_g_l");
                    int weight_g_r3 = (Integer) map.get("weight_g_r");
                    int scale_division3 = (Integer) map.get("kg_scale_division");
                    int lb_scale_division5 = (Integer) map.get("lb_scale_division");
                    if (this.lastWeight != null && !this.uploaded && this.measuring) {
                        this.finishMeasurement();
                    }
                    if (this.centerData != null && this.lastWeight != null) {
                        if (Math.abs(weight_kg_l3 - this.centerData.left_weight_kg) < 0.001d) {
                            return;
                        }
                        double weight_kg_r6 = this.lastWeight.weight_kg - weight_kg_l3;
                        this.centerData.left_weight_g = weight_g_l3;
                        this.centerData.right_weight_g = weight_g_r3;
                        this.centerData.kg_scale_division = scale_division3;
                        this.centerData.lb_scale_division = lb_scale_division5;
                        this.centerData.isStabilized = false;
                        this.centerData.time = System.currentTimeMillis() / 1000;
                        this.centerData.leftPercent = leftPercent3;
                        this.centerData.rightPercent = rightPercent3;
                        this.centerData.left_weight_kg = weight_kg_l3;
                        this.centerData.right_weight_kg = weight_kg_r6;
                        double weight_lb_l5 = CommonUtils.kilogramsToPounds(weight_kg_l3, precision3);
                        double weight_lb_r6 = this.lastWeight.weight_lb - weight_lb_l5;
                        List arr5 = this.splitStones(weight_lb_r6);
                        int weight_st_r6 = (Integer) arr5.get(0);
                        double weight_st_lb_r6 = (Double) arr5.get(1);
                        List arr6 = this.splitStones(weight_lb_l5);
                        int weight_st_l5 = (Integer) arr6.get(0);
                        double weight_st_lb_l5 = (Double) arr6.get(1);
                        this.centerData.left_weight_lb = weight_lb_l5;
                        this.centerData.right_weight_lb = weight_lb_r6;
                        this.centerData.left_weight_st = weight_st_l5;
                        this.centerData.right_weight_st = weight_st_r6;
                        this.centerData.left_weight_st_lb = weight_st_lb_l5;
                        this.centerData.right_weight_st_lb = weight_st_lb_r6;
                        this.centerData.precision_kg = precision3;
                        this.centerData.precision_lb = precision3;
                        this.centerData.precision_st_lb = precision3;
                        this.uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, this.centerData.clone());
                    }
                } else if (pkType == 196) {
                    // Handled in the same way as 164: sent as stabilized, then centerData is
                    // cleared.
                    double weight_kg_l4 = (Double) map.get("weight_kg_l");
                    double weight_lb_l5 = (Double) map.get("weight_lb_l");
                    int weight_st_l5 = (Integer) map.get("weight_st_l");
                    double weight_st_lb_l5 = (Double) map.get("weight_st_lb_l");
                    double weight_kg_r5 = (Double) map.get("weight_kg_r");
                    double weight_lb_r6 = (Double) map.get("weight_lb_r");
                    int weight_st_r6 = (Integer) map.get("weight_st_r");
                    double weight_st_lb_r6 = (Double) map.get("weight_st_lb_r");
                    int precision4 = (Integer) map.get("precision");
                    double leftPercent4 = (Double) map.get("weight_percent_l");
                    double rightPercent4 = (Double) map.get("weight_percent_r");
                    int weight_g_l4 = (Integer) map.get("weight_g_l");
                    int weight_g_r4 = (Integer) map.get("weight_g_r");
                    int scale_division4 = (Integer) map.get("kg_scale_division");
                    int lb_scale_division6 = (Integer) map.get("lb_scale_division");
                    if (this.lastWeight != null && !this.uploaded && this.measuring) {
                        this.finishMeasurement();
                    }
                    if (this.centerData != null && this.lastWeight != null) {
                        double weight_kg_r7 = this.lastWeight.weight_kg - weight_kg_l4;
                        this.centerData.left_weight_g = weight_g_l4;
                        this.centerData.right_weight_g = weight_g_r4;
                        this.centerData.kg_scale_division = scale_division4;
                        this.centerData.lb_scale_division = lb_scale_division6;
                        this.centerData.isStabilized = true;
                        this.centerData.time = System.currentTimeMillis() / 1000;
                        this.centerData.leftPercent = leftPercent4;
                        this.centerData.rightPercent = rightPercent4;
                        this.centerData.left_weight_kg = weight_kg_l4;
                        this.centerData.right_weight_kg = weight_kg_r7;
                        double weight_lb_l6 = CommonUtils.kilogramsToPounds(weight_kg_l4, precision4);
                        double weight_lb_r7 = this.lastWeight.weight_lb - weight_lb_l6;
                        List arr7 = this.splitStones(weight_lb_r7);
                        int weight_st_r7 = (Integer) arr7.get(0);
                        double weight_st_lb_r7 = (Double) arr7.get(1);
                        List arr8 = this.splitStones(weight_lb_l6);
                        int weight_st_l6 = (Integer) arr8.get(0);
                        double weight_st_lb_l6 = (Double) arr8.get(1);
                        this.centerData.left_weight_lb = weight_lb_l6;
                        this.centerData.right_weight_lb = weight_lb_r7;
                        this.centerData.left_weight_st = weight_st_l6;
                        this.centerData.right_weight_st = weight_st_r7;
                        this.centerData.left_weight_st_lb = weight_st_lb_l6;
                        this.centerData.right_weight_st_lb = weight_st_lb_r7;
                        this.centerData.precision_kg = precision4;
                        this.centerData.precision_lb = precision4;
                        this.centerData.precision_st_lb = precision4;
                        this.uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, this.centerData.clone());
                        this.centerData = null;
                    }
                } else if (pkType == 166) {
                    // bfaType in the packet replaces the user's type when it is non-zero, and a
                    // zero keeps userInfo.bfaType.
                    double adc1 = (Double) map.get("adc1");
                    int unit3 = (Integer) map.get("unit");
                    int bfaType5 = (Integer) map.get("bfaType");
                    ICConstant.ICBFAType bfaType6 = this.userInfo.bfaType;
                    if (bfaType5 != 0) {
                        bfaType6 = CommonUtils.getBfaType(bfaType5);
                    }
                    ICConstant.ICWeightUnit weightUnit3 = ICConstant.ICWeightUnit.valueOf(unit3);
                    ICUserInfo hostInfo = this.userInfo;
                    if (weightUnit3 != hostInfo.weightUnit) {
                        hostInfo.weightUnit = weightUnit3;
                        HashMap<String, Object> info3 = new HashMap<>();
                        info3.put("unit", unit3);
                        info3.put("type", 1);
                        this.uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, info3);
                    }
                    ICWeightData current = this.weightData;
                    // With no measurement in progress the impedance is discarded; only the unit
                    // sync above has happened.
                    if (current != null) {
                        current.imp = adc1;
                        // Raw readings from 1500 upward are converted using the weight.
                        if (adc1 >= 1500.0d) {
                            // For example, adc1 of 2000 at 70 kg gives (2000 - 1000 - 280) / 0.6 /
                            // 10 = 120. Below 1500 the raw value is stored unchanged.
                            current.imp = (adc1 - 1000.0d + current.weight_kg * 10.0d * -0.4d) / 0.6d / 10.0d;
                        }
                        this.userInfo.sex.ordinal();
                        int height = this.userInfo.height;
                        int age = this.userInfo.age;
                        double weight_kg3 = this.weightData.weight_kg;
                        // The result is marked stabilized and stamped with the stored temperature,
                        // the current time and the chosen bfa type before calculateBodyData fills
                        // the body values from userInfo and this data.
                        this.weightData.isStabilized = true;
                        this.weightData.temperature = this.temperature;
                        this.weightData.time = System.currentTimeMillis() / 1000;
                        this.weightData.bfa_type = bfaType6;
                        WeightCalculator.calculateBodyData(this.userInfo, this.weightData);
                        // Both branches cancel the timer, mark the result uploaded, send a clone,
                        // clear weightData and create an empty centerData, so a zero or negative
                        // adc1 is still reported as the final result.
                        if (adc1 > 0.0d) {
                            this.cancelTimeout();
                            this.uploaded = true;
                            this.uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, this.weightData.clone());
                            this.weightData = null;
                            this.centerData = new ICWeightCenterData();
                        } else {
                            this.cancelTimeout();
                            this.uploaded = true;
                            this.uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, this.weightData.clone());
                            this.uploaded = true;
                            this.weightData = null;
                            this.centerData = new ICWeightCenterData();
                        }
                    }
                } else if (pkType == 169) {
                    // Temperature is ignored after the final upload. Before that, it is stored for
                    // the next final result and written into the measurement if one exists.
                    if (this.uploaded) {
                        return;
                    }
                    double temperature = (Double) map.get("temperature");
                    int unit4 = (Integer) map.get("unit");
                    ICConstant.ICWeightUnit weightUnit = ICConstant.ICWeightUnit.valueOf(unit4);
                    ICUserInfo hostInfo = this.userInfo;
                    if (weightUnit != hostInfo.weightUnit) {
                        hostInfo.weightUnit = weightUnit;
                        HashMap<String, Object> info4 = new HashMap<>();
                        info4.put("unit", unit4);
                        info4.put("type", 1);
                        this.uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, info4);
                    }
                    this.temperature = temperature;
                    // weightData is only set once a weight packet has arrived earlier.
                    if (this.weightData != null) {
                        this.weightData.temperature = temperature;
                    }
                } else if (pkType == 168) {
                    int precision_lb3 = (Integer) map.get("precision_lb");
                    int precision_kg3 = (Integer) map.get("precision_kg");
                    double weight_st_lb6 = (Double) map.get("weight_st_lb");
                    int weight_st6 = (Integer) map.get("weight_st");
                    double weight_lb7 = (Double) map.get("weight_lb");
                    int weight_g6 = (Integer) map.get("weight_g");
                    double weight_kg6 = (Double) map.get("weight_kg");
                    int kg_scale_division5 = (Integer) map.get("kg_scale_division");
                    int lb_scale_division7 = (Integer) map.get("lb_scale_division");
                    // The record keeps its own time field from the packet, unlike live data, which
                    // is stamped with the current clock.
                    int time = (Integer) map.get("time");
                    int hr = (Integer) map.get("hr");
                    double adc = (Double) map.get("adc");
                    int electrode = (Integer) map.get("dianji");
                    int unit5 = (Integer) map.get("unit");
                    int bfaType8 = (Integer) map.get("bfaType");
                    ICConstant.ICWeightUnit weight_unit = ICConstant.ICWeightUnit.valueOf(unit5);
                    ICUserInfo hostInfo = this.userInfo;
                    if (weight_unit != hostInfo.weightUnit) {
                        hostInfo.weightUnit = weight_unit;
                        HashMap<String, Object> info5 = new HashMap<>();
                        info5.put("unit", unit5);
                        info5.put("type", 1);
                        this.uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, info5);
                    }
                    // A history record is built as a new object and uploaded directly. It does not
                    // touch weightData, measuring, uploaded or the timer.
                    ICWeightHistoryData historyData = new ICWeightHistoryData();
                    historyData.weight_g = weight_g6;
                    historyData.weight_kg = weight_kg6;
                    historyData.weight_lb = weight_lb7;
                    historyData.weight_st = weight_st6;
                    historyData.weight_st_lb = weight_st_lb6;
                    historyData.hr = hr;
                    historyData.time = time;
                    historyData.imp = adc;
                    // Same impedance conversion as the live packet, using the record's own weight:
                    // adc 1600 at 50 kg gives (1600 - 1000 - 200) / 0.6 / 10, about 66.7.
                    if (adc >= 1500.0d) {
                        historyData.imp = (adc - 1000.0d + weight_kg6 * 10.0d * -0.4d) / 0.6d / 10.0d;
                    }
                    historyData.precision_kg = precision_kg3;
                    historyData.precision_st_lb = historyData.precision_lb = precision_lb3;
                    historyData.kg_scale_division = kg_scale_division5;
                    historyData.lb_scale_division = lb_scale_division7;
                    historyData.electrode = electrode == 1 ? 8 : 4;
                    ICConstant.ICBFAType type9 = this.userInfo.bfaType;
                    if (bfaType8 != 0) {
                        type9 = CommonUtils.getBfaType(bfaType8);
                    }
                    historyData.bfa_type = type9;
                    // Balance data is attached only when the map has a center entry, and that
                    // entry must be a HashMap for the cast to succeed. Both sides' values come
                    // straight from the packet rather than being derived from a total.
                    if (map.containsKey("center")) {
                        HashMap<String, Object> centerMap = (HashMap<String, Object>) map.get("center");
                        double weight_kg_l5 = (Double) centerMap.get("weight_kg_l");
                        double weight_lb_l7 = (Double) centerMap.get("weight_lb_l");
                        int weight_st_l6 = (Integer) centerMap.get("weight_st_l");
                        double weight_st_lb_l6 = (Double) centerMap.get("weight_st_lb_l");
                        double weight_kg_r8 = (Double) centerMap.get("weight_kg_r");
                        double weight_lb_r7 = (Double) centerMap.get("weight_lb_r");
                        int weight_st_r8 = (Integer) centerMap.get("weight_st_r");
                        double weight_st_lb_r6 = (Double) centerMap.get("weight_st_lb_r");
                        int precision5 = (Integer) centerMap.get("precision");
                        double leftPercent5 = (Double) centerMap.get("weight_percent_l");
                        double rightPercent5 = (Double) centerMap.get("weight_percent_r");
                        int weight_g_l5 = (Integer) centerMap.get("weight_g_l");
                        int weight_g_r5 = (Integer) centerMap.get("weight_g_r");
                        int kg_scale_division6 = (Integer) centerMap.get("kg_scale_division");
                        int lb_scale_division8 = (Integer) centerMap.get("lb_scale_division");
                        ICWeightCenterData iCWeightCenterData2 = new ICWeightCenterData();
                        iCWeightCenterData2.precision_lb = precision5;
                        iCWeightCenterData2.precision_kg = precision5;
                        iCWeightCenterData2.kg_scale_division = kg_scale_division6;
                        iCWeightCenterData2.lb_scale_division = lb_scale_division8;
                        iCWeightCenterData2.left_weight_g = weight_g_l5;
                        iCWeightCenterData2.right_weight_g = weight_g_r5;
                        iCWeightCenterData2.leftPercent = leftPercent5;
                        iCWeightCenterData2.rightPercent = rightPercent5;
                        iCWeightCenterData2.left_weight_lb = weight_lb_l7;
                        iCWeightCenterData2.left_weight_kg = weight_kg_l5;
                        iCWeightCenterData2.left_weight_st = weight_st_l6;
                        iCWeightCenterData2.left_weight_st_lb = weight_st_lb_l6;
                        iCWeightCenterData2.right_weight_lb = weight_lb_r7;
                        iCWeightCenterData2.right_weight_kg = weight_kg_r8;
                        iCWeightCenterData2.right_weight_st = weight_st_r8;
                        iCWeightCenterData2.right_weight_st_lb = weight_st_lb_r6;
                        // Balance data inside a history record is always stored as stabilized.
                        iCWeightCenterData2.isStabilized = true;
                        historyData.centerData = iCWeightCenterData2;
                    }
                    this.uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, historyData);
                }
            }
            // An empty decode result is logged with the packet bytes in hex; nothing else happens.
            if (list.size() == 0) {
                IcLog.warn(this.device.getMacAddr(), "decode failed:%s", CommonUtils.toHexString(pData.data));
            }
            return;
        }
        // The second test already implies the first, so only VerifyError is logged. An Imperfect
        // packet returns with no action.
        if (status != ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusImperfect && status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusVerifyError) {
            IcLog.warn(this.device.getMacAddr(), "verify data error");
        }
    }
}
