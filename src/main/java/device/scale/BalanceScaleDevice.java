/*
 * Drives a connected balance scale over BLE. After connecting it discovers service FFB0, enables
 * notifications on FFB2, and queues a user profile, a time sync and a unit setting, which are
 * written to FFB1. Outgoing commands pass through a queue of Payloads whose chunks go out one at a
 * time, each after the previous write completes. The head payload is dropped only when the scale
 * answers with package type 204. Incoming notification bytes are fed to the protocol object, and
 * handlePacket decodes the finished packets into live or stabilized weight, coordinate data and
 * setting results, which are uploaded as events. onReady must run first, because it creates the
 * queue and the protocol used by every other method.
 */
package device.scale;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icbleprotocol.ICBleProtocol.ICBleProtocolVer;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData.ICBlePacketStatus;
import cn.galvilio.icdevicemanager.model.data.ICCoordData;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICBleState;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICDeviceCommunicationType;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICDeviceConnectState;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICDeviceType;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICSettingCallBackCode;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICWeightUnit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.print.support.CommonUtils;
import app.print.support.IcLog;
import app.print.support.RepeatTimer;
import app.ble.BleCharacteristic;
import app.ble.BleConstants.WriteType;
import device.base.DeviceWorker;
import app.event.SettingCodes.SettingPublishCode;
import app.event.UploadEvents;

public class BalanceScaleDevice extends DeviceWorker {
    /**
     * True while a chunk write is in flight. sendNextWrite clears it once all of the head
     * payload's chunks are sent, even though that payload still waits in the queue for its
     * response.
     */
    public boolean writing;
    public double temperature;
    /**
     * Pending command payloads. Element 0 is the one being written or awaiting its 204 response,
     * and only handlePacket removes it.
     */
    public ArrayList<Payload> writeQueue;
    /**
     * Index of the chunk of writeQueue.get(0) written most recently. handlePacket sets it to -1 so
     * that the next sendNextWrite call lands on chunk 0 of the following payload.
     */
    public Integer writeIndex;
    public ICBleProtocol protocol;
    public RepeatTimer timer3;
    /**
     * Keeps the Connected event to at most one upload per onReady, on the first successful
     * response of type 3.
     */
    public boolean connectedNotified;
    /**
     * Set once a stabilized weight (package 202 or 170) has been reported, so that repeats of it
     * are ignored. Package 206 or 174 clears it, and so does a disconnect.
     */
    public boolean inMeasurement;
    /**
     * The running measurement record. Its weight_kg is the baseline each new reading is compared
     * with. It is set to null after a stabilized upload, so the next reading starts a fresh
     * record.
     */
    public ICWeightData weightData;

    @Override
    public void onDataWritten(String str, BleCharacteristic character, Exception err) {
        // Each completed write advances the queue. Either the next chunk of the head payload goes
        // out, or writing stops until that payload's response arrives.
        sendNextWrite();
    }

    /**
     * Adds a payload and starts it only if the queue was empty and no write was in flight;
     * otherwise it waits its turn in sendNextWrite. Null or chunkless payloads are dropped, so
     * they never sit at the head waiting for a response.
     */
    public final void enqueueTask(Payload payload) {
        if (payload == null || payload.chunks.size() == 0) return;
        Integer queueSize = writeQueue.size();
        writeQueue.add(payload);
        // only start writing when nothing else is queued or in flight
        if (writing || queueSize != 0) return;
        // The new head starts at chunk 0. sendNextWrite sends the later chunks, one after each
        // write callback.
        writeIndex = 0;
        List<byte[]> chunks = writeQueue.get(0).chunks;
        writing = true;
        writeValue(chunks.get(writeIndex), "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB1-0000-1000-8000-00805F9B34FB", WriteType.ICBlePWriteDataTypeWriteWithResponse);
    }

    public final void enqueueCommand(List<byte[]> commands) {
        Payload payload = new Payload();
        // The status is the id passed back in publishSettingResult when the response arrives: 0
        // here, the request's id for a setting request.
        payload.status = 0;
        payload.chunks = commands;
        enqueueTask(payload);
    }

    /**
     * Maps the configured device type and communication type to the device_type code sent in every
     * command. A connect-type fat scale or balance gives 2, and the temperature model gives 3;
     * otherwise these give 0 and 1. For example, ICDeviceTypeFatScaleWithTemperature with a
     * connect communication type gives 3, the same model with any other type gives 1, and unlisted
     * device types give 0.
     */
    public final Integer getDeviceType() {
        ICDeviceType deviceType = deviceConfig.deviceType;
        switch (deviceType) {
            case ICDeviceTypeFatScale:
                return deviceConfig.communicationType == ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect ? 2 : 0;
            case ICDeviceTypeFatScaleWithTemperature:
                return deviceConfig.communicationType == ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect ? 3 : 1;
            case ICDeviceTypeBalance:
                return deviceConfig.communicationType == ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect ? 2 : 0;
            default:
                return 0;
        }
    }

    /**
     * Handles one packet from the protocol assembler. Error statuses are logged and imperfect
     * packets are passed over while the assembler waits for more bytes. Only perfect packets are
     * decoded, and only the first decoded item is used.
     */
    public final void handlePacket(ICBleProtocolPacketData packet, String str) {
        ICBlePacketStatus status = packet.status;
        if (status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusError) {
            IcLog.warn(device.getMacAddr(), "packet data error");
            return;
        }
        if (status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect) {
            List<Map<String,Object>> decoded = protocol.decodeData(packet.data, 0);
            if (decoded.size() <= 0) {
                IcLog.warn(device.getMacAddr(), "decode failed:%s", CommonUtils.toHexString(packet.data));
                return;
            }
            Map<String,Object> item = decoded.get(0);
            Integer pkgType = (Integer)item.get("package_type");
            IcLog.info(device.getMacAddr(), "decode data:%s", CommonUtils.listToJson(decoded));
            if (pkgType == 204) {
                // response to the command at the head of the write queue
                Integer type = (Integer)item.get("type");
                Integer state = (Integer)item.get("state");
                IcLog.debug(BalanceScaleDevice.class.getName(), "type : " + type + "\t" + state);
                // If nothing is queued, the response is ignored.
                if (writeQueue.size() > 0) {
                    Payload payload = writeQueue.get(0);
                    // Only responses of type 2, 3 or 4 publish a result: state 0 means failure and
                    // any other state means success. The head payload is removed whatever the
                    // type.
                    if (type == 2 || type == 3 || type == 4) {
                        ICSettingCallBackCode setResult = ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
                        if (state == 0) {
                            setResult = ICSettingCallBackCode.ICSettingCallBackCodeFailed;
                        }
                        if (type == 3 && !connectedNotified && setResult == ICSettingCallBackCode.ICSettingCallBackCodeSuccess) {
                            connectedNotified = true;
                            uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeConnected, null);
                        }
                        // Reports against the head payload's status. This is 0 for internally
                        // queued commands, or the caller's setting id when
                        // handleUnsupportedSetting tagged the payload.
                        publishSettingResult(payload.status, setResult);
                    }
                    // The value -1 makes sendNextWrite compute index 0, so after the removal the
                    // next payload starts at its first chunk. With an empty queue, sendNextWrite
                    // just resets to idle.
                    writeIndex = -1;
                    writeQueue.remove(0);
                    sendNextWrite();
                    return;
                }
                return;
            }
            if (pkgType != 206 && pkgType != 174) {
                // Package 169 updates the live weight. It uploads an unstabilized reading only
                // when weight_kg moved by more than 0.0001 from the stored value, so 60.00
                // followed by 60.00 uploads once. The temperature is copied on every packet.
                if (pkgType == 169) {
                    if (weightData == null) {
                        weightData = new ICWeightData();
                        weightData.bfa_type = userInfo.bfaType;
                    }
                    temperature = (Double)item.get("temperature");
                    double weightKg = (Double)item.get("weight_kg");
                    double weightLb = (Double)item.get("weight_lb");
                    Integer wst = (Integer)item.get("weight_st");
                    double wstl = (Double)item.get("weight_st_lb");
                    int weightG = (Integer)item.get("weight_g");
                    Integer kgDiv = (Integer)item.get("kg_scale_division");
                    Integer lbDiv = (Integer)item.get("lb_scale_division");
                    Integer precision = (Integer)item.get("precision");
                    weightData.temperature = temperature;
                    if (Math.abs(weightKg - weightData.weight_kg) > 0.0001f) {
                        weightData.weight_g = weightG;
                        weightData.kg_scale_division = kgDiv;
                        weightData.lb_scale_division = lbDiv;
                        weightData.precision_kg = precision;
                        weightData.precision_st_lb = precision;
                        weightData.precision_lb = precision;
                        weightData.weight_kg = weightKg;
                        weightData.weight_lb = weightLb;
                        weightData.weight_st = wst;
                        weightData.weight_st_lb = wstl;
                        weightData.isStabilized = false;
                        weightData.time = System.currentTimeMillis() / 1000L;
                        uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, weightData.clone());
                    }
                } else if (pkgType != 202 && pkgType != 170) {
                    // Coordinate packets are forwarded only while inMeasurement is true, that is,
                    // between a stabilized weight and the next 206 or 174 packet.
                    if (pkgType == 193 && inMeasurement) {
                        Integer x = (Integer)item.get("x");
                        Integer y = (Integer)item.get("y");
                        ICCoordData coordData = new ICCoordData();
                        coordData.setTime(System.currentTimeMillis() / 1000L);
                        coordData.setX(x);
                        coordData.setY(y);
                        uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, coordData);
                    }
                } else {
                    // A stabilized weight is reported once. The first such packet sets
                    // inMeasurement and uploads with isStabilized true; later ones return here
                    // until a 206 or 174 packet clears the flag.
                    if (inMeasurement) return;
                    if (weightData == null) {
                        weightData = new ICWeightData();
                        weightData.bfa_type = userInfo.bfaType;
                    }
                    inMeasurement = true;
                    double weightKg = (Double)item.get("weight_kg");
                    double weightLb = (Double)item.get("weight_lb");
                    Integer wst = (Integer)item.get("weight_st");
                    double wstl = (Double)item.get("weight_st_lb");
                    int weightG = (Integer)item.get("weight_g");
                    Integer kgDiv = (Integer)item.get("kg_scale_division");
                    Integer lbDiv = (Integer)item.get("lb_scale_division");
                    Integer precision = (Integer)item.get("precision");
                    Integer hasTemp = (Integer)item.get("has_temperature");
                    // The temperature is replaced only when the packet carries one and it differs
                    // from the record by more than 0.001. Otherwise the class-level temperature
                    // from earlier packets is written below.
                    if (hasTemp == 1) {
                        double t = (Double)item.get("temperature");
                        if (Math.abs(t - weightData.temperature) > 0.001f) {
                            temperature = t;
                            weightData.temperature = t;
                        }
                    }
                    weightData.weight_g = weightG;
                    weightData.kg_scale_division = kgDiv;
                    weightData.lb_scale_division = lbDiv;
                    weightData.precision_kg = precision;
                    weightData.precision_st_lb = precision;
                    weightData.precision_lb = precision;
                    weightData.weight_kg = weightKg;
                    weightData.weight_lb = weightLb;
                    weightData.weight_st = wst;
                    weightData.weight_st_lb = wstl;
                    weightData.temperature = temperature;
                    weightData.isStabilized = true;
                    weightData.time = System.currentTimeMillis() / 1000L;
                    uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, weightData.clone());
                    // Clearing the record makes the next live packet build a new one rather than
                    // compare against this stabilized reading.
                    weightData = null;
                }
            } else {
                // Packages 206 and 174 end any stabilized phase and report changing weight. For
                // 206, a temperature change above 0.001 also counts as a change; for 174, only
                // weight_kg matters, with the same 0.0001 threshold.
                inMeasurement = false;
                if (weightData == null) {
                    weightData = new ICWeightData();
                    weightData.bfa_type = userInfo.bfaType;
                }
                boolean changed = false;
                double weightKg = (Double)item.get("weight_kg");
                double weightLb = (Double)item.get("weight_lb");
                Integer wst = (Integer)item.get("weight_st");
                double wstl = (Double)item.get("weight_st_lb");
                Integer precision = (Integer)item.get("precision");
                Integer hasTemp = (Integer)item.get("has_temperature");
                int weightG = (Integer)item.get("weight_g");
                Integer kgDiv = (Integer)item.get("kg_scale_division");
                Integer lbDiv = (Integer)item.get("lb_scale_division");
                if (pkgType == 206) {
                    if (Math.abs(weightKg - weightData.weight_kg) > 0.0001f) {
                        changed = true;
                    }
                    if (hasTemp == 1) {
                        double t = (Double)item.get("temperature");
                        if (Math.abs(t - weightData.temperature) > 0.001f) {
                            temperature = t;
                            weightData.temperature = t;
                            changed = true;
                        }
                    }
                } else if (Math.abs(weightKg - weightData.weight_kg) > 0.0001f) {
                    changed = true;
                }
                // Unlike the stabilized branch, this branch keeps weightData after uploading, so
                // the next packet is compared against this reading.
                if (changed) {
                    weightData.weight_g = weightG;
                    weightData.kg_scale_division = kgDiv;
                    weightData.lb_scale_division = lbDiv;
                    weightData.weight_kg = weightKg;
                    weightData.weight_lb = weightLb;
                    weightData.precision_kg = precision;
                    weightData.precision_st_lb = precision;
                    weightData.precision_lb = precision;
                    weightData.weight_kg = weightKg;
                    weightData.weight_lb = weightLb;
                    weightData.weight_st = wst;
                    weightData.weight_st_lb = wstl;
                    weightData.time = System.currentTimeMillis() / 1000L;
                    weightData.isStabilized = false;
                    uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, weightData.clone());
                }
            }
        } else if (status != ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusImperfect && status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusVerifyError) {
            IcLog.warn(device.getMacAddr(), "verify data error");
        }
    }

    /**
     * Queues the current Unix time in seconds, cast to int, encoded with type 3.
     */
    public final void sendTimeSync() {
        HashMap<String,Object> params = new HashMap<>();
        params.put("device_type", getDeviceType());
        params.put("time", (int)(System.currentTimeMillis() / 1000L));
        List<byte[]> commands = protocol.encodeData(params, 3);
        enqueueCommand(commands);
    }

    public final void setWeightUnit(ICWeightUnit unit) {
        IcLog.info(device.getMacAddr(), "update weight unit:%s", unit);
        HashMap<String,Object> params = new HashMap<>();
        params.put("device_type", getDeviceType());
        params.put("unit", unit.getValue());
        List<byte[]> commands = protocol.encodeData(params, 4);
        enqueueCommand(commands);
    }

    /**
     * Sends sex as the enum ordinal, together with age, height and user index. onUserInfoChanged
     * also re-sends it.
     */
    public final void sendUserProfile() {
        HashMap<String,Object> params = new HashMap<>();
        params.put("device_type", getDeviceType());
        params.put("sex", userInfo.sex.ordinal());
        params.put("age", userInfo.age);
        params.put("height", userInfo.height);
        params.put("user_index", userInfo.userIndex);
        List<byte[]> commands = protocol.encodeData(params, 2);
        enqueueCommand(commands);
    }

    /**
     * Advances through the head payload by incrementing writeIndex and writing that chunk. Past
     * the last chunk it resets the index to 0 and leaves writing false, so nothing is sent until
     * handlePacket removes the head. For a two-chunk payload, enqueueTask writes chunk 0, the
     * first callback writes chunk 1, and the second callback finds index 2 ≥ 2 and stops.
     */
    public final void sendNextWrite() {
        List<byte[]> chunks = null;
        if (writeQueue.size() == 0) {
            writeIndex = 0;
            writing = false;
            return;
        }
        Integer next = writeIndex + 1;
        // Cleared before the check, so it stays false when no further chunk is written.
        writing = false;
        List<byte[]> all = writeQueue.get(0).chunks;
        writeIndex = next;
        // all chunks of the head payload written; wait for its response
        if (writeIndex >= all.size()) {
            chunks = null;
            writeIndex = 0;
        } else {
            chunks = all;
        }
        if (chunks != null) {
            writing = true;
            writeValue(chunks.get(writeIndex), "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB1-0000-1000-8000-00805F9B34FB", WriteType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }

    @Override
    public void close() {
        if (timer3 != null) {
            timer3.stop();
            timer3 = null;
        }
        super.close();
    }

    @Override
    public void onReady() {
        IcLog.debug(getClass().getName(), "scanInfo: " + deviceConfig);
        writing = false;
        temperature = 0.0;
        writeQueue = new ArrayList<>();
        writeIndex = 0;
        connectedNotified = false;
        inMeasurement = false;
        protocol = ICBleProtocol.create(ICBleProtocolVer.ICBleProtocolVerBalanceScale);
        connect();
    }

    @Override
    public void onStateChanged(ICBleState state) {
        // Any Bluetooth state change ends the work.
        finishWork();
    }

    @Override
    public void onConnectChanged(ICDeviceConnectState connectState, Exception err) {
        // A connect report that carries an error releases the connection. A clean connect moves on
        // to service discovery. Any other state counts as a disconnect: it ends the work and
        // uploads DisConnected.
        if (err != null && connectState == ICDeviceConnectState.ICDeviceConnectStateConnected) {
            releaseConnection();
        } else if (connectState == ICDeviceConnectState.ICDeviceConnectStateConnected) {
            discoverServices();
        } else {
            if (timer3 != null) {
                timer3.stop();
                timer3 = null;
            }
            inMeasurement = false;
            finishWork();
            uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeDisConnected, null);
        }
    }

    @Override
    public void onCharacteristicsDiscovered(String service, List<BleCharacteristic> characters, Exception err) {
        // Only the FFB0 service is set up. The three commands queue in this order and are sent one
        // after another, each waiting for its 204 response before the next begins.
        if (service.equalsIgnoreCase("0000FFB0-0000-1000-8000-00805F9B34FB")) {
            setNotify(true, "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB2-0000-1000-8000-00805F9B34FB");
            sendUserProfile();
            sendTimeSync();
            setWeightUnit(userInfo.weightUnit);
        }
    }

    @Override
    public void onServicesDiscovered(List<String> services, Exception err) {
        discoverCharacteristics("0000FFB0-0000-1000-8000-00805F9B34FB");
    }

    @Override
    public void handleUnsupportedSetting(Integer setCode, SettingPublishCode code, Object value) {
        // Only the unit setting is handled here. setWeightUnit queues the command, and the payload
        // it just appended is then tagged with setCode so that its response is published under the
        // caller's id. Every other code is answered as not supported.
        if (code == SettingPublishCode.ICSettingPublishCodeSetScaleUnit) {
            setWeightUnit((ICWeightUnit)value);
            writeQueue.get(writeQueue.size() - 1).status = setCode;
        } else {
            (this.self).publishSettingResult(setCode, ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
        }
    }

    @Override
    public void onUserInfoChanged(ICUserInfo newUser, ICUserInfo oldUser) {
        sendUserProfile();
    }

    @Override
    public void onDataRead(byte[] data, String uuid, BleCharacteristic character, Exception err) {
        // The uuid argument is compared with the service UUID FFB0. Matching bytes are appended to
        // the protocol assembler, and handlePacket acts only once a packet is complete.
        if (uuid.equalsIgnoreCase("0000FFB0-0000-1000-8000-00805F9B34FB")) {
            ICBleProtocolPacketData packet = protocol.addData(data);
            handlePacket(packet, character.uuid);
        }
    }
}
