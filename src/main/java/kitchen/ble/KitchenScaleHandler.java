/*
 * Drives a Bluetooth kitchen scale over one connection. After connecting it discovers services
 * and, if the standard Device Information service is present, reads each of its characteristics
 * one at a time. It then moves to the FFB0 service, enables notifications on FFB2 and schedules a
 * one-shot user-info send. Incoming FFB0 data is reassembled by the protocol object and dispatched
 * by handlePacket, which stores the device-info packet in lastPacketData, uploads live readings
 * only when they change, forwards history records and acknowledges several packet types. Every
 * outgoing command is encoded by the same protocol object into a chunk list for FFB1: queued and
 * written one chunk per write callback when useWriteResponse is set, otherwise written back to
 * back without response.
 */
package kitchen.ble;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData;
import cn.galvilio.icdevicemanager.model.data.ICKitchenScaleData;
import cn.galvilio.icdevicemanager.model.device.ICKitchenDeviceInfo;
import cn.galvilio.icdevicemanager.model.device.ICNutritionFact;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import app.ble.BleConstants;
import app.ble.BleCharacteristic;
import app.ble.CharacteristicProperties;
import app.event.SettingCodes;
import app.event.UploadEvents;
import app.print.support.CommonUtils;
import app.print.support.IcLog;
import app.print.support.RepeatTimer;
import device.base.DeviceWorker;

public class KitchenScaleHandler extends DeviceWorker {

    /**
     * Codec created in onReady: addData accumulates incoming bytes and reports a packet status,
     * and encodeData turns a parameter map plus a command code into the chunks to write.
     */
    public ICBleProtocol protocol;
    /**
     * Starts at 64 in onReady and is replaced by the device_type of every device-info packet;
     * values of 65 or more unlock the history count, function lists, foodId and userId fields. It
     * is also sent with every outgoing command.
     */
    public Integer deviceType;
    public ICKitchenDeviceInfo deviceInfo;
    /**
     * UUIDs of the Device Information characteristics in discovery order; deviceInfoIndex is the
     * position of the next one to read and is incremented right after each readValue, so it counts
     * the reads already issued.
     */
    public ArrayList<String> deviceInfoUuids;
    public int deviceInfoIndex;
    /**
     * Keeps the device-info upload to one per worker; onReady does not reset it.
     */
    public boolean deviceInfoUploaded = false;
    /**
     * Last live reading, created on the first weight packet and kept so the next packet can be
     * compared against it.
     */
    public ICKitchenScaleData scaleData;
    /**
     * Guards the single user-info send triggered by the first extended device-info packet.
     */
    public boolean userInfoSent;
    /**
     * Set once the timer has sent user info; until a device-info packet arrives, each decoded
     * packet then triggers another send.
     */
    public boolean userInfoPending;
    /**
     * True unless FFB1 advertises write-without-response, and it selects between the queued path
     * and the direct-write path in every sender.
     */
    public boolean useWriteResponse;
    public boolean notifyEnabled;
    /**
     * One-shot timer that delays the first user-info send; it is cleared on its tick or in close.
     */
    public RepeatTimer timer2;
    /**
     * Decoded map of the last device-info packet. It is passed back into decodeData, read for
     * funInfo.unitType, and while it is null handlePacket processes nothing but device-info
     * packets.
     */
    public Map<String, Object> lastPacketData;
    public boolean connected2;
    /**
     * Together with writeQueue and writeIndex this forms the send queue: writing is true while a
     * queued chunk awaits its write callback, writeQueue holds payloads with the head being sent,
     * and writeIndex is the chunk of the head payload last written.
     */
    public boolean writing;
    public ArrayList<Payload> writeQueue;
    public Integer writeIndex;

    @Override
    public void onReady() {
        this.userInfoPending = false;
        this.userInfoSent = false;
        this.notifyEnabled = false;
        this.connected2 = false;
        this.deviceType = 64;
        this.deviceInfoIndex = 0;
        this.deviceInfo = new ICKitchenDeviceInfo();
        // Copies the device address into the info object so the uploaded device info carries it.
        this.deviceInfo.mac = device.macAddr;
        this.deviceInfoUuids = new ArrayList<>();
        this.deviceInfoIndex = 0;
        this.useWriteResponse = true;
        this.writing = false;
        this.writeQueue = new ArrayList<>();
        this.writeIndex = 0;
        this.protocol = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerKitchenScaleGeneral);
        connect();
    }

    @Override
    public void onStateChanged(ICConstant.ICBleState state) {
        this.finishWork();
    }

    @Override
    public void onConnectChanged(ICConstant.ICDeviceConnectState state, Exception e) {
        if (state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
            discoverServices();
            return;
        }

        this.connected2 = false;
        this.finishWork();
        uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeDisConnected, null);
    }

    @Override
    public void onCharacteristicsDiscovered(String serviceUuid, List<BleCharacteristic> characteristics, Exception e) {
        if (e != null) {
            releaseConnection();
            return;
        }

        if (serviceUuid.equalsIgnoreCase("0000180a-0000-1000-8000-00805f9b34fb")) {
            // read the device information characteristics one after another
            Iterator<BleCharacteristic> iterator = characteristics.iterator();
            while(iterator.hasNext()) {
                BleCharacteristic characteristic = iterator.next();
                deviceInfoUuids.add(characteristic.uuid);
            }
            // Reads entry 0 and moves the index to 1; onDataRead relies on the index already
            // pointing past the read in flight.
            readValue("0000180a-0000-1000-8000-00805f9b34fb", deviceInfoUuids.get(deviceInfoIndex));
            deviceInfoIndex++;
        } else if (serviceUuid.equalsIgnoreCase("0000FFB0-0000-1000-8000-00805F9B34FB")) {
            for(BleCharacteristic characteristic : characteristics){
                // The bitwise AND with the write-without-response flag is nonzero only when FFB1
                // advertises that property; the loop stops at the first match, and from then on
                // every command is written without response.
                if (characteristic.uuid.equalsIgnoreCase("0000FFB1-0000-1000-8000-00805F9B34FB")
                        && (characteristic.properties & CharacteristicProperties.BleCharacteristicProperty.ICBleCharacteristicPropertyWriteWithoutResponse.getValue()) > 0) {
                    this.useWriteResponse = false;
                    break;
                }
            }
            // Notifications are requested on FFB2, and data for the FFB0 service is fed to the
            // codec in onDataRead.
            setNotify(true, "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB2-0000-1000-8000-00805F9B34FB");
            // send the user info once, a second after notifications were requested
            this.timer2 = RepeatTimer.create(1000, new RepeatTimer.TickListener() {
                // The timer stops and clears itself on the first tick so it fires only once;
                // setting userInfoPending afterwards lets handlePacket resend the user info until
                // the scale's device-info packet arrives.
                @Override
                public void onTick() {
                    if (timer2 != null) {
                        timer2.stop();
                        timer2 = null;
                    }

                    sendUserInfo();
                    userInfoPending = true;
                }
            });
            timer2.start();
            // The connected event is uploaded only here, after the scale service is set up, not
            // when the link itself connects.
            uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeConnected, null);
        }
    }

    @Override
    public void onServicesDiscovered(List<String> services, Exception e) {
        if (e != null || services == null) {
            releaseConnection();
        } else if (services.contains("0000180a-0000-1000-8000-00805f9b34fb") || services.contains("0000180a-0000-1000-8000-00805f9b34fb".toLowerCase())) {
            this.discoverCharacteristics("0000180a-0000-1000-8000-00805f9b34fb");
        } else {
            this.discoverCharacteristics("0000FFB0-0000-1000-8000-00805F9B34FB");
        }
    }

    @Override
    public void onDataWritten(String s, BleCharacteristic characteristic, Exception e) {
        writeNextPacket();
    }

    @Override
    public void handleUnsupportedSetting(Integer index, SettingCodes.SettingPublishCode code, Object param) {
        ICConstant.ICSettingCallBackCode callback = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport;

        if (code == SettingCodes.SettingPublishCode.ICSettingPublishCodeSetKitchenScaleUnit) {
            ICConstant.ICKitchenScaleUnit unit = (ICConstant.ICKitchenScaleUnit)param;
            sendSetting(2, unit.getValue());
            callback = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
        } else if (code == SettingCodes.SettingPublishCode.ICSettingPublishCodeSetKitchenScaleTareWeight) {
            sendSetting(0, 0);
            callback = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
        } else if (code == SettingCodes.SettingPublishCode.ICSettingPublishCodeSetKitchenScalePowerOff) {
            sendSetting(1, 0);
            callback = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
        } else if (code == SettingCodes.SettingPublishCode.ICSettingPublishCodeSetKitchenScaleWeight) {
            Integer weight = (Integer) param;
            sendSetting(3, weight);
            callback = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
        } else if (code == SettingCodes.SettingPublishCode.ICSettingPublishCodeSetKitchenScaleFactory) {
            sendSetting(255, 0);
            callback = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
        } else if (code == SettingCodes.SettingPublishCode.ICSettingPublishCodeReadHistoryData) {
            readHistory();
            callback = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
        } else if (code == SettingCodes.SettingPublishCode.ICSettingPublishCodeSetKitchenScaleCMD) {
            // The parameter must be a map holding an Integer under foodId and a list of nutrition
            // facts under facts.
            Map<String, Object> map = (Map)param;
            Integer foodId = (Integer) map.get("foodId");
            List<ICNutritionFact> facts = (List) map.get("facts");
            sendNutritionFacts(foodId, facts);
            callback = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
        }

        publishSettingResult(index, callback);
    }

    @Override
    public void onUserInfoChanged(ICUserInfo newUserInfo, ICUserInfo oldUserInfo) {
        super.onUserInfoChanged(newUserInfo, oldUserInfo);
        sendUserInfo();
    }

    @Override
    public void onDataRead(byte[] data, String serviceUuid, BleCharacteristic characteristic, Exception e) {
        if (serviceUuid.equalsIgnoreCase("0000180a-0000-1000-8000-00805f9b34fb")) {
            // The System ID characteristic is read but its value is not stored; the read still
            // counts toward the chain below.
            if (characteristic.uuid.equalsIgnoreCase("00002a23-0000-1000-8000-00805f9b34fb")) {}
            else if(characteristic.uuid.equalsIgnoreCase("00002a24-0000-1000-8000-00805f9b34fb")) {
                if (data != null && data.length != 0 && data[0] != 0) {
                    deviceInfo.model = CommonUtils.bytesToCString(data);
                    if (deviceInfo.model != null) {
                        // Removes the label some devices prefix to the value, for example "Model
                        // Number A1" becomes " A1", since replace does not trim the space.
                        this.deviceInfo.model = this.deviceInfo.model.replace("Model Number", "");
                    }
                } else {
                    this.deviceInfo.model = "";
                }
            } else if(characteristic.uuid.equalsIgnoreCase("00002a25-0000-1000-8000-00805f9b34fb")) {
                if (data != null && data.length != 0 && data[0] != 0) {
                    this.deviceInfo.sn = CommonUtils.bytesToCString(data);
                } else {
                    this.deviceInfo.sn = "";
                }
            } else if(characteristic.uuid.equalsIgnoreCase("00002a26-0000-1000-8000-00805f9b34fb")) {
                if (data != null && data.length != 0 && data[0] != 0) {
                    this.deviceInfo.firmwareVer = CommonUtils.bytesToCString(data);
                    if (this.deviceInfo.firmwareVer != null) {
                        this.deviceInfo.firmwareVer = this.deviceInfo.firmwareVer.replace("Firmware Revision", "");
                    }
                } else {
                    this.deviceInfo.firmwareVer = "";
                }
            } else if(characteristic.uuid.equalsIgnoreCase("00002a28-0000-1000-8000-00805f9b34fb")) {
                if (data != null && data.length != 0 && data[0] != 0) {
                    this.deviceInfo.softwareVer = CommonUtils.bytesToCString(data);
                    if (this.deviceInfo.softwareVer != null) {
                        this.deviceInfo.softwareVer = this.deviceInfo.softwareVer.replace("Software Revision", "");
                    }
                } else {
                    this.deviceInfo.softwareVer = "";
                }
            } else if(characteristic.uuid.equalsIgnoreCase("00002a27-0000-1000-8000-00805f9b34fb")) {
                if (data != null && data.length != 0 && data[0] != 0) {
                    this.deviceInfo.hardwareVer = CommonUtils.bytesToCString(data);
                    if (this.deviceInfo.hardwareVer != null) {
                        this.deviceInfo.hardwareVer = this.deviceInfo.hardwareVer.replace("Hardware Revision", "");
                    }
                } else {
                    this.deviceInfo.hardwareVer = "";
                }
            } else if(characteristic.uuid.equalsIgnoreCase("00002a29-0000-1000-8000-00805f9b34fb")) {
                if (data != null && data.length != 0 && data[0] != 0) {
                    this.deviceInfo.manufactureName = CommonUtils.bytesToCString(data);
                    if (this.deviceInfo.manufactureName != null) {
                        this.deviceInfo.manufactureName = this.deviceInfo.manufactureName.replace("Manufacturer Name", "");
                    }
                } else {
                    this.deviceInfo.manufactureName = "";
                }
            }
            // With six characteristics, the first read moves the index from 0 to 1 and the sixth
            // moves it from 5 to 6; the result of that sixth read sees 6 equal to the size and
            // moves on to FFB0.
            if (deviceInfoIndex == deviceInfoUuids.size()) {
                this.discoverCharacteristics("0000FFB0-0000-1000-8000-00805F9B34FB");
            } else {
                this.readValue("0000180a-0000-1000-8000-00805f9b34fb", deviceInfoUuids.get(deviceInfoIndex));
                deviceInfoIndex++;
            }
        } else if (serviceUuid.equalsIgnoreCase("0000FFB0-0000-1000-8000-00805F9B34FB")) {
            // addData buffers partial notifications, and handlePacket acts only once it reports a
            // complete packet.
            ICBleProtocolPacketData packetData = this.protocol.addData(data);
            handlePacket(packetData, characteristic.uuid);
        }
    }

    @Override
    public void close() {
        if (timer2 != null){
            timer2.stop();
            timer2 = null;
        }
        super.close();
    }

    /**
     * Runs after each write callback. It moves to the next chunk of the head payload and, once
     * past its last chunk, drops that payload and starts the next one at chunk 0. Example: a head
     * payload of 3 chunks is written at index 0, callbacks move it to 1 and 2, and the third
     * callback reaches 3, removes it and writes chunk 0 of the next payload. An empty queue resets
     * the index and the writing flag.
     */
    public final void writeNextPacket(){
        if (writeQueue.size() == 0){
            writeIndex = 0;
            writing = false;
            return;
        }

        writeIndex++;
        // The flag is cleared here and set again only when another chunk is actually written, so a
        // later enqueue into an empty queue can start sending itself.
        writing = false;

        List<byte[]> chunks = writeQueue.get(0).chunks;
        if (writeIndex >= chunks.size()) {
            writeIndex = 0;
            writeQueue.remove(0);
            chunks = null;
            if (writeQueue.size() != 0) {
                chunks = writeQueue.get(0).chunks;
            }
        }

        if (chunks != null) {
            writing = true;
            byte[] value = chunks.get(writeIndex);
            writeValue(value, "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB1-0000-1000-8000-00805F9B34FB", BleConstants.WriteType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }

    public final void enqueueWriteData(Payload payload) {

        if (payload == null || payload.chunks.size() == 0) {
            IcLog.warn(device.macAddr, "write data is empty");
            return;
        }

        // The size taken before adding is 0 exactly when the queue was empty, which marks the
        // payload that must start sending itself; later payloads wait for writeNextPacket.
        Integer index = writeQueue.size();
        writeQueue.add(payload);

        if (useWriteResponse) {
            // Both conditions are needed: an empty queue with nothing in flight means no write
            // callback is pending that would start this payload.
            if (!writing && index == 0) {
                writeIndex = 0;
                List<byte[]> chunks = writeQueue.get(0).chunks;

                byte[] chunk = chunks.get(writeIndex);
                writing = true;
                writeValue(chunk, "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB1-0000-1000-8000-00805F9B34FB", BleConstants.WriteType.ICBlePWriteDataTypeWriteWithResponse);
            }
        } else if (index == 0) {
            // Without write response a payload into an empty queue has its first chunk sent at
            // once; the payload stays queued and the remaining chunks go out only as
            // acknowledgements arrive through writeNextPacket.
            byte[] chunk = writeQueue.get(0).chunks.get(0);
            writeValue(chunk, "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB1-0000-1000-8000-00805F9B34FB", BleConstants.WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    public final void enqueueWriteList(List<byte[]> list) {
        // Wraps a bare chunk list in a payload with status 0 so it can go through the queue.
        Payload payload = new Payload();
        payload.status = 0;
        payload.chunks = list;
        this.enqueueWriteData(payload);
    }

    public final void handlePacket(ICBleProtocolPacketData data, String characteristicUuid) {
        // Error packets are logged and dropped, and verify errors are logged. Imperfect packets
        // are ignored silently because the codec is still waiting for more bytes. Only perfect
        // packets are decoded and dispatched on package_type.
        ICBleProtocolPacketData.ICBlePacketStatus status = data.status;

        if (status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusError){
            IcLog.warn(device.getMacAddr(), "packet data error");
            return;
        }

        if (status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect) {
            List<Map<String, Object>> list = this.protocol.decodeData(data.data, 0, lastPacketData);
            // An empty decode result is logged with the raw bytes in hex and the packet is
            // dropped.
            if (list.size() <= 0){
                IcLog.warn(device.getMacAddr(), "decode failed:%s", CommonUtils.toHexString(data.data));
                return;
            }

            Map<String, Object> map = list.get(0);
            // Only the first decoded map decides the packet type and supplies the fields read
            // below, although the whole list is logged as JSON.
            int packageType = (int) map.get("package_type");
            String json = CommonUtils.listToJson(list);
            IcLog.info(device.getMacAddr(), "decode data:%s", json);

            // device info packet
            if (packageType == 160) {
                // Stored before the gate further down so this packet and every later one pass it.
                this.lastPacketData = map;
                this.deviceType = (Integer) map.get("device_type");

                Map funInfo = (HashMap)map.get("funInfo");
                int batteryType = 0;
                if (funInfo != null) {
                     // Battery type comes from funInfo and stays 0 when funInfo is absent; only
                     // types 1 and 2 upload a battery value below.
                     batteryType = (int) funInfo.get("batteryType");
                }

                // Extended scales report a history count, supported data types and function list,
                // and the first such packet sends the user info once.
                if (deviceType >= 65) {
                    int historyCount = (int) map.get("historyCount");
                    List supportDataTypes = (List)map.get("supportDataTypes");
                    List funInfo2 = (List) map.get("funInfo2");
                    this.deviceInfo.historyCount = historyCount;
                    this.deviceInfo.supportFuns = funInfo2;
                    this.deviceInfo.supportDataTypes = supportDataTypes;

                    if (!this.userInfoSent){
                        userInfoSent = true;
                        sendUserInfo();
                    }
                }

                if (!this.deviceInfoUploaded) {
                    this.deviceInfoUploaded = true;
                    this.uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadDeviceInfo, this.deviceInfo.clone());
                }

                if (batteryType == 1 || batteryType == 2) {
                    int battery = (int)map.get("battery");
                    HashMap<String, Object> param = new HashMap<>();
                    param.put("battery", battery);
                    param.put("type", 11);
                    // The battery level is uploaded as a data event tagged with type 11.
                    this.uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, param);
                }

                // Each device-info packet is acknowledged with reply type 160 and status 0.
                sendAppReply(160, 0);
            }

            // Until a device-info packet has been stored, no other packet type is processed; if
            // the timer has already sent the user info, each such packet sends it again.
            if (lastPacketData == null) {
                if (userInfoPending) {
                    sendUserInfo();
                }
                return;
            }

            if (packageType == 161) {
                Integer state = (Integer) map.get("state");
                Integer cmd = (Integer) map.get("cmd");

                if (cmd == 0xd0) {
                    if (state == 1) {
                    }
                } else if (cmd == 0xd2) {
                    if (state == 1) {
                    }
                }
            } else if (packageType == 166) {

                // A live reading carries the weight in milligrams plus a precomputed value and
                // precision for each display unit, alongside unit, stability state, sign flag and
                // tare flag.
                int weight_mg = (int) map.get("weight_mg");
                double weight_g = (double) map.get("weight_g");
                double weight_ml = (double) map.get("weight_ml");
                double weight_oz = (double) map.get("weight_oz");
                int weight_lboz_lb = (int) map.get("weight_lboz_lb");
                double weight_lboz_oz = (double) map.get("weight_lboz_oz");
                double weight_ml_milk = (double) map.get("weight_ml_milk");
                double weight_floz_us = (double) map.get("weight_floz_us");
                double weight_floz_uk = (double) map.get("weight_floz_uk");
                double weight_floz_milk_us = (double) map.get("weight_floz_milk_us");
                double weight_floz_milk_uk = (double) map.get("weight_floz_milk_uk");

                int precision_g = (int) map.get("precision_g");
                int precision_ml = (int) map.get("precision_ml");
                int precision_lboz = (int) map.get("precision_lboz");
                int precision_oz = (int) map.get("precision_oz");
                int precision_ml_milk = (int) map.get("precision_ml_milk");
                int precision_floz_us = (int) map.get("precision_floz_us");
                int precision_floz_uk = (int) map.get("precision_floz_uk");
                int precision_floz_milk_us = (int) map.get("precision_floz_milk_us");
                int precision_floz_milk_uk = (int) map.get("precision_floz_milk_uk");

                int unit = (int) map.get("unit");
                int state = (int) map.get("state");
                int flag = (int) map.get("flag");
                int isTare = (int) map.get("isTare");

                // When the scale shows a different unit than the stored user setting, the setting
                // is updated and the raw unit number is uploaded as a data event.
                int scaleUint = this.userInfo.kitchenUnit.getValue();
                if (unit != scaleUint) {
                    this.userInfo.kitchenUnit = ICConstant.ICKitchenScaleUnit.value(unit);
                    uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, unit);
                }

                boolean changed = false;

                // A zero weight is never treated as stable, so it is not acknowledged below.
                if (weight_mg == 0 && state == 1) {
                    state = 0;
                }

                if (this.scaleData == null) this.scaleData = new ICKitchenScaleData();

                boolean newIsStabilized = state == 1;

                // A reading counts as changed when stability flips, the milligram value differs by
                // at least 1, or the unit differs. For example, 1500 mg unstable followed by 1500
                // mg stable is an upload.
                if (this.scaleData.isStabilized() != newIsStabilized) changed = true;
                if (Math.abs(weight_mg - this.scaleData.value_mg) >= 1) changed = true;
                if (this.scaleData.getUnit() != this.userInfo.kitchenUnit) changed = true;

                Map funInfo = (HashMap)lastPacketData.get("funInfo");
                // The unit type comes from the stored device-info packet and is 0 when it has no
                // funInfo.
                int unitType = funInfo != null ? (int)funInfo.get("unitType") : 0;

                if (deviceType >= 65) {
                    int foodId = (int) map.get("foodId");
                    int userId = (int) map.get("userId");

                    this.scaleData.userId = userId;
                    this.scaleData.foodId = foodId;
                }

                this.scaleData.isStabilized = newIsStabilized;
                this.scaleData.unit = ICConstant.ICKitchenScaleUnit.value(scaleUint);
                this.scaleData.unitType = unitType;
                this.scaleData.isTare = isTare == 1;
                this.scaleData.isNegative = flag == 1;

                // The general precision starts as the lb:oz precision; the switch replaces it for
                // unit values 0 to 7, with 4 giving 0 and 7 taking the UK milk fluid-ounce
                // precision, and any other value keeps the lb:oz one.
                this.scaleData.precision = precision_lboz;
                this.scaleData.precision_g = precision_g;
                this.scaleData.precision_ml = precision_ml;
                this.scaleData.precision_lboz = precision_lboz;
                this.scaleData.precision_oz = precision_oz;
                this.scaleData.precision_ml_milk = precision_ml_milk;
                this.scaleData.precision_floz_us = precision_floz_us;
                this.scaleData.precision_floz_uk = precision_floz_uk;
                this.scaleData.precision_floz_milk_us = precision_floz_milk_us;
                this.scaleData.precision_floz_milk_uk = precision_floz_milk_uk;

                switch (scaleUint) {
                    case 0:
                        this.scaleData.precision = precision_g;
                        break;
                    case 1:
                        this.scaleData.precision = precision_ml;
                        break;
                    case 2:
                        this.scaleData.precision = precision_lboz;
                        break;
                    case 3:
                        this.scaleData.precision = precision_oz;
                        break;
                    case 4:
                        this.scaleData.precision = 0;
                        break;
                    case 5:
                        this.scaleData.precision = precision_ml_milk;
                        break;
                    case 6:
                        this.scaleData.precision = precision_floz_us;
                        break;
                    case 7:
                        this.scaleData.precision = precision_floz_milk_uk;
                        break;
                }

                this.scaleData.value_mg = weight_mg;
                this.scaleData.value_g = weight_g;
                this.scaleData.value_oz = weight_oz;
                this.scaleData.value_lb = weight_lboz_lb;
                this.scaleData.value_lb_oz = weight_lboz_oz;
                this.scaleData.value_ml = weight_ml;
                this.scaleData.value_ml_milk = weight_ml_milk;
                this.scaleData.value_fl_oz = weight_floz_us;
                this.scaleData.value_fl_oz_uk = weight_floz_uk;
                this.scaleData.value_fl_oz_milk = weight_floz_milk_us;
                this.scaleData.value_fl_oz_milk_uk = weight_floz_milk_uk;

                // Live readings are stamped with the phone clock in Unix seconds, unlike history
                // records, which use the time sent by the scale.
                this.scaleData.time = System.currentTimeMillis() / 1000;

                // Unchanged readings still update scaleData but are not uploaded; a clone is
                // uploaded so the kept object stays available for the next comparison.
                if (changed) {
                    uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, this.scaleData.clone());
                }

                // Only stable readings are acknowledged.
                if (state == 1) {
                    sendAppReply(166, 0);
                }
            } else if (packageType == 169) {
                // A history record builds a new data object each time and leaves the live
                // scaleData alone. It is always marked stable and stamped with the scale's own
                // time, then uploaded as a history event and acknowledged with reply type 169.
                int weight_mg = (int) map.get("weight_mg");
                double weight_g = (double) map.get("weight_g");
                double weight_ml = (double) map.get("weight_ml");
                double weight_oz = (double) map.get("weight_oz");
                int weight_lboz_lb = (int) map.get("weight_lboz_lb");
                double weight_lboz_oz = (double) map.get("weight_lboz_oz");
                double weight_ml_milk = (double) map.get("weight_ml_milk");
                double weight_floz_us = (double) map.get("weight_floz_us");
                double weight_floz_uk = (double) map.get("weight_floz_uk");
                double weight_floz_milk_us = (double) map.get("weight_floz_milk_us");
                double weight_floz_milk_uk = (double) map.get("weight_floz_milk_uk");

                int precision_g = (int) map.get("precision_g");
                int precision_ml = (int) map.get("precision_ml");
                int precision_lboz = (int) map.get("precision_lboz");
                int precision_oz = (int) map.get("precision_oz");
                int precision_ml_milk = (int) map.get("precision_ml_milk");
                int precision_floz_us = (int) map.get("precision_floz_us");
                int precision_floz_uk = (int) map.get("precision_floz_uk");
                int precision_floz_milk_us = (int) map.get("precision_floz_milk_us");
                int precision_floz_milk_uk = (int) map.get("precision_floz_milk_uk");

                int unit = (int) map.get("unit");
                int time = (int) map.get("time");
                int flag = (int) map.get("flag");
                int isTare = (int) map.get("isTare");

                // The unit handling matches the live-reading branch, so a history record can also
                // update the stored unit.
                int scaleUint = this.userInfo.kitchenUnit.getValue();
                if (unit != scaleUint) {
                    this.userInfo.kitchenUnit = ICConstant.ICKitchenScaleUnit.value(unit);
                    uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, unit);
                }

                ICKitchenScaleData scaleData = new ICKitchenScaleData();
                Map funInfo = (HashMap)lastPacketData.get("funInfo");
                int unitType = funInfo != null ? (int)funInfo.get("unitType") : 0;

                if (deviceType >= 65) {
                    int foodId = (int) map.get("foodId");
                    int userId = (int) map.get("userId");

                    scaleData.userId = userId;
                    scaleData.foodId = foodId;
                }

                scaleData.isStabilized = true;
                scaleData.unit = ICConstant.ICKitchenScaleUnit.value(scaleUint);
                scaleData.unitType = unitType;
                scaleData.isTare = isTare == 1;
                scaleData.isNegative = flag == 1;

                scaleData.precision = precision_lboz;
                scaleData.precision_g = precision_g;
                scaleData.precision_ml = precision_ml;
                scaleData.precision_lboz = precision_lboz;
                scaleData.precision_oz = precision_oz;
                scaleData.precision_ml_milk = precision_ml_milk;
                scaleData.precision_floz_us = precision_floz_us;
                scaleData.precision_floz_uk = precision_floz_uk;
                scaleData.precision_floz_milk_us = precision_floz_milk_us;
                scaleData.precision_floz_milk_uk = precision_floz_milk_uk;

                switch (scaleUint) {
                    case 0:
                        scaleData.precision = precision_g;
                        break;
                    case 1:
                        scaleData.precision = precision_ml;
                        break;
                    case 2:
                        scaleData.precision = precision_lboz;
                        break;
                    case 3:
                        scaleData.precision = precision_oz;
                        break;
                    case 4:
                        scaleData.precision = 0;
                        break;
                    case 5:
                        scaleData.precision = precision_ml_milk;
                        break;
                    case 6:
                        scaleData.precision = precision_floz_us;
                        break;
                    case 7:
                        scaleData.precision = precision_floz_milk_uk;
                        break;
                }

                scaleData.value_mg = weight_mg;
                scaleData.value_g = weight_g;
                scaleData.value_oz = weight_oz;
                scaleData.value_lb = weight_lboz_lb;
                scaleData.value_lb_oz = weight_lboz_oz;
                scaleData.value_ml = weight_ml;
                scaleData.value_ml_milk = weight_ml_milk;
                scaleData.value_fl_oz = weight_floz_us;
                scaleData.value_fl_oz_uk = weight_floz_uk;
                scaleData.value_fl_oz_milk = weight_floz_milk_us;
                scaleData.value_fl_oz_milk_uk = weight_floz_milk_uk;

                scaleData.time = time;

                uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadHistoryData, scaleData.clone());
                sendAppReply(169, 0);
            } else if (packageType == 168) {
                // This packet type is only acknowledged.
                sendAppReply(168, 0);
            }
        } else if (status != ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusImperfect && status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusVerifyError) {
            IcLog.warn(device.getMacAddr(), "verify data error");
        }
    }

    /**
     * Encodes command 212 carrying only the device type and writes it by the current write mode; a
     * null or empty encode result sends nothing.
     */
    public void readHistory() {
        IcLog.info(device.macAddr, "read history");
        HashMap<String, Object> param = new HashMap<>();
        param.put("device_type", deviceType);
        List<byte[]> list = this.protocol.encodeData(param, 212);
        if (list != null && list.size() > 0) {
            if (useWriteResponse) {
                this.enqueueWriteList(list);
            } else {
                Iterator<byte[]> iterator = list.iterator();
                while (iterator.hasNext()) {
                    byte[] value = iterator.next();
                    writeValue(value, "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB1-0000-1000-8000-00805F9B34FB", BleConstants.WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
                }
            }
        }
    }

    /**
     * Acknowledges a received packet type with command 209; every call in this class passes status
     * 0.
     */
    public final void sendAppReply(Integer type, int status){
        IcLog.info(device.getMacAddr(), "set app reply=%d, status=%d", type, status);
        HashMap param = new HashMap();
        param.put("device_type", this.deviceType);
        param.put("type", type);
        param.put("status", status);
        List<byte[]> list = this.protocol.encodeData(param, 209);
        if (list != null && list.size() > 0) {
            if (this.useWriteResponse) {
                this.enqueueWriteList(list);
            } else {
                Iterator<byte[]> iterator = list.iterator();
                while(iterator.hasNext()){
                    byte[] value = iterator.next();
                    writeValue(value, "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB1-0000-1000-8000-00805F9B34FB", BleConstants.WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
                }
            }
        }
    }

    /**
     * Each fact becomes a map of type and foodValue, in list order, and is sent with the food id
     * as command 213. An empty list still sends a command with an empty foods list.
     */
    public void sendNutritionFacts(int foodId, List<ICNutritionFact> facts) {

        List<Map<String, Object>> list = new ArrayList<>();
        Iterator<ICNutritionFact> iterator = facts.iterator();
        while (iterator.hasNext()) {
            ICNutritionFact fact = iterator.next();
            Map<String, Object> map = new HashMap<>();
            map.put("type", fact.type);
            map.put("foodValue", fact.value);
            list.add(map);
        }

        HashMap param = new HashMap();
        param.put("device_type", this.deviceType);
        param.put("foodId", foodId);
        param.put("foods", list);
        List<byte[]> bytes = this.protocol.encodeData(param, 213);
        if (bytes != null && bytes.size() > 0) {
            if (this.useWriteResponse) {
                this.enqueueWriteList(bytes);
            } else {
                Iterator<byte[]> iterator2 = bytes.iterator();
                while(iterator2.hasNext()){
                    byte[] value = iterator2.next();
                    writeValue(value, "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB1-0000-1000-8000-00805F9B34FB", BleConstants.WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
                }
            }
        }
    }

    /**
     * Sends command 210; the second argument travels under the key param, so it carries the unit
     * value or weight set in handleUnsupportedSetting.
     */
    public final void sendSetting(Integer type, int status) {
        IcLog.info(device.getMacAddr(), "set setting=%d, param=%d", type, status);
        HashMap param = new HashMap();
        param.put("device_type", this.deviceType);
        param.put("type", type);
        param.put("param", status);
        List<byte[]> list = this.protocol.encodeData(param, 210);
        if (list != null && list.size() > 0) {
            if (this.useWriteResponse) {
                this.enqueueWriteList(list);
            } else {
                Iterator<byte[]> iterator = list.iterator();
                while(iterator.hasNext()){
                    byte[] value = iterator.next();
                    writeValue(value, "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB1-0000-1000-8000-00805F9B34FB", BleConstants.WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
                }
            }
        }
    }

    /**
     * Sends command 208 with the phone time, the zone offset, the user id and the RNI values. It
     * runs from the connect timer, from the first extended device-info packet, from the pending
     * check in handlePacket and on every user change, so the scale can receive it several times.
     */
    public final void sendUserInfo() {
        IcLog.info(device.getMacAddr(), "set user info");
        // Unix time in whole seconds fits an int and is what the scale receives as time.
        int now = (int)(System.currentTimeMillis() / 1000);
        TimeZone timeZone = TimeZone.getDefault();
        // getRawOffset excludes daylight saving and is in milliseconds, so a zone of UTC+8 gives
        // 28,800,000 ms and sends 28800.
        int tz = timeZone.getRawOffset() / 1000;
        HashMap<String, Object> param = new HashMap();
        param.put("device_type", deviceType);
        param.put("time", now);
        param.put("utc_offset", tz);
        param.put("userId", userInfo.userId);
        param.put("cur_rni", userInfo.currentRNI);
        param.put("max_rni", userInfo.maxRNI);
        param.put("progress", userInfo.currentRNIProgress);

        List<byte[]> list = this.protocol.encodeData(param, 208);
        if (list != null && list.size() > 0) {
            if (this.useWriteResponse) {
                this.enqueueWriteList(list);
            } else {
                Iterator<byte[]> iterator = list.iterator();
                while(iterator.hasNext()){
                    byte[] value = iterator.next();
                    writeValue(value, "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB1-0000-1000-8000-00805F9B34FB", BleConstants.WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
                }
            }
        }
    }


}
