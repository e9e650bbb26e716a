/*
 * Drives a jump rope in one of two modes: by scanning its broadcasts, or over a GATT connection on
 * service FFC0. In connect mode the callbacks run as a chain: connect, then discoverServices, then
 * discoverCharacteristics on FFC0. The last step turns on notifications on FFF4, sends the
 * connected-node command and sets ready. Bytes from notifications (onDataRead) or from adverts
 * (onScanDevice) go through protocol.addData, and handlePacket turns them into skip, node and
 * battery events for uploadEvent. Settings become encoded commands written to FFF1. The shared
 * skipData holds one session's live records until that session's final record is uploaded.
 */
package app.valrivel;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData;
import cn.galvilio.icdevicemanager.model.data.ICSkipData;
import cn.galvilio.icdevicemanager.model.data.ICSkipFreqData;
import cn.galvilio.icdevicemanager.model.device.ICDeviceInfo;
import cn.galvilio.icdevicemanager.model.device.ICSkipParam;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
 * Worker for one rope or station, with its protocol codec, connection flags and session state.
 */
public class SkipDevice2 extends DeviceWorker {
    /**
     * Codec created in onReady for the ICBleProtocolVerValriVelSt version; every inbound packet
     * and outbound command goes through it.
     */
    public ICBleProtocol protocol;
    public ICDeviceInfo deviceInfo;

    /**
     * Session time, in seconds, copied from the latest final record (opcode 0xF6 or 0xF9).
     */
    public long skipTime = 0;
    public int lastCount = 0;
    /**
     * Filled in onReady with the Bluetooth SIG Device Information characteristics 2A23, 2A24,
     * 2A28, 2A26, 2A27 and 2A29.
     */
    public ArrayList<String> uuidList;
    public int retryCount;
    public boolean reconnecting;
    public boolean connected7;
    /**
     * Live record shared across packets: live 0xF5 updates overwrite it in place, and a final
     * record (0xF6 or 0xF9) uploads it and then sets it back to null.
     */
    public ICSkipData skipData;
    public int lastNodeId;

    public boolean isTmts = false;

    /**
     * Node id taken from the hex suffix of the device name in onReady; it is sent with the
     * connected-node command and passed to the codec as "nodeId".
     */
    public int deviceId = 0;

    /**
     * Timer that is stopped and dropped on disconnect and on close.
     */
    public RepeatTimer connection;

    /**
     * Pending payloads whose chunks sendNextWritePacket writes one at a time, advancing on each
     * write callback; packetIndex is the chunk index within the head payload.
     */
    public ArrayList<Payload> writeQueue;
    public boolean writing;
    public Integer packetIndex;


    /**
     * False until onCharacteristicsDiscovered finishes the handshake; while false, connect-mode
     * settings are refused.
     */
    public boolean ready;

    /**
     * Resets all per-connection state, then starts scanning (broadcast) or connecting (connect).
     * The broadcast path reports Connected at once, because it has no handshake.
     */
    @Override
    public void onReady() {
        ready = false;
        // Compares against the whole config name, while deviceId below expects a name with an
        // underscore.
        isTmts = deviceConfig.name.equalsIgnoreCase("tmts");

        // The list is rebuilt on each call, so a repeated onReady does not add duplicate entries.
        uuidList = new ArrayList<>();
        uuidList.add("00002a23-0000-1000-8000-00805f9b34fb");
        uuidList.add("00002a24-0000-1000-8000-00805f9b34fb");
        uuidList.add("00002a28-0000-1000-8000-00805f9b34fb");
        uuidList.add("00002a26-0000-1000-8000-00805f9b34fb");
        uuidList.add("00002a27-0000-1000-8000-00805f9b34fb");
        uuidList.add("00002a29-0000-1000-8000-00805f9b34fb");

        retryCount = 0;
        deviceInfo = new ICDeviceInfo();
        reconnecting = connected7 = false;
        writing = false;
        writeQueue = new ArrayList<>();
        packetIndex = 0;
        // Takes the text after the first underscore as hex. For example, name "rope_1A" gives
        // "1A", which is 26. A name without an underscore throws ArrayIndexOutOfBoundsException,
        // and a non-hex suffix throws NumberFormatException.
        deviceId = Integer.parseInt(self.deviceConfig.name.split("_")[1], 16);
        lastNodeId = -1;
        // The codec must exist before scanning or connecting starts, because both onScanDevice and
        // onDataRead feed it.
        protocol = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerValriVelSt);

        if (self.deviceConfig.communicationType == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeConnected, null);
            startScan();
        } else {
            connect();
        }
    }

    @Override
    public void onStateChanged(ICConstant.ICBleState state) {
        finishWork();
    }

    /**
     * A Connected state starts service discovery. Any other state counts as a loss: the timer is
     * stopped, connected7 is cleared, finishWork runs and a DisConnected event is uploaded.
     */
    @Override
    public void onConnectChanged(ICConstant.ICDeviceConnectState connectState, Exception error) {
        if (connectState == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
            discoverServices();
        } else {
            if (null != connection) {
                connection.stop();
                this.connection = null;
            }
            connected7 = false;
            finishWork();
            uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeDisConnected, null);
        }
    }

    /**
     * Handles every setting this worker receives, in this order: the connect-mode ready check,
     * then storing user info, then the broadcast refusal, then command encoding. Each branch
     * reports Success as soon as its packets have been handed to writeValue, without waiting for
     * any reply from the rope.
     */
    @Override
    public void handleUnsupportedSetting(Integer requestId, SettingCodes.SettingPublishCode type, Object sett) {
        // For connect devices, settings are refused until the connection handshake in
        // onCharacteristicsDiscovered has completed.
        if (!ready && self.deviceConfig.communicationType != ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            publishSettingResult(requestId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
            return;
        }
        // User info is cloned and stored even in broadcast mode, where the request is then
        // answered FunctionIsNotSupport. The stored weight is what calcCaloriesBurned uses later.
        if (type == SettingCodes.SettingPublishCode.ICSettingPublishCodeSetUserInfo) {
            self.workerType = 1;
            self.userInfo = ((ICUserInfo)sett).clone();
        }

        // Broadcast rope data arrives only through adverts, so no command below can be sent in
        // this mode.
        if (self.deviceConfig.communicationType == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            self.publishSettingResult(requestId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
            return;
        }
        // The setting must be a map; "type" 0 reads "mode" and "setting", and any other value
        // reads an ICSkipParam from "ext". A missing "type" fails when it is unboxed.
        if (type == SettingCodes.SettingPublishCode.ICSettingPublishCodeSetSkipMode) {
            Map<String, Object> data = (Map<String, Object>)sett;
            Integer settingType = (Integer) data.get("type");
            if (settingType == 0) {
                // 跳绳模式
                ICConstant.ICSkipMode mode = (ICConstant.ICSkipMode)data.get("mode");
                int setting = (int)data.get("setting");
                // Protocol modes start at 1, so the enum ordinal is shifted by one: the first
                // ICSkipMode constant is sent as 1.
                setSkipMode(mode.ordinal()+1, setting);
            } else {
                // Only this branch checks for a missing value; a missing "mode" or "setting" in
                // the type-0 branch fails with an exception instead of a Failed result.
                ICSkipParam param = (ICSkipParam)data.get("ext");
                if (param == null) {
                    publishSettingResult(requestId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                    return;
                }
                setSkipMode(param.mode.ordinal()+1, param.param);
            }
            publishSettingResult(requestId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (type == SettingCodes.SettingPublishCode.ICSettingPublishCodeSetSkipStop) {
            Map<String, Object> data = (Map<String, Object>)sett;
            sendSkipStop((int)data.get("type"));
            publishSettingResult(requestId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (type == SettingCodes.SettingPublishCode.ICSettingPublishCodeQueryNode) {
            queryNode();
            publishSettingResult(requestId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (type == SettingCodes.SettingPublishCode.ICSettingPublishCodeChangeStName) {
            Map<String, Object> data = (Map<String, Object>)sett;
            String name = (String)data.get("name");
            // The worker's own deviceId is passed as both the source and the target of the rename.
            changeDeviceName(name, deviceId, deviceId);
            publishSettingResult(requestId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (type == SettingCodes.SettingPublishCode.ICSettingPublishCodeBindDevice) {
            Map<String, Object> data = (Map<String, Object>)sett;
            int dstId = (int)data.get("dstId");
            int st_no = (int)data.get("st_no");
            bindDevice(deviceId, dstId, st_no);
            publishSettingResult(requestId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else {
            // 不支持的setting设置
            self.publishSettingResult(requestId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
        }
    }

    /**
     * Last step of the connect handshake; callbacks for any service other than FFC0 are ignored.
     */
    @Override
    public void onCharacteristicsDiscovered(String serviceUUID, List<BleCharacteristic> characteristics, Exception error) {
        if (serviceUUID.equalsIgnoreCase("0000FFC0-0000-1000-8000-00805F9B34FB")) {
            // looks for the write characteristic; the result is not used further
            for (BleCharacteristic characteristic : characteristics) {
                if (characteristic.uuid.equalsIgnoreCase("0000FFF1-0000-1000-8000-00805F9B34FB")) {
                    int properties = characteristic.properties;
                    if ((properties & CharacteristicProperties.BleCharacteristicProperty.ICBleCharacteristicPropertyWriteWithoutResponse.getValue()) == 1) {
                        break;
                    }
                }
            }
            // Notifications on FFF4 must be on before any command is sent, because replies such as
            // node lists and acks arrive there.
            this.setNotify(true, "0000FFC0-0000-1000-8000-00805F9B34FB", "0000FFF4-0000-1000-8000-00805F9B34FB");
            // Blocks the callback thread for 100 ms between enabling notify and the first command;
            // if the sleep is interrupted, the trace is printed and the handshake goes on.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The connected-node command carries the current time in seconds and deviceId.
            sendConnectedNode();
            // Setting ready here is what lets handleUnsupportedSetting accept settings from now
            // on.
            ready = true;
            uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeConnected, null);
        }
    }

    /**
     * A discovery error or a null list releases the connection; otherwise only characteristics of
     * FFC0 are requested.
     */
    @Override
    public void onServicesDiscovered(List<String> serviceIDs, Exception error) {
        if (error != null || serviceIDs == null) {
            releaseConnection();
        } else {
            discoverCharacteristics("0000FFC0-0000-1000-8000-00805F9B34FB");
        }
    }

    @Override
    public void onNotifyChanged(String characteristicUUID, BleCharacteristic characteristic, Exception error) {
        super.onNotifyChanged(characteristicUUID, characteristic, error);
    }

    /**
     * Notifications from FFC0 are buffered by protocol.addData, tagged with deviceId. handlePacket
     * decodes them only when the codec reports a complete packet.
     */
    @Override
    public void onDataRead(byte[] data, String serviceUUID, BleCharacteristic characteristic, Exception error) {
        if (serviceUUID.equalsIgnoreCase("0000FFC0-0000-1000-8000-00805F9B34FB")) {
            Map<String, Object> extData = new HashMap<>();
            extData.put("nodeId", deviceId);
            // addData may return a partial status while a multi-chunk packet is still arriving;
            // handlePacket then logs the status and drops that result.
            ICBleProtocolPacketData packetData = protocol.addData(data, extData);
            handlePacket(packetData, characteristic.uuid);
        }
    }

    @Override
    public void onScanDevice(BleConnection connection) {
        // A broadcasting rope's adverts carry the same packets as the notifications.
        if (connection.manufacturerData != null) {
            // An advert without manufacturer data is skipped; an advert with it is handled with an
            // empty characteristic UUID, which handlePacket does not read.
            Map<String, Object> extData = new HashMap<>();
            extData.put("nodeId", deviceId);
            handlePacket(protocol.addData(connection.manufacturerData, extData), "");
        }
    }

    /**
     * Every write callback moves the chunk queue forward, whether the write failed or not.
     */
    @Override
    public void onDataWritten(String characteristicUUID, BleCharacteristic characteristic, Exception error) {
        sendNextWritePacket();
    }

    /**
     * Broadcast mode has no link, so it only stops scanning and finishes. Connect mode turns
     * notifications off while still connected, waits 150 ms and then lets the base class close the
     * link.
     */
    @Override
    public void disconnect() {
        if (deviceConfig.communicationType == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            // if device is broadcast, finish work right now!
            disconnected = true;
            stopScan();
            finishWork();
        } else {
            // setNotify needs a live link, so when already disconnected this step is skipped, but
            // the wait still happens.
            if (connectState == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
                this.setNotify(false, "0000FFC0-0000-1000-8000-00805F9B34FB", "0000FFF4-0000-1000-8000-00805F9B34FB");
            }
            try {
                Thread.sleep(150);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            super.disconnect();
        }
    }



    /**
     * Builds the device_type byte that most commands carry: 0x60 or 0xE0, chosen by communication
     * type, ORed with the configured subtype.
     */
    public final int getDeviceType() {
        int type = 0;
        if (self.deviceConfig.communicationType == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect) {
            // For example, a connect device with subtype 2 gives 0x60 | 0x02 = 0x62. A subtype
            // with bits above the low nibble would merge into the high bits.
            type |= (0x60 | self.deviceConfig.deviceSubType);
        } else {
            type |= (0xE0 | self.deviceConfig.deviceSubType);
        }
        return type;
    }

    /**
     * Confirms a received record so the station can treat it as delivered; handlePacket calls it
     * after each final or history record.
     */
    public void sendAck(int cmd, int opcode, int nodeId, int success) {
        Map<String, Object> data = new HashMap<>();
        data.put("cmd", cmd);
        data.put("opcode", opcode);
        data.put("nodeId", nodeId);
        data.put("success", success);
        // The codec may split one message into several packets; each one is written without
        // response and without going through writeQueue.
        List<byte[]> pkgs = protocol.encodeData(data, 0xA1);
        for (byte[] pkg : pkgs) {
            writeValue(pkg, "0000FFC0-0000-1000-8000-00805F9B34FB", "0000FFF1-0000-1000-8000-00805F9B34FB",
                    BleConstants.WriteType.ICBlePWriteDataTypeWriteWithoutResponse
            );
        }
    }

    /**
     * Asks for the node list; the reply comes back as opcode 0xFF records, which handlePacket
     * uploads one Connected event per node.
     */
    public void queryNode() {
        Map<String, Object> data = new HashMap<>();
        data.put("device_type", getDeviceType());
        data.put("type", 1);
        List<byte[]> pkgs = protocol.encodeData(data, 0xE1);
        for (byte[] pkg : pkgs) {
            writeValue(pkg, "0000FFC0-0000-1000-8000-00805F9B34FB", "0000FFF1-0000-1000-8000-00805F9B34FB",
                    BleConstants.WriteType.ICBlePWriteDataTypeWriteWithoutResponse
            );
        }
    }

    /**
     * Sends a stop command with a fixed device_type of 0x60, whatever the communication type or
     * subtype.
     */
    public void sendSkipStop(int type) {
        Map<String, Object> data = new HashMap<>();
        data.put("device_type", 0x60);
        data.put("type", type);
        List<byte[]> pkgs = protocol.encodeData(data, 0xC2);
        for (byte[] pkg : pkgs) {
            writeValue(pkg, "0000FFC0-0000-1000-8000-00805F9B34FB", "0000FFF1-0000-1000-8000-00805F9B34FB",
                    BleConstants.WriteType.ICBlePWriteDataTypeWriteWithoutResponse
            );
        }
    }

    /**
     * Starts a skip mode: mode is 1-based, as computed by the caller, and setting is the mode's
     * parameter. The command also carries the current time and a send_interval of 10.
     */
    public void setSkipMode(int mode, int setting) {
        // Seconds are narrowed to int here, as in sendConnectedNode.
        int time = (int)CommonUtils.currentTimeSeconds();
        Map<String, Object> data = new HashMap<>();
        data.put("device_type", getDeviceType());
        data.put("time", time);
        data.put("send_interval", 10);
        data.put("mode", mode);
        data.put("param", setting);

        // Encoded with command 0xC0; the packets are written straight away, like every other
        // command in this class.
        List<byte[]> pkgs = protocol.encodeData(data, 0xC0);
        for (byte[] pkg : pkgs) {
            writeValue(pkg, "0000FFC0-0000-1000-8000-00805F9B34FB", "0000FFF1-0000-1000-8000-00805F9B34FB",
                    BleConstants.WriteType.ICBlePWriteDataTypeWriteWithoutResponse
            );
        }
    }

    /**
     * Handshake command sent from onCharacteristicsDiscovered, carrying the current time and this
     * worker's node id.
     */
    public void sendConnectedNode() {
        int time = (int)CommonUtils.currentTimeSeconds();
        Map<String, Object> data = new HashMap<>();
        data.put("device_type", getDeviceType());
        data.put("time", time);
        data.put("nodeId", deviceId);
        List<byte[]> pkgs = protocol.encodeData(data, 0xC1);
        for (byte[] pkg : pkgs) {
            writeValue(pkg, "0000FFC0-0000-1000-8000-00805F9B34FB", "0000FFF1-0000-1000-8000-00805F9B34FB",
                    BleConstants.WriteType.ICBlePWriteDataTypeWriteWithoutResponse
            );
        }
    }

    /**
     * Binds srcId to dstId at station number stNo; handleUnsupportedSetting passes deviceId as
     * srcId.
     */
    public void bindDevice(int srcId, int dstId, int stNo) {
        Map<String, Object> data = new HashMap<>();
        data.put("device_type", getDeviceType());
        data.put("srcId", srcId);
        data.put("dstId", dstId);
        data.put("st_no", stNo);
        List<byte[]> pkgs = protocol.encodeData(data, 0xC5);
        for (byte[] pkg : pkgs) {
            writeValue(pkg, "0000FFC0-0000-1000-8000-00805F9B34FB", "0000FFF1-0000-1000-8000-00805F9B34FB",
                    BleConstants.WriteType.ICBlePWriteDataTypeWriteWithoutResponse
            );
        }
    }

    /**
     * Renames a node through command 0xC4; the codec handles the name's encoding and any splitting
     * into packets.
     */
    public void changeDeviceName(String name, int srcId, int dstId) {
        Map<String, Object> data = new HashMap<>();
        data.put("device_type", getDeviceType());
        data.put("name", name);
        data.put("dstId", dstId);
        data.put("srcId", srcId);
        List<byte[]> pkgs = protocol.encodeData(data, 0xC4);
        for (byte[] pkg : pkgs) {
            writeValue(pkg, "0000FFC0-0000-1000-8000-00805F9B34FB", "0000FFF1-0000-1000-8000-00805F9B34FB",
                    BleConstants.WriteType.ICBlePWriteDataTypeWriteWithoutResponse
            );
        }
    }

    /**
     * Stops the timer before the base close, so that it cannot fire after the worker is closed.
     */
    @Override
    public void close() {
        if (null != connection) {
            connection.stop();
            connection = null;
        }
        super.close();
    }

    /**
     * Returns 0 for elapsed times under 1 second or a non-positive weight; otherwise the calories
     * come from elapsed seconds and weight alone.
     */
    public final double calcCaloriesBurned(long elapsed_time, double weight) {
        if (elapsed_time < 1 || weight <= 0) {
            return 0;
        }
        // All arithmetic is on longs, and the weight is truncated first. For example, 300 s and
        // 60.5 kg give 60 * 12 = 720, 300 * 720 * 1000 / 3600 / 1000 = 60, so 60.0. For 100 s at
        // 50 kg: 100 * 600 * 1000 / 3600 = 16666, and / 1000 gives 16, so the fraction is lost
        // before the conversion to double.
        double calories = (double)(elapsed_time * ((long)weight*12) * 1000L / 3600L / 1000L);
        calories = CommonUtils.truncateOneDecimal(calories);
        return calories;
    };

    /**
     * Returns 0 for elapsed times under 1 second or non-positive calories.
     */
    public final double calcFatBurnEfficiency(long elapsed_time, double calories) {
        if (elapsed_time < 1 || calories <= 0) {
            return 0;
        }
        // Scales calories per second to calories per hour. For example, 60 calories over 300 s
        // gives 60 / 300 * 3600 = 720.0.
        double fatBurn = calories / (double)elapsed_time * 3600.0;
        fatBurn = CommonUtils.truncateOneDecimal(fatBurn);
        return fatBurn;
    }

    /**
     * Called from onDataWritten, so it runs once per completed write. Because packetIndex is
     * incremented before sending, it never sends chunk 0 of the payload that is at the head when
     * it is entered, but it does send chunk 0 of the next payload.
     */
    public final void sendNextWritePacket() {
        // With an empty queue it resets the index and the flag and sends nothing, so a stray write
        // callback does no harm.
        if (writeQueue.size() == 0) {
            packetIndex = 0;
            writing = false;
            return;
        }
        // Trace for a head payload of 3 chunks: callbacks move the index from 0 to 1 and from 1 to
        // 2. The third callback makes it 3, which is >= 3, so the head is removed and chunk 0 of
        // the next payload is written.
        packetIndex++;
        writing = false;
        List<byte[]> packets = writeQueue.get(0).chunks;
        // Once the head's chunks are used up, the head is removed; with nothing left, packets
        // becomes null and writing stays false.
        if (packetIndex >= packets.size()) {
            packetIndex = 0;
            writeQueue.remove(0);
            packets = writeQueue.size() != 0 ? writeQueue.get(0).chunks : null;
        }
        // Queued chunks are written with response, so each write produces the callback that sends
        // the next chunk.
        if (null != packets) {
            writing = true;
            this.writeValue(packets.get(packetIndex), "0000FFC0-0000-1000-8000-00805F9B34FB", "0000FFF1-0000-1000-8000-00805F9B34FB",
                    BleConstants.WriteType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }

    /**
     * Decodes one complete packet into records and handles each one by opcode. Every record must
     * carry cmd, opcode, nodeId and nodeInfo, since unboxing a missing key throws.
     */
    public void handlePacket(ICBleProtocolPacketData data, String uuid) {
        // Any status other than Perfect, including an incomplete multi-chunk packet, is logged and
        // dropped.
        if (data.status != ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect) {
            IcLog.error(self.device.macAddr, "decode failed: status = %s", data.status);
            return;
        }
        // One packet can hold several records, possibly from different nodes, so everything below
        // runs once per record.
        List<Map<String, Object>> dataArray = protocol.decodeData(data.data, 0);
        int firstNodeId = 0;
        for (Map<String, Object> value : dataArray) {
            IcLog.debug(self.device.macAddr, "decode data:%s", CommonUtils.mapToJson(value));
            int cmd = (int)value.get("cmd");
            int opcode = (int)value.get("opcode");
            int nodeId = (int)value.get("nodeId");
            int nodeInfo = (int)value.get("nodeInfo");
            if (opcode == 0xF5) {
                // live skip data, not yet stabilized
                int mode = (int)value.get("mode");
                int setting = (int)value.get("param");
                int count_time = (int)value.get("count_time");
                int count = (int)value.get("count");
                int freq_count = (int)value.get("freq_count");
                int battery = (int)value.get("battery");
                // The first live record of a session creates the shared record, with skip_count
                // -1; later fields overwrite it straight away.
                if (skipData == null) {
                    skipData = new ICSkipData();
                    skipData.skip_count = -1;
                }
                ICConstant.ICSkipMode tmpMode = ICConstant.ICSkipMode.ICSkipModeFreedom;
                // Mode 0 returns from the whole method: any records after it in this packet are
                // not handled, and the empty-packet warning is not reached.
                if (mode == 0) {
                    return;
                }
                // Mode 1, and any unlisted value, keep the Freedom default.
                switch (mode) {
                    case 2:
                        tmpMode = ICConstant.ICSkipMode.ICSkipModeTiming;
                        break;
                    case 3:
                        tmpMode = ICConstant.ICSkipMode.ICSkipModeCount;
                        break;
                }
                skipData.nodeId = nodeId;
                skipData.battery = battery;
                skipData.nodeInfo = nodeInfo;
                skipData.mode = tmpMode;
                skipData.time = (int)CommonUtils.currentTimeSeconds();

                skipData.elapsed_time = count_time;
                skipData.skip_count = count;
                skipData.setting = setting;
                skipData.freq_count = freq_count;
                skipData.actual_time = count_time;
                skipData.avg_freq = 0;
                skipData.fastest_freq = 0;

                // self.userInfo must be set, for example by a SetUserInfo setting, before any skip
                // record arrives, or reading weight fails.
                skipData.calories_burned = calcCaloriesBurned(count_time, self.userInfo.weight);
                skipData.fat_burn_efficiency = calcFatBurnEfficiency(count_time, skipData.calories_burned);
                skipData.isStabilized = false;

                // Live values are uploaded as not stabilized, with avg and fastest frequency set
                // to 0; skipData keeps being updated by later 0xF5 records.
                uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, skipData.clone());
            } else if (opcode == 0xF6){
                // skip data
                int mode = (int)value.get("mode");
                int setting = (int)value.get("param");
                int count_time = (int)value.get("count_time");
                int time = (int)value.get("time");
                int count = (int)value.get("count");
                int avg_freq = (int)value.get("avg");
                int fastest_freq = (int)value.get("fast");
                int freq_count = (int)value.get("freq_count");
                // A final record with no live updates before it starts from a new record;
                // otherwise it completes the live one, and a mode value outside 1 to 3 keeps the
                // mode from the live data.
                if (skipData == null) {
                    skipData = new ICSkipData();
                }
                if (firstNodeId == 0) {
                    firstNodeId = nodeId;
                }
                skipData.nodeId = nodeId;
                skipData.nodeInfo = nodeInfo;
                skipData.time = time;
                skipData.isStabilized = true;
                // The device's own session time is kept in skipTime, not the local clock used for
                // live records.
                skipTime = skipData.time;

                skipData.freq_count = freq_count;
                skipData.most_jump = 0;

                ICConstant.ICSkipMode tmpMode = skipData.mode;
                switch (mode) {
                    case 1:
                        tmpMode = ICConstant.ICSkipMode.ICSkipModeFreedom;
                        break;
                    case 2:
                        tmpMode = ICConstant.ICSkipMode.ICSkipModeTiming;
                        break;
                    case 3:
                        tmpMode = ICConstant.ICSkipMode.ICSkipModeCount;
                        break;
                }
                skipData.mode = tmpMode;
                skipData.freqs = null;
                skipData.avg_freq = avg_freq;
                skipData.fastest_freq = fastest_freq;
                skipData.elapsed_time = count_time;
                skipData.actual_time = count_time;
                skipData.skip_count = count;
                skipData.setting = setting;

                skipData.calories_burned = calcCaloriesBurned(count_time, self.userInfo.weight);
                skipData.fat_burn_efficiency = calcFatBurnEfficiency(count_time, skipData.calories_burned);

                uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, skipData.clone());

                // Clearing the shared record makes the next session's first 0xF5 start fresh, with
                // skip_count -1.
                skipData = null;

                // Acks with success 1, echoing opcode 0xF6 and the node id.
                sendAck(0xE1, 0xF6, nodeId, 1);

            } else if (opcode == 0xFF) {
                // One Connected event per node map in the list, with the map itself as payload;
                // this is the reply to queryNode.
                List<Map<String, Object>> nodes = (List<Map<String, Object>>)value.get("nodes");
                for (Map<String, Object> item : nodes) {
                    uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeConnected, item);
                }
            } else if (opcode == 244) {
                // node disconnect
                Map<String, Object> data1 = new HashMap<>();
                data1.put("nodeId", nodeId);
                uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeDisConnected, data1);
            } else if (opcode == 241) {
                // node connect
                Map<String, Object> data1 = new HashMap<>();
                data1.put("nodeId", nodeId);
                uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeConnected, data1);
            } else if (opcode == 247) {
                // Opcode 247 is 0xF7; 244 is 0xF4 and 241 is 0xF1.
                int heart = (int)value.get("battery");
                // A battery of -1 marks a node state report instead of a battery level.
                if (heart == -1) {
                    Map<String, Object> state = new HashMap<>();
                    state.put("nodeId", nodeId);
                    state.put("state", (int)value.get("state"));
                    Map<String, Object> data1 = new HashMap<>();
                    data1.put("type", 0x100001);
                    data1.put("data", state);
                    uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, data1);
                    // break leaves the record loop, so any records after a state report in this
                    // packet are not handled.
                    break;
                }
                Map<String, Object> data1 = new HashMap<>();
                // This battery report is tagged with type 0xFF2F so it can be told apart from skip
                // records in the same upload event.
                data1.put("type", 0xFF2F);
                data1.put("nodeId", nodeId);
                data1.put("battery", heart);
                uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, data1);
            } else if (opcode == 0xf9) {
                int mode = (int)value.get("mode");
                int setting = (int)value.get("param");
                int count_time = (int)value.get("count_time");
                int time = (int)value.get("time");
                int realtime = (int)value.get("realTime");
                int count = (int)value.get("count");
                int avg_freq = (int)value.get("avg");
                int fastest_freq = (int)value.get("fast");
                int freq_count = (int)value.get("freq_count");
                int most_jump = (int)value.get("mostJump");
                int most_jump_time = (int)value.get("mostJumpTime");
                // durations is a flat list of (duration, skip_count) pairs.
                List<Integer> freqs = (List<Integer>) value.get("durations");

                if (skipData == null) {
                    skipData = new ICSkipData();
                }
                if (firstNodeId == 0) {
                    firstNodeId = nodeId;
                }
                skipData.nodeId = nodeId;
                skipData.nodeInfo = nodeInfo;
                skipData.time = time;
                skipData.isStabilized = true;
                skipTime = skipData.time;

                skipData.freq_count = freq_count;
                skipData.most_jump = most_jump;

                ICConstant.ICSkipMode tmpMode = skipData.mode;
                switch (mode) {
                    case 1:
                        tmpMode = ICConstant.ICSkipMode.ICSkipModeFreedom;
                        break;
                    case 2:
                        tmpMode = ICConstant.ICSkipMode.ICSkipModeTiming;
                        break;
                    case 3:
                        tmpMode = ICConstant.ICSkipMode.ICSkipModeCount;
                        break;
                }
                skipData.mode = tmpMode;
                List<ICSkipFreqData> tmpFreqs = new ArrayList<>();
                // For example, [30, 50, 60, 95] gives two entries: 30 with 50 skips, and 60 with
                // 95. A list of odd length throws at get(i + 1).
                for (int i=0; i<freqs.size(); i+=2) {
                    ICSkipFreqData fdata = new ICSkipFreqData();
                    fdata.duration = freqs.get(i);
                    fdata.skip_count = freqs.get(i+1);
                    tmpFreqs.add(fdata);
                }
                skipData.freqs = tmpFreqs;
                skipData.avg_freq = avg_freq;
                skipData.fastest_freq = fastest_freq;
                skipData.elapsed_time = count_time;
                // Unlike 0xF6, actual_time here comes from realTime rather than count_time, while
                // elapsed_time stays count_time.
                skipData.actual_time = realtime;
                skipData.skip_count = count;
                skipData.setting = setting;

                skipData.calories_burned = calcCaloriesBurned(count_time, self.userInfo.weight);
                skipData.fat_burn_efficiency = calcFatBurnEfficiency(count_time, skipData.calories_burned);

                uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, skipData.clone());

                skipData = null;

                // The ack echoes opcode 0xF8 with success 3, the same as history records, not
                // 0xF9.
                sendAck(0xE1, 0xF8, nodeId, 3);
            }  else if (opcode == 0xf8) {
                int mode = (int)value.get("mode");
                int setting = (int)value.get("param");
                int count_time = (int)value.get("count_time");
                int time = (int)value.get("time");
                int realtime = (int)value.get("realTime");
                int count = (int)value.get("count");
                int avg_freq = (int)value.get("avg");
                int fastest_freq = (int)value.get("fast");
                int freq_count = (int)value.get("freq_count");
                int most_jump = (int)value.get("mostJump");
                int most_jump_time = (int)value.get("mostJumpTime");
                List<Integer> freqs = (List<Integer>) value.get("durations");

                // History records use their own record, so a live session in progress in skipData
                // is not touched.
                ICSkipData skipData1 = new ICSkipData();
                if (firstNodeId == 0) {
                    firstNodeId = nodeId;
                }
                skipData1.nodeId = nodeId;
                skipData1.nodeInfo = nodeInfo;
                skipData1.time = time;
                skipData1.isStabilized = true;

                skipData1.freq_count = freq_count;
                skipData1.most_jump = most_jump;

                // Since the record is new, a mode value outside 1 to 3 leaves the default mode of
                // ICSkipData.
                ICConstant.ICSkipMode tmpMode = skipData1.mode;
                switch (mode) {
                    case 1:
                        tmpMode = ICConstant.ICSkipMode.ICSkipModeFreedom;
                        break;
                    case 2:
                        tmpMode = ICConstant.ICSkipMode.ICSkipModeTiming;
                        break;
                    case 3:
                        tmpMode = ICConstant.ICSkipMode.ICSkipModeCount;
                        break;
                }
                skipData1.mode = tmpMode;
                List<ICSkipFreqData> tmpFreqs = new ArrayList<>();
                for (int i=0; i<freqs.size(); i+=2) {
                    ICSkipFreqData fdata = new ICSkipFreqData();
                    fdata.duration = freqs.get(i);
                    fdata.skip_count = freqs.get(i+1);
                    tmpFreqs.add(fdata);
                }
                skipData1.freqs = tmpFreqs;
                skipData1.avg_freq = avg_freq;
                skipData1.fastest_freq = fastest_freq;
                skipData1.elapsed_time = count_time;
                skipData1.actual_time = realtime;
                skipData1.skip_count = count;
                skipData1.setting = setting;

                skipData1.calories_burned = calcCaloriesBurned(count_time, self.userInfo.weight);
                skipData1.fat_burn_efficiency = calcFatBurnEfficiency(count_time, skipData1.calories_burned);

                // Uploaded as history data, not live data, so receivers can keep past sessions
                // apart from the current one.
                uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadHistoryData, skipData1.clone());

                sendAck(0xE1, 0xF8, nodeId, 3);
            }
        }
        // Warns when a Perfect packet decodes to no records; a mode-0 return above skips this
        // check.
        if (dataArray.size() == 0) {
            IcLog.warn(self.device.macAddr, "decode failed");
        }
    }
}
