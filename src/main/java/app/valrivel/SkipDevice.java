package app.valrivel;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData;
import cn.galvilio.icdevicemanager.model.data.ICSkipData;
import cn.galvilio.icdevicemanager.model.device.ICDeviceInfo;
import cn.galvilio.icdevicemanager.model.device.ICSkipParam;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import device.base.DeviceWorker;
import app.ble.BleConstants;
import app.ble.BleCharacteristic;
import app.ble.BleConnection;
import app.ble.CharacteristicProperties;
import app.event.SettingCodes;
import app.event.UploadEvents;

import app.print.support.CommonUtils;
import app.print.support.IcLog;
import app.print.support.RepeatTimer;
import app.print.support.StreamBuffer;

public class SkipDevice extends DeviceWorker {
    public int deviceCount;
    public boolean connecting;
    public boolean ready;
    public int pendingSettingId;
    public boolean notifyEnabled;
    public RepeatTimer heartbeat;
    public ICBleProtocol protocol;
    public ICSkipData skipData;
    public ICDeviceInfo deviceInfo;
    public ArrayList<DeviceWorker.Payload> pendingPackets;
    public Integer packetIndex;
    public boolean writing;
    public ArrayList<String> characteristicUuids;
    public int lastSkipTime = 0;
    public int counter = 0;
    public boolean closed = false;
    public boolean sending;

    public final void sendNextPacket() {
        if (pendingPackets.size() == 0) {
            packetIndex = 0;
            writing = false;
            return;
        }
        Integer index = packetIndex;
        packetIndex = index + 1;
        writing = false;
        List chunks = pendingPackets.get(0).chunks;
        if (packetIndex >= chunks.size()) {
            packetIndex = 0;
            pendingPackets.remove(0);
            chunks = pendingPackets.size() != 0 ? pendingPackets.get(0).chunks : null;
        }
        if (chunks != null) {
            writing = true;
            writeValue((byte[]) chunks.get(packetIndex), "", "", BleConstants.WriteType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }

    @Override
    public void onReady() {
        notifyEnabled = false;
        sending = false;
        characteristicUuids = new ArrayList<>();
        characteristicUuids.add("");
        characteristicUuids.add("");
        characteristicUuids.add("");
        characteristicUuids.add("");
        characteristicUuids.add("");
        characteristicUuids.add("");
        deviceCount = 0;
        deviceInfo = new ICDeviceInfo();
        connecting = false;
        ready = false;
        writing = false;
        pendingPackets = new ArrayList<>();
        packetIndex = 0;
        pendingSettingId = -1;
        protocol = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerValriVelStHW);
        connect();
    }

    @Override
    public void onStateChanged(ICConstant.ICBleState state) {
        finishWork();
    }

    @Override
    public void onConnectChanged(ICConstant.ICDeviceConnectState state, Exception error) {
        if (state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
            discoverServices();
            return;
        }
        if (heartbeat != null) {
            heartbeat.stop();
            heartbeat = null;
        }
        connecting = false;
        finishWork();
        uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeDisConnected, null);
    }

    @Override
    public void onServicesDiscovered(List<String> services, Exception error) {
        if (error != null || services == null) {
            releaseConnection();
            return;
        }
        discoverCharacteristics("");
    }

    @Override
    public void onCharacteristicsDiscovered(String serviceUuid, List<BleCharacteristic> characteristics, Exception error) {
        if (!serviceUuid.equalsIgnoreCase("")) {
            return;
        }
        for (BleCharacteristic characteristic : characteristics) {
            if (characteristic.uuid.equalsIgnoreCase("")) {
                if ((characteristic.properties.intValue() & CharacteristicProperties.BleCharacteristicProperty.ICBleCharacteristicPropertyWriteWithoutResponse.getValue()) == 1) {
                    break;
                }
            }
        }
        setNotify(true, "", "");
        notifyEnabled = true;
        UploadEvents.UploadEventType eventType = UploadEvents.UploadEventType.ICWUploadEventTypeConnected;
        uploadEvent(eventType, null);
        Map<String, Object> data = new HashMap<>();
        data.put("nodeId", 1);
        uploadEvent(eventType, data);
    }

    @Override
    public void onNotifyChanged(String serviceUuid, BleCharacteristic characteristic, Exception error) {
        super.onNotifyChanged(serviceUuid, characteristic, error);
    }

    @Override
    public void handleUnsupportedSetting(Integer settingId, SettingCodes.SettingPublishCode code, Object value) {
        if (!notifyEnabled) {
            publishSettingResult(settingId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
            return;
        }
        if (code == SettingCodes.SettingPublishCode.ICSettingPublishCodeSetUserInfo) {
            self.workerType = 1;
            self.userInfo = ((ICUserInfo) value).clone();
        }
        if (self.deviceConfig.communicationType == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            self.publishSettingResult(settingId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
            return;
        }
        if (code == SettingCodes.SettingPublishCode.ICSettingPublishCodeSetSkipMode) {
            Map<String, Object> map = (Map) value;
            if (((Integer) map.get("type")).intValue() == 0) {
                ICConstant.ICSkipMode mode = (ICConstant.ICSkipMode) map.get("mode");
                int param = ((Integer) map.get("setting")).intValue();
                int matchMode = ((Integer) map.get("matchMode")).intValue();
                sendSkipMode(mode.ordinal() + 1, param, matchMode);
            } else {
                ICSkipParam skipParam = (ICSkipParam) map.get("");
                if (skipParam == null) {
                    publishSettingResult(settingId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                    return;
                }
                sendSkipMode(skipParam.mode.ordinal() + 1, skipParam.param, skipParam.matchMode);
            }
            publishSettingResult(settingId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (code == SettingCodes.SettingPublishCode.ICSettingPublishCodeSetSkipStop) {
            Map<String, Object> map = (Map) value;
            int type = ((Integer) map.get("type")).intValue();
            if (type == 1) {
                sendSkipStop(1, 0, 0, 0);
                publishSettingResult(settingId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
                return;
            } else {
                ICSkipParam skipParam = (ICSkipParam) map.get("param");
                if (skipParam != null) {
                    sendSkipStop(type, skipParam.mode.ordinal() + 1, skipParam.param, skipParam.matchMode);
                    publishSettingResult(settingId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
                    return;
                }
            }
            publishSettingResult(settingId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
        } else if (code == SettingCodes.SettingPublishCode.ICSettingPublishCodeQueryNode) {
            queryNodes();
            publishSettingResult(settingId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (code == SettingCodes.SettingPublishCode.ICSettingPublishCodeChangeStName) {
            sendRename((String) ((Map) value).get("name"), 65535, 65535);
            publishSettingResult(settingId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (code == SettingCodes.SettingPublishCode.ICSettingPublishCodeBindDevice) {
            Map map = (Map) value;
            int dstId = ((Integer) map.get("dstId")).intValue();
            int matchMode = ((Integer) map.get("")).intValue();
            int srcId = self.deviceConfig.nodeId;
            if (srcId == 0 || srcId == 65535) {
                sendBind(0, dstId, matchMode);
                sendBind(65535, dstId, matchMode);
            } else {
                sendBind(srcId, dstId, matchMode);
            }
            publishSettingResult(settingId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (code == SettingCodes.SettingPublishCode.ICSettingPublishCodeChangeNickName) {
            Map map = (Map) value;
            int nodeId = ((Integer) map.get("nodeId")).intValue();
            String name = (String) map.get("nickname");
            int headType = ((Integer) map.get("headType")).intValue();
            int clazz = ((Integer) map.get("class")).intValue();
            int grade = ((Integer) map.get("grade")).intValue();
            long studentNo = ((Integer) map.get("studentNo")).intValue();
            if (grade > 255 || clazz > 255 || studentNo > 4294967295L) {
                publishSettingResult(settingId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeInvalidParameter);
                return;
            } else {
                sendUserInfo(nodeId, name, headType, clazz, grade, (int) studentNo);
                publishSettingResult(settingId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            }
        } else if (code == SettingCodes.SettingPublishCode.ICSettingPublishCodeSetClientNode) {
            setClientNode(0);
            setClientNode(65535);
            publishSettingResult(settingId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (code == SettingCodes.SettingPublishCode.ICSettingPublishCodeReadUserInfo) {
            readUserInfo();
        } else if (code == SettingCodes.SettingPublishCode.ICSettingPublishCodeChangeNodes) {
            sendNodeIds((List) ((Map) value).get("nodeIds"));
            publishSettingResult(settingId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (code == SettingCodes.SettingPublishCode.ICSettingPublishCodeExitNet) {
            sendExitNet();
            publishSettingResult(settingId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (code == SettingCodes.SettingPublishCode.ICSettingPublishCodeSetRootNode) {
            int matchMode = ((Integer) ((Map) value).get("matchMode")).intValue();
            int srcId = self.deviceConfig.nodeId;
            if (srcId == 0 || srcId == 65535) {
                setRootNode(0, matchMode);
                setRootNode(65535, matchMode);
            } else {
                setRootNode(srcId, matchMode);
            }
            publishSettingResult(settingId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else {
            self.publishSettingResult(settingId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
        }
    }

    public void handleUserInfoList(byte[] data) {
        if (data.length <= 3) {
            sending = false;
            return;
        }
        sending = false;
        StreamBuffer buffer = StreamBuffer.wrapBytes(data);
        buffer.setBigEndian(true);
        int length = buffer.readShort();
        if (length < 0 || length > buffer.getLimit() - buffer.getPosition()) {
            return;
        }
        byte[] payload = new byte[length];
        buffer.readBytes(payload, length);
        List<ICUserInfo> users = new ArrayList<>();
        StreamBuffer payloadBuffer = StreamBuffer.wrapBytes(payload);
        payloadBuffer.setBigEndian(true);
        while (!payloadBuffer.isAtEnd() && payloadBuffer.getLimit() - payloadBuffer.getPosition() > 1) {
            int nodeId = payloadBuffer.readShort();
            int nicknameLength = payloadBuffer.readByte();
            if (nicknameLength == 0) {
                break;
            }
            // node ids 0 and 65535 are reported as node 1
            if (nodeId == 65535 || nodeId == 0) {
                nodeId = 1;
            }
            int bytesLeft = nicknameLength - 8;
            if (bytesLeft <= 0 || bytesLeft + 7 > payloadBuffer.getLimit() - payloadBuffer.getPosition()) {
                break;
            }
            byte[] nicknameBytes = new byte[bytesLeft];
            payloadBuffer.readBytes(nicknameBytes, bytesLeft);
            String nickname = new String(nicknameBytes, 0, bytesLeft, StandardCharsets.UTF_8);
            int headType = payloadBuffer.readByte();
            int clazz = payloadBuffer.readByte();
            int grade = payloadBuffer.readByte();
            int studentNo = payloadBuffer.readInt();
            ICUserInfo userInfo = new ICUserInfo();
            userInfo.headType = headType;
            userInfo.nickName = nickname;
            userInfo.nodeId = nodeId;
            userInfo.sclass = clazz;
            userInfo.grade = grade;
            userInfo.studentNo = studentNo;
            users.add(userInfo);
        }
        for (int i = 0; i < users.size(); i++) {
            ICUserInfo userInfo = users.get(i);
            Map<String, Object> map = new HashMap<>();
            map.put("type", Integer.valueOf(249));
            map.put("nodeId", Integer.valueOf(userInfo.nodeId));
            map.put("headType", Integer.valueOf(userInfo.headType));
            map.put("nickName", userInfo.nickName);
            map.put("class", Integer.valueOf(userInfo.sclass));
            map.put("grade", Integer.valueOf(userInfo.grade));
            map.put("student_no", Integer.valueOf(userInfo.studentNo));
            uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, map);
        }
    }

    public void handleDecodedPacket(ICBleProtocolPacketData packet, String uuid) {
        ICBleProtocolPacketData.ICBlePacketStatus status = packet.status;
        if (status != ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect) {
            IcLog.error(self.device.macAddr, "decode failed: status = %d", status);
            return;
        }
        List decodedList = protocol.decodeData(packet.data, 0);
        int parentNodeId = 0;
        Iterator iterator = decodedList.iterator();
        while (iterator.hasNext()) {
            Map item = (Map) iterator.next();
            IcLog.info(self.device.macAddr, "decode data:%s", CommonUtils.mapToJson(item));
            int cmd = ((Integer) item.get("cmd")).intValue();
            int opcode = ((Integer) item.get("opcode")).intValue();
            int nodeId = ((Integer) item.get("nodeId")).intValue();
            int nodeInfo = ((Integer) item.get("nodeInfo")).intValue();
            if (nodeId == 65535 || nodeId == 0) {
                nodeId = 1;
            }
            if (opcode == 245) {
                int mode = ((Integer) item.get("mode")).intValue();
                int param = ((Integer) item.get("param")).intValue();
                int countTime = ((Integer) item.get("count_time")).intValue();
                int count = ((Integer) item.get("count")).intValue();
                int freqCount = ((Integer) item.get("freq_count")).intValue();
                int battery = ((Integer) item.get("battery")).intValue();
                int speed = ((Integer) item.get("speed")).intValue();
                if (skipData == null) {
                    skipData = new ICSkipData();
                    skipData.skip_count = -1;
                }
                ICConstant.ICSkipMode skipMode = ICConstant.ICSkipMode.ICSkipModeFreedom;
                if (mode != 0) {
                    if (mode != 1) {
                        if (mode == 2) {
                            skipMode = ICConstant.ICSkipMode.ICSkipModeTiming;
                        } else if (mode == 3) {
                            skipMode = ICConstant.ICSkipMode.ICSkipModeCount;
                        }
                    } else {
                        skipMode = ICConstant.ICSkipMode.ICSkipModeFreedom;
                    }
                } else {
                    return;
                }
                skipData.nodeId = nodeId;
                skipData.battery = battery;
                skipData.nodeInfo = nodeInfo;
                skipData.mode = skipMode;
                skipData.time = (int) CommonUtils.currentTimeSeconds();
                skipData.elapsed_time = countTime;
                skipData.skip_count = count;
                skipData.setting = param;
                skipData.freq_count = freqCount;
                skipData.actual_time = countTime;
                skipData.avg_freq = speed;
                skipData.fastest_freq = 0;
                long time = countTime;
                skipData.calories_burned = calcCalories(time, self.userInfo.weight);
                skipData.fat_burn_efficiency = calcFatBurn(time, skipData.calories_burned);
                skipData.isStabilized = false;
                uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, skipData.clone());
            } else if (opcode == 246) {
                int mode = ((Integer) item.get("mode")).intValue();
                int param = ((Integer) item.get("param")).intValue();
                int countTime = ((Integer) item.get("count_time")).intValue();
                int time = ((Integer) item.get("time")).intValue();
                int count = ((Integer) item.get("count")).intValue();
                int speed = ((Integer) item.get("avg")).intValue();
                int fastest = ((Integer) item.get("fast")).intValue();
                int freqCount = ((Integer) item.get("freq_count")).intValue();
                String mac = (String) item.get("mac");
                if (mac != null && mac.length() == 12) {
                    mac = CommonUtils.formatMacAddress(mac);
                }
                if (skipData == null) {
                    skipData = new ICSkipData();
                }
                int rootNodeId = parentNodeId;
                if (rootNodeId == 0) {
                    rootNodeId = nodeId;
                    parentNodeId = rootNodeId;
                }
                skipData.nodeId = nodeId;
                skipData.nodeInfo = nodeInfo;
                skipData.nodeMac = mac;
                skipData.time = time;
                skipData.isStabilized = true;
                lastSkipTime = time;
                skipData.freq_count = freqCount;
                skipData.most_jump = 0;
                if (mode == 1) {
                    skipData.mode = ICConstant.ICSkipMode.ICSkipModeFreedom;
                } else if (mode == 2) {
                    skipData.mode = ICConstant.ICSkipMode.ICSkipModeTiming;
                } else if (mode == 3) {
                    skipData.mode = ICConstant.ICSkipMode.ICSkipModeCount;
                }
                skipData.freqs = null;
                skipData.avg_freq = speed;
                skipData.fastest_freq = fastest;
                skipData.elapsed_time = countTime;
                skipData.actual_time = countTime;
                skipData.skip_count = count;
                skipData.setting = param;
                long time2 = countTime;
                skipData.calories_burned = calcCalories(time2, self.userInfo.weight);
                skipData.fat_burn_efficiency = calcFatBurn(time2, skipData.calories_burned);
                uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, skipData.clone());
                skipData = null;
                sendNodeSuccess(nodeId, 1);
            } else if (opcode == 255) {
                Iterator iterator2 = ((List) item.get("nodes")).iterator();
                while (iterator2.hasNext()) {
                    Map node = (Map) iterator2.next();
                    int nodeId2 = ((Integer) node.get("nodeId")).intValue();
                    if (nodeId2 == 0 || nodeId2 == 65535) {
                        nodeId2 = 1;
                    }
                    node.put("nodeId", nodeId2);
                    uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeConnected, node);
                }
            } else if (opcode == 244) {
                if (nodeId == 0 || nodeId == 65535) {
                    nodeId = 1;
                }
                Map map = new HashMap();
                map.put("nodeId", Integer.valueOf(nodeId));
                uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeDisConnected, map);
            } else if (opcode == 250) {
                Iterator iterator3 = ((List) item.get("nodeInfos")).iterator();
                while (iterator3.hasNext()) {
                    Map entry = (Map) iterator3.next();
                    String nickname = (String) entry.get("nickname");
                    int headType = ((Integer) entry.get("headType")).intValue();
                    int clazz = ((Integer) entry.get("class")).intValue();
                    int grade = ((Integer) entry.get("grade")).intValue();
                    int studentNo = ((Integer) entry.get("student_no")).intValue();
                    int nodeIds = ((Integer) entry.get("nodeId")).intValue();
                    Map map2 = new HashMap();
                    map2.put("type", Integer.valueOf(249));
                    map2.put("nodeId", Integer.valueOf(nodeIds));
                    map2.put("headType", Integer.valueOf(headType));
                    map2.put("nickName", nickname);
                    map2.put("class", Integer.valueOf(clazz));
                    map2.put("grade", Integer.valueOf(grade));
                    map2.put("student_no", Integer.valueOf(studentNo));
                    uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, map2);
                }
            } else if (opcode == 249) {
                String nickname = (String) item.get("nickname");
                int headType = ((Integer) item.get("headType")).intValue();
                int clazz = ((Integer) item.get("class")).intValue();
                int grade = ((Integer) item.get("grade")).intValue();
                int studentNo = ((Integer) item.get("student_no")).intValue();
                Map map3 = new HashMap();
                map3.put("type", Integer.valueOf(249));
                map3.put("nodeId", Integer.valueOf(nodeId));
                map3.put("headType", Integer.valueOf(headType));
                map3.put("nickName", nickname);
                map3.put("class", Integer.valueOf(clazz));
                map3.put("grade", Integer.valueOf(grade));
                map3.put("student_no", Integer.valueOf(studentNo));
                uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, map3);
            } else if (opcode == 241) {
                Map map4 = new HashMap();
                map4.put("nodeId", Integer.valueOf(nodeId));
                uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeConnected, map4);
            } else if (opcode == 247) {
                int battery = ((Integer) item.get("battery")).intValue();
                if (battery == -1) {
                    int state = ((Integer) item.get("state")).intValue();
                    HashMap stateData = new HashMap();
                    stateData.put("nodeId", Integer.valueOf(nodeId));
                    stateData.put("state", Integer.valueOf(state));
                    HashMap event = new HashMap();
                    event.put("type", Integer.valueOf(1048577));
                    event.put("data", stateData);
                    uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, event);
                    return;
                }
                Map map5 = new HashMap();
                map5.put("type", Integer.valueOf(65327));
                map5.put("nodeId", Integer.valueOf(nodeId));
                map5.put("battery", Integer.valueOf(battery));
                uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, map5);
            }
        }
        if (decodedList.size() == 0) {
            IcLog.warn(self.device.macAddr, "decode failed");
        }
    }

    public final double calcCalories(long seconds, double weight) {
        if (seconds < 1 || weight <= 0.0d) {
            return 0.0d;
        }
        return CommonUtils.truncateOneDecimal(seconds * ((long) weight * 12L) * 1000L / 3600L / 1000L);
    }

    public final double calcFatBurn(long seconds, double calories) {
        if (seconds < 1 || calories <= 0.0d) {
            return 0.0d;
        }
        return CommonUtils.truncateOneDecimal((calories / seconds) * 3600.0d);
    }

    @Override
    public void onDataRead(byte[] data, String serviceUuid, BleCharacteristic characteristic, Exception error) {
        if (characteristic.uuid.equalsIgnoreCase("")) {
            handleUserInfoList(data);
        } else {
            Map<String, Object> map = new HashMap<>();
            map.put("nodeId", 65535);
            handleDecodedPacket(protocol.addData(data, map), characteristic.uuid);
        }
    }

    @Override
    public void onDataWritten(String serviceUuid, BleCharacteristic characteristic, Exception error) {
        sendNextPacket();
    }

    public void readUserInfo() {
        if (sending) {
            return;
        }
        sending = true;
        readValue("", "");
    }

    public void sendUserInfo(int nodeId, String nickname, int headType, int clazz, int grade, int studentNo) {
        if (nodeId == 1) {
            nodeId = 65535;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("nodeId", Integer.valueOf(nodeId));
        map.put("nickname", nickname);
        map.put("headType", Integer.valueOf(headType));
        map.put("class", Integer.valueOf(clazz));
        map.put("grade", Integer.valueOf(grade));
        map.put("student_no", Integer.valueOf(studentNo));
        List list = protocol.encodeData(map, 195);
        for (int i = 0; i < list.size(); i++) {
            writeValue((byte[]) list.get(i), "", "", BleConstants.WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    public void sendNodeSuccess(int nodeId, int success) {
        if (nodeId == 1) {
            nodeId = 65535;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("nodeId", Integer.valueOf(nodeId));
        map.put("success", success);
        List list = protocol.encodeData(map, 161);
        for (int i = 0; i < list.size(); i++) {
            writeValue((byte[]) list.get(i), "", "", BleConstants.WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    public void setClientNode(int nodeId) {
        Map<String, Object> map = new HashMap<>();
        map.put("type", 254);
        map.put("nodeId", Integer.valueOf(nodeId));
        map.put("matchMode", 0);
        List list = protocol.encodeData(map, 198);
        for (int i = 0; i < list.size(); i++) {
            writeValue((byte[]) list.get(i), "", "", BleConstants.WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    public void setRootNode(int nodeId, int matchMode) {
        Map<String, Object> map = new HashMap<>();
        map.put("type", 255);
        map.put("nodeId", Integer.valueOf(nodeId));
        map.put("matchMode", Integer.valueOf(matchMode));
        List list = protocol.encodeData(map, 198);
        for (int i = 0; i < list.size(); i++) {
            writeValue((byte[]) list.get(i), "", "", BleConstants.WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
        try {
            Thread.sleep(100L);
            sendSkipStop(2, 1, 60, 0);
            Thread.sleep(100L);
            sendSkipStop(2, 1, 60, 0);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void sendBind(int srcId, int dstId, int param) {
        Map<String, Object> map = new HashMap<>();
        map.put("device_type", buildDeviceType());
        map.put("srcId", Integer.valueOf(srcId));
        map.put("dstId", Integer.valueOf(dstId));
        map.put("", Integer.valueOf(param));
        List list = protocol.encodeData(map, 197);
        for (int i = 0; i < list.size(); i++) {
            writeValue((byte[]) list.get(i), "", "", BleConstants.WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    public void sendRename(String name, int srcId, int dstId) {
        Map<String, Object> map = new HashMap<>();
        map.put("device_type", buildDeviceType());
        map.put("name", name);
        map.put("dstId", Integer.valueOf(dstId));
        map.put("srcId", Integer.valueOf(srcId));
        List list = protocol.encodeData(map, 196);
        for (int i = 0; i < list.size(); i++) {
            writeValue((byte[]) list.get(i), "", "", BleConstants.WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    public void queryNodes() {
        Map<String, Object> map = new HashMap<>();
        map.put("device_type", buildDeviceType());
        map.put("type", 1);
        List list = protocol.encodeData(map, 225);
        for (int i = 0; i < list.size(); i++) {
            writeValue((byte[]) list.get(i), "", "", BleConstants.WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    public void sendNodeIds(List<Integer> nodeIds) {
        Map<String, Object> map = new HashMap<>();
        map.put("nodeIds", nodeIds);
        List list = protocol.encodeData(map, 201);
        for (int i = 0; i < list.size(); i++) {
            writeValue((byte[]) list.get(i), "", "", BleConstants.WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    public void sendExitNet() {
        HashMap map = new HashMap();
        List list = protocol.encodeData(map, 200);
        for (int i = 0; i < list.size(); i++) {
            writeValue((byte[]) list.get(i), "", "", BleConstants.WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    public void sendSkipStop(int type, int mode, int param, int matchMode) {
        Map<String, Object> map = new HashMap<>();
        map.put("type", Integer.valueOf(type));
        map.put("mode", Integer.valueOf(mode));
        map.put("param", Integer.valueOf(param));
        map.put("matchMode", Integer.valueOf(matchMode));
        List list = protocol.encodeData(map, 194);
        for (int i = 0; i < list.size(); i++) {
            writeValue((byte[]) list.get(i), "", "", BleConstants.WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    public void sendSkipMode(int mode, int param, int matchMode) {
        int time = (int) CommonUtils.currentTimeSeconds();
        Map<String, Object> map = new HashMap<>();
        map.put("device_type", buildDeviceType());
        map.put("time", Integer.valueOf(time));
        map.put("send_interval", 10);
        map.put("mode", Integer.valueOf(mode));
        map.put("param", Integer.valueOf(param));
        map.put("matchMode", Integer.valueOf(matchMode));
        List list = protocol.encodeData(map, 192);
        for (int i = 0; i < list.size(); i++) {
            writeValue((byte[]) list.get(i), "", "", BleConstants.WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    // high bits mark connect (0x60) or broadcast (0xE0) communication
    public final int buildDeviceType() {
        BleConnection config = self.deviceConfig;
        return config.communicationType == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect
                ? config.deviceSubType | 0x60
                : config.deviceSubType | 0xE0;
    }

    @Override
    public void disconnect() {
        if (deviceConfig.communicationType == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            disconnected = true;
            stopBroadcast();
            finishWork();
        } else {
            if (connectState == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
                setNotify(false, "", "");
            }
            try {
                Thread.sleep(150L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            super.disconnect();
        }
    }

    @Override
    public void close() {
        if (heartbeat != null) {
            heartbeat.stop();
            heartbeat = null;
        }
        super.close();
    }
}
