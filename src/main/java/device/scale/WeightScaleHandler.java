/*
 * Drives a Bluetooth LE body scale. After connecting it finds one service, turns on notifications,
 * and sends the user profile, the clock and the weight unit. It then turns each notification into
 * weight, balance and body-composition events that go out through uploadEvent. Incoming bytes flow
 * from onDataRead through protocol.addData into handlePacket, which switches on each decoded
 * record's package_type and updates shared measurement state: currentWeight, lastWeight,
 * centerData, isMeasuring, resultSent and timeoutTimer. A measurement runs from a reset record
 * through live weights toward a stabilized result, which comes from an impedance or body-data
 * record or else from a timer armed when measuring starts. Requests are either written at once
 * without response or, in queued mode, sent chunk by chunk with response through writeQueue, each
 * payload leaving the queue only on the device's 0xCC reply.
 */
package device.scale;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData;
import cn.galvilio.icdevicemanager.model.data.ICWeightCenterData;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;

import app.print.support.CommonUtils;
import app.print.support.DeviceManagerState;
import app.print.support.IcLog;
import app.print.support.RepeatTimer;
import app.print.support.StreamBuffer;
import app.print.support.WeightCalculator;
import device.base.DeviceWorker;
import app.ble.BleConstants;
import app.ble.BleCharacteristic;
import app.ble.CharacteristicProperties;
import app.event.SettingCodes.SettingPublishCode;
import app.event.UploadEvents.UploadEventType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hooks into the DeviceWorker callbacks (onReady, onConnectChanged, onDataRead, onDataWritten and
 * the rest) and uses its writeValue, uploadEvent, publishSettingResult, device, deviceConfig and
 * userInfo members. All state below is kept in plain public fields shared by those callbacks and
 * by the timer listeners created in handlePacket.
 */
public class WeightScaleHandler extends DeviceWorker{
    /**
     * Set by the first successful 0xCC reply of type 3 in queued mode, so that path raises the
     * Connected event at most once per onReady; the unqueued path raises Connected from
     * onNotifyChanged instead and never reads this flag.
     */
    public boolean connectedNotified;
    /**
     * True from the first starting weight record of a measurement (0x07 state 2 or 3, 0xAA, 0xCA,
     * or 0xAD with a nonzero state) until a reset record or a disconnect. While it is true,
     * further starting records are ignored, and the next reset record first uploads currentWeight
     * as the stabilized result if none was sent yet.
     */
    public boolean isMeasuring;
    /**
     * The decoded 0x05 record; while it is null, 0x07 weight records are dropped because their raw
     * integer weight cannot be scaled without pointSource and the precisions.
     */
    public Map<String, Object> pointInfo;
    /**
     * Number of decimal places in the raw 0x07 weight, used as the divisor exponent in toGrams,
     * toKilograms and toPounds.
     */
    public int pointSource;
    /**
     * Decimal places used for the stone remainder, pounds and kilograms of 0x07 records; a
     * precision of 1 also sets the matching kg or lb scale division to 3, and any other value sets
     * it to 0.
     */
    public int stPrecision;
    public int lbPrecision;
    public int kgPrecision;
    /**
     * Guards requestPointInfo so that a stream of 0x07 records arriving before the 0x05 reply
     * sends only one request per onReady.
     */
    public boolean pointRequested;
    /**
     * True once a stabilized result for the current measurement has gone out, from a timer tick,
     * an impedance record, a 0x01 body-data record or the 0xAD immediate path. The 0x07 start,
     * 0xA9, 0xAA/0xCA and impedance handlers check it and stop; only reset records and onReady
     * clear it.
     */
    public boolean resultSent;
    /**
     * Starts true in onReady and is cleared only by a 0x10 record. While true, the scale's
     * 0xCB/0xAB impedance drives the body calculation here; while false, only the stored impedance
     * is kept, the device-computed 0x01 record is accepted, and the 0xAA/0xCA timer delay grows
     * from 5000 to 8000.
     */
    public boolean impedanceEnabled;
    /**
     * Last temperature seen in any temperature-bearing record; it is copied into each stabilized
     * result and, unlike currentWeight, survives the resets between measurements.
     */
    public double lastTemperature;
    /**
     * Set in onCharacteristicsDiscovered when the write characteristic reports the write property.
     * When true, every request goes through writeQueue with response and waits for 0xCC; when
     * false, each chunk is written at once without response and no 0xCC bookkeeping happens.
     */
    public boolean canWriteNoResponse;
    /**WriteParam*/
    private String serviceUUID = "0000FFB0-0000-1000-8000-00805F9B34FB";
    /**
     * Characteristics inside serviceUUID: requests are written to the first, and notifications on
     * the second carry the scale's packets.
     */
    private String writeCharacteristicUUID = "0000FFB1-0000-1000-8000-00805F9B34FB";
    private String notifyCharacteristicUUID = "0000FFB2-0000-1000-8000-00805F9B34FB";
    /**
     * Payloads wait here in order; the head payload is the one being written and stays in the
     * queue until the 0xCC reply to it removes it.
     */
    public ArrayList<Payload> writeQueue;
    /**
     * Index of the chunk of the head payload currently being written; it is -1 only briefly,
     * between a 0xCC reply and writeNext raising it to 0.
     */
    public Integer writeIndex;
    /**
     * True while a chunk write is outstanding; false while idle or while a fully written head
     * payload waits for its 0xCC reply, and enqueueWrite reads it together with the queue size to
     * decide whether to start a write itself.
     */
    public boolean writing;
    public ICBleProtocol protocol;
    /**
     * Live record for the measurement in progress. Each upload sends a clone of it, and it is set
     * to null once a final result goes out, after which the next weight record creates a new one
     * carrying the user's bfaType.
     */
    public ICWeightData currentWeight;
    /**
     * Balance record; 0xC0 and 0xC4 are handled only while it is non-null. It is created after a
     * stabilized result or on a 0xAD start, and cleared by reset records and after a 0xC4 upload.
     */
    public ICWeightCenterData centerData;
    /**
     * Set to the same object as currentWeight when a measurement starts; it stays set after
     * currentWeight is nulled, so balance records can still derive the right side from the total
     * weight.
     */
    public ICWeightData lastWeight;

    /**
     * Fallback for the stabilized result: created when a measurement starts, it uploads a prepared
     * copy unless an impedance, body-data or reset record stops it first; its listener stops and
     * clears it on the first tick, so it fires once.
     */
    public RepeatTimer timeoutTimer;

    /**
     * First half of a split 20-byte notification, held by onDataRead until the 0x01 packet that
     * follows arrives.
     */
    public byte[] pendingPacket;

    /**
     * Each completed write, whatever its type, advances the queue; with an empty queue writeNext
     * only resets writeIndex and writing, so writes made outside the queue leave it idle.
     */
    @Override
    public void onDataWritten(String macAddr, BleCharacteristic characteristic, Exception exception) {
        writeNext();
    }

    /**
     * Adds a payload and starts writing only when nothing was queued and no write is in flight.
     * Otherwise the payload waits for the 0xCC reply to reach it through writeNext.
     * Null or chunk-less payloads are logged and dropped.
     */
    public final void enqueueWrite(Payload payload){
        if(payload == null || payload.chunks.size() == 0){
            IcLog.warn(this.device.macAddr, "write data is empty");
            return;
        }

        // The size is read before the add, so zero means the new payload is now the only entry and
        // becomes the head. If a finished head is still waiting for its 0xCC reply, writing is
        // false but the size is nonzero, so the new payload waits behind it.
        Integer size = this.writeQueue.size();
        this.writeQueue.add(payload);

        if (!writing) {
            if (size == 0) {
                writeIndex = 0;
                List<byte[]> data = writeQueue.get(0).chunks;
                // The flag is set before writeValue so writeNext, run when onDataWritten reports
                // this write, treats it as the outstanding one.
                writing = true;
                writeValue(data.get(writeIndex), serviceUUID, writeCharacteristicUUID, BleConstants.WriteType.ICBlePWriteDataTypeWriteWithResponse);
            }
        }
    }


    /**
     * Wraps raw encoded chunks in a payload with status 0; the status is the id passed to
     * publishSettingResult when the 0xCC reply arrives (a setting request sets its own id).
     */
    public final void enqueueData(List<byte[]> listData){
        Payload payload = new Payload();
        payload.status = 0;
        payload.chunks = listData;
        this.enqueueWrite(payload);
    }

    /**
     * Scales by 10^precision and truncates, bumping up by one only when the fractional part
     * exceeds 0.9. For example 1.2349 at precision 2 gives 123.49, which truncates to 1.23, while
     * 1.2395 gives 123.95, which becomes 124.95 and then 1.24. Precision 0 cuts to a whole number
     * under the same rule.
     */
    public final double roundToPrecision(double value, int precision) {
        double scaled = value * Math.pow(10, precision);
        if (scaled - (int)scaled > 0.9f) {
            scaled = scaled + 1;
        }
        int intPart = (int)scaled;
        return (double)intPart / Math.pow(10, precision);
    }

    /**
     * Code sent as device_type in every request: fat scales and balances give 2 when deviceConfig
     * says connect-type communication and 0 otherwise, the temperature fat scale gives 3 or 1
     * under the same test, and any other device type gives 0.
     */
    public final Integer getDeviceType(){
        switch(deviceConfig.deviceType) {
            case ICDeviceTypeFatScale:
                if (deviceConfig.communicationType == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect) {
                    return 0x02;
                } else {
                    return 0x00;
                }
            case ICDeviceTypeFatScaleWithTemperature:
                if (deviceConfig.communicationType == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect) {
                    return 0x03;
                } else {
                    return 0x01;
                }
            case ICDeviceTypeBalance:
                if (deviceConfig.communicationType == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect) {
                    return 0x02;
                } else {
                    return 0x00;
                }
            default:
                return 0x00;
        }
    }

    /**
     * Asks the scale for its decimal-point settings with request type 0x05; the reply is the 0x05
     * record stored in pointInfo. It is sent by the first 0x07 record that arrives while pointInfo
     * is still null.
     */
    public final void requestPointInfo() {
        IcLog.info(this.device.getMacAddr(), "get point info");
        Map<String, Object> info = new HashMap<>();
        info.put("device_type", this.getDeviceType());
        List<byte[]> data = this.protocol.encodeData(info, 0x05);
        // In unqueued mode each encoded chunk goes out at once without response; in queued mode
        // the chunks become one payload that holds the head of the queue until its 0xCC reply.
        // sendTime, sendWeightUnit and sendUserInfo use the same split.
        if (!this.canWriteNoResponse) {
            for (byte[] item : data) {
                this.writeValue(item, serviceUUID, writeCharacteristicUUID, BleConstants.WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
            }
        } else {
            this.enqueueData(data);
        }
    }

    /**
     * Only a complete packet is decoded; error and verify-failure statuses are just logged, and
     * any other status is ignored, so a partial packet waits for more data through onDataRead.
     */
    public final void handlePacket(ICBleProtocolPacketData packet, String characteristicUUID) {
        if (packet.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusError) {
            IcLog.warn(this.device.getMacAddr(), "packet data error");
        } else if (packet.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect) {
            // decodeData may yield several records, handled in order. Most cases break to the next
            // record, but the 0xCC reply with a queued payload, the 0xA9 and 0xAA/0xCA guards and
            // the 0xAD measuring guard return and skip the rest of the packet.
            List<Map<String, Object>> results = this.protocol.decodeData(packet.data, 0);
            for (Map<String, Object> res : results) {
                Integer dataType = (Integer)res.get("package_type");
                // The whole result list is logged once per record, so a packet with three records
                // logs it three times.
                IcLog.info(this.device.getMacAddr(), "decode data:%s", CommonUtils.listToJson(results));
                switch (dataType.intValue()) {
                    // Reply to a queued write. Types 2, 3 and 4 are the request types used by
                    // sendUserInfo, sendTime and sendWeightUnit, and only they publish a result,
                    // failed when state is 0 and success otherwise. Any reply removes the head
                    // payload and starts the next; with an empty queue the reply is ignored and
                    // the loop goes on.
                    case 0xCC: {
                        Integer type = (Integer)res.get("type");
                        Integer state = (Integer)res.get("state");
                        if (this.writeQueue.size() > 0) {
                            Payload task = this.writeQueue.get(0);
                            if (type == 2 || type == 3 || type == 4) {
                                ICConstant.ICSettingCallBackCode code = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
                                if (state == 0) {
                                    code = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed;
                                }
                                // In queued mode the Connected event waits for the first
                                // successful reply of type 3, the request type sendTime uses
                                // during setup; a failed reply leaves connectedNotified false so a
                                // later success can still raise it.
                                if (type == 3 && !this.connectedNotified && code == ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess) {
                                    this.connectedNotified = true;
                                    if (this.canWriteNoResponse) {
                                        this.uploadEvent(UploadEventType.ICWUploadEventTypeConnected, null);
                                    }
                                }
                                // The head payload's status is the setting id: 0 for ordinary
                                // requests, or the operation id that handleUnsupportedSetting
                                // wrote into it.
                                this.publishSettingResult(task.status, code);
                            }
                            // writeNext advances the index back to 0 for the next queued payload
                            this.writeIndex = -1;
                            // The head must be removed before writeNext runs, because writeNext
                            // always continues with the first entry of the list.
                            this.writeQueue.remove(0);
                            this.writeNext();
                            return;
                        }
                        break;
                    }
                    // Decimal-point settings: point_src is the number of decimals in raw 0x07
                    // weights and the other three are output precisions per unit. Nothing in this
                    // class sets pointInfo back to null.
                    case 0x05: {
                        this.pointInfo = res;
                        this.pointSource = (Integer)res.get("point_src");
                        this.stPrecision = (Integer)res.get("point_st");
                        this.lbPrecision = (Integer)res.get("point_lb");
                        this.kgPrecision = (Integer)res.get("point_kg");
                        break;
                    }
                    // Raw integer weight record that needs the 0x05 settings to be scaled. State 1
                    // is a live reading that also ends any measurement in progress; states 2 and 3
                    // start a measurement; other states are ignored.
                    case 0x07: {
                        if (this.pointInfo == null) {
                            if (!this.pointRequested) {
                                this.requestPointInfo();
                                this.pointRequested = true;
                            }
                            break;
                        }
                        Integer state = (Integer)res.get("state");
                        Integer w = (Integer)res.get("weight");
                        double temp = ((Double)res.get("temp")).doubleValue();
                        Integer hasTemp = (Integer)res.get("has_temperature");
                        // State 1 first closes a running measurement: the timer is stopped and,
                        // unless a result was already sent, currentWeight goes out as the
                        // stabilized result; then all measurement state is reset.
                        if (state == 1) {
                            if (this.isMeasuring) {
                                if (this.timeoutTimer != null) {
                                    this.timeoutTimer.stop();
                                    this.timeoutTimer = null;
                                }
                                if (!this.resultSent) {
                                    // The flushed result keeps the last live values; only its
                                    // stabilized flag, temperature and time are refreshed before
                                    // upload.
                                    this.currentWeight.isStabilized = true;
                                    this.currentWeight.temperature = this.lastTemperature;
                                    this.currentWeight.time = System.currentTimeMillis() / 1000L;
                                    this.uploadEvent(UploadEventType.ICWUploadEventTypeUploadData, this.currentWeight.clone());
                                }
                                this.currentWeight = null;
                            }
                            this.resultSent = false;
                            this.isMeasuring = false;
                            this.lastWeight = null;
                            this.centerData = null;
                            // currentWeight is null here only after the flush above or after a
                            // final result; otherwise the existing record is reused, so the change
                            // test compares against the last uploaded value.
                            if (this.currentWeight == null) {
                                this.currentWeight = new ICWeightData();
                                this.currentWeight.bfa_type = this.userInfo.bfaType;
                            }
                            // With pointSource 2, kgPrecision 1 and lbPrecision 1, a raw 7250
                            // gives 72500 g, 72.5 kg and 159.8 lb, and 159.8 lb splits into 11 st
                            // and about 5.8 lb.
                            int g = this.toGrams(w);
                            double kg = this.toKilograms(w);
                            double pounds = this.toPounds(w);
                            List<Object> chunks = this.splitStones(pounds);
                            Integer st = (Integer)chunks.get(0);
                            double st_lb = ((Double)chunks.get(1)).doubleValue();
                            // An upload happens only when the kilograms move by more than 0.0001
                            // or, on a temperature-bearing record, the temperature moves by more
                            // than 0.001; a new temperature is stored even when the weight is
                            // unchanged.
                            boolean changed = Math.abs(kg - this.currentWeight.weight_kg) > (double)1.0E-4f;
                            if (hasTemp == 1 && Math.abs(temp - this.currentWeight.temperature) > (double)0.001f) {
                                changed = true;
                                this.lastTemperature = temp;
                                this.currentWeight.temperature = temp;
                            }
                            if (changed) {
                                this.currentWeight.weight_g = g;
                                // A precision of 1 maps to scale division 3 and anything else to
                                // 0, for kilograms and pounds alike.
                                this.currentWeight.kg_scale_division = this.kgPrecision == 1 ? 0x03 : 0;
                                this.currentWeight.lb_scale_division = this.lbPrecision == 1 ? 0x03 : 0;
                                this.currentWeight.precision_kg = this.kgPrecision;
                                this.currentWeight.precision_st_lb = this.stPrecision;
                                this.currentWeight.precision_lb = this.lbPrecision;
                                // toKilograms already rounds to kgPrecision; roundToPrecision is
                                // still applied to the kilogram, pound and stone-remainder values
                                // before they are stored.
                                this.currentWeight.weight_kg = this.roundToPrecision(kg, this.kgPrecision);
                                this.currentWeight.weight_lb = this.roundToPrecision(pounds, this.lbPrecision);
                                this.currentWeight.weight_st = st;
                                this.currentWeight.weight_st_lb = this.roundToPrecision(st_lb, this.stPrecision);
                                this.currentWeight.time = System.currentTimeMillis() / 1000L;
                                this.currentWeight.isStabilized = false;
                                this.uploadEvent(UploadEventType.ICWUploadEventTypeUploadData, this.currentWeight.clone());
                                break;
                            }
                            break;
                        }
                        // Only states 2 and 3 continue, and only for the first such record of a
                        // measurement that has no result yet.
                        if (state != 2 && state != 3) break;
                        if (this.isMeasuring) break;
                        if (this.resultSent) break;
                        if (this.currentWeight == null) {
                            this.currentWeight = new ICWeightData();
                            this.currentWeight.bfa_type = this.userInfo.bfaType;
                        }
                        int g = this.toGrams(w);
                        double kg = this.toKilograms(w);
                        double pounds = this.toPounds(w);
                        List<Object> chunks = this.splitStones(pounds);
                        Integer st = (Integer)chunks.get(0);
                        double st_lb = ((Double)chunks.get(1)).doubleValue();
                        // isMeasuring is false here because of the guard above, so changed is
                        // always true and every accepted starting record uploads once and arms the
                        // timer; the comparisons below matter only for storing a new temperature.
                        boolean changed = !this.isMeasuring;
                        this.isMeasuring = true;
                        if (Math.abs(kg - this.currentWeight.weight_kg) > (double)1.0E-4f) {
                            changed = true;
                        }
                        if (hasTemp == 1 && Math.abs(temp - this.currentWeight.temperature) > (double)0.001f) {
                            changed = true;
                            this.lastTemperature = temp;
                            this.currentWeight.temperature = temp;
                        }
                        if (changed) {
                            this.currentWeight.weight_g = this.currentWeight.weight_g = g;
                            this.currentWeight.kg_scale_division = this.kgPrecision == 1 ? 0x03 : 0;
                            this.currentWeight.lb_scale_division = this.lbPrecision == 1 ? 0x03 : 0;
                            this.currentWeight.precision_kg = this.kgPrecision;
                            this.currentWeight.precision_st_lb = this.stPrecision;
                            this.currentWeight.precision_lb = this.lbPrecision;
                            this.currentWeight.weight_kg = this.roundToPrecision(kg, this.kgPrecision);
                            this.currentWeight.weight_lb = this.roundToPrecision(pounds, this.lbPrecision);
                            this.currentWeight.weight_st = st;
                            this.currentWeight.weight_st_lb = this.roundToPrecision(st_lb, this.stPrecision);
                            this.lastWeight = this.currentWeight;
                            this.uploadEvent(UploadEventType.ICWUploadEventTypeUploadData, this.currentWeight.clone());
                            // wd is cloned and prepared now, stable with the last temperature and
                            // a BMI from the kilograms and userInfo.height; only its time is set
                            // when the timer fires.
                            ICWeightData wd = this.currentWeight.clone();
                            wd.isStabilized = true;
                            wd.temperature = this.lastTemperature;
                            wd.bmi = WeightCalculator.calculateBmi((float) this.currentWeight.weight_kg, this.userInfo.height);
                            // After the 5000 delay, if no impedance, body-data or reset record has
                            // stopped it, the listener uploads wd, sets resultSent so later
                            // starting records are ignored, and creates centerData so balance
                            // records can follow.
                            this.timeoutTimer = RepeatTimer.create(5000, new RepeatTimer.TickListener(){

                                @Override
                                public void onTick() {
                                    if (timeoutTimer != null) {
                                        timeoutTimer.stop();
                                        timeoutTimer = null;
                                    }
                                    resultSent = true;
                                    wd.time = System.currentTimeMillis() / 1000L;
                                    uploadEvent(UploadEventType.ICWUploadEventTypeUploadData, wd);
                                    centerData = new ICWeightCenterData();
                                }
                            });
                            this.timeoutTimer.start();
                            break;
                        }
                        break;
                    }
                    // Decoded weight records that end a measurement like 0x07 state 1 and then act
                    // as a live reading, with values already scaled by the protocol; only 0xCE has
                    // its temperature read here, when has_temperature is 1.
                    case 0xCE: 
                    case 0xAE: {
                        if (this.isMeasuring) {
                            if (this.timeoutTimer != null) {
                                this.timeoutTimer.stop();
                                this.timeoutTimer = null;
                            }
                            if (!this.resultSent && this.currentWeight != null) {
                                this.currentWeight.isStabilized = true;
                                this.currentWeight.temperature = this.lastTemperature;
                                this.currentWeight.time = System.currentTimeMillis() / 1000L;
                                this.uploadEvent(UploadEventType.ICWUploadEventTypeUploadData, this.currentWeight.clone());
                            }
                            this.currentWeight = null;
                        }
                        this.resultSent = false;
                        this.isMeasuring = false;
                        this.centerData = null;
                        this.lastWeight = null;
                        if (this.currentWeight == null) {
                            this.currentWeight = new ICWeightData();
                            this.currentWeight.bfa_type = this.userInfo.bfaType;
                        }
                        double weight_kg = ((Double)res.get("weight_kg")).doubleValue();
                        double weight_lb = ((Double)res.get("weight_lb")).doubleValue();
                        Integer weight_st = (Integer)res.get("weight_st");
                        double weight_st_lb = ((Double)res.get("weight_st_lb")).doubleValue();
                        // One precision value from the record is used for kilograms, pounds and
                        // stones alike.
                        Integer precision = (Integer)res.get("precision");
                        Integer weight_g = (Integer)res.get("weight_g");
                        Integer kg_scale_division = (Integer)res.get("kg_scale_division");
                        Integer lb_scale_division = (Integer)res.get("lb_scale_division");
                        Integer has_temp = (Integer)res.get("has_temperature");
                        boolean changed;
                        if (dataType == 0xCE) {
                            changed = Math.abs(weight_kg - this.currentWeight.weight_kg) > (double)1.0E-4f;
                            if (has_temp == 1) {
                                double temperature = ((Double)res.get("temperature")).doubleValue();
                                if (Math.abs(temperature - this.currentWeight.temperature) > (double)0.001f) {
                                    this.lastTemperature = temperature;
                                    this.currentWeight.temperature = temperature;
                                    changed = true;
                                }
                            }
                        } else {
                            changed = Math.abs(weight_kg - this.currentWeight.weight_kg) > (double)1.0E-4f;
                        }
                        if (changed) {
                            this.currentWeight.weight_g = weight_g;
                            this.currentWeight.kg_scale_division = kg_scale_division;
                            this.currentWeight.lb_scale_division = lb_scale_division;
                            this.currentWeight.precision_kg = precision;
                            this.currentWeight.precision_st_lb = precision;
                            this.currentWeight.precision_lb = precision;
                            this.currentWeight.weight_kg = weight_kg;
                            this.currentWeight.weight_lb = weight_lb;
                            this.currentWeight.weight_st = weight_st;
                            this.currentWeight.weight_st_lb = weight_st_lb;
                            this.currentWeight.time = System.currentTimeMillis() / 1000L;
                            this.currentWeight.isStabilized = false;
                            this.uploadEvent(UploadEventType.ICWUploadEventTypeUploadData, this.currentWeight.clone());
                        }
                        break;
                    }
                    // Temperature-bearing live weight. The temperature is always stored, but an
                    // event is raised only when the weight moved by more than 0.0001 kg.
                    // currentWeight is created here if no earlier weight record created it.
                    case 0xA9: {
                        if (this.resultSent) return;
                        double temperature = ((Double)res.get("temperature")).doubleValue();
                        double weight_kg = ((Double)res.get("weight_kg")).doubleValue();
                        double weight_lb = ((Double)res.get("weight_lb")).doubleValue();
                        Integer weight_st = (Integer)res.get("weight_st");
                        double weight_st_lb = ((Double)res.get("weight_st_lb")).doubleValue();
                        Integer weight_g = (Integer)res.get("weight_g");
                        Integer kg_scale_division = (Integer)res.get("kg_scale_division");
                        Integer lb_scale_division = (Integer)res.get("lb_scale_division");
                        Integer precision = (Integer)res.get("precision");
                        if (this.currentWeight == null) {
                            this.currentWeight = new ICWeightData();
                            this.currentWeight.bfa_type = this.userInfo.bfaType;
                        }
                        this.lastTemperature = temperature;
                        this.currentWeight.temperature = temperature;
                        if (!(Math.abs(weight_kg - this.currentWeight.weight_kg) > (double)1.0E-4f)) break;
                        this.currentWeight.weight_g = weight_g;
                        this.currentWeight.kg_scale_division = kg_scale_division;
                        this.currentWeight.lb_scale_division = lb_scale_division;
                        this.currentWeight.precision_kg = precision;
                        this.currentWeight.precision_st_lb = precision;
                        this.currentWeight.precision_lb = precision;
                        this.currentWeight.weight_kg = weight_kg;
                        this.currentWeight.weight_lb = weight_lb;
                        this.currentWeight.weight_st = weight_st;
                        this.currentWeight.weight_st_lb = weight_st_lb;
                        this.currentWeight.isStabilized = false;
                        this.currentWeight.time = System.currentTimeMillis() / 1000L;
                        this.uploadEvent(UploadEventType.ICWUploadEventTypeUploadData, this.currentWeight.clone());
                        break;
                    }
                    // Live balance record. It is handled only while centerData exists and
                    // lastWeight holds the total, and it is skipped unless the left kilograms
                    // moved by 0.001 or more since the last balance upload.
                    case 0xC0: {
                        if (this.centerData == null) break;
                        if (this.lastWeight == null) break;
                        double weight_kg_l = ((Double)res.get("weight_kg_l")).doubleValue();
                        double weight_lb_l = ((Double)res.get("weight_lb_l")).doubleValue();
                        Integer weight_st_l = (Integer)res.get("weight_st_l");
                        double weight_st_lb_l = ((Double)res.get("weight_st_lb_l")).doubleValue();
                        double weight_kg_r = ((Double)res.get("weight_kg_r")).doubleValue();
                        double weight_lb_r = ((Double)res.get("weight_lb_r")).doubleValue();
                        Integer weight_st_r = (Integer)res.get("weight_st_r");
                        double weight_st_lb_r = ((Double)res.get("weight_st_lb_r")).doubleValue();
                        Integer p = (Integer)res.get("precision");
                        double percent_l = ((Double)res.get("weight_percent_l")).doubleValue();
                        double percent_r = ((Double)res.get("weight_percent_r")).doubleValue();
                        Integer weight_g_l = (Integer)res.get("weight_g_l");
                        Integer weight_g_r = (Integer)res.get("weight_g_r");
                        Integer k = (Integer)res.get("kg_scale_division");
                        Integer lb = (Integer)res.get("lb_scale_division");
                        if (Math.abs(weight_kg_l - this.centerData.left_weight_kg) < 0.001) break;
                        // The right side is derived from the total rather than taken from the
                        // record: with lastWeight at 70.0 kg and 32.5 kg on the left, the right is
                        // 37.5 kg. Pounds follow the same way, the left converted from kilograms
                        // at the record's precision and the right as lastWeight.weight_lb minus
                        // that.
                        double kg = this.lastWeight.weight_kg - weight_kg_l;
                        this.centerData.isStabilized = false;
                        this.centerData.left_weight_g = weight_g_l;
                        this.centerData.right_weight_g = weight_g_r;
                        this.centerData.kg_scale_division = k;
                        this.centerData.lb_scale_division = lb;
                        this.centerData.time = System.currentTimeMillis() / 1000L;
                        this.centerData.leftPercent = percent_l;
                        this.centerData.rightPercent = percent_r;
                        this.centerData.left_weight_kg = weight_kg_l;
                        this.centerData.right_weight_kg = kg;
                        double lb_l = CommonUtils.kilogramsToPounds(weight_kg_l, p);
                        double lb_r = this.lastWeight.weight_lb - lb_l;
                        // Each side's pounds are split into whole stones and a remainder, so 82.7
                        // lb gives 5 st and about 12.7 lb; a negative remainder on the right keeps
                        // 0 stones and the negative pounds.
                        List<Object> lbList = this.splitStones(lb_r);
                        double st_lb_r = (Double)lbList.get(1);
                        int st_r = (Integer)lbList.get(0);
                        List<Object> lbList_l = this.splitStones(lb_l);
                        double st_lb_l = (Double)lbList_l.get(1);
                        int st_l = (Integer)lbList_l.get(0);
                        this.centerData.left_weight_lb = lb_l;
                        this.centerData.right_weight_lb = lb_r;
                        this.centerData.left_weight_st = st_l;
                        this.centerData.right_weight_st = st_r;
                        this.centerData.left_weight_st_lb = st_lb_l;
                        this.centerData.right_weight_st_lb = st_lb_r;
                        this.centerData.precision_kg = p;
                        this.centerData.precision_lb = p;
                        this.centerData.precision_st_lb = p;
                        this.uploadEvent(UploadEventType.ICWUploadEventTypeUploadData, this.centerData.clone());
                        break;
                    }
                    // Stable balance record: the same derivation as 0xC0 without the change test,
                    // uploaded as stabilized, after which centerData is cleared so further balance
                    // records are ignored until a new one is created.
                    case 0xC4: {
                        if (this.centerData == null) break;
                        if (this.lastWeight == null) break;
                        double weight_kg_l = ((Double)res.get("weight_kg_l")).doubleValue();
                        double weight_lb_l = ((Double)res.get("weight_lb_l")).doubleValue();
                        Integer weight_st_l = (Integer)res.get("weight_st_l");
                        double weight_st_lb_l = ((Double)res.get("weight_st_lb_l")).doubleValue();
                        double weight_kg_r = ((Double)res.get("weight_kg_r")).doubleValue();
                        double weight_lb_r = ((Double)res.get("weight_lb_r")).doubleValue();
                        Integer weight_st_r = (Integer)res.get("weight_st_r");
                        double weight_st_lb_r = ((Double)res.get("weight_st_lb_r")).doubleValue();
                        Integer p = (Integer)res.get("precision");
                        double percent_l = ((Double)res.get("weight_percent_l")).doubleValue();
                        double percent_r = ((Double)res.get("weight_percent_r")).doubleValue();
                        Integer weight_g_l = (Integer)res.get("weight_g_l");
                        Integer weight_g_r = (Integer)res.get("weight_g_r");
                        Integer k = (Integer)res.get("kg_scale_division");
                        Integer lb = (Integer)res.get("lb_scale_division");
                        double kg = this.lastWeight.weight_kg - weight_kg_l;
                        this.centerData.isStabilized = true;
                        this.centerData.left_weight_g = weight_g_l;
                        this.centerData.right_weight_g = weight_g_r;
                        this.centerData.kg_scale_division = k;
                        this.centerData.lb_scale_division = lb;
                        this.centerData.time = System.currentTimeMillis() / 1000L;
                        this.centerData.leftPercent = percent_l;
                        this.centerData.rightPercent = percent_r;
                        this.centerData.left_weight_kg = weight_kg_l;
                        this.centerData.right_weight_kg = kg;
                        double lb_l = CommonUtils.kilogramsToPounds(weight_kg_l, p);
                        double lb_r = this.lastWeight.weight_lb - lb_l;
                        List<Object> lbList = this.splitStones(lb_r);
                        double st_lb_r = (Double)lbList.get(1);
                        int st_r = (Integer)lbList.get(0);
                        List<Object> lbList_l = this.splitStones(lb_l);
                        double st_lb_l = (Double)lbList_l.get(1);
                        int st_l = (Integer)lbList_l.get(0);
                        this.centerData.left_weight_lb = lb_l;
                        this.centerData.right_weight_lb = lb_r;
                        this.centerData.left_weight_st = st_l;
                        this.centerData.right_weight_st = st_r;
                        this.centerData.left_weight_st_lb = st_lb_l;
                        this.centerData.right_weight_st_lb = st_lb_r;
                        this.centerData.precision_kg = p;
                        this.centerData.precision_lb = p;
                        this.centerData.precision_st_lb = p;
                        this.uploadEvent(UploadEventType.ICWUploadEventTypeUploadData, this.centerData.clone());
                        this.centerData = null;
                        break;
                    }
                    // Weight record that also carries the display unit. State 0 ends any running
                    // measurement and acts as a live reading; any other state reports the unit and
                    // starts a measurement.
                    case 0xAD: {
                        boolean changed;
                        Integer state = (Integer)res.get("state");
                        Integer unit = (Integer)res.get("unit");
                        double weight_kg = ((Double)res.get("weight_kg")).doubleValue();
                        double weight_lb = ((Double)res.get("weight_lb")).doubleValue();
                        int weight_st = (Integer)res.get("weight_st");
                        double weight_st_lb = ((Double)res.get("weight_st_lb")).doubleValue();
                        Integer weight_g = (Integer)res.get("weight_g");
                        Integer kg_scale_division = (Integer)res.get("kg_scale_division");
                        Integer lb_scale_division = (Integer)res.get("lb_scale_division");
                        ICConstant.ICWeightUnit u = ICConstant.ICWeightUnit.valueOf(unit);
                        Integer precision_kg = (Integer)res.get("precision_kg");
                        Integer precision_lb = (Integer)res.get("precision_lb");
                        if (state == 0) {
                            changed = false;
                            if (this.isMeasuring) {
                                if (this.timeoutTimer != null) {
                                    this.timeoutTimer.stop();
                                    this.timeoutTimer = null;
                                }
                                if (!this.resultSent) {
                                    this.currentWeight.isStabilized = true;
                                    this.currentWeight.temperature = this.lastTemperature;
                                    this.currentWeight.time = System.currentTimeMillis() / 1000L;
                                    this.uploadEvent(UploadEventType.ICWUploadEventTypeUploadData, this.currentWeight.clone());
                                }
                            }
                            // Unlike the 0x07 and 0xCE/0xAE resets, currentWeight is not set to
                            // null after the flush, so the same record is reused and the change
                            // test below compares against the flushed values.
                            this.resultSent = false;
                            this.isMeasuring = false;
                            this.centerData = null;
                            this.lastWeight = null;
                            if (this.currentWeight == null) {
                                this.currentWeight = new ICWeightData();
                                this.currentWeight.bfa_type = this.userInfo.bfaType;
                            }
                            // A unit that differs from userInfo.weightUnit is stored there and
                            // reported as a map holding the raw unit and type 1, sent as upload
                            // data.
                            if (u != this.userInfo.weightUnit) {
                                changed = true;
                                this.userInfo.weightUnit = u;
                            }
                            if (changed) {
                                HashMap<String, Object> params = new HashMap<>();
                                params.put("unit", unit);
                                params.put("type", 1);
                                this.uploadEvent(UploadEventType.ICWUploadEventTypeUploadData, params);
                            }
                            // changed is recomputed from the weight alone, so a unit report above
                            // does not by itself force a weight upload.
                            changed = Math.abs(weight_kg - this.currentWeight.weight_kg) > (double)1.0E-4f;
                            if (changed) {
                                this.currentWeight.weight_g = weight_g;
                                this.currentWeight.kg_scale_division = kg_scale_division;
                                this.currentWeight.lb_scale_division = lb_scale_division;
                                this.currentWeight.precision_kg = precision_kg;
                                this.currentWeight.precision_st_lb = precision_lb;
                                this.currentWeight.precision_lb = precision_lb;
                                this.currentWeight.weight_kg = weight_kg;
                                this.currentWeight.weight_lb = weight_lb;
                                this.currentWeight.weight_st = weight_st;
                                this.currentWeight.weight_st_lb = weight_st_lb;
                                this.currentWeight.time = System.currentTimeMillis() / 1000L;
                                this.currentWeight.isStabilized = false;
                                this.uploadEvent(UploadEventType.ICWUploadEventTypeUploadData, this.currentWeight.clone());
                            }
                            break;
                        }
                        changed = false;
                        if (u != this.userInfo.weightUnit) {
                            changed = true;
                            this.userInfo.weightUnit = u;
                        }
                        if (changed) {
                            HashMap<String, Object> params = new HashMap<>();
                            params.put("unit", unit);
                            params.put("type", 1);
                            this.uploadEvent(UploadEventType.ICWUploadEventTypeUploadData, params);
                        }
                        // Once a measurement runs, nonzero-state records only report unit changes;
                        // returning here also skips the later records in this packet.
                        if (this.isMeasuring) return;
                        if (this.currentWeight == null) {
                            this.currentWeight = new ICWeightData();
                            this.currentWeight.bfa_type = this.userInfo.bfaType;
                        }
                        // centerData is created at the start of this measurement, so balance
                        // records are accepted before any result is out.
                        this.centerData = new ICWeightCenterData();
                        // isMeasuring is false here, so changed is true and the fields below are
                        // always filled.
                        changed = !this.isMeasuring;
                        this.isMeasuring = true;
                        if (Math.abs(weight_kg - this.currentWeight.weight_kg) > (double)1.0E-4f) {
                            changed = true;
                        }
                        if (!changed) break;
                        this.currentWeight.precision_kg = precision_kg;
                        this.currentWeight.precision_st_lb = precision_lb;
                        this.currentWeight.precision_lb = precision_lb;
                        this.currentWeight.weight_kg = weight_kg;
                        this.currentWeight.weight_lb = weight_lb;
                        this.currentWeight.weight_st = weight_st;
                        this.currentWeight.weight_st_lb = weight_st_lb;
                        this.lastWeight = this.currentWeight;
                        // Plain weight scales get their result at once: the record is uploaded as
                        // stabilized, resultSent is set and currentWeight cleared, with no timer.
                        // Other device types wait for the timer or an impedance record.
                        if (this.deviceConfig.deviceType == ICConstant.ICDeviceType.ICDeviceTypeWeightScale) {
                            this.currentWeight.isStabilized = true;
                            this.uploadEvent(UploadEventType.ICWUploadEventTypeUploadData, this.currentWeight.clone());
                            this.centerData = new ICWeightCenterData();
                            this.resultSent = true;
                            this.currentWeight = null;
                            break;
                        }
                        this.uploadEvent(UploadEventType.ICWUploadEventTypeUploadData, this.currentWeight.clone());
                        ICWeightData wd = this.currentWeight.clone();
                        wd.isStabilized = true;
                        wd.temperature = this.lastTemperature;
                        wd.bmi = WeightCalculator.calculateBmi((float) this.currentWeight.weight_kg, this.userInfo.height);
                        // On this path the result's time is fixed when the timer is armed rather
                        // than at the tick, and the tick creates no centerData because this start
                        // already did.
                        wd.time = System.currentTimeMillis() / 1000L;
                        this.timeoutTimer = RepeatTimer.create(5000, new RepeatTimer.TickListener(){

                            @Override
                            public void onTick() {
                                if (timeoutTimer != null) {
                                    timeoutTimer.stop();
                                    timeoutTimer = null;
                                }
                                resultSent = true;
                                uploadEvent(UploadEventType.ICWUploadEventTypeUploadData, wd);
                            }
                        });
                        this.timeoutTimer.start();
                        break;
                    }
                    // Impedance records, ignored once a result is out. Types 0xFD and 40961 carry
                    // a data map with a state; type 254 finishes the measurement with a fixed
                    // impedance; other types are ignored.
                    case 0xCB:
                    case 0xAB: {
                        if (this.resultSent) break;
                        Integer type = (Integer)res.get("type");
                        Map<String, Object> data = (Map)res.get("data");
                        if (type != 0xFD && type != 40961) {
                            if (type == 254) {
                                // Together these checks let only one case continue: impedance
                                // enabled, the manager-wide enabled flag set, and a live
                                // currentWeight.
                                if (!(this.impedanceEnabled || this.currentWeight == null)) break;
                                if (!DeviceManagerState.getInstance().enabled) break;
                                if (!this.impedanceEnabled) break;
                                if (this.currentWeight == null) break;
                                if (this.timeoutTimer != null) {
                                    this.timeoutTimer.stop();
                                    this.timeoutTimer = null;
                                }
                                this.currentWeight.isStabilized = true;
                                this.currentWeight.temperature = this.lastTemperature;
                                this.currentWeight.bfa_type = this.userInfo.bfaType;
                                this.currentWeight.time = System.currentTimeMillis() / 1000L;
                                this.currentWeight.imp = 520.0;
                                WeightCalculator.calculateBodyData(this.userInfo, this.currentWeight);
                                this.resultSent = true;
                                this.uploadEvent(UploadEventType.ICWUploadEventTypeUploadData, this.currentWeight.clone());
                                this.currentWeight = null;
                                this.centerData = new ICWeightCenterData();
                                break;
                            }
                            break;
                        }
                        if (this.currentWeight == null) break;
                        Integer state = (Integer)data.get("state");
                        // State 1 carries the measured value in adc. With impedance disabled the
                        // value is only stored, and the result is left to the 0x01 body-data
                        // record or the timer.
                        if (state == 1) {
                            double imp = ((Double)data.get("adc")).doubleValue();
                            this.userInfo.sex.ordinal();
                            Integer h = this.userInfo.height;
                            Integer age = this.userInfo.age;
                            float w = (float)this.currentWeight.weight_kg;
                            if (!this.impedanceEnabled) {
                                this.currentWeight.imp = imp;
                                break;
                            }
                            this.currentWeight.bmi = WeightCalculator.calculateBmi(w, h);
                            // A value that is not positive, NaN included, only logs; the
                            // measurement stays open so the timer can still deliver a weight-only
                            // result.
                            if (!(imp > (double)0.0f)) {
                                IcLog.info(this.device.getMacAddr(), "imp...");
                                break;
                            }
                            if (this.timeoutTimer != null) {
                                this.timeoutTimer.stop();
                                this.timeoutTimer = null;
                            }
                            this.currentWeight.isStabilized = true;
                            this.currentWeight.temperature = this.lastTemperature;
                            this.currentWeight.time = System.currentTimeMillis() / 1000L;
                            this.currentWeight.imp = imp;
                            this.currentWeight.bfa_type = this.userInfo.bfaType;
                            // Values under 300 switch bfa_type to the default from CommonUtils
                            // before the body calculation; 300 and above keep the user's type set
                            // just above.
                            if (imp < 300.0) {
                                this.currentWeight.bfa_type = CommonUtils.getDefaultBfaType();
                                WeightCalculator.calculateBodyData(this.userInfo, this.currentWeight);
                            } else {
                                WeightCalculator.calculateBodyData(this.userInfo, this.currentWeight);
                            }
                            this.resultSent = true;
                            this.uploadEvent(UploadEventType.ICWUploadEventTypeUploadData, this.currentWeight.clone());
                            this.currentWeight = null;
                            this.centerData = new ICWeightCenterData();
                            break;
                        }
                        // State 2 finishes without impedance: the timer is stopped and the weight
                        // goes out stabilized with a BMI only; any other state is ignored.
                        if (state != 2 || this.resultSent) break;
                        if (this.timeoutTimer != null) {
                            this.timeoutTimer.stop();
                            this.timeoutTimer = null;
                        }
                        Integer h = this.userInfo.height;
                        float w = (float)this.currentWeight.weight_kg;
                        this.currentWeight.isStabilized = true;
                        this.currentWeight.temperature = this.lastTemperature;
                        this.currentWeight.time = System.currentTimeMillis() / 1000L;
                        this.currentWeight.bmi = WeightCalculator.calculateBmi(w, h);
                        this.uploadEvent(UploadEventType.ICWUploadEventTypeUploadData, this.currentWeight.clone());
                        this.resultSent = true;
                        this.currentWeight = null;
                        this.centerData = new ICWeightCenterData();
                        break;
                    }
                    // Turns impedance handling off until the next onReady; from then on 0x01
                    // records are accepted and new 0xAA/0xCA timers use 8000.
                    case 0x10: {
                        this.impedanceEnabled = false;
                        break;
                    }
                    // Body composition computed by the device, used only while impedance is
                    // disabled and a measurement record exists.
                    case 0x01: {
                        if (this.impedanceEnabled) break;
                        if (this.currentWeight == null) break;
                        double imp = ((Double)res.get("adc")).doubleValue();
                        this.currentWeight.isStabilized = true;
                        this.currentWeight.temperature = this.lastTemperature;
                        this.currentWeight.imp = imp;
                        // The device values are cast straight from the record's boxed fields; bmr
                        // is truncated to an int.
                        this.currentWeight.bmi = (Double)res.get("bmi");
                        this.currentWeight.bodyFatPercent = (Double)res.get("fatRate");
                        this.currentWeight.subcutaneousFatPercent = (Double)res.get("subcutaneousFat");
                        this.currentWeight.visceralFat = (Double)res.get("visceralFat");
                        this.currentWeight.musclePercent = (Double)res.get("muscle");
                        this.currentWeight.bmr = (int)((Double)res.get("bmr")).doubleValue();
                        this.currentWeight.boneMass = (Double)res.get("boneMass");
                        this.currentWeight.moisturePercent = (Double)res.get("moisture");
                        this.currentWeight.physicalAge = (Integer)res.get("physicalAge");
                        this.currentWeight.proteinPercent = (Double)res.get("proteinRate");
                        if (this.timeoutTimer != null) {
                            this.timeoutTimer.stop();
                            this.timeoutTimer = null;
                        }
                        this.resultSent = true;
                        // data_calc_type is set to 1 only on this path. supplementBodyData runs on
                        // the record itself, then a clone goes through calculateBodyData only so
                        // its smPercent can be copied back; the other device values stay as
                        // received.
                        this.currentWeight.data_calc_type = 1;
                        WeightCalculator.supplementBodyData(this.userInfo, this.currentWeight);
                        ICWeightData wwd = this.currentWeight.clone();
                        WeightCalculator.calculateBodyData(this.userInfo, wwd);
                        this.currentWeight.smPercent = wwd.smPercent;
                        this.currentWeight.time = System.currentTimeMillis() / 1000L;
                        this.uploadEvent(UploadEventType.ICWUploadEventTypeUploadData, this.currentWeight.clone());
                        this.currentWeight = null;
                        this.centerData = new ICWeightCenterData();
                        break;
                    }
                    // Decoded starting weight records, the counterpart of 0x07 states 2 and 3 with
                    // values already scaled by the protocol; only 0xCA has its temperature read
                    // here.
                    case 0xAA: 
                    case 0xCA: {
                        if (this.resultSent || this.isMeasuring) return;
                        if (this.currentWeight == null) {
                            this.currentWeight = new ICWeightData();
                            this.currentWeight.bfa_type = this.userInfo.bfaType;
                        }
                        double weight_kg = ((Double)res.get("weight_kg")).doubleValue();
                        double weight_lb = ((Double)res.get("weight_lb")).doubleValue();
                        Integer weight_st = (Integer)res.get("weight_st");
                        double weight_st_lb = ((Double)res.get("weight_st_lb")).doubleValue();
                        Integer weight_g = (Integer)res.get("weight_g");
                        Integer kg_scale_division = (Integer)res.get("kg_scale_division");
                        Integer lb_scale_division = (Integer)res.get("lb_scale_division");
                        Integer precision = (Integer)res.get("precision");
                        Integer has_temp = (Integer)res.get("has_temperature");
                        // isMeasuring is false after the guard above, so changed starts at 1 and
                        // every accepted record uploads and arms the timer.
                        Integer changed = this.isMeasuring ? 0x00 : 0x01;
                        this.isMeasuring = true;
                        if (dataType == 0xCA) {
                            if (Math.abs(weight_kg - this.currentWeight.weight_kg) > (double)1.0E-4f) {
                                changed = 0x01;
                            }
                            if (has_temp == 1) {
                                double temperature = ((Double)res.get("temperature")).doubleValue();
                                if (Math.abs(temperature - this.currentWeight.temperature) > (double)0.001f) {
                                    changed = 0x01;
                                    this.lastTemperature = temperature;
                                    this.currentWeight.temperature = temperature;
                                }
                            }
                        } else if (Math.abs(weight_kg - this.currentWeight.weight_kg) > (double)1.0E-4f) {
                            changed = 0x01;
                        }
                        if (changed == 0x01) {
                            this.currentWeight.weight_g = weight_g;
                            this.currentWeight.kg_scale_division = kg_scale_division;
                            this.currentWeight.lb_scale_division = lb_scale_division;
                            this.currentWeight.precision_kg = precision;
                            this.currentWeight.precision_st_lb = precision;
                            this.currentWeight.precision_lb = precision;
                            this.currentWeight.weight_kg = weight_kg;
                            this.currentWeight.weight_lb = weight_lb;
                            this.currentWeight.weight_st = weight_st;
                            this.currentWeight.weight_st_lb = weight_st_lb;
                            this.lastWeight = this.currentWeight;
                            this.uploadEvent(UploadEventType.ICWUploadEventTypeUploadData, this.currentWeight.clone());
                            ICWeightData wd = this.currentWeight.clone();
                            wd.isStabilized = true;
                            wd.temperature = this.lastTemperature;
                            wd.bmi = WeightCalculator.calculateBmi((float) this.currentWeight.weight_kg, this.userInfo.height);
                            // With impedance disabled the timer waits 8000 instead of 5000, giving
                            // the 0x01 body-data record longer to arrive before the timer's
                            // result.
                            this.timeoutTimer = RepeatTimer.create(!this.impedanceEnabled ? 8000 : 5000, new RepeatTimer.TickListener(){

                                @Override
                                public void onTick() {
                                    if (timeoutTimer != null) {
                                        timeoutTimer.stop();
                                        timeoutTimer = null;
                                    }
                                    resultSent = true;
                                    wd.time = System.currentTimeMillis() / 1000L;
                                    uploadEvent(UploadEventType.ICWUploadEventTypeUploadData, wd);
                                    centerData = new ICWeightCenterData();
                                }
                            });
                            this.timeoutTimer.start();
                            break;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            // A complete packet that decodes to no records is logged with its bytes in hex.
            if (results.size() == 0) {
                IcLog.warn(this.device.getMacAddr(), "decode failed:%s", CommonUtils.toHexString(packet.data));
            }
        } else if (packet.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusVerifyError) {
            IcLog.warn(this.device.getMacAddr(), "verify data error");
        }
    }

    /**
     * Raw value times 10^(3 - pointSource), truncated: with pointSource 2, 7250 becomes 72500 g;
     * with pointSource 3 it is unchanged.
     */
    public final int toGrams(int value) {
        double f = Math.pow(10, 3 - this.pointSource);
        return (int)((double)value * f);
    }

    /**
     * Divides by 10^pointSource, scales to kgPrecision decimals and rounds half up by looking at
     * the first digit past the cut. With pointSource 1 and kgPrecision 0, 725 gives 72.5, whose
     * digit 5 bumps it to 73.0, while 724 gives 72.4 and then 72.0.
     */
    public final double toKilograms(Integer value) {
        double kg = Math.pow(10, this.kgPrecision);
        double d = Math.pow(10, this.pointSource);
        double temp = (double)value.intValue() / d;
        temp *= kg;
        int remainder = (int)(temp % 1.0 * 10.0);
        if (remainder >= 5) {
            temp += 1.0;
        }
        int intPart = (int)temp;
        return (double)intPart / kg;
    }

    /**
     * Truncates twice, once in the integer multiply and divide and once after scaling to
     * lbPrecision, so pounds never round up: raw 7250 with pointSource 2 and lbPrecision 1 gives
     * 7250 × 22046 / 10000 = 15983, then 159.83, then 159.8. The product is an int, which holds
     * for raw values up to 97409.
     */
    public final double toPounds(Integer value) {
        double pow = Math.pow(10, this.lbPrecision);
        double d = Math.pow(10, this.pointSource);
        // integer arithmetic: raw value * 2.2046, truncated
        double lb_temp = (double)((value * 22046) / 10000) / d;
        lb_temp *= pow;
        int intPart = (int)lb_temp;
        return (double)intPart / pow;
    }

    /**
     * Returns whole stones as an Integer and the remaining pounds as a Double, at 14 lb per stone
     * with the count truncated toward zero: 159.8 lb gives 11 and about 5.8. Callers cast the two
     * entries by position.
     */
    public final List<Object> splitStones(double pounds) {
        int st = (int)(pounds / 14.0);
        ArrayList<Object> res = new ArrayList<Object>();
        res.add(st);
        double st_lb = pounds - (double)(14 * st);
        res.add(st_lb);
        return res;
    }
    /**
     * Resets the connection flags and the write queue and creates a new protocol decoder before
     * connect, so the callbacks that follow start from an empty queue; pointInfo, currentWeight
     * and the timer are not touched here.
     */
    @Override
    public void onReady() {
        this.pointRequested = false;
        this.resultSent = false;
        this.canWriteNoResponse = false;
        this.writing = false;
        this.lastTemperature = 0.0;
        this.writeQueue = new ArrayList<>();
        this.writeIndex = 0;
        this.connectedNotified = false;
        this.isMeasuring = false;
        // Impedance handling starts enabled; only a 0x10 record turns it off.
        this.impedanceEnabled = true;
        this.protocol = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerScale);
        this.connect();
    }
    /**
     * Sends the clock as whole seconds since the epoch in an int, with request type 3, the type
     * whose successful 0xCC reply raises Connected in queued mode.
     */
    public final void sendTime() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("device_type", this.getDeviceType());
        int timestamp = (int)(System.currentTimeMillis() / 1000L);
        params.put("time", timestamp);
        List<byte[]> data = this.protocol.encodeData(params, 3);
        if (!this.canWriteNoResponse) {
            for (byte[] item : data) {
                this.writeValue(item, serviceUUID, writeCharacteristicUUID, BleConstants.WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
            }
        } else {
            this.enqueueData(data);
        }
    }

    /**
     * Sends the unit's numeric value with request type 4; in queued mode handleUnsupportedSetting
     * relies on this payload being the last entry of writeQueue when this returns.
     */
    public final void sendWeightUnit(ICConstant.ICWeightUnit unit) {
        IcLog.info(this.device.getMacAddr(), "update weight unit:%s", new Object[]{unit});
        HashMap<String, Object> params = new HashMap<>();
        params.put("device_type", this.getDeviceType());
        params.put("unit", unit.getValue());
        List<byte[]> data = this.protocol.encodeData(params, 4);
        if (!this.canWriteNoResponse) {
            for (byte[] item : data) {
                this.writeValue(item, serviceUUID, writeCharacteristicUUID, BleConstants.WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
            }
        } else {
            this.enqueueData(data);
        }
    }


    /**
     * Sends sex as its enum ordinal, with age, height and user index, under request type 2.
     */
    public final void sendUserInfo() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("device_type", this.getDeviceType());
        params.put("sex", this.userInfo.sex.ordinal());
        params.put("age", this.userInfo.age);
        params.put("height", this.userInfo.height);
        params.put("user_index", this.userInfo.userIndex);
        List<byte[]> data = this.protocol.encodeData(params, 0x02);
        if (!this.canWriteNoResponse) {
            for (byte[] item : data) {
                this.writeValue(item, serviceUUID, writeCharacteristicUUID, BleConstants.WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
            }
        } else {
            this.enqueueData(data);
        }
    }


    /**
     * Any adapter state change ends this worker's work, whatever the new state.
     */
    @Override
    public void onStateChanged(ICConstant.ICBleState state) {
        this.finishWork();
    }

    /**
     * Advances to the next chunk of the head payload; once the head is written it waits for the
     * 0xCC reply, which removes it and starts the next payload. It clears writing when the queue
     * runs dry. It must only run after a write completes, or chunks would be skipped.
     */
    public final void writeNext() {
        int size = this.writeQueue.size();
        if (size == 0) {
            this.writeIndex = 0;
            this.writing = false;
            return;
        }
        // For a three-chunk payload, enqueueWrite writes chunk 0, and the next three calls write
        // chunk 1, write chunk 2, then find index 3 past the end, reset it to 0 and write nothing
        // until the 0xCC reply.
        this.writeIndex = this.writeIndex + 1;
        // writing is cleared first and set again only if another chunk is actually written.
        this.writing = false;
        List<byte[]> data = this.writeQueue.get(0).chunks;
        // current payload fully sent: wait for its 0xCC reply
        if (this.writeIndex >= data.size()) {
            this.writeIndex = 0;
            data = null;
        }
        if (data != null) {
            this.writing = true;
            this.writeValue(data.get(this.writeIndex), serviceUUID, writeCharacteristicUUID, BleConstants.WriteType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }

    /**
     * A connection starts the chain discoverServices, onServicesDiscovered,
     * discoverCharacteristics, onCharacteristicsDiscovered, setNotify and onNotifyChanged. Any
     * other state stops the timer so no result fires after the link is gone, ends the work and
     * reports DisConnected.
     */
    @Override
    public void onConnectChanged(ICConstant.ICDeviceConnectState state, Exception error) {
        if (state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
            this.discoverServices();
        } else {
            if (this.timeoutTimer != null) {
                this.timeoutTimer.stop();
                this.timeoutTimer = null;
            }
            // Only isMeasuring is cleared here; resultSent and currentWeight are left as they are.
            isMeasuring = false;
            this.finishWork();
            this.uploadEvent(UploadEventType.ICWUploadEventTypeDisConnected, null);
        }
    }

    /**
     * Only the expected service is accepted; for any other the connection is released. Within it,
     * a write characteristic with the write property switches on queued mode, and notifications
     * are then enabled on the notify characteristic in either mode.
     */
    @Override
    public void onCharacteristicsDiscovered(String serviceUUID, List<BleCharacteristic> characteristics, Exception error) {
        if (serviceUUID.equalsIgnoreCase(this.serviceUUID)) {
            for (BleCharacteristic characteristic : characteristics) {
                // The property mask is tested with a bitwise and, so other properties set
                // alongside write do not change the result.
                if (!characteristic.uuid.equalsIgnoreCase(this.writeCharacteristicUUID) || !((characteristic.properties & CharacteristicProperties.BleCharacteristicProperty.ICBleCharacteristicPropertyWrite.getValue()) > 0)) continue;
                this.canWriteNoResponse = true;
            }

            this.setNotify(true, this.serviceUUID, notifyCharacteristicUUID);
        } else {
            this.releaseConnection();
        }
    }

    /**
     * Characteristics are requested for the one expected service whatever list or error is
     * reported.
     */
    @Override
    public void onServicesDiscovered(List<String> serviceUUIDs, Exception error) {
        this.discoverCharacteristics(this.serviceUUID);
    }

    /**
     * Only a scale unit change is handled: userInfo is updated and the unit sent. In queued mode
     * the just-queued payload is tagged with the operation id so its 0xCC reply publishes the real
     * outcome; in unqueued mode success is published at once. Every other code reports not
     * supported.
     */
    @Override
    public void handleUnsupportedSetting(Integer operation, SettingPublishCode code, Object argument) {
        if (code == SettingPublishCode.ICSettingPublishCodeSetScaleUnit) {
            ICConstant.ICWeightUnit u = (ICConstant.ICWeightUnit)argument;

            this.userInfo.weightUnit = u;
            this.sendWeightUnit(u);
            if (this.canWriteNoResponse) {
                // This relies on sendWeightUnit having appended its payload as the last entry just
                // before.
                this.writeQueue.get(this.writeQueue.size() - 1).status = operation;
            } else {
                this.publishSettingResult(operation, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            }
        } else {
            this.publishSettingResult(operation, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
        }
    }

    /**
     * Setup sends. Queued mode sends user info, clock and unit once each and leaves Connected to
     * the type 3 reply; unqueued mode sends each of them twice, all without response, and raises
     * Connected at once.
     */
    @Override
    public void onNotifyChanged(String serviceUUID, BleCharacteristic characteristic, Exception error) {
        if (this.canWriteNoResponse) {
            this.sendUserInfo();
            this.sendTime();
            this.sendWeightUnit(this.userInfo.weightUnit);
            return;
        }
        this.sendUserInfo();
        this.sendUserInfo();
        this.sendTime();
        this.sendTime();
        this.sendWeightUnit(this.userInfo.weightUnit);
        this.sendWeightUnit(this.userInfo.weightUnit);
        this.uploadEvent(UploadEventType.ICWUploadEventTypeConnected, null);
    }

    /**
     * User info is always resent; the unit only when it differs from the old profile.
     */
    @Override
    public void onUserInfoChanged(ICUserInfo newUserInfo, ICUserInfo oldUserInfo) {
        this.sendUserInfo();
        ICConstant.ICWeightUnit u = newUserInfo.weightUnit;
        if (u != oldUserInfo.weightUnit) {
            this.sendWeightUnit(u);
        }
    }

    /**
     * Only notifications from the expected service reach the protocol; others are ignored. Each
     * addData returns the packet state after that chunk, and handlePacket decodes it only once it
     * is complete.
     */
    @Override
    public void onDataRead(byte[] value, String serviceUUID, BleCharacteristic characteristic, Exception error) {
        if (serviceUUID.equalsIgnoreCase("0000FFB0-0000-1000-8000-00805F9B34FB")) {
            // Only 20-byte notifications can be one half of a split packet.
            if (value.length == 20) {
                // a packet starting 0xAC with 0xFF in its third byte is held back
                // and fed to the protocol together with the following 0x01 packet
                StreamBuffer buffer = StreamBuffer.wrapBytes(value);
                int header = buffer.readByte();
                if (header == 0xAC) {
                    buffer.skip(1);
                    if (buffer.readByte() == 0xFF) {
                        this.pendingPacket = value;
                        return;
                    }
                } else if (header == 0x01 && this.pendingPacket != null && this.pendingPacket.length > 0) {
                    this.protocol.addData(this.pendingPacket);
                    ICBleProtocolPacketData packet = this.protocol.addData(value);
                    this.pendingPacket = null;
                    this.handlePacket(packet, characteristic.uuid);
                    return;
                }
            }
            // Every other packet, including a 0xAC packet without 0xFF in its third byte and any
            // packet not 20 bytes long, goes straight to the protocol.
            ICBleProtocolPacketData packet = this.protocol.addData(value);
            this.handlePacket(packet, characteristic.uuid);
        }
    }

    /**
     * Stops and drops the timer before the base close, so its listener is not left armed after the
     * worker closes.
     */
    @Override
    public void close() {
        if (this.timeoutTimer != null) {
            this.timeoutTimer.stop();
            this.timeoutTimer = null;
        }
        super.close();
    }
}
