package app.valrivel;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icbleprotocol.ICBleProtocol.ICBleProtocolVer;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData.ICBlePacketStatus;
import cn.galvilio.icdevicemanager.model.data.ICSkipData;
import cn.galvilio.icdevicemanager.model.device.ICDeviceInfo;
import cn.galvilio.icdevicemanager.model.device.ICSkipParam;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICBleState;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICDeviceCommunicationType;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICDeviceConnectState;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICSettingCallBackCode;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICSkipMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.print.support.CommonUtils;
import app.print.support.IcLog;
import app.print.support.RepeatTimer;
import device.base.DeviceWorker;
import app.ble.BleConstants.WriteType;
import app.ble.BleCharacteristic;
import app.ble.CharacteristicProperties;
import app.event.SettingCodes.SettingPublishCode;
import app.event.UploadEvents.UploadEventType;

public class ValriVelDevice2 extends DeviceWorker {
    public int lastSkipTime;
    public boolean notifyEnabled;
    public ArrayList<String> characteristicUuids;
    public int ackCount;
    public ICDeviceInfo deviceInfo;
    public boolean syncing;
    public boolean initialized;
    public boolean writing;
    public ArrayList<Payload> writeQueue;
    public Integer writeIndex;
    public RepeatTimer connection;
    public ICBleProtocol protocol;
    public ICSkipData skipData;
    public int lastCount;

    public int pendingSettingId;
    public boolean isTmtsDevice = false;

    public ValriVelDevice2() {
        lastCount = 0;
        lastSkipTime = 0;
        isTmtsDevice = false;
    }

    @Override
    public void onReady() {
        this.notifyEnabled = false;
        // name must be non-null here, or this call throws.
        this.isTmtsDevice = this.deviceConfig.name.equalsIgnoreCase("tmts");

        this.characteristicUuids = new ArrayList<>();
        this.characteristicUuids.add("00002a23-0000-1000-8000-00805f9b34fb");
        this.characteristicUuids.add("00002a24-0000-1000-8000-00805f9b34fb");
        this.characteristicUuids.add("00002a28-0000-1000-8000-00805f9b34fb");
        this.characteristicUuids.add("00002a26-0000-1000-8000-00805f9b34fb");
        this.characteristicUuids.add("00002a27-0000-1000-8000-00805f9b34fb");
        this.characteristicUuids.add("00002a29-0000-1000-8000-00805f9b34fb");
        this.ackCount = 0;
        this.deviceInfo = new ICDeviceInfo();
        this.syncing = false;
        this.initialized = false;
        this.writing = false;
        this.writeQueue = new ArrayList<>();
        this.writeIndex = 0;
        this.pendingSettingId = -1;
        this.protocol = ICBleProtocol.create(ICBleProtocolVer.ICBleProtocolVerValriVelSt);
        // Broadcast devices count as connected at once and are read by scanning. All others go
        // through a GATT connection.
        if (self.deviceConfig.communicationType == ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            this.uploadEvent(UploadEventType.ICWUploadEventTypeConnected, null);
            this.startScan();
        } else {
            this.connect();  //连接去
        }
    }

    @Override
    public void handleUnsupportedSetting(Integer settingId, SettingPublishCode publishCode, Object o) {
        // For connect devices, settings are refused until notifications are on, which happens
        // after characteristics are discovered.
        if (!this.notifyEnabled && self.deviceConfig.communicationType != ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            this.publishSettingResult(settingId, ICSettingCallBackCode.ICSettingCallBackCodeFailed);
            return;
        }

        if (publishCode == SettingPublishCode.ICSettingPublishCodeSetUserInfo) {
            // User info is stored even for settings that are later reported as not supported, for
            // example on broadcast devices.
            this.self.workerType = 1;
            this.self.userInfo = ((ICUserInfo) o).clone();
        }

        if (self.deviceConfig.communicationType == ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            this.self.publishSettingResult(settingId, ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
        } else if (publishCode == SettingPublishCode.ICSettingPublishCodeSetSkipMode) {
            Map<String, Object> settings = (Map<String, Object>) o;
            // type 0 carries mode and setting as separate entries. Any other value uses the
            // ICSkipParam under "ext".
            int i = (Integer)settings.get("type");
            if (i == 0)
            {
                ICSkipMode skipMode = (ICSkipMode) settings.get("mode");
                int setting = (Integer) settings.get("setting");
                // The shown enum order is shifted by one because mode 0 on the wire is sent right
                // after connect as an initial mode. ICSkipMode values map to 1, 2 and 3 through
                // ordinal.
                this.sendSkipMode(skipMode.ordinal() + 1, setting);
            }
            else
            {
                ICSkipParam param = (ICSkipParam) settings.get("ext");
                if (param == null)
                {
                    this.publishSettingResult(settingId, ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                    return;
                }

                this.sendSkipMode(param.mode.ordinal() + 1, param.param);
            }
            // Success is reported as soon as the packets are queued for writing, not when the
            // device answers.
            publishSettingResult(settingId,
                    ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (publishCode == SettingPublishCode.ICSettingPublishCodeSetSkipStop) {
            Map<String, Object> settings = (Map<String, Object>) o;
            int i = (Integer)settings.get("type");
            sendStopSkip(i);
            publishSettingResult(settingId,
                    ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (publishCode == SettingPublishCode.ICSettingPublishCodeQueryNode) {
            this.sendQueryNode();
            publishSettingResult(settingId,
                    ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (publishCode == SettingPublishCode.ICSettingPublishCodeChangeStName) {
            Map<String, Object> settings = (Map<String, Object>) o;
            String name = (String)settings.get("name");
            // 0xffff is used as both the source and destination id.
            sendRename(name, 0xffff, 0xffff);
            publishSettingResult(settingId,
                    ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (publishCode == SettingPublishCode.ICSettingPublishCodeBindDevice) {
            Map<String, Object> settings = (Map<String, Object>) o;
            int st_no = (Integer)settings.get("st_no");
            sendBindDevice(0xffff, 0xffff, st_no);
            publishSettingResult(settingId,
                    ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else {
            this.self.publishSettingResult(settingId, ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
        }
    }

    @Override
    public void onStateChanged(ICBleState state) {
        this.finishWork();
    }

    @Override
    public void onConnectChanged(ICDeviceConnectState state, Exception exception) {
        if (state == ICDeviceConnectState.ICDeviceConnectStateConnected) {
            this.discoverServices();
        } else {
            // On any state other than connected, the repeat timer is stopped and sync work ends
            // before a disconnect is reported.
            if (this.connection != null) {
                this.connection.stop();
                this.connection = null;
            }

            this.syncing = false;
            this.finishWork();
            this.uploadEvent(UploadEventType.ICWUploadEventTypeDisConnected, null);
        }
    }

    @Override
    public void onServicesDiscovered(List<String> services, Exception exception) {
        if (exception != null || services == null) {
            // When discovery fails or yields no list, the connection is released instead of
            // continuing.
            this.releaseConnection();
        } else {
            this.discoverCharacteristics("0000FFC0-0000-1000-8000-00805F9B34FB");
        }
    }

    @Override
    public void onCharacteristicsDiscovered(String service, List<BleCharacteristic> characteristics, Exception exception) {
        if (service.equalsIgnoreCase("0000FFC0-0000-1000-8000-00805F9B34FB")) {
            // the outcome of this write-property check is not used
            for (BleCharacteristic characteristic : characteristics) {
                if (characteristic.uuid.equalsIgnoreCase("0000FFF1-0000-1000-8000-00805F9B34FB")
                        && (characteristic.properties.intValue() & CharacteristicProperties.BleCharacteristicProperty.ICBleCharacteristicPropertyWriteWithoutResponse.getValue()) == 1) {
                    break;
                }
            }

            // Notifications go on and the initial mode 0 is sent before notifyEnabled is set, so
            // settings are accepted only after this point.
            this.setNotify(true, "0000FFC0-0000-1000-8000-00805F9B34FB", "0000FFF4-0000-1000-8000-00805F9B34FB");
            sendSkipMode(0, 0);
            this.notifyEnabled = true;
            this.uploadEvent(UploadEventType.ICWUploadEventTypeConnected, null);
        }
    }

    @Override
    public void onNotifyChanged(String service, BleCharacteristic characteristic, Exception exception) {
        super.onNotifyChanged(service, characteristic, exception);
    }

    @Override
    public void onDataWritten(String service, BleCharacteristic characteristic, Exception exception) {
        // Each completed write moves the queued sender on, so chunks go out one at a time in
        // order.
        this.writeNextPacket();
    }

    @Override
    public void onDataRead(byte[] data, String service, BleCharacteristic characteristic, Exception exception) {
        if (service.equalsIgnoreCase("0000FFC0-0000-1000-8000-00805F9B34FB")) {
            HashMap<String, Object> extraData = new HashMap<>();
            // 0xffff is passed as the node id for every incoming chunk.
            extraData.put("nodeId", 0xffff);
            ICBleProtocolPacketData packet = protocol.addData(data, extraData);
            this.handlePacket(packet, characteristic.uuid);
        }
    }

    public void handlePacket(ICBleProtocolPacketData packetData, String characteristicUUID) {
        // Only a fully reassembled packet is decoded. Partial packets wait in the protocol buffer
        // for more chunks.
        if (packetData.status == ICBlePacketStatus.ICBlePacketStatusPerfect) {
            List<Map<String, Object>> decodedData = this.protocol.decodeData(packetData.data, 0);
            int currentNodeId = 0;

            for (Map<String, Object> data : decodedData) {
                IcLog.info(this.self.device.macAddr, "decode data:%s", CommonUtils.mapToJson(data));

                int type = (Integer) data.get("cmd");
                int opcode = (Integer) data.get("opcode");
                int nodeId = (Integer) data.get("nodeId");
                int nodeInfo = (Integer) data.get("nodeInfo");

                //实时发送实时数据、0xF5
                if (opcode == 245) {
                    int skipMode = (Integer) data.get("mode");
                    int setting = (Integer) data.get("param");
                    int actualTime = (Integer) data.get("count_time");
                    int count = (Integer) data.get("count");
                    int freqCount = (Integer) data.get("freq_count");
                    int battery = (Integer) data.get("battery");

                    if (this.skipData == null) {
                        this.skipData = new ICSkipData();
                        // -1 marks a record built from live data that has not yet been filled with
                        // a count.
                        this.skipData.skip_count = -1;
                    }

                    ICSkipMode mode = ICSkipMode.ICSkipModeFreedom;
                    if (skipMode == 0) {
                        // A live packet with mode 0 has no session to report. The break leaves the
                        // whole decoded list, so any later records in this packet are skipped.
                        break;
                    } else if (skipMode == 1) {
                        mode = ICSkipMode.ICSkipModeFreedom;
                    } else if (skipMode == 2) {
                        mode = ICSkipMode.ICSkipModeTiming;
                    } else if (skipMode == 3) {
                        mode = ICSkipMode.ICSkipModeCount;
                    }

                    skipData.nodeId = nodeId;
                    skipData.battery = battery;
                    skipData.nodeInfo = nodeInfo;
                    skipData.mode = mode;
                    skipData.time = (int) CommonUtils.currentTimeSeconds();
                    skipData.elapsed_time = actualTime;
                    skipData.skip_count = count;
                    skipData.setting = setting;
                    skipData.freq_count = freqCount;
                    skipData.actual_time = actualTime;
                    skipData.avg_freq = 0;
                    skipData.fastest_freq = 0;
                    // This reads userInfo.weight, so userInfo must already be set, for example by
                    // the set-user-info setting, before data arrives.
                    skipData.calories_burned = this.calcCalories(actualTime, this.self.userInfo.weight);
                    skipData.fat_burn_efficiency = this.calcFatBurnEfficiency(actualTime, skipData.calories_burned);
                    skipData.isStabilized = false;
                    // A clone is uploaded because skipData is reused and overwritten by the next
                    // live packet.
                    this.uploadEvent(UploadEventType.ICWUploadEventTypeUploadData, skipData.clone());
                } else if (opcode == 246) //完成
                {   //发送跳绳数据
                    int skipMode = (Integer) data.get("mode");
                    int setting = (Integer) data.get("param");
                    int actualTime = (Integer) data.get("count_time");
                    int stopTime = (Integer) data.get("time");
                    int count = (Integer) data.get("count");
                    int avgFreq = (Integer) data.get("avg");
                    int fastestFreq = (Integer) data.get("fast");
                    int freqCount = (Integer) data.get("freq_count");
                    String nodeMac = (String) data.get("mac");
                    if (nodeMac != null && nodeMac.length() == 12)  //AABBCCDDEEFF
                    {
                        nodeMac = CommonUtils.formatMacAddress(nodeMac);
                    }

                    if (this.skipData == null) {
                        this.skipData = new ICSkipData();
                    }

                    if (currentNodeId == 0) {
                        currentNodeId = nodeId;
                    }

                    skipData.nodeId = nodeId;
                    skipData.nodeInfo = nodeInfo;
                    skipData.nodeMac = nodeMac;
                    skipData.time = stopTime; //stopTime
                    skipData.isStabilized = true;
                    this.lastSkipTime = stopTime;   //lastSkipTime
                    skipData.freq_count = freqCount;
                    skipData.most_jump = 0;
                    if (skipMode == 1)
                        skipData.mode = ICSkipMode.ICSkipModeFreedom;
                    else if (skipMode == 2)
                        skipData.mode = ICSkipMode.ICSkipModeTiming;
                    else if (skipMode == 3)
                        skipData.mode = ICSkipMode.ICSkipModeCount;

                    skipData.freqs = null;
                    skipData.avg_freq = avgFreq;
                    skipData.fastest_freq = fastestFreq;
                    skipData.elapsed_time = actualTime;
                    skipData.actual_time = actualTime;
                    skipData.skip_count = count;
                    skipData.setting = setting;
                    skipData.calories_burned = this.calcCalories(actualTime, this.self.userInfo.weight);
                    skipData.fat_burn_efficiency = this.calcFatBurnEfficiency(actualTime, skipData.calories_burned);

                    this.uploadEvent(UploadEventType.ICWUploadEventTypeUploadData, skipData.clone());
                    // A finished session clears the cached record, so the next session starts with
                    // a new object.
                    this.skipData = null;
                    // The device is acknowledged for its 0xF6 result for this node. The ack is
                    // sent only after the upload.
                    this.sendAck(0xe1, 0xf6, nodeId, 1);
                } else if (opcode == 255) // connect
                {   //连接到手机了 设备节点号
                    List<Map<String, Object>> nodes = (List<Map<String, Object>>)data.get("nodes");
                    for(Map<String, Object> node : nodes)
                    {
                        this.uploadEvent(UploadEventType.ICWUploadEventTypeConnected, node);
                    }
                } else if (opcode == 244) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("nodeId", nodeId);
                    this.uploadEvent(UploadEventType.ICWUploadEventTypeDisConnected, map);
                } else if (opcode == 241) { //上报节点
                    Map<String, Object> map = new HashMap<>();
                    map.put("nodeId", nodeId);
                    this.uploadEvent(UploadEventType.ICWUploadEventTypeConnected, map);
                } else if (opcode == 247) { //上报电池
                    int battery = (Integer) data.get("battery");

                    // An all-ones battery value (-1 as an int) marks a state report rather than a
                    // battery level. After the state is uploaded, the break stops handling the
                    // rest of the decoded list.
                    if (battery == 0xffffffff) { //上报状态回调
                        int state = (Integer) data.get("state");

                        Map<String, Object> dataMap = new HashMap<>();
                        dataMap.put("nodeId", nodeId);
                        dataMap.put("state", state);

                        Map<String, Object> map = new HashMap<>();
                        map.put("type", 0x100001);
                        map.put("data", dataMap);
                        this.uploadEvent(UploadEventType.ICWUploadEventTypeUploadData, map);
                        break;
                    }

                    Map<String, Object> map = new HashMap<>();
                    map.put("type", 0xff2f);
                    map.put("nodeId", nodeId);
                    map.put("battery", battery);
                    this.uploadEvent(UploadEventType.ICWUploadEventTypeUploadData, map);
                }
            }

            if (decodedData.size() == 0) {
                IcLog.warn(this.self.device.macAddr, "decode failed");
            }
        } else {
            IcLog.error(this.self.device.macAddr, "decode failed: status = %d",
                    packetData.status);
        }
    }

    public final double calcCalories(long time, double weight) {
        if (time < 1 || weight <= 0) {
            return 0;
        }

        // whole-number arithmetic: weight is truncated and the divisions are integer divisions
        double val = time * ((long) weight * 12L) * 1000L / 3600L / 1000L;
        val = CommonUtils.truncateOneDecimal(val);
        return val;
    }

    public final double calcFatBurnEfficiency(long time, double calories) {
        if (time < 1 || calories <= 0) {
            return 0;
        }

        // Calories per second scaled to one hour. Example: 120 calories over 600 s gives 0.2 *
        // 3600 = 720. The guard above keeps time at 1 or more, so this never divides by zero.
        double val = calories / time * 3600.0;
        val = CommonUtils.truncateOneDecimal(val);
        return val;
    }

    public final int deviceType() {
        if (self.deviceConfig.communicationType == ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect) {
            // The high bits mark the link kind: 0x60 for connect, 0xe0 for broadcast, ORed with
            // the configured type code.
            return 0x60 | self.deviceConfig.deviceSubType;
        }

        return 0xe0 | self.deviceConfig.deviceSubType;
    }

    @Override
    public void disconnect() {
        if ((deviceConfig.communicationType == ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast)) {
            // Broadcast devices have no link to close. Scanning stops and the work ends instead.
            stopped = true;
            stopScan();
            finishWork();
        } else {
            if (this.connectState == ICDeviceConnectState.ICDeviceConnectStateConnected) {
                this.setNotify(false,
                        "0000FFC0-0000-1000-8000-00805F9B34FB",
                        "0000FFF4-0000-1000-8000-00805F9B34FB");
            }

            try {
                // This pause gives the notify-off request time to go out before the link is torn
                // down.
                Thread.sleep(150);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            super.disconnect();
        }
    }

    @Override
    public void close() {
        if (this.connection != null) {
            this.connection.stop();
            this.connection = null;
        }

        super.close();
    }

    public void sendStopSkip(int method) {
        Map<String, Object> data = new HashMap<>();
        // Stop uses a fixed device type of 0x60, unlike the other commands, which use
        // deviceType().
        data.put("device_type", 0x60);
        data.put("type", method);
        List<byte[]> packets = this.protocol.encodeData(data, 0xc2);

        for (byte[] packet : packets) {
            this.writeValue(
                    packet,
                    "0000FFC0-0000-1000-8000-00805F9B34FB",
                    "0000FFF1-0000-1000-8000-00805F9B34FB",
                    WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    public void sendAck(int type, int packageType, int nodeId, int code) {
        Map<String, Object> data = new HashMap<>();

        data.put("cmd", type);
        data.put("opcode", packageType);
        data.put("nodeId", nodeId);
        data.put("success", code);

        List<byte[]> packets = this.protocol.encodeData(data, 0xa1);
        for (byte[] packet : packets) {
            this.writeValue(packet,
                    "0000FFC0-0000-1000-8000-00805F9B34FB",
                    "0000FFF1-0000-1000-8000-00805F9B34FB",
                    WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    public void sendSkipMode(int mode, int setting) {
        int now = (int) CommonUtils.currentTimeSeconds();
        Map<String, Object> data = new HashMap<>();
        data.put("device_type", this.deviceType());
        data.put("time", now);
        data.put("send_interval", 0xa);
        data.put("mode", mode);
        data.put("param", setting);
        List<byte[]> packets = this.protocol.encodeData(data, 0xc0);

        for (byte[] packet : packets) {
            this.writeValue(packet,
                    "0000FFC0-0000-1000-8000-00805F9B34FB",
                    "0000FFF1-0000-1000-8000-00805F9B34FB",
                    WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    public void sendBindDevice(int nodeId, int srcId, int st_no) {
        Map<String, Object> data = new HashMap<>();
        data.put("device_type", this.deviceType());
        data.put("srcId", nodeId);
        data.put("dstId", srcId);
        data.put("st_no", st_no);
        List<byte[]> packets = this.protocol.encodeData(data, 0xc5);

        for (byte[] packet : packets) {
            this.writeValue(packet,
                    "0000FFC0-0000-1000-8000-00805F9B34FB",
                    "0000FFF1-0000-1000-8000-00805F9B34FB",
                    WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    public void sendQueryNode() {
        Map<String, Object> data = new HashMap<>();
        data.put("device_type", this.deviceType());
        data.put("type", 0x1);
        List<byte[]> packets = this.protocol.encodeData(data, 0xe1);

        for (byte[] packet : packets) {
            this.writeValue(packet,
                    "0000FFC0-0000-1000-8000-00805F9B34FB",
                    "0000FFF1-0000-1000-8000-00805F9B34FB",
                    WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    public void sendRename(String name, int srcId, int nodeId) {
        Map<String, Object> data = new HashMap<>();
        data.put("device_type", this.deviceType());
        data.put("name", name);
        data.put("dstId", nodeId);
        data.put("srcId", srcId);
        List<byte[]> packets = this.protocol.encodeData(data, 0xc4);

        for (byte[] packet : packets) {
            this.writeValue(packet,
                    "0000FFC0-0000-1000-8000-00805F9B34FB",
                    "0000FFF1-0000-1000-8000-00805F9B34FB",
                    WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    //write
    public final void writeNextPacket() {
        if (this.writeQueue.size() == 0) {
            this.writeIndex = 0;
            this.writing = false;
            return;
        }

        // writeIndex counts the chunks of the head payload already written. The callback for one
        // written chunk moves it on by one, so it must be cleared to 0 whenever a payload is
        // dropped. Otherwise the next payload would start part-way through.
        this.writeIndex = this.writeIndex + 1;
        // writing stays true only while another chunk has just been sent and its write callback is
        // still awaited.
        this.writing = false;
        Payload payload = this.writeQueue.get(0);
        List<byte[]> chunks = payload.chunks;
        int maxWriteIndex = chunks.size();

        // After the last chunk of the head payload, drop that payload and start the next one at
        // chunk 0. With a 3-chunk payload, index 3 is past the end, so the queue advances.
        if (this.writeIndex >= maxWriteIndex) {
            this.writeIndex = 0;
            this.writeQueue.remove(0);
            chunks = this.writeQueue.size() == 0 ? null : this.writeQueue.get(0).chunks;
        }

        if (chunks != null) {
            this.writing = true;
            byte[] value = chunks.get(this.writeIndex);
            this.writeValue(value,
                    "0000FFC0-0000-1000-8000-00805F9B34FB",
                    "0000FFF1-0000-1000-8000-00805F9B34FB",
                    WriteType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }
}
