/*
 * Drives a Bluetooth weight scale in one of two ways: it connects and talks over a GATT service,
 * or in broadcast mode it reads the manufacturer data of scanned advertisements. In connect mode
 * control moves from onReady through connect, service discovery, characteristic discovery and
 * enabling notifications, and ends in onNotifyChanged, which sends the user profile and marks the
 * worker ready. Incoming bytes from notifications or advertisements go through one ICBleProtocol
 * parser into handlePacket. handlePacket decodes each record and turns it into measure-step
 * events: live and stable weight, left/right balance, impedance and body composition, heart rate,
 * and stored history records. Across packets it keeps shared state in weightData,
 * stableWeightData, centerData, isMeasuring, isMeasureOver and two timers. Outgoing bytes pass
 * through writeQueue, and with-response writes advance one chunk per onDataWritten callback.
 */
package device.scale;

import app.print.support.CommonUtils;
import app.print.support.IcLog;
import app.print.support.RepeatTimer;
import app.print.support.WeightCalculator;
import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData;
import cn.galvilio.icdevicemanager.model.data.ICWeightCenterData;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.data.ICWeightHistoryData;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICBleState;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICDeviceCommunicationType;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICDeviceConnectState;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICMeasureStep;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICWeightUnit;
import device.base.DeviceWorker;
import app.ble.BleCharacteristic;
import app.ble.BleConnection;
import app.ble.CharacteristicProperties.BleCharacteristicProperty;
import app.event.UploadEvents.UploadEventType;
import app.ble.BleConstants;
import device.measure.MeasureStepEvent;
import app.event.SettingCodes.SettingPublishCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class WeightScaleDevice2 extends DeviceWorker {
    /**
     * GATT service holding both characteristics below; onCharacteristicsDiscovered and onDataRead
     * ignore callbacks for any other service.
     */
    private static final String SERVICE_UUID = "0000FFB0-0000-1000-8000-00805F9B34FB";
    /**
     * Characteristic that enqueueWrite and writeNextChunk write every outgoing chunk to.
     */
    private static final String WRITE_UUID = "0000FFB1-0000-1000-8000-00805F9B34FB";
    /**
     * Characteristic whose notifications are enabled once discovery finishes; enabling them leads
     * to onNotifyChanged.
     */
    private static final String NOTIFY_UUID = "0000FFB2-0000-1000-8000-00805F9B34FB";
    public boolean measureStarted;
    /**
     * Never started in this class; every measuring packet type, a disconnect and close stop it and
     * set it to null, so any timer assigned from outside ends on those events.
     */
    public RepeatTimer measureTimer;
    /**
     * Balance record for the current measurement. It is non-null only between a stable weight on a
     * scale that reports balance support and the final balance packet. While it is null, every
     * balance packet type is ignored.
     */
    public ICWeightCenterData centerData;
    /**
     * Holds the same object as weightData from the moment the stable weight is sent. Balance
     * packets subtract the left-foot value from its total kg and lb to get the right-foot value.
     */
    public ICWeightData stableWeightData;
    /**
     * Record that is updated in place as packets arrive. Every event gets a clone, so later
     * changes here never alter an event already sent.
     */
    public ICWeightData weightData;
    /**
     * Becomes true only after notifications are enabled; until then handleUnsupportedSetting
     * answers every setting with a failure.
     */
    public boolean isReady;
    /**
     * Starts true on each onReady and is cleared during characteristic discovery. It selects which
     * write path enqueueWrite takes.
     */
    public boolean writeWithResponse;
    /**
     * True while a with-response write waits for its onDataWritten callback; enqueueWrite starts a
     * write only when this is false and the queue is empty.
     */
    public boolean writing;
    /**
     * Position of the chunk being written inside the payload at the head of writeQueue.
     */
    public Integer writeIndex;
    /**
     * FIFO of outgoing payloads. The head is the payload being written, and writeNextChunk removes
     * it only after its last chunk is acknowledged.
     */
    public ArrayList<Payload> writeQueue;
    /**
     * Parser built for the A4 scale protocol version. It turns raw bytes into packets with a
     * status and encodes outgoing user data.
     */
    public ICBleProtocol protocol;
    /**
     * Reset to 0 in onReady and copied into weightData when the impedance result arrives.
     */
    public double temperature;
    /**
     * Set when the measure-over step fires after impedance or heart rate, so a later heart-rate
     * packet is dropped. The next live weight packet clears it.
     */
    public boolean isMeasureOver;
    /**
     * One-shot timer re-armed by every live weight packet. It fires only after live packets stop
     * arriving, and then sends a zero reading.
     */
    public RepeatTimer stableTimer;
    /**
     * True from the first stable weight packet until the next live packet or a disconnect. While
     * it is true, repeated stable packets are ignored.
     */
    public boolean isMeasuring;
    /**
     * Taken from the stable weight packet. It decides whether a balance phase runs before
     * impedance starts.
     */
    public boolean supportPh;
    /**
     * Refreshed from every live or stable weight packet. After the impedance result it decides
     * whether a heart-rate step follows or the measurement ends.
     */
    public boolean supportHr;

    @Override
    public void onReady() {
        // Resets every per-session flag and buffer each time the worker starts, so nothing carries
        // over from an earlier session.
        isReady = false;
        stableTimer = null;
        measureStarted = false;
        isMeasuring = false;
        isMeasureOver = false;
        temperature = 0.0;
        supportPh = false;
        supportHr = false;
        // Assumes acknowledged writes until characteristic discovery shows the write
        // characteristic supports writing without response.
        writeWithResponse = true;
        writing = false;
        writeQueue = new ArrayList<>();
        writeIndex = 0;
        // Creates a fresh parser per session, so no bytes left from a previous session reach the
        // new one.
        protocol = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerScaleA4);
        // In broadcast mode there is no link: the worker reports connected at once and receives
        // data only through onScanDevice. In any other mode it connects first.
        if (self.deviceConfig.communicationType == ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            uploadEvent(UploadEventType.ICWUploadEventTypeConnected, null);
            startScan();
        } else {
            connect();
        }
    }

    @Override
    public void onStateChanged(ICBleState icBleState) {
        // Any Bluetooth state change ends the work, whatever the new state is.
        finishWork();
    }

    @Override
    public void onConnectChanged(ICDeviceConnectState icDeviceConnectState, Exception e) {
        // Only the Connected state starts discovery. Every other state stops both timers, clears
        // isMeasuring, finishes the work and reports a disconnect.
        if (icDeviceConnectState == ICDeviceConnectState.ICDeviceConnectStateConnected) {
            discoverServices();
        } else {
            if (measureTimer != null) {
                measureTimer.stop();
                measureTimer = null;
            }
            if (stableTimer != null) {
                stableTimer.stop();
                stableTimer = null;
            }
            isMeasuring = false;
            finishWork();
            uploadEvent(UploadEventType.ICWUploadEventTypeDisConnected, null);
        }
    }

    @Override
    public void onServicesDiscovered(List<String> list, Exception e) {
        // Asks for the characteristics of this single service only, whatever the discovered list
        // or error is.
        discoverCharacteristics(SERVICE_UUID);
    }

    @Override
    public void onCharacteristicsDiscovered(String s, List<BleCharacteristic> list, Exception e) {
        if (s.equalsIgnoreCase(SERVICE_UUID)) {
            // Searches the service's characteristics for the write characteristic. When its
            // property test passes, later writes use the without-response path and the search
            // stops.
            for (BleCharacteristic bleCharacteristic : list) {
                if (bleCharacteristic.uuid.equalsIgnoreCase(WRITE_UUID) && (bleCharacteristic.properties.intValue() & BleCharacteristicProperty.ICBleCharacteristicPropertyWriteWithoutResponse.getValue()) == 1) {
                    writeWithResponse = false;
                    break;
                }
            }
            // Notifications are enabled after the search whether or not the write characteristic
            // was found. The rest of the setup continues in onNotifyChanged.
            setNotify(true, SERVICE_UUID, NOTIFY_UUID);
        }
    }

    @Override
    public void onDataRead(byte[] bytes, String s, BleCharacteristic bleCharacteristic, Exception e) {
        if (s.equalsIgnoreCase(SERVICE_UUID)) {
            // Each notification's bytes go through the session parser, and the resulting packet is
            // handled immediately.
            ICBleProtocolPacketData packetData = protocol.addData(bytes);
            handlePacket(packetData, bleCharacteristic.uuid);
        }
    }

    @Override
    public void onNotifyChanged(String s, BleCharacteristic bleCharacteristic, Exception e) {
        // The user profile, time and unit are queued as the first write before the worker is
        // marked ready and the connected event is reported.
        sendUserInfo();
        isReady = true;
        uploadEvent(UploadEventType.ICWUploadEventTypeConnected, null);
    }

    @Override
    public void onScanDevice(BleConnection bleConnection) {
        // In broadcast mode each scanned advertisement with manufacturer data goes through the
        // same parser and handler as notification data, with "A" in place of a characteristic
        // UUID.
        if (bleConnection.manufacturerData != null) {
            handlePacket(protocol.addData(bleConnection.manufacturerData), "A");
        }
    }

    @Override
    public void handleUnsupportedSetting(Integer tag, SettingPublishCode code, Object value) {
        // Broadcast mode cannot write to the scale, so every setting is answered as not supported
        // before any other check.
        if (self.deviceConfig.communicationType == ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            self.publishSettingResult(tag, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
            return;
        }
        if (!isReady) {
            self.publishSettingResult(tag, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
            return;
        }
        // A unit change is applied by resending the full user info. Other setting codes are not
        // supported.
        if (code == SettingPublishCode.ICSettingPublishCodeSetScaleUnit) {
            ICWeightUnit unit = (ICWeightUnit) value;
            // The unit is stored on the user info first so that sendUserInfo encodes the new unit.
            self.userInfo.weightUnit = unit;
            sendUserInfo();
            // Success is reported as soon as the user info is queued; no reply from the scale is
            // awaited.
            self.publishSettingResult(tag, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else {
            self.publishSettingResult(tag, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
        }
    }

    @Override
    public void onDataWritten(String uuid, BleCharacteristic characteristic, Exception error) {
        // Every write callback moves the queue on: either the next chunk of the head payload or
        // the first chunk of the next payload.
        writeNextChunk();
    }

    /**
     * 派发步骤方法（供计时器回调使用）
     */
    public static void dispatchStep(WeightScaleDevice2 worker, ICMeasureStep step, Object data) {
        // Static so that the stable timer's anonymous listener can forward its step through an
        // explicit worker; it only calls sendStepEvent.
        worker.sendStepEvent(step, data);
    }

    /**
     * 入队写数据函数，空闲时立即开始写入
     */
    public final void enqueueWrite(Payload payload) {
        // A null payload or one with no chunks is logged and dropped; nothing is queued.
        if (payload == null || payload.chunks.size() == 0) {
            IcLog.warn(device.macAddr, "write data is empty");
            return;
        }
        // The size is taken before adding, to tell whether the queue was idle when this payload
        // arrived.
        Integer existLength = writeQueue.size();
        writeQueue.add(payload);
        // With acknowledged writes, a write starts here only when nothing is queued and nothing is
        // in flight. Otherwise writeNextChunk reaches this payload once the payloads ahead of it
        // finish.
        boolean needWriteNow = writeWithResponse && !writing && existLength == 0;
        if (needWriteNow) {
            writeIndex = 0;
            List<byte[]> chunks = writeQueue.get(0).chunks;
            writing = true;
            writeValue(chunks.get(writeIndex), SERVICE_UUID, WRITE_UUID, BleConstants.WriteType.ICBlePWriteDataTypeWriteWithResponse);
        } else if (!writeWithResponse && existLength == 0){
            writeValue(writeQueue.get(0).chunks.get(0), SERVICE_UUID, WRITE_UUID, BleConstants.WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    /**
     * 入队数据函数
     */
    public final void enqueueData(List<byte[]> chunks) {
        // Wraps the chunks in a Payload with status 0 and hands it to enqueueWrite.
        Payload payload = new Payload();
        payload.status = 0;
        payload.chunks = chunks;
        enqueueWrite(payload);
    }

    // 设备子类型加上通信方式标志位
    public final int getDeviceType() {
        // Merges a communication-mode flag into the model with bitwise OR. Connect mode sets 32
        // (0x20), any other mode sets 160 (0xA0). For example, model 6 gives 38 in connect mode
        // and 166 in broadcast mode.
        int offset = self.deviceConfig.communicationType == ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect ? 32 : 160;
        return self.deviceConfig.deviceSubType | offset;
    }

    /**
     * Only packets with the Perfect status are decoded; error and verify-error packets are only
     * logged, and any other status is ignored. Every return inside the decode loop leaves the
     * whole method, so any later records of the same packet and the empty-decode log are skipped.
     */
    public final void handlePacket(ICBleProtocolPacketData packetData, String characteristicUuid) {
        // 处理错误包
        if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusError) {
            IcLog.warn(device.getMacAddr(), "packet data error");
        }
        // 处理完整包，需要解析的包
        else if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect) {
            // 解码
            List<Map<String, Object>> datas = protocol.decodeData(packetData.data, 0);
            for (Map<String, Object> data: datas) {
                int packageType = (int) data.get("package_type");
                IcLog.info(device.getMacAddr(), "decode data:%s", CommonUtils.listToJson(datas));
                // Weight packet. State 0 sends non-stabilized readings and arms the stable timer.
                // Any other state sends one stabilized reading per measurement and opens either
                // the balance phase or the impedance phase.
                if (packageType == 0xA5) {
                    int state = (int) data.get("state");
                    int dianji = (int) data.get("dianji");
                    int supportZx = (int)data.get("supportZx");
                    int supportPh = (int)data.get("supportPh");
                    int supportHr = (int)data.get("supportHr");
                    int unit = (int)data.get("unit");
                    int precision_lb = (int)data.get("precision_lb");
                    int precision_kg = (int)data.get("precision_kg");
                    double weight_st_lb = (double) data.get("weight_st_lb");
                    int weight_st = (int)data.get("weight_st");
                    double weight_lb = (double)data.get("weight_lb");
                    int weight_g = (int)data.get("weight_g");
                    double weight_kg = (double)data.get("weight_kg");
                    int kg_scale_division = (int) data.get("kg_scale_division");
                    int lb_scale_division = (int) data.get("lb_scale_division");
                    int has_temperature = (int) data.get("has_temperature");
                    // The heart-rate flag is refreshed from every weight packet before branching
                    // on the state.
                    this.supportHr = supportHr == 1;
                    // A live reading while a measurement is in progress closes that measurement:
                    // the pending record is sent as stabilized in a measure-over step and dropped,
                    // so the new measurement starts from a fresh record.
                    if (state == 0) {
                        if (isMeasuring) {
                            if (measureTimer != null) {
                                measureTimer.stop();
                                measureTimer = null;
                            }
                            if (weightData != null) {
                                weightData.isStabilized = true;
                                sendStepEvent(ICMeasureStep.ICMeasureStepMeasureOver, weightData.clone());
                                weightData = null;
                            }
                        }
                        // Clearing centerData and stableWeightData makes any balance packet that
                        // is still arriving fail its null check and be ignored.
                        isMeasureOver = false;
                        isMeasuring = false;
                        centerData = null;
                        stableWeightData = null;
                        // A fresh record starts with zero weights and the user's bfaType, so the
                        // first non-zero reading always counts as a change.
                        if (weightData == null) {
                            weightData = new ICWeightData();
                            weightData.bfa_type = userInfo.bfaType;
                        }

                        // A unit chosen on the scale is copied into the user info and reported
                        // once as a type 1 upload. Equal units send nothing, so repeated packets
                        // do not repeat the report.
                        ICWeightUnit unitE = ICWeightUnit.valueOf(unit);
                        if (unitE != self.userInfo.weightUnit) {
                            self.userInfo.weightUnit = unitE;
                            Map<String, Object> info = new HashMap<>();
                            info.put("unit", unit);
                            info.put("type", 1);
                            uploadEvent(UploadEventType.ICWUploadEventTypeUploadData, info);
                        }
                        // A change means a difference above 0.0001 kg. For example, 60.00 after
                        // 60.05 differs by 0.05 and is sent; an identical value only re-arms the
                        // timer.
                        boolean isChangeData = Math.abs(weight_kg - weightData.weight_kg) > 0.0001f;
                        weightData.isSupportHR = supportHr == 1;
                        // Each live packet stops the previous timer and starts a new one with 600,
                        // so the zero reading fires only after live packets stop.
                        if (stableTimer != null) {
                            stableTimer.stop();
                            stableTimer = null;
                        }
                        stableTimer = RepeatTimer.create(600, new RepeatTimer.TickListener() {
                            @Override
                            public void onTick() {
                                // The timer stops itself on its first tick, so it acts once per
                                // arming.
                                if (stableTimer != null) {
                                    stableTimer.stop();
                                    stableTimer = null;
                                }
                                // Zeroing changes the shared record itself. The next live packet
                                // then differs from 0 and is sent again; for example, 60.0 against
                                // 0 is a change.
                                weightData.weight_g = 0;
                                weightData.weight_kg = 0;
                                weightData.weight_lb = 0;
                                weightData.weight_st = 0;
                                weightData.weight_st_lb = 0;
                                weightData.time = System.currentTimeMillis() / 1000L;
                                weightData.isStabilized = false;
                                // The zero reading is sent as non-stabilized through dispatchStep,
                                // because the anonymous listener calls the worker explicitly.
                                dispatchStep(WeightScaleDevice2.this, ICMeasureStep.ICMeasureStepMeasureWeightData, weightData.clone());
                            }
                        });
                        stableTimer.start();
                        // All weight fields are copied only when the weight changed. The electrode
                        // count is 8 when dianji is 1 and 4 otherwise.
                        if (isChangeData) {
                            weightData.kg_scale_division = kg_scale_division;
                            weightData.lb_scale_division = lb_scale_division;
                            weightData.electrode = dianji == 1 ? 8 : 4;
                            weightData.precision_kg = precision_kg;
                            weightData.precision_st_lb = precision_lb;
                            weightData.precision_lb = precision_lb;
                            weightData.weight_g = weight_g;
                            weightData.weight_kg = weight_kg;
                            weightData.weight_lb = weight_lb;
                            weightData.weight_st = weight_st;
                            weightData.weight_st_lb = weight_st_lb;
                            weightData.time = System.currentTimeMillis() / 1000L;
                            weightData.isStabilized = false;
                            sendStepEvent(ICMeasureStep.ICMeasureStepMeasureWeightData, weightData.clone());
                        }
                    } else {
                        // Stopping the timer here keeps a zero reading from following a stable
                        // weight.
                        if (stableTimer != null) {
                            stableTimer.stop();
                            stableTimer = null;
                        }
                        ICWeightUnit unitE = ICWeightUnit.valueOf(unit);
                        if (unitE != self.userInfo.weightUnit) {
                            self.userInfo.weightUnit = unitE;
                            Map<String, Object> info = new HashMap<>();
                            info.put("unit", unit);
                            info.put("type", 1);
                            uploadEvent(UploadEventType.ICWUploadEventTypeUploadData, info);
                        }
                        // Only the first stable packet of a measurement is processed. Repeats
                        // return here, which also skips any later records in the packet.
                        if (isMeasuring) {
                            return;
                        }
                        if (weightData == null) {
                            weightData = new ICWeightData();
                            weightData.bfa_type = userInfo.bfaType;
                        }
                        // Past the return above, isMeasuring is always false, so isSend always
                        // becomes true and the stable weight is always sent here.
                        boolean isSend = false;
                        if (isMeasuring == false) {
                            isMeasuring = true;
                            isSend = true;
                        }
                        if (Math.abs(weight_kg - weightData.weight_kg) > 0.0001f) {
                            isSend = true;
                        }
                        weightData.isSupportHR = supportHr == 1;
                        // Balance support is taken only from the stable packet, because it alone
                        // decides what follows the stable weight.
                        this.supportPh = supportPh == 1;
                        if (isSend) {
                            weightData.isStabilized = true;
                            weightData.kg_scale_division = kg_scale_division;
                            weightData.lb_scale_division = lb_scale_division;
                            weightData.electrode = dianji == 1 ? 8 : 4;
                            weightData.precision_kg = precision_kg;
                            weightData.precision_st_lb = precision_lb;
                            weightData.precision_lb = precision_lb;
                            weightData.weight_g = weight_g;
                            weightData.weight_kg = weight_kg;
                            weightData.weight_lb = weight_lb;
                            weightData.weight_st = weight_st;
                            weightData.weight_st_lb = weight_st_lb;
                            sendStepEvent(ICMeasureStep.ICMeasureStepMeasureWeightData, weightData.clone());
                            // stableWeightData refers to the same record rather than a clone, so
                            // impedance and heart-rate fields written later are visible through it
                            // too.
                            stableWeightData = weightData;
                            // With balance support, an empty centerData opens the balance phase
                            // for packet types 0xA0, 0xA4, 0xC0 and 0xC4. Without it, the
                            // impedance phase starts at once with a clone of the stable weight.
                            if (this.supportPh) {
                                centerData = new ICWeightCenterData();
                            } else {
                                sendStepEvent(ICMeasureStep.ICMeasureStepAdcStart, stableWeightData.clone());
                            }
                        }
                    }
                } else if (packageType == 0xA0) {
                    double weight_kg_l = (double)data.get("weight_kg_l");
                    double weight_lb_l = (double)data.get("weight_lb_l");
                    int weight_st_l = (int)data.get("weight_st_l");
                    double weight_st_lb_l = (double)data.get("weight_st_lb_l");
                    double weight_kg_r = (double)data.get("weight_kg_r");
                    double weight_lb_r = (double)data.get("weight_lb_r");
                    int weight_st_r = (int)data.get("weight_st_r");
                    double weight_st_lb_r = (double)data.get("weight_st_lb_r");
                    int precision = (int)data.get("precision");
                    double weight_percent_l = (double)data.get("weight_percent_l");
                    double weight_percent_r = (double)data.get("weight_percent_r");
                    int weight_g_l = (int)data.get("weight_g_l");
                    int weight_g_r = (int)data.get("weight_g_r");
                    int kg_scale_division = (int) data.get("kg_scale_division");
                    int lb_scale_division = (int) data.get("lb_scale_division");
                    if (measureTimer != null) {
                        measureTimer.stop();
                        measureTimer = null;
                    }
                    // Ignored unless the balance phase is open and a stable weight exists.
                    if (centerData != null && stableWeightData != null) {
                        // An unchanged left value, within 0.001 kg, returns at once, so repeated
                        // readings send nothing and skip the rest of the packet.
                        if (Math.abs(weight_kg_l - centerData.left_weight_kg) < 0.001) {
                            return;
                        }
                        // The right side is derived as the stable total minus the left side, not
                        // taken from the packet. For example, a total of 70.0 kg and a left side
                        // of 33.4 kg give a right side of 36.6 kg.
                        double tmpWeightKgR = stableWeightData.weight_kg - weight_kg_l;
                        centerData.left_weight_g = weight_g_l;
                        centerData.right_weight_g = weight_g_r;
                        centerData.kg_scale_division = kg_scale_division;
                        centerData.lb_scale_division = lb_scale_division;
                        centerData.isStabilized = false;
                        centerData.time = System.currentTimeMillis() / 1000L;
                        centerData.leftPercent = weight_percent_l;
                        centerData.rightPercent = weight_percent_r;
                        centerData.left_weight_kg = weight_kg_l;
                        centerData.right_weight_kg = tmpWeightKgR;
                        // The left value is converted to pounds at the packet's precision before the
                        // pound and stone split.
                        weight_kg_l = CommonUtils.kilogramsToPounds(weight_kg_l, precision);
                        // The right side in pounds is likewise the stable total minus the
                        // converted left side. If the conversion gives 73.6 and the stable
                        // weight_lb is 154.3, the right side is 80.7.
                        double tmpWeightLbR = stableWeightData.weight_lb - weight_kg_l;
                        // The right side's stone and pound values come from the remainder, and the
                        // left side's from the converted left value. See splitStones for the
                        // split.
                        List<Number> stone_pound = splitStones(tmpWeightLbR);
                        int r_st1 = (int) stone_pound.get(0);
                        double r_st_lb1 = (double) stone_pound.get(1);
                        stone_pound = splitStones(weight_kg_l);
                        int l_st1 = (int) stone_pound.get(0);
                        double l_st_lb1 = (double) stone_pound.get(1);
                        // weight_kg_l now holds pounds after the conversion above, so it fills the
                        // left pound field.
                        centerData.left_weight_lb = weight_kg_l;
                        centerData.right_weight_lb = tmpWeightLbR;
                        centerData.left_weight_st = l_st1;
                        centerData.right_weight_st = r_st1;
                        centerData.left_weight_st_lb = l_st_lb1;
                        centerData.right_weight_st_lb = r_st_lb1;
                        centerData.precision_kg = precision;
                        centerData.precision_lb = precision;
                        centerData.precision_st_lb = precision;
                        sendStepEvent(ICMeasureStep.ICMeasureStepMeasureCenterData, centerData.clone());
                    }
                } else if (packageType == 0xA4) {
                    double weight_kg_l = (double)data.get("weight_kg_l");
                    double weight_lb_l = (double)data.get("weight_lb_l");
                    int weight_st_l = (int)data.get("weight_st_l");
                    double weight_st_lb_l = (double)data.get("weight_st_lb_l");
                    double weight_kg_r = (double)data.get("weight_kg_r");
                    double weight_lb_r = (double)data.get("weight_lb_r");
                    int weight_st_r = (int)data.get("weight_st_r");
                    double weight_st_lb_r = (double)data.get("weight_st_lb_r");
                    int precision = (int)data.get("precision");
                    double weight_percent_l = (double)data.get("weight_percent_l");
                    double weight_percent_r = (double)data.get("weight_percent_r");
                    int weight_g_l = (int)data.get("weight_g_l");
                    int weight_g_r = (int)data.get("weight_g_r");
                    int kg_scale_division = (int) data.get("kg_scale_division");
                    int lb_scale_division = (int) data.get("lb_scale_division");
                    if (measureTimer != null) {
                        measureTimer.stop();
                        measureTimer = null;
                    }
                    if (centerData != null && stableWeightData != null) {
                        double tmpWeightKgR = stableWeightData.weight_kg - weight_kg_l;
                        centerData.left_weight_g = weight_g_l;
                        centerData.right_weight_g = weight_g_r;
                        centerData.kg_scale_division = kg_scale_division;
                        centerData.lb_scale_division = lb_scale_division;
                        centerData.isStabilized = true;
                        centerData.time = System.currentTimeMillis() / 1000L;
                        centerData.leftPercent = weight_percent_l;
                        centerData.rightPercent = weight_percent_r;
                        centerData.left_weight_kg = weight_kg_l;
                        centerData.right_weight_kg = tmpWeightKgR;
                        weight_kg_l = CommonUtils.kilogramsToPounds(weight_kg_l, precision);
                        double tmpWeightLbR = stableWeightData.weight_lb - weight_kg_l;
                        List<Number> stone_pound = splitStones(tmpWeightLbR);
                        int r_st1 = (int) stone_pound.get(0);
                        double r_st_lb1 = (double) stone_pound.get(1);
                        stone_pound = splitStones(weight_kg_l);
                        int l_st1 = (int) stone_pound.get(0);
                        double l_st_lb1 = (double) stone_pound.get(1);
                        centerData.left_weight_lb = weight_kg_l;
                        centerData.right_weight_lb = tmpWeightLbR;
                        centerData.left_weight_st = l_st1;
                        centerData.right_weight_st = r_st1;
                        centerData.left_weight_st_lb = l_st_lb1;
                        centerData.right_weight_st_lb = r_st_lb1;
                        centerData.precision_kg = precision;
                        centerData.precision_lb = precision;
                        centerData.precision_st_lb = precision;
                        sendStepEvent(ICMeasureStep.ICMeasureStepMeasureCenterData, centerData.clone());
                        // Closing the balance phase makes later balance packets fail the null
                        // check. The impedance phase then starts with a clone of the current
                        // record.
                        centerData = null;
                        sendStepEvent(ICMeasureStep.ICMeasureStepAdcStart, weightData.clone());
                    }
                } else if (packageType == 0xC0) {
                    double weight_kg_l = (double)data.get("weight_kg_l");
                    double weight_lb_l = (double)data.get("weight_lb_l");
                    int weight_st_l = (int)data.get("weight_st_l");
                    double weight_st_lb_l = (double)data.get("weight_st_lb_l");
                    double weight_kg_r = (double)data.get("weight_kg_r");
                    double weight_lb_r = (double)data.get("weight_lb_r");
                    int weight_st_r = (int)data.get("weight_st_r");
                    double weight_st_lb_r = (double)data.get("weight_st_lb_r");
                    int precision = (int)data.get("precision");
                    double weight_percent_l = (double)data.get("weight_percent_l");
                    double weight_percent_r = (double)data.get("weight_percent_r");
                    int weight_g_l = (int)data.get("weight_g_l");
                    int weight_g_r = (int)data.get("weight_g_r");
                    int kg_scale_division = (int) data.get("kg_scale_division");
                    int lb_scale_division = (int) data.get("lb_scale_division");
                    if (measureTimer != null) {
                        measureTimer.stop();
                        measureTimer = null;
                    }
                    if (centerData != null && stableWeightData != null) {
                        if (Math.abs(weight_kg_l - centerData.left_weight_kg) < 0.001) {
                            return;
                        }
                        double tmpWeightKgR = stableWeightData.weight_kg - weight_kg_l;
                        centerData.left_weight_g = weight_g_l;
                        centerData.right_weight_g = weight_g_r;
                        centerData.kg_scale_division = kg_scale_division;
                        centerData.lb_scale_division = lb_scale_division;
                        centerData.isStabilized = false;
                        centerData.time = System.currentTimeMillis() / 1000L;
                        centerData.leftPercent = weight_percent_l;
                        centerData.rightPercent = weight_percent_r;
                        centerData.left_weight_kg = weight_kg_l;
                        centerData.right_weight_kg = tmpWeightKgR;
                        weight_kg_l = CommonUtils.kilogramsToPounds(weight_kg_l, precision);
                        double tmpWeightLbR = stableWeightData.weight_lb - weight_kg_l;
                        List<Number> stone_pound = splitStones(tmpWeightLbR);
                        int r_st1 = (int) stone_pound.get(0);
                        double r_st_lb1 = (double) stone_pound.get(1);
                        stone_pound = splitStones(weight_kg_l);
                        int l_st1 = (int) stone_pound.get(0);
                        double l_st_lb1 = (double) stone_pound.get(1);
                        centerData.left_weight_lb = weight_kg_l;
                        centerData.right_weight_lb = tmpWeightLbR;
                        centerData.left_weight_st = l_st1;
                        centerData.right_weight_st = r_st1;
                        centerData.left_weight_st_lb = l_st_lb1;
                        centerData.right_weight_st_lb = r_st_lb1;
                        centerData.precision_kg = precision;
                        centerData.precision_lb = precision;
                        centerData.precision_st_lb = precision;
                        sendStepEvent(ICMeasureStep.ICMeasureStepMeasureCenterData, centerData.clone());
                    }
                } else if (packageType == 0xC4) {
                    double weight_kg_l = (double)data.get("weight_kg_l");
                    double weight_lb_l = (double)data.get("weight_lb_l");
                    int weight_st_l = (int)data.get("weight_st_l");
                    double weight_st_lb_l = (double)data.get("weight_st_lb_l");
                    double weight_kg_r = (double)data.get("weight_kg_r");
                    double weight_lb_r = (double)data.get("weight_lb_r");
                    int weight_st_r = (int)data.get("weight_st_r");
                    double weight_st_lb_r = (double)data.get("weight_st_lb_r");
                    int precision = (int)data.get("precision");
                    double weight_percent_l = (double)data.get("weight_percent_l");
                    double weight_percent_r = (double)data.get("weight_percent_r");
                    int weight_g_l = (int)data.get("weight_g_l");
                    int weight_g_r = (int)data.get("weight_g_r");
                    int kg_scale_division = (int) data.get("kg_scale_division");
                    int lb_scale_division = (int) data.get("lb_scale_division");
                    if (measureTimer != null) {
                        measureTimer.stop();
                        measureTimer = null;
                    }
                    if (centerData != null && stableWeightData != null) {
                        double tmpWeightKgR = stableWeightData.weight_kg - weight_kg_l;
                        centerData.left_weight_g = weight_g_l;
                        centerData.right_weight_g = weight_g_r;
                        centerData.kg_scale_division = kg_scale_division;
                        centerData.lb_scale_division = lb_scale_division;
                        centerData.isStabilized = true;
                        centerData.time = System.currentTimeMillis() / 1000L;
                        centerData.leftPercent = weight_percent_l;
                        centerData.rightPercent = weight_percent_r;
                        centerData.left_weight_kg = weight_kg_l;
                        centerData.right_weight_kg = tmpWeightKgR;
                        weight_kg_l = CommonUtils.kilogramsToPounds(weight_kg_l, precision);
                        double tmpWeightLbR = stableWeightData.weight_lb - weight_kg_l;
                        List<Number> stone_pound = splitStones(tmpWeightLbR);
                        int r_st1 = (int) stone_pound.get(0);
                        double r_st_lb1 = (double) stone_pound.get(1);
                        stone_pound = splitStones(weight_kg_l);
                        int l_st1 = (int) stone_pound.get(0);
                        double l_st_lb1 = (double) stone_pound.get(1);
                        centerData.left_weight_lb = weight_kg_l;
                        centerData.right_weight_lb = tmpWeightLbR;
                        centerData.left_weight_st = l_st1;
                        centerData.right_weight_st = r_st1;
                        centerData.left_weight_st_lb = l_st_lb1;
                        centerData.right_weight_st_lb = r_st_lb1;
                        centerData.precision_kg = precision;
                        centerData.precision_lb = precision;
                        centerData.precision_st_lb = precision;
                        sendStepEvent(ICMeasureStep.ICMeasureStepMeasureCenterData, centerData.clone());
                        centerData = null;
                        sendStepEvent(ICMeasureStep.ICMeasureStepAdcStart, weightData.clone());
                    }
                } else if (packageType == 0xA6) {
                    List<Double> adcs = (List<Double>) data.get("adcs");
                    int unit = (int)data.get("unit");
                    int device_type = (int)data.get("device_type");
                    if (measureTimer != null) {
                        measureTimer.stop();
                        measureTimer = null;
                    }
                    // Unit changes are applied and reported the same way as in the weight packet.
                    ICWeightUnit unitE = ICWeightUnit.valueOf(unit);
                    if (unitE != self.userInfo.weightUnit) {
                        self.userInfo.weightUnit = unitE;
                        Map<String, Object> info = new HashMap<>();
                        info.put("unit", unit);
                        info.put("type", 1);
                        uploadEvent(UploadEventType.ICWUploadEventTypeUploadData, info);
                    }
                    // Without a current record, for example after a live reading closed the
                    // measurement, the result is only logged.
                    if (weightData != null) {
                        // With five values, the last becomes imp and the first four fill imp2 to
                        // imp5. With one value, only imp is set. Any other count leaves the
                        // impedances unchanged.
                        if (adcs.size() == 5) {
                            weightData.imp = adcs.get(4);
                            weightData.imp2 = adcs.get(0);
                            weightData.imp3 = adcs.get(1);
                            weightData.imp4 = adcs.get(2);
                            weightData.imp5 = adcs.get(3);
                        }else if (adcs.size() == 1) {
                            weightData.imp = adcs.get(0);
                        }
                        weightData.isStabilized = true;
                        weightData.temperature = temperature;
                        weightData.time = System.currentTimeMillis() / 1000L;
                        // Replaces the bfaType copied from the user with the default, before any
                        // body composition is computed.
                        weightData.bfa_type = CommonUtils.getDefaultBfaType();
                        int sex = self.userInfo.sex.ordinal();
                        int height = self.userInfo.height;
                        int age = self.userInfo.age;
                        // BMI is computed from the recorded kilograms and the user's height.
                        weightData.bmi = WeightCalculator.calcBmi((float) weightData.weight_kg, height);
                        // 0x26 and 0xA6 equal what getDeviceType gives for sub-type 6 in connect
                        // mode (6|32) and in other modes (6|160). Only these values get calc type
                        // 0, an electrode count and the body-composition step.
                        if (device_type == 0x26 || device_type == 0xA6) {
                            weightData.data_calc_type = 0;
                            // Here the electrode count follows the number of impedances,
                            // overriding the dianji-based value set from the weight packet.
                            if (adcs.size() == 5) {
                                weightData.electrode = 8;
                            } else {
                                weightData.electrode = 4;
                            }
                            WeightCalculator.applyBfa(userInfo, weightData);
                        }
                        sendStepEvent(ICMeasureStep.ICMeasureStepAdcResult, weightData.clone());
                        // With heart-rate support, the record is kept for the heart-rate packet.
                        // Otherwise the measurement ends here and the record is dropped.
                        if (supportHr) {
                            sendStepEvent(ICMeasureStep.ICMeasureStepHrStart, weightData.clone());
                        }else {
                            isMeasureOver = true;
                            sendStepEvent(ICMeasureStep.ICMeasureStepMeasureOver, weightData.clone());
                            weightData = null;
                        }
                    } else {
                        IcLog.warn(device.getMacAddr(), "no weight data");
                    }
                } else if (packageType == 0xA7) {
                    if (measureTimer != null) {
                        measureTimer.stop();
                        measureTimer = null;
                    }
                    // Once the measurement is over, further heart-rate packets are dropped.
                    if (isMeasureOver) {
                        return;
                    }
                    int data_type = (int) data.get("data_type");
                    if (data_type == 0) {
                        isMeasureOver = true;
                        int hr = (int) data.get("hr");
                        weightData.hr = hr;
                        sendStepEvent(ICMeasureStep.ICMeasureStepHrResult, weightData.clone());
                        sendStepEvent(ICMeasureStep.ICMeasureStepMeasureOver, weightData.clone());
                        weightData = null;
                    }
                } else if (packageType == 0xCD) {
                    Map<String, Object> weiData = (Map<String, Object>) data.get("weight");
                    Map<String, Object> coordinates = (Map<String, Object>) data.get("coord");
                    List<Double> adc_datas = (List<Double>) data.get("adcs");
                    int heart_rate = (int)data.get("hr");
                    int time = (int)data.get("time");
                    // The unit is read from the key "uint" as the decoder names it.
                    int unit = (int)data.get("uint");
                    int alg_type = (int)data.get("alg_type");
                    int device_type = (int)data.get("device_type");
                    ICWeightHistoryData historyData = new ICWeightHistoryData();
                    historyData.bfa_type = self.userInfo.bfaType;
                    // Impedances follow the same five-or-one mapping as in the live impedance
                    // packet.
                    if (adc_datas.size() == 5) {
                        historyData.imp = adc_datas.get(4);
                        historyData.imp2 = adc_datas.get(0);
                        historyData.imp3 = adc_datas.get(1);
                        historyData.imp4 = adc_datas.get(2);
                        historyData.imp5 = adc_datas.get(3);
                    }else if (adc_datas.size() == 1) {
                        historyData.imp = adc_datas.get(0);
                    }
                    historyData.hr = heart_rate;
                    int dianji = (int) weiData.get("dianji");
                    int supportZx = (int)weiData.get("supportZx");
                    int supportPh = (int)weiData.get("supportPh");
                    int supportHr = (int)weiData.get("supportHr");
                    int precision_lb = (int)weiData.get("precision_lb");
                    int precision_kg = (int)weiData.get("precision_kg");
                    float weight_st_lb = (float)weiData.get("weight_st_lb");
                    int weight_st = (int)weiData.get("weight_st");
                    float weight_lb = (float)weiData.get("weight_lb");
                    int weight_g = (int)weiData.get("weight_g");
                    float weight_kg = (float)weiData.get("weight_kg");
                    int kg_scale_division = (int) weiData.get("kg_scale_division");
                    int lb_scale_division = (int) weiData.get("lb_scale_division");
                    int has_temperature = (int) weiData.get("has_temperature");
                    historyData.kg_scale_division = kg_scale_division;
                    historyData.lb_scale_division = lb_scale_division;
                    historyData.electrode = dianji == 1 ? 8 : 4;
                    historyData.precision_kg = precision_kg;
                    historyData.precision_st_lb = precision_lb;
                    historyData.precision_lb = precision_lb;
                    historyData.weight_g = weight_g;
                    historyData.weight_kg = weight_kg;
                    historyData.weight_lb = weight_lb;
                    historyData.weight_st = weight_st;
                    historyData.weight_st_lb = weight_st_lb;
                    // The time comes from the record itself, not the current clock.
                    historyData.time = time;
                    // Balance values in history are copied from the packet as they are, unlike
                    // live balance, where the right side is derived from the stable total.
                    if (supportPh == 1) {
                        float weight_kg_l = (float)coordinates.get("weight_kg_l");
                        float weight_lb_l = (float)coordinates.get("weight_lb_l");
                        int weight_st_l = (int)coordinates.get("weight_st_l");
                        float weight_st_lb_l = (float)coordinates.get("weight_st_lb_l");
                        float weight_kg_r = (float)coordinates.get("weight_kg_r");
                        float weight_lb_r = (float)coordinates.get("weight_lb_r");
                        int weight_st_r = (int)coordinates.get("weight_st_r");
                        float weight_st_lb_r = (float)coordinates.get("weight_st_lb_r");
                        int precision = (int)coordinates.get("precision");
                        double weight_percent_l = (double)coordinates.get("weight_percent_l");
                        double weight_percent_r = (double)coordinates.get("weight_percent_r");
                        int weight_g_l = (int)coordinates.get("weight_g_l");
                        int weight_g_r = (int)coordinates.get("weight_g_r");
                        int kg_scale_division_c = (int) coordinates.get("kg_scale_division");
                        int lb_scale_division_c = (int) coordinates.get("lb_scale_division");
                        ICWeightCenterData centerData = new ICWeightCenterData();
                        historyData.centerData = centerData;
                        centerData.left_weight_g = weight_g_l;
                        centerData.right_weight_g = weight_g_r;
                        centerData.kg_scale_division = kg_scale_division_c;
                        centerData.lb_scale_division = lb_scale_division_c;
                        centerData.isStabilized = true;
                        centerData.time = time;
                        centerData.leftPercent = weight_percent_l;
                        centerData.rightPercent = weight_percent_r;
                        centerData.left_weight_kg = weight_kg_l;
                        centerData.right_weight_kg = weight_kg_r;
                        centerData.left_weight_lb = weight_lb_l;
                        centerData.right_weight_lb = weight_lb_r;
                        centerData.left_weight_st = weight_st_l;
                        centerData.right_weight_st = weight_st_r;
                        centerData.left_weight_st_lb = weight_st_lb_l;
                        centerData.right_weight_st_lb = weight_st_lb_r;
                        centerData.precision_kg = precision;
                        centerData.precision_lb = precision;
                        centerData.precision_st_lb = precision;
                    }
                    // 0x26/0xA6 give calc type 0 and 0x24/0xA4 give calc type 2, the getDeviceType
                    // values for sub-types 6 and 4. Any other value keeps the user's bfaType and
                    // the record's default calc type.
                    if (device_type == 0x26 || device_type == 0xA6) {
                        historyData.data_calc_type = 0;
                        historyData.bfa_type = CommonUtils.getDefaultBfaType();
                    } else if (device_type == 0x24 || device_type == 0xA4) {
                        historyData.data_calc_type = 2;
                        historyData.bfa_type = CommonUtils.getDefaultBfaType();
                    }
                    uploadEvent(UploadEventType.ICWUploadEventTypeUploadData, historyData);
                }
            }
            // A perfect packet that decodes into no records is logged as hex.
            if (datas.size() == 0) {
                IcLog.warn(device.getMacAddr(), "decode failed:%s", CommonUtils.toHexString(packetData.data));
            }
        } else if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusVerifyError) { // 处理校验错误
            IcLog.warn(device.getMacAddr(), "verify data error");
        }
    }

    /**
     * Runs on each write callback. It advances within the head payload, moves to the next payload,
     * or goes idle.
     */
    public final void writeNextChunk() {
        Integer existLength = writeQueue.size();
        // An empty queue resets the index and marks the writer idle.
        if (existLength == 0) {
            writeIndex = 0;
            writing = false;
            return;
        }
        // Moves to the next chunk; writing stays false unless another write is actually started.
        writeIndex++;
        writing = false;
        List<byte[]> chunks = writeQueue.get(0).chunks;
        // Past the last chunk, the head payload is removed and the next one starts at index 0. For
        // example, a head with three chunks writes chunks 1 and 2 on the first two callbacks, and
        // the third callback drops it.
        if (writeIndex >= chunks.size()) {
            writeIndex = 0;
            writeQueue.remove(0);
            chunks = writeQueue.size() != 0 ? writeQueue.get(0).chunks : null;
        }
        // With nothing left, the writer stays idle until enqueueWrite finds an empty queue again.
        if (chunks != null) {
            writing = true;
            writeValue(chunks.get(writeIndex), SERVICE_UUID, WRITE_UUID, BleConstants.WriteType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }

    public final void sendUserInfo() {
        // Current time in whole seconds since the epoch, truncated to int for the encoder.
        int time = (int)(System.currentTimeMillis() / 1000L);
        // getRawOffset is in milliseconds and excludes daylight saving; for example, UTC+8 gives
        // 28800000, sent as 28800.
        int utcOffset = TimeZone.getDefault().getRawOffset() / 1000;
        Map<String, Object> datas = new HashMap<>();
        datas.put("device_type", getDeviceType());
        datas.put("time", time);
        datas.put("utc_offset", utcOffset);
        datas.put("unit", self.userInfo.weightUnit.getValue());
        datas.put("user_index", 1);
        datas.put("height", self.userInfo.height);
        datas.put("weight", self.userInfo.weight);
        // Sex ordinal 1 is sent as 1, and every other ordinal as 2.
        datas.put("sex", self.userInfo.sex.ordinal() == 1 ? 1 : 2);
        datas.put("age", self.userInfo.age);
        // The map is encoded with protocol command 1. A null or empty result queues nothing.
        List<byte[]> userChunks = protocol.encodeData(datas, 1);
        if (userChunks != null && userChunks.size() > 0) {
            enqueueData(userChunks);
        }
    }

    // 将磅拆分为英石和剩余的磅
    public final List<Number> splitStones(double value) {
        // The int cast truncates toward zero. For example, 80.7 gives 5 stone and 10.7 pounds, and
        // -3.0 gives 0 stone and -3.0 pounds.
        int stone = (int) (value / 14);
        double pound = value - stone * 14;
        ArrayList<Number> out = new ArrayList<>();
        out.add(stone);
        out.add(pound);
        return out;
    }

    public final void sendStepEvent(ICMeasureStep step, Object data) {
        // Every measurement step is wrapped in a MeasureStepEvent and sent as UploadDataEx; unit
        // changes and history records are sent as plain UploadData instead.
        MeasureStepEvent event = new MeasureStepEvent();
        event.step = step;
        event.data = data;
        uploadEvent(UploadEventType.ICWUploadEventTypeUploadDataEx, event);
    }

    @Override
    public void disconnect() {
        BleConnection pc = deviceConfig;
        if (pc.communicationType == ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            // Broadcast mode has no link: only stop scanning locally.
            disconnected = true;
            stopScan();
            finishWork();
            return;
        }
        // Connect mode leaves the disconnect to the base worker.
        super.disconnect();
    }

    @Override
    public void close() {
        // Stops the measure timer before the base close runs.
        if (measureTimer != null) {
            measureTimer.stop();
            measureTimer = null;
        }
        super.close();
    }

    @Override
    public void onUserInfoChanged(ICUserInfo newInfo, ICUserInfo oldInfo) {
        // The base class handles the new info first, and then the profile is re-encoded and queued
        // so the scale receives the updated values.
        super.onUserInfoChanged(newInfo, oldInfo);
        sendUserInfo();
    }
}
