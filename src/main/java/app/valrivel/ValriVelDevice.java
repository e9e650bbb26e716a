package app.valrivel;

import android.os.Handler;
import android.os.HandlerThread;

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
import java.util.List;
import java.util.Map;

import device.base.DeviceWorker;
import app.print.support.CommonUtils;
import app.print.support.DeviceManagerState;
import app.print.support.IcLog;
import app.print.support.RepeatTimer;
import app.print.support.StreamBuffer;
import app.print.support.ThreadManager;
import app.event.BleEvent;
import app.ble.BleConstants;
import app.ble.BleCharacteristic;
import app.ble.CharacteristicProperties;
import app.event.SettingCodes.SettingPublishCode;
import app.event.UploadEvents.UploadEventType;

/**
 * Worker for a jump rope hub on service 0000FFC0. It picks single-node or multi-node mode from the
 * write characteristic it finds, frames commands through ICBleProtocol, and reports decoded
 * packets upward as upload events.
 */
public class ValriVelDevice extends DeviceWorker {

    public HandlerThread workThread;
    public Handler workHandler;
    public boolean ready;
    public ICBleProtocol protocol;
    public boolean writeInProgress;
    public ArrayList<Payload> writeQueue;
    public Integer writeIndex;
    public boolean active;
    public int localNodeId;
    public int lastSettingId;
    public ICSkipData skipData;
    public RepeatTimer connection;
    public ICDeviceInfo deviceInfo;
    public int lastSkipTime = 0;
    public String writeCharUuid = "0000FFF5-0000-1000-8000-00805F9B34FB";
    public String notifyCharUuid = "0000FFF4-0000-1000-8000-00805F9B34FB";
    public boolean singleNodeMode;
    public int queueIndex;
    public ArrayList<String> characteristicUuids;
    public boolean subscribed;
    public int pendingCount = 0;
    public boolean started = false;
    public boolean readPending;
    public Map<Integer, Integer> pendingSettings;

    public void sendNodeResult(int nodeId, int type) {
        // This is the reverse of the inbound mapping. In multi-node mode, node 1 on the app side
        // is addressed as 0xffff on the wire.
        if (!singleNodeMode && nodeId == 1) {
            nodeId = 0xffff;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("nodeId", nodeId);
        map.put("success", type);
        List<byte[]> datas = protocol.encodeData(map, 0xa1);
        for (byte[] data : datas) {
            writeValue(data, "0000FFC0-0000-1000-8000-00805F9B34FB", writeCharUuid, BleConstants.WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    public void parseUserInfoData(byte[] data) {
        // Three bytes or fewer cannot hold the length field plus any record. The read still counts
        // as finished, so later reads are not blocked.
        if (data.length <= 3) {
            readPending = false;
            return;
        }
        readPending = false;
        StreamBuffer buffer = StreamBuffer.wrapBytes(data);
        buffer.setBigEndian(true);
        int length = buffer.readInt();
        // The declared length must fit in the bytes left after the length field. A negative value
        // or an overrun returns without parsing, and readPending is already cleared by this point.
        if (length < 0 || length > buffer.getLimit() - buffer.getPosition()) {
            return;
        }
        byte[] userData = new byte[length];
        buffer.readBytes(userData, length);
        ArrayList<ICUserInfo> userList = new ArrayList<>();
        buffer = StreamBuffer.wrapBytes(userData);
        buffer.setBigEndian(true);
        while (!buffer.isAtEnd()) {
            // At most one byte left cannot start another record, so trailing padding ends the
            // loop.
            if (buffer.getLimit() - buffer.getPosition() <= 1) break;
            int nodeId = buffer.readInt();
            int len = buffer.readByte();
            // A zero length byte marks the end of the records.
            if (len == 0) break;
            if (!singleNodeMode && (nodeId == 0xffff || nodeId == 0)) {
                nodeId = 1;
            }
            // the record length counts 8 bytes besides the nickname
            int nickLen = len - 8;
            // For example, len 13 gives a 5-byte nickname followed by the 5 fixed bytes read
            // below. A len of 8 or less means there is no nickname, so parsing stops.
            if (nickLen <= 0) break;
            // A nickname longer than the bytes left means the record is truncated. Parsing stops
            // and keeps the users already collected.
            if (nickLen > buffer.getLimit() - buffer.getPosition()) break;
            byte[] nickBytes = new byte[nickLen];
            buffer.readBytes(nickBytes, nickLen);
            String nickname = new String(nickBytes, 0, nickLen, StandardCharsets.UTF_8);

            int headType = buffer.readByte();
            int clazz = buffer.readByte();
            int grade = buffer.readByte();
            int stNo = buffer.readShort();

            ICUserInfo userInfo = new ICUserInfo();
            userInfo.headType = headType;
            userInfo.nickName = nickname;
            userInfo.nodeId = nodeId;
            userInfo.sclass = clazz;
            userInfo.grade = grade;
            userInfo.studentNo = stNo;
            userList.add(userInfo);
        }

        // Each user is reported with type 0xf9, the same shape used for opcode 0xf9 and 0xfa
        // packets in decodePacket.
        for (int i = 0; i < userList.size(); i++) {
            ICUserInfo info = userList.get(i);
            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put("type", 0xf9);
            resultMap.put("nodeId", info.nodeId);
            resultMap.put("headType", info.headType);
            resultMap.put("nickName", info.nickName);
            resultMap.put("class", info.sclass);
            resultMap.put("grade", info.grade);
            resultMap.put("student_no", info.studentNo);
            uploadEvent(UploadEventType.ICWUploadEventTypeUploadData, resultMap);
        }
    }


    @Override public void onServicesDiscovered(List<String> services, Exception err) {
        if (err != null || services == null) {
            releaseConnection();
            return;
        }
        discoverCharacteristics("0000FFC0-0000-1000-8000-00805F9B34FB");
    }

    /**
     * On any state other than connected, the timer is stopped, the device is marked not ready and
     * the disconnect is reported.
     */
    @Override public void onConnectChanged(ICConstant.ICDeviceConnectState state, Exception err) {
        if (state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
            discoverServices();
        } else {
            if (this.connection != null) {
                this.connection.stop();
                this.connection = null;
            }
            this.ready = false;
            finishWork();
            uploadEvent(UploadEventType.ICWUploadEventTypeDisConnected, null);
        }
    }

    @Override public void onStateChanged(ICConstant.ICBleState state) {
        finishWork();
    }

    @Override
    public void onCharacteristicsDiscovered(String serviceUuid, List<BleCharacteristic> chars, Exception err) {
        if (err != null) {
            releaseConnection();
            return;
        }
        if (serviceUuid.equalsIgnoreCase("0000FFC0-0000-1000-8000-00805F9B34FB")) {
            List<String> uuids = new ArrayList<>();
            for (BleCharacteristic ch : chars) {
                uuids.add(ch.uuid.toUpperCase());
                // The loop stops early at the first write characteristic whose
                // write-without-response bit matches. Characteristics listed after it are not
                // collected.
                if (ch.uuid.equalsIgnoreCase(writeCharUuid) && (ch.properties & CharacteristicProperties.BleCharacteristicProperty.ICBleCharacteristicPropertyWriteWithoutResponse.getValue()) == 0x1) {
                    break;
                }
            }

            // the available write characteristic decides whether the device runs in single-node mode
            if (uuids.contains("0000FFF5-0000-1000-8000-00805F9B34FB")) {
                // These UUIDs are per instance, so the choice made here applies only to this
                // device.
                writeCharUuid = "0000FFF5-0000-1000-8000-00805F9B34FB";
                notifyCharUuid = "0000FFF4-0000-1000-8000-00805F9B34FB";
                singleNodeMode = false;
            } else if (uuids.contains("0000FFF1-0000-1000-8000-00805F9B34FB")) {
                writeCharUuid = "0000FFF1-0000-1000-8000-00805F9B34FB";
                notifyCharUuid = "0000FFF4-0000-1000-8000-00805F9B34FB";
                singleNodeMode = true;
            }

            setNotify(true, "0000FFC0-0000-1000-8000-00805F9B34FB", notifyCharUuid);
            // handleUnsupportedSetting rejects every setting until this flag is set.
            subscribed = true;
            uploadEvent(UploadEventType.ICWUploadEventTypeConnected, null);

            // In multi-node mode a second connected event is sent for node 1, the local node.
            if (!singleNodeMode) {
                Map<String, Object> map = new HashMap<>();
                map.put("nodeId", 1);
                uploadEvent(UploadEventType.ICWUploadEventTypeConnected, map);
            }
        }
    }

    @Override
    public void onReady() {
        // Single-node mode is the default until characteristic discovery finds FFF5.
        this.singleNodeMode = true;
        this.pendingSettings = new HashMap<>();
        this.subscribed = false;
        this.readPending = false;
        this.characteristicUuids = new ArrayList<>();
        this.characteristicUuids.add("00002a23-0000-1000-8000-00805f9b34fb");
        this.characteristicUuids.add("00002a24-0000-1000-8000-00805f9b34fb");
        this.characteristicUuids.add("00002a28-0000-1000-8000-00805f9b34fb");
        this.characteristicUuids.add("00002a26-0000-1000-8000-00805f9b34fb");
        this.characteristicUuids.add("00002a27-0000-1000-8000-00805f9b34fb");
        this.characteristicUuids.add("00002a29-0000-1000-8000-00805f9b34fb");

        this.queueIndex = 0;
        this.localNodeId = this.deviceConfig.nodeId;
        this.deviceInfo = new ICDeviceInfo();
        this.ready = false;
        this.active = false;
        this.writeInProgress = false;
        this.writeQueue = new ArrayList<>();
        this.writeIndex = 0;
        this.lastSettingId = -1;
        // Writes are posted to this thread, so calls like Thread.sleep in setRootNode do not delay
        // the queue order.
        this.workThread = new HandlerThread("workThread3iN1W");
        this.workThread.start();
        this.workHandler = new Handler(this.workThread.getLooper());
        this.protocol = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerValriVelStHW);
        this.connect();
    }

    public void postToWorker(final ThreadManager.Task task) {
        this.workHandler.post(new Runnable() {
            @Override
            public void run() {
                task.run();
            }
        });
    }

    public void bindDevice(int srcId, int dstId, int stNo) {
        Map<String, Object> map = new HashMap<>();
        map.put("device_type", getDeviceType());
        map.put("srcId", srcId);
        map.put("dstId", dstId);
        map.put("st_no", stNo);
        List<byte[]> data = protocol.encodeData(map, 0xc5);
        for (byte[] it : data) {
            writeValue(it, "0000FFC0-0000-1000-8000-00805F9B34FB", writeCharUuid, BleConstants.WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    public void bindHrDevice(int nodeId, String device) {
        if (!singleNodeMode && nodeId == 1) {
            nodeId = 0xffff;
        }
        // The MAC is expected as hex octets separated by colons. A part that is not hex throws
        // NumberFormatException.
        String[] macs = device.split(":");
        List<Integer> macArr = new ArrayList<>();
        for (String it : macs) {
            macArr.add(Integer.parseInt(it, 16));
        }
        // The octets are sent in reverse order, so AA:BB:CC:DD:EE:FF goes out as
        // FF,EE,DD,CC,BB,AA.
        List<Integer> reversedMac = new ArrayList<>();
        for (int i = macArr.size() - 1; i >= 0; i--) {
            reversedMac.add(macArr.get(i));
        }
        Map<String, Object> map = new HashMap<>();
        map.put("nodeId", nodeId);
        map.put("macItems", reversedMac);
        List<byte[]> data = protocol.encodeData(map, 0xca);
        for (byte[] it : data) {
            writeValue(it, "0000FFC0-0000-1000-8000-00805F9B34FB", writeCharUuid, BleConstants.WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    /**
     * The weight is cut to a whole number before the multiply. For example, freq 60 with weight
     * 70.9 gives 60*840*1000/3600/1000, and integer division yields 14.
     */
    public final double calcCalories(long freq, double weight) {
        if (freq < 1 || weight <= 0.0) return 0.0;
        return CommonUtils.truncateOneDecimal(freq * ((long) weight * 12L) * 1000L / 3600L / 1000L);
    }

    /**
     * Calories per hour of the session. For example, 14 calories over 60 s gives 14/60*3600 = 840.
     */
    public final double calcFatBurnEfficiency(long totalTime, double calories) {
        if (totalTime < 1 || calories <= 0.0) return 0.0;
        return CommonUtils.truncateOneDecimal(calories / totalTime * 3600.0);
    }

    public void changeStationName(String name, int srcId, int dstId) {
        Map<String, Object> map = new HashMap<>();
        map.put("device_type", getDeviceType());
        map.put("name", name);
        map.put("dstId", dstId);
        map.put("srcId", srcId);
        List<byte[]> data = protocol.encodeData(map, 0xc4);
        for (byte[] it : data) {
            writeValue(it, "0000FFC0-0000-1000-8000-00805F9B34FB", writeCharUuid, BleConstants.WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    public void changeUserInfo(int nodeId, String nickname, int headType, int clazz, int grade, int stNo) {
        if (!singleNodeMode && nodeId == 1) {
            nodeId = 0xffff;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("nodeId", nodeId);
        map.put("nickname", nickname);
        map.put("headType", headType);
        map.put("class", clazz);
        map.put("grade", grade);
        map.put("student_no", stNo);
        List<byte[]> data = protocol.encodeData(map, 0xc3);
        for (byte[] it : data) {
            writeValue(it, "0000FFC0-0000-1000-8000-00805F9B34FB", writeCharUuid, BleConstants.WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    public void changeNodes(List<Integer> nodeIds) {
        Map<String, Object> map = new HashMap<>();
        map.put("nodeIds", nodeIds);
        List<byte[]> data = protocol.encodeData(map, 0xc9);
        for (byte[] it : data) {
            writeValue(it, "0000FFC0-0000-1000-8000-00805F9B34FB", writeCharUuid, BleConstants.WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    public void exitNet() {
        Map<String, Object> map = new HashMap<>();
        List<byte[]> data = protocol.encodeData(map, 0xc8);
        for (byte[] it : data) {
            writeValue(it, "0000FFC0-0000-1000-8000-00805F9B34FB", writeCharUuid, BleConstants.WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    public void queryNodes() {
        Map<String, Object> map = new HashMap<>();
        map.put("device_type", getDeviceType());
        map.put("type", 1);
        List<byte[]> data = protocol.encodeData(map, 0xe1);
        for (byte[] it : data) {
            writeValue(it, "0000FFC0-0000-1000-8000-00805F9B34FB", writeCharUuid, BleConstants.WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    public void readUserInfo() {
        // Only one user-info read is allowed in flight. parseUserInfoData clears the flag on every
        // path that gets past the size check.
        if (this.readPending) return;
        this.readPending = true;
        // User info is read from the write characteristic itself. onDataRead routes reads from
        // this UUID to parseUserInfoData.
        this.readValue("0000FFC0-0000-1000-8000-00805F9B34FB", this.writeCharUuid);
    }

    public void setRootNode(int nodeId, int matchMode) {
        Map<String, Object> map = new HashMap<>();
        map.put("type", 255);
        map.put("nodeId", nodeId);
        map.put("matchMode", matchMode);
        List<byte[]> data = protocol.encodeData(map, 198);
        for (byte[] it : data) {
            writeValue(it, "0000FFC0-0000-1000-8000-00805F9B34FB", writeCharUuid, BleConstants.WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
        // After setting the root node, the start command goes out twice, 100 ms apart, each time
        // with cmd 2, mode 1 and param 60.
        try {
            Thread.sleep(100L);
            sendSkipCommand(2, 1, 60, 0);
            Thread.sleep(100L);
            sendSkipCommand(2, 1, 60, 0);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void sendSkipCommand(int cmd, int mode, int param, int matchMode) {
        Map<String, Object> map = new HashMap<>();
        map.put("type", cmd);
        map.put("mode", mode);
        map.put("param", param);
        map.put("matchMode", matchMode);
        List<byte[]> data = protocol.encodeData(map, 194);
        for (byte[] it : data) {
            writeValue(it, "0000FFC0-0000-1000-8000-00805F9B34FB", writeCharUuid, BleConstants.WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    public void setSkipMode(int mode, int param, int matchMode) {
        int time = (int) CommonUtils.currentTimeSeconds();
        Map<String, Object> map = new HashMap<>();
        map.put("device_type", getDeviceType());
        map.put("time", time);
        // The send interval is fixed at 10, and the device time is stamped with the current time
        // in seconds.
        map.put("send_interval", 10);
        map.put("mode", mode);
        map.put("param", param);
        map.put("matchMode", matchMode);
        List<byte[]> data = protocol.encodeData(map, 192);
        for (byte[] it : data) {
            writeValue(it, "0000FFC0-0000-1000-8000-00805F9B34FB", writeCharUuid, BleConstants.WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    /**
     * Sends the chunks of the head payload one at a time, each on the previous write's callback.
     * When the last chunk of a payload is sent, that payload is dropped and the next payload
     * starts at index 0. An empty queue resets the index and the busy flag.
     */
    public final void writeNextChunk() {
        if (writeQueue.size() == 0) {
            writeIndex = 0;
            writeInProgress = false;
            return;
        }
        // writeIndex points at the chunk that was just acknowledged, so it is advanced before the
        // next chunk is picked.
        writeIndex += 1;
        writeInProgress = false;
        List<byte[]> data = writeQueue.get(0).chunks;
        if (writeIndex >= data.size()) {
            writeIndex = 0;
            writeQueue.remove(0);
            data = writeQueue.size() != 0 ? writeQueue.get(0).chunks : null;
        }
        if (data != null) {
            writeInProgress = true;
            writeValue(data.get(writeIndex), "0000FFC0-0000-1000-8000-00805F9B34FB", writeCharUuid,
                    BleConstants.WriteType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }

    /**
     * Logs the write, then hops through the worker thread and the ThreadManager work thread before
     * publishing the request. Writes from one caller keep their order through the single worker
     * looper.
     */
    @Override
    public void writeValue(final byte[] data, final String serviceUuid, final String charUuid, final BleConstants.WriteType type) {
        IcLog.info(device.getMacAddr(), "write data:%s, type=%s", CommonUtils.toHexString(data), type);
        postToWorker(new ThreadManager.Task() {
            @Override
            public void run() {
                final BleConstants request = new BleConstants();
                request.serviceUuid = serviceUuid;
                request.characteristicUuid = charUuid;
                request.value = data;
                request.writeType = type;
                ThreadManager.getInstance().postToWork(new ThreadManager.Task() {
                    @Override
                    public void run() {
                        publishBle(BleEvent.BleEventType.ICBlePublishEventTypeWriteValue, request);
                    }
                });
            }
        });
    }

    @Override
    public void onNotifyChanged(String serviceUuid, BleCharacteristic characteristic, Exception err) {
        super.onNotifyChanged(serviceUuid, characteristic, err);
    }

    @Override
    public void onDataRead(byte[] data, String serviceUuid, BleCharacteristic characteristic, Exception error) {
        // A read from the write characteristic is a user-info reply. Everything else is a framed
        // protocol packet, decoded with 0xffff as the default node.
        if (characteristic.uuid.equalsIgnoreCase(writeCharUuid)) {
            parseUserInfoData(data);
            return;
        } else {
            HashMap<String, Object> map = new HashMap();
            map.put("nodeId", 0xffff);

            ICBleProtocolPacketData packet = protocol.addData(data, map);
            decodePacket(packet, characteristic.uuid);
        }
    }

    @Override
    public void onDataWritten(String s, BleCharacteristic bleCharacteristic, Exception e) {
        writeNextChunk();
    }

    @Override
    public void handleUnsupportedSetting(Integer key, SettingPublishCode type, Object data) {
        // Before notifications are enabled, every setting fails at once.
        if (!subscribed) {
            publishSettingResult(key, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
            return;
        }
        if (type == SettingPublishCode.ICSettingPublishCodeSetUserInfo) {
            self.workerType = 1;
            self.userInfo = ((ICUserInfo)data).clone();
        }

        // In broadcast mode there is no link to write on, so every setting is reported as not
        // supported.
        if (self.deviceConfig.communicationType == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            self.publishSettingResult(key, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
        } else if (type == SettingPublishCode.ICSettingPublishCodeSetSkipMode) {
            Map<String, Object> map = (Map<String, Object>) data;
            int typeValue = (int) map.get("type");
            if (typeValue == 0) {
                ICConstant.ICSkipMode mode = (ICConstant.ICSkipMode) map.get("mode");
                int setting = (int) map.get("setting");
                int matchMode = (int) map.get("matchMode");
                // ICSkipMode ordinals are zero based and the device modes are one based. Freedom
                // maps to 1, timing to 2 and count to 3, matching the decode in decodePacket.
                setSkipMode(mode.ordinal() + 1, setting, matchMode);
            } else {
                ICSkipParam info = (ICSkipParam) map.get("ext");
                if (info == null) {
                    publishSettingResult(key, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                    return;
                }
                setSkipMode(info.mode.ordinal() + 1, info.param, info.matchMode);
            }
            // Removing the device from this list makes the next 0xf6 result for it get
            // acknowledged with sendNodeResult again.
            if (DeviceManagerState.getInstance().devices != null) {
                DeviceManagerState.getInstance().devices.remove(device);
            }
            publishSettingResult(key, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (type == SettingPublishCode.ICSettingPublishCodeSetSkipStop) {
            Map<String, Object> map = (Map<String, Object>) data;
            int type2 = (int) map.get("type");
            if (type2 == 1) {
                sendSkipCommand(1, 0, 0, 0);
                publishSettingResult(key, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            } else {
                ICSkipParam info = (ICSkipParam) map.get("param");
                if (info == null) {
                    publishSettingResult(key, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                    return;
                }
                sendSkipCommand(type2, info.mode.ordinal() + 1, info.param, info.matchMode);
                publishSettingResult(key, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            }
        } else if (type == SettingPublishCode.ICSettingPublishCodeQueryNode) {
            queryNodes();
            publishSettingResult(key, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (type == SettingPublishCode.ICSettingPublishCodeChangeStName) {
            String name = (String) ((Map) data).get("name");
            changeStationName(name, localNodeId, localNodeId);
            publishSettingResult(key, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (type == SettingPublishCode.ICSettingPublishCodeBindDevice) {
            Map<String, Object> info = (Map) data;
            int deviceType = (int) info.get("dstId");
            int stNo = (int) info.get("st_no");
            if (!singleNodeMode) {
                // A node id of 0 or 0xffff counts as the local node. Both wire addresses are
                // sent so the command reaches it.
                if (self.deviceConfig.nodeId == 0 || self.deviceConfig.nodeId == 0xffff) {
                    bindDevice(0, deviceType, stNo);
                    bindDevice(0xffff, deviceType, stNo);
                } else {
                    bindDevice(self.deviceConfig.nodeId, deviceType, stNo);
                }
            } else {
                bindDevice(self.deviceConfig.nodeId, deviceType, stNo);
            }
            publishSettingResult(key, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (type == SettingPublishCode.ICSettingPublishCodeChangeNickName) {
            Map<String,Object> info = (Map) data;
            int nodeId = (int) info.get("nodeId");
            String nickname = (String) info.get("nickname");
            int headType = (int) info.get("headType");
            int clazz = (int) info.get("class");
            int grade = (int) info.get("grade");
            long stNo = (int) info.get("studentNo");
            // Class and grade must fit in one byte, and the student number in 32 bits.
            if ((clazz > 255) || (grade > 255) || (stNo > 0xffffffffL)) {
                publishSettingResult(key, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeInvalidParameter);
                return;
            }
            changeUserInfo(nodeId, nickname, headType, clazz, grade, (int) stNo);
            publishSettingResult(key, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (type == SettingPublishCode.ICSettingPublishCodeSetClientNode) {
            if (!singleNodeMode) {
                setClientNode(0);
                setClientNode(0xffff);
                publishSettingResult(key, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            } else {
                publishSettingResult(key, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
            }
        } else if (type == SettingPublishCode.ICSettingPublishCodeReadUserInfo) {
            if (!singleNodeMode) {
                readUserInfo();
                publishSettingResult(key, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            } else {
                publishSettingResult(key, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
            }
        } else if (type == SettingPublishCode.ICSettingPublishCodeChangeNodes) {
            List<Integer> nodeIds = (List<Integer>) ((Map) data).get("nodeIds");
            changeNodes(nodeIds);
            publishSettingResult(key, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (type == SettingPublishCode.ICSettingPublishCodeExitNet) {
            if (singleNodeMode) {
                publishSettingResult(key, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
                return;
            }
            exitNet();
            publishSettingResult(key, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (type == SettingPublishCode.ICSettingPublishCodeSetRootNode) {
            if (singleNodeMode) {
                publishSettingResult(key, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
                return;
            }
            int matchMode = (int) ((Map) data).get("matchMode");
            int nodeId = self.deviceConfig.nodeId;
            if (nodeId == 0 || nodeId == 0xffff) {
                setRootNode(0, matchMode);
                setRootNode(0xffff, matchMode);
            } else {
                setRootNode(nodeId, matchMode);
            }
            publishSettingResult(key, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (type == SettingPublishCode.ICSettingPublishCodeBindHRDevice) {
            Map<String, Object> info = (Map) data;
            int nodeId = (int) info.get("nodeId");
            String device = (String) info.get("device");
            bindHrDevice(nodeId, device);
            // The result for this setting is deferred until the device answers with opcode 0xca
            // for the same node. A second bind for a node before its reply overwrites the stored
            // key.
            pendingSettings.put(nodeId, key);
        } else {
            self.publishSettingResult(key, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
        }
    }

    @Override public void disconnect() {
        if (deviceConfig.communicationType == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            this.disconnected = true;
            stopScan();
            finishWork();
        } else {
            // Notifications are turned off only while the link is up. The 150 ms pause gives that
            // write time to go out before the link is dropped.
            if (connectState == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
                setNotify(false, "0000FFC0-0000-1000-8000-00805F9B34FB", notifyCharUuid);
            }
            try {
                Thread.sleep(150L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            super.disconnect();
        }
    }

    public void setClientNode(int nodeId) {
        Map<String, Object> map = new HashMap<>();
        map.put("type", 0xfe);
        map.put("nodeId", nodeId);
        map.put("matchMode", 0);
        List<byte[]> data = protocol.encodeData(map, 0xc6);
        for (byte[] it : data) {
            writeValue(it, "0000FFC0-0000-1000-8000-00805F9B34FB", writeCharUuid, BleConstants.WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    /**
     * The thread exits safely after the posted writes are done, and the repeat timer is stopped
     * before the base class closes.
     */
    @Override
    public void close() {
        try {
            if (workThread != null)
                workThread.quitSafely();
        } catch (Exception ex) {
            IcLog.error(this.device.macAddr, "dealloc work thread error, " + ex.getMessage());
        }
        if (connection != null) {
            connection.stop();
            connection = null;
        }
        super.close();
    }

    public void decodePacket(ICBleProtocolPacketData packetData, String serviceUuid) {
        // Packets that are not fully assembled are dropped here. They are logged, and nothing is
        // uploaded.
        if (packetData.status != ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect) {
            IcLog.error(self.device.macAddr, "decode failed: status = %s", packetData.status.toString());
            return;
        }
        String macAddr = self.device.macAddr;
        List<Map<String, Object>> dataList = protocol.decodeData(packetData.data, 0);
        int lastBatteryNod = 0;
        for (Map<String, Object> data : dataList) {
            IcLog.info(macAddr, "decode data:%s", CommonUtils.mapToJson(data));
            int cmd = (int) data.get("cmd");
            int opcode = (int) data.get("opcode");
            int nodeId = (int) data.get("nodeId");
            int nodeInfo = (int) data.get("nodeInfo");
            // In multi-node mode the device reports the local node as 0xffff or 0, and both are
            // folded to node 1 before upload. Outgoing commands map 1 back to 0xffff, so callers
            // only ever see node 1.
            if (!singleNodeMode && (nodeId == 0xffff || nodeId == 0)) {
                nodeId = 1;
            }
            int mode, param, count_time, time, count, avg_jump, fast_jump, freq_count;
            int battery, speed;
            String mac;
            // 0xf5 carries live progress. skipData is reused across these updates and reported as
            // a clone with isStabilized false.
            if (opcode == 0xf5) {
                mode = (int) data.get("mode");
                param = (int) data.get("param");
                count_time = (int) data.get("count_time");
                count = (int) data.get("count");
                freq_count = (int) data.get("freq_count");
                battery = (int) data.get("battery");
                speed = (int) data.get("speed");
                int hr = (int) data.get("hr");

                if (skipData == null) {
                    skipData = new ICSkipData();
                    // A skip count of -1 marks a record that has not received any progress yet.
                    skipData.skip_count = -1;
                }

                ICConstant.ICSkipMode skip_mode = ICConstant.ICSkipMode.ICSkipModeFreedom;
                if (mode == 0) {
                    break;
                }
                else if (mode == 1) skip_mode = ICConstant.ICSkipMode.ICSkipModeFreedom;
                else if (mode == 2) skip_mode = ICConstant.ICSkipMode.ICSkipModeTiming;
                else if (mode == 3) skip_mode = ICConstant.ICSkipMode.ICSkipModeCount;

                skipData.nodeId = nodeId;
                skipData.battery = battery;
                skipData.nodeInfo = nodeInfo;
                skipData.mode = skip_mode;
                skipData.time = (int) CommonUtils.currentTimeSeconds();
                skipData.elapsed_time = count_time;
                skipData.skip_count = count;
                skipData.setting = param;
                skipData.hr = hr;
                skipData.freq_count = freq_count;
                skipData.actual_time = count_time;
                skipData.avg_freq = speed;
                skipData.fastest_freq = 0;
                skipData.calories_burned = calcCalories(count_time, self.userInfo.weight);
                skipData.fat_burn_efficiency = calcFatBurnEfficiency(count_time, skipData.calories_burned);
                skipData.isStabilized = false;
                uploadEvent(UploadEventType.ICWUploadEventTypeUploadData, skipData.clone());
            } else if (opcode == 0xf6) {
                mode = (int) data.get("mode");
                param = (int) data.get("param");
                count_time = (int) data.get("count_time");
                time = (int) data.get("time");
                count = (int) data.get("count");
                avg_jump = (int) data.get("avg");
                fast_jump = (int) data.get("fast");
                freq_count = (int) data.get("freq_count");
                int hr = (int) data.get("hr");

                mac = (String) data.get("mac");
                // A 12-character MAC without separators is reformatted. Any other form is passed
                // through as received.
                if (mac != null && mac.length() == 12) {
                    mac = CommonUtils.formatMacAddress(mac);
                }
                if (skipData == null) skipData = new ICSkipData();
                if (lastBatteryNod == 0) lastBatteryNod = nodeId;
                skipData.nodeId = nodeId;
                skipData.nodeInfo = nodeInfo;
                skipData.nodeMac = mac;
                skipData.time = time;
                skipData.hr = hr;
                skipData.isStabilized = true;
                lastSkipTime = time;
                skipData.freq_count = freq_count;
                skipData.most_jump = 0;

                if (mode == 1) skipData.mode = ICConstant.ICSkipMode.ICSkipModeFreedom;
                else if (mode == 2) skipData.mode = ICConstant.ICSkipMode.ICSkipModeTiming;
                else if (mode == 3) skipData.mode = ICConstant.ICSkipMode.ICSkipModeCount;

                skipData.freqs = null;
                skipData.avg_freq = avg_jump;
                skipData.fastest_freq = fast_jump;
                skipData.elapsed_time = count_time;
                skipData.actual_time = count_time;
                skipData.skip_count = count;
                skipData.setting = param;

                skipData.calories_burned = calcCalories(count_time, self.userInfo.weight);
                skipData.fat_burn_efficiency = calcFatBurnEfficiency(count_time, skipData.calories_burned);
                uploadEvent(UploadEventType.ICWUploadEventTypeUploadData, skipData.clone());
                skipData = null; // reset

                // The result is acknowledged only for devices not on the manager's list. A
                // set-skip-mode request removes the device from that list.
                if (DeviceManagerState.getInstance().devices == null || !DeviceManagerState.getInstance().devices.contains(device)) {
                    sendNodeResult(nodeId, 1);
                }
            } else if (opcode == 0xff) {
                List<Map<String, Object>> nodes = (List<Map<String, Object>>) data.get("nodes");
                for (Map<String, Object> node : nodes) {
                    int nodeId3 = (int) node.get("nodeId");
                    if (!singleNodeMode && (nodeId3 == 0xffff || nodeId3 == 0)) {
                        nodeId3 = 1;
                    }
                    node.put("nodeId", nodeId3);
                    uploadEvent(UploadEventType.ICWUploadEventTypeConnected, node);
                }
            }
            else if (opcode == 0xf4) {
                if (!singleNodeMode && (nodeId == 0xffff || nodeId == 0)) {
                    nodeId = 1;
                }
                HashMap<String, Object> info = new HashMap();
                info.put("nodeId", nodeId);
                uploadEvent(UploadEventType.ICWUploadEventTypeDisConnected, info);
            } else if (opcode == 0xfa) {
                List<Map<String, Object>> infos = (List<Map<String, Object>>) data.get("nodeInfos");
                for (Map<String, Object> nodeInfos : infos) {
                    String nickname = (String) nodeInfos.get("nickname");
                    int headType = (int) nodeInfos.get("headType");
                    int clazz = (int) nodeInfos.get("class");
                    int grade = (int) nodeInfos.get("grade");
                    int student_no = (int) nodeInfos.get("student_no");
                    int nodeId5 = (int) nodeInfos.get("nodeId");
                    Map<String, Object> resultMap = new HashMap();
                    resultMap.put("type", 0xf9);
                    resultMap.put("nodeId", nodeId5);
                    resultMap.put("headType", headType);
                    resultMap.put("nickName", nickname);
                    resultMap.put("class", clazz);
                    resultMap.put("grade", grade);
                    resultMap.put("student_no", student_no);

                    uploadEvent(UploadEventType.ICWUploadEventTypeUploadData, resultMap);
                }
            } else if (opcode == 0xf9) {
                String nickname = (String) data.get("nickname");
                int headType = (int) data.get("headType");
                int clazz = (int) data.get("class");
                int grade = (int) data.get("grade");
                int student_no = (int) data.get("student_no");

                Map<String, Object> resultMap = new HashMap();
                resultMap.put("type", 0xf9);
                resultMap.put("nodeId", nodeId);
                resultMap.put("headType", headType);
                resultMap.put("nickName", nickname);
                resultMap.put("class", clazz);
                resultMap.put("grade", grade);
                resultMap.put("student_no", student_no);
                uploadEvent(UploadEventType.ICWUploadEventTypeUploadData, resultMap);

            } else if (opcode == 0xf1) {
                HashMap<String, Object> info = new HashMap();
                info.put("nodeId", nodeId);
                uploadEvent(UploadEventType.ICWUploadEventTypeConnected, info);
            } else if (opcode == 0xf7) {
                battery = (int) data.get("battery");
                // A battery of -1 marks a node state report instead of a battery level.
                if (battery == -1) {
                    HashMap<String, Object> state = new HashMap();
                    state.put("nodeId", nodeId);
                    state.put("state", (int) data.get("state"));
                    HashMap<String, Object> info = new HashMap();
                    info.put("type", 0x100001);
                    info.put("data", state);
                    uploadEvent(UploadEventType.ICWUploadEventTypeUploadData, info);
                    break;
                }
                HashMap<String, Object> info = new HashMap();
                // Battery level is reported under type 0xff2f.
                info.put("type", 0xff2f);
                info.put("nodeId", nodeId);
                info.put("battery", battery);
                uploadEvent(UploadEventType.ICWUploadEventTypeUploadData, info);
            } else if (opcode == 0xca) {
                int result = (int) data.get("state");
                // A 0xca reply with no pending bind for that node is ignored, and so are any later
                // entries in the same packet.
                if (!pendingSettings.containsKey(nodeId)) {
                    break;
                }
                int setting = pendingSettings.get(nodeId);
                pendingSettings.remove(nodeId);
                // A state of 1 means success. Any other value reports failure.
                publishSettingResult(setting, (result == 1) ? ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess : ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
            }
        }
        if (dataList.size() == 0) {
            IcLog.warn(this.self.device.macAddr, "decode failed");
        }
    }

    /**
     * Connected devices set bits 0x60 on the subtype and broadcast devices set 0xe0. For example,
     * subtype 3 gives 0x63 or 0xe3.
     */
    public final int getDeviceType() {
        if (self.deviceConfig.communicationType == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect) {
            return self.deviceConfig.deviceSubType | 0x60;
        }
        return self.deviceConfig.deviceSubType | 0xe0;
    }
}
