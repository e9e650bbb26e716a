/*
 * Runs one connected scale over BLE. After connecting it reads the standard 180A
 * device-information service when present, raises the MTU for subtype 12, and enables
 * notifications on FFB3 and then FFB2. Once notifications are on, it pushes the user profile and
 * user list. Outgoing commands are built as maps, encoded by the main ICBleProtocol into frame
 * lists and queued per characteristic, and sendNextWrite with onWriteComplete moves them one chunk
 * at a time. Incoming notifications are reassembled by the protocol objects, and
 * handleDecodedPacket dispatches them on the decoded cmd; each branch raises upload events or
 * settles setting callbacks waiting in pendingCallbacks. File sends (nickname bitmaps, power-on
 * images) run as a SendTask: a header goes through the queue, then the scale's replies drive
 * batches of raw frames on FFB4, and every packet draws on the shared packageIndex counter, which
 * wraps from 255 to 0.
 */
package device.scale;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import app.print.support.BitmapHelper;
import app.print.support.CommonUtils;
import app.print.support.Crc16;
import app.print.support.DitherEncoder;
import app.print.support.IcLog;
import app.print.support.RepeatTimer;
import app.print.support.WeightCalculator;
import device.base.DeviceWorker;
import app.ble.BleConstants;
import app.ble.BleCharacteristic;
import app.ble.BleConnection;
import app.ble.CharacteristicProperties;
import app.event.SettingCodes;
import app.event.UploadEvents;
import device.measure.MeasureStepEvent;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData;
import cn.galvilio.icdevicemanager.model.data.ICScaleSoundSettingData;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.data.ICWeightHistoryData;
import cn.galvilio.icdevicemanager.model.data.ICWifiInfoData;
import cn.galvilio.icdevicemanager.model.device.ICScaleDeviceInfo;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICSendDataType;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICSettingCallBackCode;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICWeightUnit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * The inherited members used here without being declared in this class (self, deviceConfig,
 * userInfo, userInfoList, updatesPaused, online, writeValue, readValue, setNotify, uploadEvent,
 * publishSettingResult and the discovery calls) come from DeviceWorker. The BLE layer reports back
 * through the overridden on* callbacks below.
 */
public class ScaleBleDevice extends DeviceWorker {
    /**
     * Characteristic UUIDs of the 180A service, collected in onCharacteristicsDiscovered and read
     * one per onDataRead. serviceIndex is the position of the next one to read, so it equals the
     * list size once every read has been issued.
     */
    public ArrayList<String> serviceUuids;
    public int serviceIndex;
    public boolean notifyReady;
    /**
     * Set true when FFB3 notifications are enabled and cleared by disconnect. While false,
     * onDataWritten ignores completions, user-info changes are not pushed and
     * handleUnsupportedSetting fails every request.
     */
    public boolean ready;
    /**
     * Holds the setting id of a cancel request while it waits for the scale's fileType 255 reply.
     * A nonzero value lets sendNextWrite pass its task gate so the cancel header can be written.
     * It goes back to 0 when a task ends or is cancelled.
     */
    public int cancelIndex;
    public boolean calibrating;
    /**
     * Copied into each finished measurement (cmd 0xA3/0xA7). In this class it is only ever set to
     * 0, in onReady.
     */
    public double temperature;
    /**
     * Set from the capability packet. When true, sendWifiConfig uses command 185 and accepts every
     * mode; when false, it uses 181 and sends nothing for scan modes.
     */
    public boolean supportsWifi;
    /**
     * When true, nicknames are cut to 12 encoded bytes before sending. For device type 44, this
     * flag without supportsNickNameImg selects the text variants of the user-info and user-list
     * commands (192/193).
     */
    public boolean supportsNickName;
    public boolean supportsNickNameImg;
    /**
     * Decoder context passed to every decodeData call. It is replaced by the whole capability map
     * when cmd 0xA1/0xAA arrives, and gains the support_upload_bodyfat key there.
     */
    public Map eventData;
    /**
     * Payloads bound for FFB5. Only the head payload is written, chunk by chunk, and
     * notifyQueueIndex is the next chunk inside it.
     */
    public ArrayList<Payload> notifyQueue;
    public boolean supportsBodyfatUpload;
    /**
     * Index of the next chunk inside the head of notifyQueue. It is reset to 0 when that queue was
     * empty before an add, and again after each payload finishes.
     */
    public Integer notifyQueueIndex;
    /**
     * Second decoder with its own reassembly state. Bytes from FFB3 are fed to both decoders, and
     * a complete packet from this one takes priority in onDataRead and handleDecodedPacket.
     */
    public ICBleProtocol historyProtocol;
    /**
     * Package index of the last finished measurement accepted while the previous weight was
     * stabilized, so a resent result with the same index is dropped. It is -1 after onReady and
     * after every live-weight packet.
     */
    public int lastMeasureIndex;
    /**
     * True until the device-info upload has happened once. It works together with needDeviceInfo,
     * which must be false for that upload to occur.
     */
    public boolean deviceInfoPending;
    /**
     * Cleared only when the 180A service is found. The capability handler uploads deviceInfo only
     * after that, so scales without 180A never get the device-info event.
     */
    public boolean needDeviceInfo;
    /**
     * Scale timestamp of the last history record uploaded. A record with the same time is
     * acknowledged again but not uploaded twice. It is -1 after onReady.
     */
    public int lastHistoryTime;
    /**
     * Makes the Connected event fire once per onReady, even though the capability packet can
     * arrive more than once.
     */
    public boolean connectReported;
    /**
     * Value of protocol_ver2 from the capability packet, or -1 before one arrives. For device type
     * 40 it picks between commands 186/177 and 187/178; while it is -1, deviceConfig.protocolVer
     * decides instead.
     */
    public int protocolVersion = -1;
    /**
     * True when the FFB0 service has an FFB5 characteristic. Then user info and the user list are
     * queued for FFB5 instead of FFB1.
     */
    public boolean useNotifyCharacteristic;
    /**
     * Set when FFB2 notifications are confirmed. syncUserInfo does nothing until then.
     */
    public boolean notifyEnabled;
    /**
     * Created once FFB3 notifications are on; its tick releases the connection. The capability
     * packet (cmd 0xA1/0xAA) and close stop it, so a scale that never sends capabilities is
     * dropped.
     */
    public RepeatTimer timeoutTimer;
    /**
     * Raw data frames of the current batch. sendNextDataFrame removes and writes them head first,
     * one per FFB4 write completion.
     */
    public List<byte[]> pendingFrames;
    /**
     * Last non-1 live state reported from cmd 0xA2, used so each of states 2, 3 and 4 fires its
     * step once. It is -1 after onReady and 0 after a finished measurement.
     */
    public int lastStableState;
    /**
     * Number given to the next raw frame inside a batch. sendNextChunk resets it to 0.
     */
    public int frameIndex;
    public ICBleProtocol protocol;
    public ArrayList<Payload> writeQueue;
    /**
     * Starts true in onReady and is cleared in onCharacteristicsDiscovered when FFB1 passes the
     * write-without-response property test. It selects which path sendNextWrite takes.
     */
    public boolean writeWithResponse;
    /**
     * True while a queued write has been handed to writeValue and its completion has not yet been
     * handled. While it is set, no further queued write starts and a new file task waits.
     */
    public boolean writeInFlight;
    /**
     * Maps reply keys to the setting ids waiting on them. The keys are "EVE_ID:" plus a package
     * index or setting id, or fixed Wi-Fi keys. Entries are only read here, never removed.
     */
    public HashMap<String, Integer> pendingCallbacks;
    /**
     * Set true after a finished measurement. The next live-weight packet then discards
     * currentWeight and starts a fresh object, and it clears the flag.
     */
    public boolean measuring;
    /**
     * Unit last seen or chosen. Every decoded packet's unit is compared against it; a change is
     * uploaded as a type 1 event.
     */
    public ICConstant.ICWeightUnit weightUnit;
    public ICWeightData currentWeight;
    /**
     * Rolling packet counter shared by every outgoing command. Each sender writes the current
     * value into its map and then increments it, wrapping from 255 to 0.
     */
    public int packageIndex;
    public Integer writeQueueIndex;
    /**
     * Starts empty in onReady, is filled by the 180A reads and the capability packet, and its
     * flags steer user sync, impedance handling and height-unit sending.
     */
    public ICScaleDeviceInfo deviceInfo;
    /**
     * The file transfer in progress, or null. A new send request is refused while it is non-null.
     * It is cleared by the final result, the cancel reply or an invalid frame length.
     */
    public SendTask currentTask;

    /**
     * State of one file transfer from header to final result. The constructor arguments of
     * startFileSend are stored here and passed to sendFileHeader, and the scale's 0xAD replies
     * fill in the frame plan.
     */
    public class SendTask {
        public byte[] data;
        /**
         * Index in frames of the first frame of the next batch. It is moved back by chunkLength
         * when the scale asks for a batch to be resent.
         */
        public int frameCursor;
        /**
         * data cut into pieces of maxFrameLength - 1 bytes, built when the scale accepts the
         * header.
         */
        public List<byte[]> frames;
        /**
         * Holds the setting id of the request. The final 0xAD reply builds its "EVE_ID:" key from
         * this value to find the waiting callback.
         */
        public int packageIndex;
        /**
         * File type written into the header: 1 for a nickname image, 2 for a power-on image.
         */
        public int eventIndex;
        /**
         * Holds the user id from the request. It ends up under the header's userId key.
         */
        public int sendFlags;
        /**
         * Frame count per batch, taken from the scale's totalFrame value. sendNextChunk sends at
         * most this many frames before waiting for the next 0xAD reply.
         */
        public int totalFrames;
        public int maxFrameLength;
        /**
         * Number of frames in the batch just sent, kept so a resend request can move frameCursor
         * back by exactly that much.
         */
        public int chunkLength;
        /**
         * Holds the nickname checksum passed in (0 for images). It ends up under the header's
         * nickNameCS key.
         */
        public int userId;
        /**
         * Sum of the data bytes from checksum16, sent in the header as cs.
         */
        public int nickNameChecksum;
        /**
         * Set once the header has been queued. While set, and no cancel is pending, sendNextWrite
         * holds back other queued writes.
         */
        public boolean done;
    }

    /**
     * Adds the bytes as unsigned values and keeps the low 16 bits. For example, {0xFF, 0x02} gives
     * 255 + 2 = 257 = 0x0101. An empty array gives 0.
     */
    public final int checksum16(byte[] bytes) {
        int sum = 0;
        for (byte b : bytes) {
            sum += b & 0xFF;
        }
        return sum & 0xFFFF;
    }

    /**
     * Returns the CRC16 of the nickname's bytes in the platform default charset (UTF-8 on
     * Android), or 0 for null or empty. The same value goes in nickNameCS fields, so the scale can
     * compare names without a full transfer.
     */
    public final int nickNameHash(String nickName) {
        if (nickName != null && nickName.length() != 0) {
            return Crc16.crc16(nickName.getBytes());
        }
        return 0;
    }

    /**
     * Pushes the main user and then the user list. It is reached both when FFB2 notifications come
     * on and after every capability packet, so the same data can go out more than once per
     * connection.
     */
    public final void syncUserInfo() {
        if (!notifyEnabled) {
            IcLog.info(device.macAddr, "wait notify enable");
            return;
        }

        // updatesPaused is set in onReady for subtype 12, which also blanks the user data, so such
        // scales receive no automatic profile push.
        if (updatesPaused) {
            IcLog.info(device.macAddr, "no auto update");
            return;
        }

        ICUserInfo userInfo = this.self.userInfo;
        sendUserInfo(userInfo.weightUnit, userInfo.lang);

        // isSupportUserInfo comes from the capability packet, so the list is only sent once the
        // scale has reported that it keeps user records.
        if (deviceInfo.isSupportUserInfo) {
            List<ICUserInfo> userInfoList = this.userInfoList;
            if (userInfoList != null && userInfoList.size() > 0) {
                sendUserList();
            }
        }
    }


    /**
     * Queues the header for the current task at most once. done is set only after sendFileHeader
     * returns: the header's own enqueue runs sendNextWrite while done is still false, so the
     * header is not blocked by the gate that later holds back other writes.
     */
    public final void startPendingTask() {
        SendTask task = getCurrentTask();
        if (task == null) return;
        if (task.done) return;

        // Routing of the stored values: fileType takes eventIndex (1 or 2), both sizes take the
        // data length, cs takes the byte sum, the userId key receives sendFlags (the user id) and
        // nickNameCS receives userId (the nickname checksum or 0).
        sendFileHeader(task.eventIndex, 0, task.data.length, task.data.length, task.nickNameChecksum, task.sendFlags, task.userId);
        task.done = true;
    }

    /**
     * Builds the Wi-Fi credentials packet and queues it on FFB1. The mode enum goes over the air
     * as its ordinal.
     */
    public final void sendWifiConfig(String ssid, String password, int method, ICConstant.ICConfigWifiMode mode) {
        HashMap data = new HashMap();
        data.put("device_type", this.getDeviceType());
        data.put("ssid", ssid);
        data.put("password", password);
        data.put("method", method);
        data.put("mode", mode.ordinal());
        data.put("package_index", this.packageIndex);
        data.put("unit", this.self.userInfo.weightUnit.getValue());
        // Each sender takes the counter value first and then advances it, wrapping from 255 to 0.
        // This keeps every packet index within one byte.
        ++this.packageIndex;
        if (this.packageIndex > 255) {
            this.packageIndex = 0;
        }

        // Command 185 serves scales that report Wi-Fi or Wi-Fi-scan support. Others use 181 and
        // only take the default mode; any scan mode returns without queuing anything.
        int cmd = 181;
        if (this.supportsWifi) {
            cmd = 185;
        } else if (mode != ICConstant.ICConfigWifiMode.ICConfigWifiModeDefault) {
            return;
        }

        List result = this.protocol.encodeData(data, cmd);
        if (result != null && result.size() > 0) {
            this.enqueueFrames(result, "0000FFB1-0000-1000-8000-00805F9B34FB");
        }
    }
    public final SendTask getCurrentTask() {
        return currentTask;
    }

    /**
     * Combines the configured subtype with a communication flag bit. For example, connected
     * subtype 11 gives 0x20 | 11 = 43, 12 gives 44 and 8 gives 40, which are the device types
     * tested when commands are chosen. Broadcast scales get the 0xA0 bits instead.
     */
    public final int getDeviceType() {
        BleConnection config = this.self.deviceConfig;
        if (config.communicationType == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect) {
            return config.deviceSubType | 0x20;
        }
        return config.deviceSubType | 0xa0;
    }
    @Override
    public void close() {
        // Stop the timeout timer if it is still running
        if (this.timeoutTimer != null) {
            this.timeoutTimer.stop();
            this.timeoutTimer = null;
        }
        super.close();
    }
    @Override
    public void onReady() {
        this.supportsNickName = false;
        this.supportsNickNameImg = false;
        this.cancelIndex = 0;
        this.supportsWifi = false;
        this.protocolVersion = -1;
        this.notifyEnabled = false;
        this.lastHistoryTime = -1;
        this.lastMeasureIndex = -1;
        this.ready = false;
        this.notifyReady = false;
        this.measuring = false;
        this.connectReported = false;
        this.supportsBodyfatUpload = false;
        this.calibrating = false;
        this.temperature = 0;
        // Writes default to with-response until characteristic discovery shows FFB1 passing the
        // write-without-response test.
        this.writeWithResponse = true;
        this.needDeviceInfo = true;
        this.deviceInfoPending = true;
        this.writeInFlight = false;
        this.writeQueue = new ArrayList();
        this.writeQueueIndex = 0;
        this.notifyQueue = new ArrayList();
        this.notifyQueueIndex = 0;
        this.packageIndex = 0;
        this.lastStableState = -1;
        this.pendingFrames = new ArrayList();
        this.frameIndex = 0;
        this.useNotifyCharacteristic = false;
        this.weightUnit = this.self.userInfo.weightUnit;
        this.pendingCallbacks = new HashMap();
        this.serviceUuids = new ArrayList();
        this.serviceIndex = 0;
        this.deviceInfo = new ICScaleDeviceInfo();
        this.deviceInfo.isSettingUpdateUsers = true;


        // Subtype 12 scales get blank user info and an empty user list, and automatic updates are
        // paused, so syncUserInfo sends nothing for them.
        if (this.self.deviceConfig.deviceSubType == 12) {
            this.updatesPaused = true;
            this.self.userInfo = new ICUserInfo();
            this.self.userInfoList = new ArrayList<>();
        }


        this.online = false;

        // Subtype 12 uses the V2 protocol for both the command decoder and the history decoder;
        // every other subtype uses the general protocol.
        if (this.self.deviceConfig.deviceSubType != 12) {
            this.protocol = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerWeightGeneral);
            this.historyProtocol = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerWeightGeneral);
        } else {
            this.protocol = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerWeightGeneralV2);
            this.historyProtocol = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerWeightGeneralV2);
        }

        // Starts the chain that continues in onConnectChanged: service discovery, device-info
        // reads, optional MTU change, FFB0 characteristics, then the two notify enables.
        this.connect();
    }

    /**
     * Queues a generic command (encoded as 0xBD) on FFB1 and returns the package index written
     * into it. handleUnsupportedSetting uses that index to match a 0xA0 reply for command 7.
     */
    public final int sendCommand(int cmd, Object param) {
        int currentIndex = this.packageIndex;

        HashMap command = new HashMap();
        command.put("device_type", this.getDeviceType());
        command.put("cmd", cmd);
        // Command 0x0A is the only one that gets an explicit len of 1.
        if (cmd == 0x0A) {
            command.put("len", 1);
        }

        // A null parameter is sent as an empty string rather than being left out of the map.
        command.put("param", param != null ? param : "");
        command.put("package_index", currentIndex);
        command.put("unit", this.self.userInfo.weightUnit.getValue());
        this.packageIndex++;
        if (this.packageIndex > 255) {
            this.packageIndex = 0;
        }

        List result = this.protocol.encodeData(command, 0xBD);
        this.enqueueFrames(result, "0000FFB1-0000-1000-8000-00805F9B34FB");
        return currentIndex;
    }

    /**
     * Queues a file header (encoded as 0xBC) on FFB1. A cancel is sent the same way with fileType
     * 255 and all other values 0. The value returned is the counter after incrementing, which is
     * the index the next packet will use, not the one in this header.
     */
    public final int sendFileHeader(int eventIndex, int fileDataType, int fileSize, int originFileSize, int checksum, int sendFlags, int userId) {
        int deviceType = this.getDeviceType();

        Map configMap = new HashMap();
        configMap.put("package_index", this.packageIndex);
        configMap.put("unit", this.self.userInfo.weightUnit.getValue());
        configMap.put("device_type", deviceType);

        configMap.put("fileType", eventIndex);

        configMap.put("fileDataType", fileDataType);
        configMap.put("fileSize", fileSize);
        configMap.put("originFileSize", originFileSize);
        configMap.put("cs", checksum);
        // The value passed as sendFlags is stored under userId, and the one passed as userId under
        // nickNameCS. startPendingTask passes its fields in that order, so the user id and
        // checksum land under these keys.
        configMap.put("userId", sendFlags);
        configMap.put("nickNameCS", userId);

        this.packageIndex++;
        if (this.packageIndex > 255) {
            this.packageIndex = 0;
        }

        List encodedData = this.protocol.encodeData(configMap, 0xBC);

        if (encodedData != null && encodedData.size() > 0) {
            this.enqueueFrames(encodedData, "0000FFB1-0000-1000-8000-00805F9B34FB");
        }

        return this.packageIndex;
    }

    /**
     * Takes the head of pendingFrames, encodes it as a hex string with its batch frame number
     * under packet type 65440 (0xFFA0), and writes the first encoded frame raw to FFB4. The FFB4
     * write completion in onDataWritten calls this again, so one batch goes out as a chain; an
     * empty list ends it.
     */
    public final void sendNextDataFrame() {
        if (this.pendingFrames != null && this.pendingFrames.size() != 0) {
            byte[] frameData = this.pendingFrames.get(0);
            this.pendingFrames.remove(0);
            HashMap frameInfo = new HashMap();
            String hexData = CommonUtils.toHexString(frameData);
            frameInfo.put("data", hexData.replace(" ", ""));
            frameInfo.put("frame_index", this.frameIndex);
            ++this.frameIndex;
            List encodedData = this.protocol.encodeData(frameInfo, 65440);
            frameData = (byte[]) encodedData.get(0);
            this.writeRawFrame(frameData);
        }
    }

    /**
     * Copies the next batch of frames into pendingFrames and starts the FFB4 chain. For example,
     * with 25 frames, totalFrames 10 and frameCursor 20, the end index 30 is capped at 25, so 5
     * frames are sent, chunkLength becomes 5 and the cursor moves to 25.
     */
    public final void sendNextChunk() {
        SendTask task = this.getCurrentTask();

        int nextIndex = task.frameCursor + task.totalFrames;
        if (nextIndex > task.frames.size()) {
            nextIndex = task.frames.size();
        }

        this.pendingFrames.clear();
        for (int i = task.frameCursor; i < nextIndex; ++i) {
            byte[] chunk = task.frames.get(i);
            this.pendingFrames.add(chunk);
        }

        // Stores the batch length in chunkLength and advances the cursor by the same amount in one
        // step. Resend requests rely on chunkLength to step back.
        task.frameCursor += task.chunkLength = nextIndex - task.frameCursor;
        // Frame numbers start again at 0 in every batch.
        this.frameIndex = 0;
        this.sendNextDataFrame();
    }

    /**
     * Acknowledges a packet from the scale by its package index with packet type 176 (0xB0); state
     * 0 means success and 1 means failure. Weight, history and capability packets are all answered
     * through here.
     */
    public final void sendWeightReply(int packageIndex, boolean success) {
        HashMap reply = new HashMap();

        reply.put("reply_package_index", packageIndex);
        reply.put("state", success ? 0 : 1);
        reply.put("package_index", this.packageIndex);
        reply.put("unit", this.self.userInfo.weightUnit.getValue());
        ++this.packageIndex;
        if (this.packageIndex > 255) {
            this.packageIndex = 0;
        }

        List replyData = this.protocol.encodeData(reply, 176);
        if (replyData != null && replyData.size() > 0) {
            this.enqueueFrames(replyData, "0000FFB1-0000-1000-8000-00805F9B34FB");
        }
    }

    /**
     * Sends the server address. Device type 43 (connected subtype 11) gets a package index and
     * unit and uses command 183. Other types use 181 without an index, and the counter is not
     * advanced for them.
     */
    public final void sendServerUrl(String url) {
        int deviceType = this.getDeviceType();
        HashMap command = new HashMap();
        command.put("device_type", deviceType);
        command.put("url", url);

        int cmd = 181;
        if (deviceType == 43) {
            command.put("package_index", this.packageIndex);
            command.put("unit", this.self.userInfo.weightUnit.getValue());
            ++this.packageIndex;
            if (this.packageIndex > 255) {
                this.packageIndex = 0;
            }

            cmd = 183;
        }

        List result = this.protocol.encodeData(command, cmd);
        if (result != null && result.size() > 0) {
            this.enqueueFrames(result, "0000FFB1-0000-1000-8000-00805F9B34FB");
        }
    }

    /**
     * Sends language, volume and the two on/off switches as 0/1 with command 183, without checking
     * the encoder result for null.
     */
    public final void sendSoundSetting(ICScaleSoundSettingData soundSetting) {
        HashMap config = new HashMap();
        config.put("device_type", this.getDeviceType());
        config.put("language_code", soundSetting.soundLanguageCode);
        config.put("volume", soundSetting.soundVolume);
        config.put("broadcast_enable", soundSetting.soundBroadcastOn ? 1 : 0);
        config.put("effects_enable", soundSetting.soundEffectsOn ? 1 : 0);
        config.put("package_index", this.packageIndex);
        config.put("unit", this.self.userInfo.weightUnit.getValue());
        ++this.packageIndex;
        if (this.packageIndex > 255) {
            this.packageIndex = 0;
        }

        List result = this.protocol.encodeData(config, 183);
        this.enqueueFrames(result, "0000FFB1-0000-1000-8000-00805F9B34FB");
    }

    /**
     * Appends a payload to the queue named by its characteristic and, if appropriate, starts
     * writing. A null or chunkless payload, or a name other than FFB1 or FFB5, is logged and
     * dropped.
     */
    public final void enqueueWrite(Payload payload) {
        if (payload != null && payload.chunks.size() != 0) {
            boolean writeQueueWasEmpty = this.writeQueue.size() == 0;
            boolean notifyQueueWasEmpty = this.notifyQueue.size() == 0;
            // shouldStart is true when either queue was empty before this add. When both already
            // held data, a write is assumed to be under way, and onWriteComplete will move on to
            // the next payload.
            boolean shouldStart = writeQueueWasEmpty || notifyQueueWasEmpty;
            boolean hasData = false;
            if ("0000FFB1-0000-1000-8000-00805F9B34FB".equalsIgnoreCase(payload.name)) {
                this.writeQueue.add(payload);
                hasData = true;
            } else if ("0000FFB5-0000-1000-8000-00805F9B34FB".equalsIgnoreCase(payload.name)) {
                this.notifyQueue.add(payload);
                hasData = true;
            }
            if (!hasData) {
                IcLog.warn(this.device.macAddr, "write data is not right character");
                return;
            }
            // A queue that was empty restarts at chunk 0. Without this, a stale index left from an
            // earlier payload would point into the new one.
            if (writeQueueWasEmpty) {
                this.writeQueueIndex = 0;
            }

            if (notifyQueueWasEmpty) {
                this.notifyQueueIndex = 0;
            }

            this.sendNextWrite(shouldStart);
        } else {
            IcLog.warn(this.device.macAddr, "write data is empty");
        }
    }

    /**
     * Wraps an encoded frame list as a payload addressed to the given characteristic and hands it
     * to enqueueWrite.
     */
    public final void enqueueFrames(List<byte[]> frames, String name) {
        Payload payload = new Payload();
        payload.status = 0;
        payload.chunks = frames;
        payload.name = name;

        this.enqueueWrite(payload);
    }

    /**
     * Starts the next queued chunk if nothing blocks it. The FFB1 queue is served before the FFB5
     * queue, and only the head payload of the chosen queue is written from.
     */
    public final void sendNextWrite(boolean shouldStart) {
        SendTask task = this.currentTask;
        // While a file task has queued its header and no cancel is pending, ordinary writes wait.
        // The task's final or cancel reply clears currentTask and calls sendNextWrite(true) to
        // release them.
        if (task != null && task.done && this.cancelIndex == 0) {
            return;
        }

        List<ArrayList<Payload>> queues = new ArrayList();
        queues.add(this.writeQueue);
        queues.add(this.notifyQueue);
        List<Integer> indices = new ArrayList();
        indices.add(this.writeQueueIndex);
        indices.add(this.notifyQueueIndex);

        ArrayList<Payload> activeQueue = null;
        Integer currentIndex = null;

        int queueIndex;
        // The first non-empty queue wins, so FFB5 data is written only when the FFB1 queue is
        // empty.
        for (queueIndex = 0; queueIndex < queues.size(); ++queueIndex) {
            if (((ArrayList) queues.get(queueIndex)).size() > 0) {
                activeQueue = (ArrayList) queues.get(queueIndex);
                currentIndex = indices.get(queueIndex);
            }

            if (activeQueue != null) {
                break;
            }
        }

        // With both queues empty, the pending file header, if any, gets its turn. This is how a
        // task created while writes were in flight eventually starts.
        if (activeQueue == null || currentIndex == null) {
            this.startPendingTask();
            return;
        }

        boolean withResponse = this.writeWithResponse;
        // With-response writes start only when shouldStart is true and nothing is in flight.
        // Without-response mode ignores shouldStart and writes whenever nothing is in flight.
        if (!withResponse || this.writeInFlight || !shouldStart) {
            if (!withResponse && !this.writeInFlight) {
                this.writeInFlight = true;
                Payload item = activeQueue.get(0);
                // In without-response mode the chunk goes to FFB1 whatever characteristic the
                // payload names.
                this.writeValue(item.chunks.get(currentIndex), "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB1-0000-1000-8000-00805F9B34FB", BleConstants.WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
            }
            return;
        }
        Payload item = activeQueue.get(0);
        List chunks = item.chunks;
        this.writeInFlight = true;
        int chunkIndex = currentIndex;
        // In with-response mode the chunk goes to the characteristic named by the payload, either
        // FFB1 or FFB5.
        this.writeValue((byte[]) chunks.get(chunkIndex), "0000FFB0-0000-1000-8000-00805F9B34FB", item.name, BleConstants.WriteType.ICBlePWriteDataTypeWriteWithResponse);
    }

    /**
     * Sends the main user's profile, clock and feature switches, then the height unit. It returns
     * the package index used, so a caller can match the scale's 0xA0 reply. The command id depends
     * on device type and reported protocol features.
     */
    public final int sendUserInfo(ICConstant.ICWeightUnit weightUnit, int language) {
        int epochSeconds = (int) (System.currentTimeMillis() / 1000L);
        TimeZone tz = TimeZone.getDefault();
        // getRawOffset excludes daylight saving, so this is the standard offset. For example,
        // UTC+8 gives 28800 seconds.
        int utcOffsetSeconds = tz.getRawOffset() / 1000;

        int currentIndex = this.packageIndex;
        Map configData = new HashMap();
        configData.put("package_index", currentIndex);
        configData.put("unit", weightUnit.getValue());
        ++this.packageIndex;
        if (this.packageIndex > 255) {
            this.packageIndex = 0;
        }

        String displayName = this.self.userInfo.nickName;
        // Only scales that report nickname support get names cut to 12 encoded bytes; others
        // receive the full name.
        if (this.supportsNickName) {
            displayName = this.truncateNickName(displayName);
        }

        configData.put("time", epochSeconds);
        configData.put("utc_offset", utcOffsetSeconds);
        configData.put("user_index", this.self.userInfo.userIndex);
        configData.put("height", this.self.userInfo.height);
        configData.put("weight", this.self.userInfo.weight);
        configData.put("nickname", displayName);
        // The name is written under both spellings, nickname and nickName; both are kept in the
        // map.
        configData.put("nickName", displayName);
        configData.put("nickNameCS", this.nickNameHash(this.userInfo.nickName));
        configData.put("headIndex", this.self.userInfo.headType);
        configData.put("headSeq", this.self.userInfo.headTypeSequence);
        configData.put("peopleType", this.self.userInfo.peopleType.ordinal());
        configData.put("target_weight", this.self.userInfo.targetWeight);
        configData.put("start_weight", this.self.userInfo.startWeight);
        // The scale gets 1 when the sex enum's ordinal is 1 and 0 for every other value.
        configData.put("sex", this.self.userInfo.sex.ordinal() == 1 ? 1 : 0);
        configData.put("age", this.self.userInfo.age);
        configData.put("userId", this.self.userInfo.userId);
        configData.put("fun_open_imp", this.self.userInfo.enableMeasureImpendence ? 1 : 0);
        configData.put("fun_open_banlance", this.self.userInfo.enableMeasureBalance ? 1 : 0);
        configData.put("fun_open_hr", this.self.userInfo.enableMeasureHr ? 1 : 0);
        configData.put("fun_open_gravity", this.self.userInfo.enableMeasureGravity ? 1 : 0);
        configData.put("fun_open_baby_mode", this.self.userInfo.enableBabyMode ? 1 : 0);
        configData.put("lang", language);

        int deviceType = this.getDeviceType();

        int commandId;
        if (deviceType != 43) {
            // Type 40 uses 186 when the reported protocol version (or the configured one, while
            // none is reported) is 1, else 177. Type 44 uses 192 for text nicknames without image
            // support, else 190. Type 43 is handled below with 184; everything else uses 177.
            commandId = deviceType == 40 ? (this.protocolVersion != -1 ? (this.protocolVersion == 1 ? 186 : 177) : (this.self.deviceConfig.protocolVer == 1 ? 186 : 177)) : (deviceType == 44 ? (this.supportsNickName && !this.supportsNickNameImg ? 192 : 190) : 177);
        } else {
            commandId = 184;
        }

        List userInfoFrames = this.protocol.encodeData(configData, commandId);
        if (userInfoFrames != null && userInfoFrames.size() > 0) {
            // Scales with an FFB5 characteristic take profile data there; the rest use FFB1.
            if (this.useNotifyCharacteristic) {
                this.enqueueFrames(userInfoFrames, "0000FFB5-0000-1000-8000-00805F9B34FB");
            } else {
                this.enqueueFrames(userInfoFrames, "0000FFB1-0000-1000-8000-00805F9B34FB");
            }
        }
        // Queued after the profile so it follows it over the air. It only sends something when the
        // scale lists the height-unit function.
        this.sendHeightUnit();
        return currentIndex;
    }

    /**
     * Sends the ruler unit (command 182, type 1) only if the capability packet listed height-unit
     * support. Before that packet, supportFuns is unset and nothing is sent.
     */
    public final void sendHeightUnit() {
        List supportFunctions = this.deviceInfo.supportFuns;
        if (supportFunctions != null && supportFunctions.contains(ICConstant.ICDeviceFunction.ICDeviceFunctionSupportHeightUnit)) {
            HashMap rulerUnitData = new HashMap();
            rulerUnitData.put("type", 1);
            rulerUnitData.put("unit_height", this.self.userInfo.rulerUnit.getValue());
            rulerUnitData.put("device_type", this.getDeviceType());
            rulerUnitData.put("package_index", this.packageIndex);
            rulerUnitData.put("unit", this.self.userInfo.weightUnit.getValue());
            ++this.packageIndex;
            if (this.packageIndex > 255) {
                this.packageIndex = 0;
            }

            int command = 182;
            List encodeData = this.protocol.encodeData(rulerUnitData, command);
            if (encodeData != null && encodeData.size() > 0) {
                this.enqueueFrames(encodeData, "0000FFB1-0000-1000-8000-00805F9B34FB");
            }

        }
    }


    /**
     * Sends every user in userInfoList as one packet, each entry using the same field set as
     * sendUserInfo but without clock or language.
     */
    public final void sendUserList() {
        List<ICUserInfo> userList = this.userInfoList;
        ArrayList userMaps = new ArrayList();
        Iterator iterator = userList.iterator();

        int tmp;
        while (iterator.hasNext()) {
            ICUserInfo user = (ICUserInfo) iterator.next();
            String displayName = user.nickName;
            if (this.supportsNickName) {
                displayName = this.truncateNickName(displayName);
            }

            HashMap userInfo = new HashMap();
            userInfo.put("user_index", user.userIndex);
            userInfo.put("userId", user.userId);
            userInfo.put("height", user.height);
            userInfo.put("weight", user.weight);
            userInfo.put("nickname", displayName);
            userInfo.put("nickName", displayName);
            userInfo.put("peopleType", user.peopleType.ordinal());
            userInfo.put("target_weight", user.targetWeight);
            userInfo.put("start_weight", user.startWeight);
            userInfo.put("nickNameCS", this.nickNameHash(user.nickName));
            userInfo.put("headIndex", user.headType);
            userInfo.put("headSeq", user.headTypeSequence);

            tmp = user.sex.ordinal() == 1 ? 1 : 0;
            userInfo.put("sex", tmp);
            userInfo.put("age", user.age);
            userInfo.put("fun_open_imp", user.enableMeasureImpendence ? 1 : 0);
            userInfo.put("fun_open_banlance", user.enableMeasureBalance ? 1 : 0);
            userInfo.put("fun_open_hr", user.enableMeasureHr ? 1 : 0);
            userInfo.put("fun_open_gravity", user.enableMeasureGravity ? 1 : 0);
            userInfo.put("fun_open_baby_mode", user.enableBabyMode ? 1 : 0);

            userMaps.add(userInfo);
        }

        int deviceType = this.getDeviceType();

        HashMap listMap = new HashMap();
        listMap.put("users", userMaps);
        // The list packet always declares protocol_ver 0, whatever protocolVersion the scale
        // reported.
        listMap.put("protocol_ver", 0);
        listMap.put("package_index", this.packageIndex);
        listMap.put("unit", this.self.userInfo.weightUnit.getValue());

        ++this.packageIndex;
        if (this.packageIndex > 255) {
            this.packageIndex = 0;
        }

        // The default is 178, and device type 43 uses 180. Type 40 picks 187 or 178 from the
        // reported (or configured) protocol version. Type 44 picks 193 for text nicknames without
        // image support, else 191.
        tmp = 178;
        if (deviceType == 43) {
            tmp = 180;
        }

        if (deviceType == 40) {
            if (this.protocolVersion != -1) {
                tmp = this.protocolVersion == 1 ? 187 : 178;
            } else {
                tmp = this.self.deviceConfig.protocolVer == 1 ? 187 : 178;
            }
        } else if (deviceType == 44) {
            tmp = this.supportsNickName && !this.supportsNickNameImg ? 193 : 191;
        }

        List encodeData = this.protocol.encodeData(listMap, tmp);
        if (encodeData != null && encodeData.size() > 0) {
            if (this.useNotifyCharacteristic) {
                this.enqueueFrames(encodeData, "0000FFB5-0000-1000-8000-00805F9B34FB");
            } else {
                this.enqueueFrames(encodeData, "0000FFB1-0000-1000-8000-00805F9B34FB");
            }
        }
    }

    /**
     * Handles completion of a queued write on FFB1 or FFB5; completions for other characteristics
     * are ignored. A failed chunk is resent, and a successful one advances the queue index and
     * starts the next write.
     */
    public final void onWriteComplete(boolean success, String uuid) {
        ArrayList target;
        Integer targetIndex;

        if ("0000FFB1-0000-1000-8000-00805F9B34FB".equalsIgnoreCase(uuid)) {
            target = this.writeQueue;
            targetIndex = this.writeQueueIndex;
        } else if ("0000FFB5-0000-1000-8000-00805F9B34FB".equalsIgnoreCase(uuid)) {
            target = this.notifyQueue;
            targetIndex = this.notifyQueueIndex;
        } else {
            target = null;
            targetIndex = null;
        }

        if (target == null) {
            return;
        }

        // A failed chunk is written again with response from the same index, so the queue does not
        // move until that chunk succeeds.
        if (!success) {
            this.writeInFlight = false;
            Payload payload = (Payload) target.get(0);
            // This write is resend the last failed package
            this.writeValue(payload.chunks.get(targetIndex), "0000FFB0-0000-1000-8000-00805F9B34FB", payload.name, BleConstants.WriteType.ICBlePWriteDataTypeWriteWithResponse);
            this.writeInFlight = true;
        } else {
            // For example, with a head payload of 3 chunks and the index at 2, the index becomes
            // 3, which equals the size. The payload is removed and the index resets to 0 for the
            // next payload.
            ++targetIndex;
            this.writeInFlight = false;

            List chunks = ((Payload) target.get(0)).chunks;
            if (targetIndex >= chunks.size()) {
                targetIndex = 0;
                target.remove(0);
            }

            // The advanced index is written back to the field for the queue this completion
            // belongs to; the local copy alone would be lost.
            if ("0000FFB1-0000-1000-8000-00805F9B34FB".equalsIgnoreCase(uuid)) {
                this.writeQueueIndex = targetIndex;
            } else if ("0000FFB5-0000-1000-8000-00805F9B34FB".equalsIgnoreCase(uuid)) {
                this.notifyQueueIndex = targetIndex;
            }

            // shouldStart is true here so the with-response path is allowed to continue with the
            // next chunk or payload.
            this.sendNextWrite(true);
        }
    }

    /**
     * Wraps a measurement step and its data into a MeasureStepEvent and uploads it as an extended
     * data event.
     */
    public final void notifyMeasureStep(ICConstant.ICMeasureStep stepArg, Object valueArg) {
        MeasureStepEvent data = new MeasureStepEvent();
        data.step = stepArg;
        data.data = valueArg;
        this.uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadDataEx, data);
    }
    @Override
    public void onStateChanged(ICConstant.ICBleState state) {
        this.finishWork();
    }
    @Override
    public void onConnectChanged(ICConstant.ICDeviceConnectState connectState, Exception error) {
        if (connectState == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
            this.discoverServices();
        } else {
            this.measuring = false;
            this.finishWork();
            this.uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeDisConnected, (Object)null);

        }

    }

    @Override
    public void onServicesDiscovered(List<String> services, Exception error) {
        if (error != null) {
            this.releaseConnection();
        } else {
            // The 180A UUID is checked in both upper and lower case, since the list may hold
            // either form.
            boolean hasDeviceInfoService = services.contains("0000180A-0000-1000-8000-00805F9B34FB") || services.contains("0000180A-0000-1000-8000-00805F9B34FB".toLowerCase());

            // With 180A present, the device-info characteristics are read first. Their last read
            // then continues with the MTU request or FFB0 discovery, the same choice made in the
            // two branches below.
            if (hasDeviceInfoService) {
                this.needDeviceInfo = false;
                this.discoverCharacteristics("0000180A-0000-1000-8000-00805F9B34FB");

            } else if (this.deviceConfig.deviceSubType == 12) {
                requestMtu(512);
            } else {

                this.discoverCharacteristics("0000FFB0-0000-1000-8000-00805F9B34FB");
            }
        }

    }

    @Override
    public void onCharacteristicsDiscovered(String serviceUuid, List<BleCharacteristic> characteristics, Exception error) {
        if (error != null) {
            this.releaseConnection();
        } else if (serviceUuid.equalsIgnoreCase("0000180A-0000-1000-8000-00805F9B34FB")) {
            this.serviceIndex = 0;
            this.serviceUuids.clear();
            for (BleCharacteristic characteristic : characteristics) {
                this.serviceUuids.add(characteristic.uuid);
            }

            // Only the first read is issued here. Each onDataRead issues the next one, so the
            // reads run strictly one after another.
            this.readValue("0000180A-0000-1000-8000-00805F9B34FB", this.serviceUuids.get(this.serviceIndex));
            ++this.serviceIndex;
        } else if (serviceUuid.equalsIgnoreCase("0000FFB0-0000-1000-8000-00805F9B34FB")) {
            for (BleCharacteristic characteristic : characteristics) {
                // The property bits are masked with the write-without-response flag and compared
                // with 1. Only when that comparison holds does the queue switch to
                // without-response writes.
                if (("0000FFB1-0000-1000-8000-00805F9B34FB".equalsIgnoreCase(characteristic.uuid) &&  (characteristic.properties & CharacteristicProperties.BleCharacteristicProperty.ICBleCharacteristicPropertyWriteWithoutResponse.getValue()) == 1)) {
                    writeWithResponse = false;
                }
                if ("0000FFB5-0000-1000-8000-00805F9B34FB".equalsIgnoreCase(characteristic.uuid)) {
                    this.useNotifyCharacteristic = true;
                }
            }



            // Only FFB3 is enabled here. FFB2 is enabled from onNotifyChanged once FFB3 succeeds,
            // so the two enables never overlap.
            this.setNotify(true, "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB3-0000-1000-8000-00805F9B34FB");
        }
    }

    @Override
    public void onNotifyChanged(String serviceUuid, BleCharacteristic characteristic, Exception error) {
        if (serviceUuid.equalsIgnoreCase("0000FFB0-0000-1000-8000-00805F9B34FB")) {
            if (characteristic.uuid.equalsIgnoreCase("0000FFB3-0000-1000-8000-00805F9B34FB")) {
                if (error != null) {
                    this.releaseConnection();
                } else {
                    // The timer created with 3000 releases the connection on its tick unless the
                    // capability packet stops it first. The tick also stops and clears the timer
                    // so it fires once.
                    this.timeoutTimer = RepeatTimer.create(3000, new RepeatTimer.TickListener() {
                        @Override
                        public void onTick() {
                            if (ScaleBleDevice.this.timeoutTimer != null) {
                                ScaleBleDevice.this.timeoutTimer.stop();
                                ScaleBleDevice.this.timeoutTimer = null;
                            }
                            ScaleBleDevice.this.releaseConnection();
                        }
                    });
                    this.ready = true;
                    this.setNotify(true, "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB2-0000-1000-8000-00805F9B34FB");
                }
            } else if (characteristic.uuid.equalsIgnoreCase("0000FFB2-0000-1000-8000-00805F9B34FB")) {
                IcLog.info(device.macAddr, "notify enabled");
                this.notifyEnabled = true;
                this.syncUserInfo();
            }
        }

    }

    @Override
    public void onDataWritten(String serviceUuid, BleCharacteristic characteristic, Exception error) {
        if (!ready) return;
        if (characteristic.uuid.equalsIgnoreCase("0000FFB4-0000-1000-8000-00805F9B34FB")) {
            this.sendNextDataFrame();
        } else {
            this.onWriteComplete(error == null ? true : false, characteristic.uuid);
        }
    }

    @Override
    public void onDataRead(byte[] data, String serviceUuid, BleCharacteristic characteristic, Exception error) {
        if (error != null) {
            IcLog.info(this.device.macAddr, "upload data error," + error.getMessage());
            this.releaseConnection();

        } else {
            if (serviceUuid.equalsIgnoreCase("0000180A-0000-1000-8000-00805F9B34FB")) {
                if (characteristic.uuid.equalsIgnoreCase("00002A23-0000-1000-8000-00805F9B34FB")) {
                    // For 2A23 the scale's own bytes are not used; the MAC address already known
                    // for the device is stored instead.
                    this.deviceInfo.mac = this.device.macAddr;
                } else if (characteristic.uuid.equalsIgnoreCase("00002A24-0000-1000-8000-00805F9B34FB")) {
                    this.deviceInfo.model = CommonUtils.bytesToCString(data);
                } else if (characteristic.uuid.equalsIgnoreCase("00002A25-0000-1000-8000-00805F9B34FB")) {
                    this.deviceInfo.sn = CommonUtils.bytesToCString(data);
                } else if (characteristic.uuid.equalsIgnoreCase("00002A26-0000-1000-8000-00805F9B34FB")) {
                    this.deviceInfo.firmwareVer = CommonUtils.bytesToCString(data);
                } else if (characteristic.uuid.equalsIgnoreCase("00002A27-0000-1000-8000-00805F9B34FB")) {
                    this.deviceInfo.hardwareVer = CommonUtils.bytesToCString(data);
                } else if (characteristic.uuid.equalsIgnoreCase("00002A28-0000-1000-8000-00805F9B34FB")) {
                    this.deviceInfo.softwareVer = CommonUtils.bytesToCString(data);
                } else if (characteristic.uuid.equalsIgnoreCase("00002A29-0000-1000-8000-00805F9B34FB")) {
                    this.deviceInfo.manufactureName = CommonUtils.bytesToCString(data);
                }

                // When every collected characteristic has been read, discovery moves on exactly as
                // onServicesDiscovered would have done without 180A.
                if (this.serviceIndex == this.serviceUuids.size()) {
                    if (this.deviceConfig.deviceSubType == 12) {
                        requestMtu(512);
                    } else {
                        this.discoverCharacteristics("0000FFB0-0000-1000-8000-00805F9B34FB");
                    }
                } else {
                    this.readValue("0000180A-0000-1000-8000-00805F9B34FB", this.serviceUuids.get(this.serviceIndex));
                    ++this.serviceIndex;
                }
            } else if (serviceUuid.equalsIgnoreCase("0000FFB0-0000-1000-8000-00805F9B34FB")) {
                // Every FFB0 packet feeds the main decoder, and FFB3 packets also feed the history
                // decoder, so each keeps its own partial-packet buffer.
                ICBleProtocolPacketData packetData = this.protocol.addData(data);
                ICBleProtocolPacketData packetData2 = null;
                if (characteristic.uuid.equalsIgnoreCase("0000FFB3-0000-1000-8000-00805F9B34FB")) {
                    packetData2 = this.historyProtocol.addData(data);
                }

                // A complete history packet takes priority; otherwise a complete main packet is
                // handled. Incomplete or broken packets are not handled here.
                if (packetData2 != null && packetData2.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect) {
                    this.handleDecodedPacket(packetData2, characteristic.uuid);
                } else if (packetData != null && packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect) {
                    this.handleDecodedPacket(packetData, characteristic.uuid);
                }
            }
        }
    }

    @Override
    public void onMtuChanged(Integer mtu, Exception error) {
        super.onMtuChanged(mtu, error);
        this.protocol.mtu = mtu;
        this.historyProtocol.mtu = mtu;
        this.discoverCharacteristics("0000FFB0-0000-1000-8000-00805F9B34FB");
    }

    /**
     * Writes one raw frame without response straight to FFB4, bypassing the queues and
     * writeInFlight. Its completion comes back through onDataWritten.
     */
    public void writeRawFrame(byte[] frame) {
        this.writeValue(frame, "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB4-0000-1000-8000-00805F9B34FB", BleConstants.WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
    }

    @Override
    public void onUserInfoListChanged(List<ICUserInfo> userInfoList) {
        if (!this.ready) {
            return;
        }

        if (this.deviceInfo.isSupportUserInfo) {
            this.sendUserList();
        }
    }

    @Override
    public void disconnect() {
        if (this.deviceConfig.communicationType == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            this.disconnected = true;
            this.stopScan();
            this.finishWork();
        } else {
            // ready is cleared first so that write completions and setting requests arriving
            // during teardown are ignored or refused.
            this.ready = false;
            if (connectState == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
                // Disable notifications before disconnecting
                this.setNotify(false, "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB2-0000-1000-8000-00805F9B34FB");
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException iex) {
                    iex.printStackTrace();
                }
                this.setNotify(false, "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB3-0000-1000-8000-00805F9B34FB");
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException iex) {
                    iex.printStackTrace();
                }
            }
            super.disconnect();
        }

    }

    @Override
    public void onUserInfoChanged(ICUserInfo newUserInfo, ICUserInfo oldUserInfo) {
        super.onUserInfoChanged(newUserInfo, oldUserInfo);

        this.weightUnit = newUserInfo.weightUnit;
        if (!this.ready) {
            return;
        }

        this.sendUserInfo(this.weightUnit, newUserInfo.lang);
    }

    @Override
    public void handleUnsupportedSetting(Integer settingId, SettingCodes.SettingPublishCode settingType, Object data) {
        if (!this.ready) {
            this.self.publishSettingResult(settingId, ICSettingCallBackCode.ICSettingCallBackCodeFailed);
        } else if (this.self.deviceConfig.communicationType == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            this.self.publishSettingResult(settingId, ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
        } else if (settingType == SettingCodes.SettingPublishCode.ICSettingPublishCodeSetScaleUnit) {
            ICWeightUnit targetUnit = (ICWeightUnit) data;
            this.self.userInfo.weightUnit = targetUnit;
            this.weightUnit = targetUnit;
            // The unit change completes when the scale's 0xA0 reply carries this package index as
            // reply_package_index.
            int packageIndex = this.sendUserInfo(targetUnit, this.userInfo.lang);
            this.pendingCallbacks.put("EVE_ID:" + packageIndex, settingId);
        } else if (settingType == SettingCodes.SettingPublishCode.ICSettingPublishCodeSetScaleConfigWifi) {
            // Wi-Fi configuration is accepted only for subtypes 11 and 12.
            if (this.self.deviceConfig.deviceSubType != 11 && this.self.deviceConfig.deviceSubType != 12) {
                this.self.publishSettingResult(settingId, ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
            } else {
                HashMap args = (HashMap) data;
                String ssid = args.get("ssid").toString();
                String password = args.get("password").toString();
                int method = (Integer) args.get("method");
                ICConstant.ICConfigWifiMode mode = (ICConstant.ICConfigWifiMode) args.get("mode");
                this.sendWifiConfig(ssid, password, method, mode);
                // Start and stop scan are settled by the scale's 0xA6 reply (data_type 3 or 4).
                // Other modes are reported successful as soon as they are queued.
                if (mode == ICConstant.ICConfigWifiMode.ICConfigWifiModeStartScan) {
                    this.pendingCallbacks.put("EVENT_ID:START_WIFI", settingId);
                } else if (mode == ICConstant.ICConfigWifiMode.ICConfigWifiModeStopScan) {
                    this.pendingCallbacks.put("EVENT_ID:STOP_WIFI", settingId);
                } else {
                    this.self.publishSettingResult(settingId, ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
                }
            }
        } else if (settingType == SettingCodes.SettingPublishCode.ICSettingPublishCodeSetScaleServerUrl) {
            // The server address and the sound and UI settings are reported successful once
            // queued, without waiting for the scale.
            this.sendServerUrl(((HashMap) data).get("server").toString());
            this.self.publishSettingResult(settingId, ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (settingType == SettingCodes.SettingPublishCode.ICSettingPublishCodeSetScaleSoundSetting) {
            this.sendSoundSetting((ICScaleSoundSettingData) data);
            this.self.publishSettingResult(settingId, ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (settingType == SettingCodes.SettingPublishCode.ICSettingPublishCodeSetScaleUIItem) {
            this.sendUiItems((List) ((HashMap) data).get("items"));
            this.self.publishSettingResult(settingId, ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (settingType == SettingCodes.SettingPublishCode.ICSettingPublishCodeSendData) {
            Map dataMap = (Map) data;
            ICSendDataType type = (ICSendDataType) dataMap.get("type");
            int userId = (Integer) dataMap.get("userId");
            SendTask task = this.getCurrentTask();
            // Only one file transfer may run at a time; a second request is answered with
            // wait-last-task-over and changes nothing.
            if (task != null) {
                this.self.publishSettingResult(settingId, ICSettingCallBackCode.ICSettingCallBackCodeWaitLastTaskOver);
                return;
            }

            // The setting id doubles as the transfer's key. startFileSend stores it as
            // task.packageIndex, and the final 0xAD reply rebuilds "EVE_ID:" from it to find this
            // callback.
            int eventIndex = settingId;
            String key = "EVE_ID:" + eventIndex;
            IcLog.info(this.self.device.macAddr, "Send Key=" + key);
            if (type == ICSendDataType.ICSendDataTypeNickName) {
                Object nickNameObj = dataMap.get("obj");
                byte[] nickNameBytes;
                if (nickNameObj instanceof ICUserInfo) {
                    ICUserInfo userInfo = (ICUserInfo) nickNameObj;
                    // A user object is turned into an image of its nickname text and sent as BMP
                    // bytes. The checksum sent is the CRC16 of the name, matching the nickNameCS
                    // in user packets.
                    nickNameBytes = BitmapHelper.toBmpBytes(BitmapHelper.renderText(userInfo.nickName));
                    int checksum = this.nickNameHash(userInfo.nickName);
                    this.pendingCallbacks.put(key, settingId);
                    this.startFileSend(nickNameBytes, 1, eventIndex, userId, checksum);
                } else if (nickNameObj instanceof byte[]) {
                    nickNameBytes = (byte[]) nickNameObj;
                    // Ready-made bytes are sent as given, with their byte sum as the nickname
                    // checksum.
                    int checksum = this.checksum16(nickNameBytes);
                    this.pendingCallbacks.put(key, settingId);
                    this.startFileSend(nickNameBytes, 1, eventIndex, userId, checksum);
                } else {
                    this.self.publishSettingResult(settingId, ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                    return;
                }
            } else if (type == ICSendDataType.ICSendDataTypePowerOnImg) {
                Object powerImgObj = dataMap.get("obj");
                if (powerImgObj instanceof String) {
                    String imagePath = (String) powerImgObj;
                    try {
                        // The image file is decoded, loaded into the dither encoder and encoded
                        // with (1, false). A failed load, a null result or any exception reports
                        // failure without creating a task.
                        Bitmap scaledBitmap = BitmapFactory.decodeFile(imagePath);
                        DitherEncoder ditheredBitmap = new DitherEncoder();
                        boolean loaded = ditheredBitmap.loadBitmap(scaledBitmap);
                        if (!loaded) {
                            this.self.publishSettingResult(settingId, ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                            return;
                        }
                        byte[] imageBytes = ditheredBitmap.encode(1, false);
                        if (imageBytes == null) {
                            this.self.publishSettingResult(settingId, ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                            return;
                        }
                        pendingCallbacks.put(key, settingId);
                        this.startFileSend(imageBytes, 2, eventIndex, userId, 0);
                    } catch (Exception bmpError) {
                        IcLog.error(this.device.macAddr, "convert bmp error " + bmpError.getMessage());
                        this.self.publishSettingResult(settingId, ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                    }
                } else if (powerImgObj instanceof byte[]) {
                    byte[] imageBytes = (byte[]) powerImgObj;
                    pendingCallbacks.put(key, settingId);
                    this.startFileSend(imageBytes, 2, eventIndex, userId, 0);
                } else {
                    this.self.publishSettingResult(settingId, ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                    return;
                }
            } else {
                this.self.publishSettingResult(settingId, ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
            }
            // The shared packet counter is advanced even though no packet was encoded here, and it
            // is not wrapped at 255 on this path.
            packageIndex++;
        } else if (settingType == SettingCodes.SettingPublishCode.ICSettingPublishCodeCancelSendData) {
            // Cancelling needs a running task. The cancel goes out as a fileType 255 header, and
            // cancelIndex both lets it past the task gate in sendNextWrite and keys the callback
            // the 0xAD cancel reply settles.
            SendTask task = this.getCurrentTask();
            if (task == null) {
                this.publishSettingResult(settingId, ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                return;
            }
            this.cancelIndex = settingId;
            this.sendFileHeader(255, 0, 0, 0, 0, 0, 0);
            String key = "EVE_ID:" + this.cancelIndex;
            this.pendingCallbacks.put(key, settingId);
        } else if (settingType == SettingCodes.SettingPublishCode.ICSettingPublishCodeCommand) {
            Map cmdMap = (Map) data;
            int cmd = (Integer) cmdMap.get("cmd");
            Object param = cmdMap.get("param");
            int package_index = this.sendCommand(cmd, param);
            // Command 7 waits for the scale's 0xA0 reply matched by package index. Every other
            // command is reported successful once queued.
            if (cmd != 7) {
                this.publishSettingResult(settingId, ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            } else {
                String key = "EVE_ID:" + package_index;
                this.pendingCallbacks.put(key, settingId);
            }
        } else {
            this.self.publishSettingResult(settingId, ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
        }

    }

    /**
     * Sends the chosen display items with command 182. Only subtype 12 adds type 0 to the map.
     */
    public final void sendUiItems(List<Integer> items) {
        HashMap cfgMap = new HashMap();
        cfgMap.put("device_type", this.getDeviceType());
        if (this.deviceConfig.deviceSubType == 12) {
            cfgMap.put("type", 0);
        }

        cfgMap.put("items", items);
        cfgMap.put("package_index", this.packageIndex);
        cfgMap.put("unit", this.self.userInfo.weightUnit.getValue());

        ++this.packageIndex;
        if (this.packageIndex > 255) {
            this.packageIndex = 0;
        }

        List encodeData = this.protocol.encodeData(cfgMap, 182);
        if (encodeData != null && encodeData.size() > 0) {
            this.enqueueFrames(encodeData, "0000FFB1-0000-1000-8000-00805F9B34FB");
        }

    }

    /**
     * Decodes one complete packet into command maps and processes each in order. Every map first
     * updates the weight unit, then the cmd value selects the handling. Several branches return
     * early, which also skips any maps still to come.
     */
    public final void handleDecodedPacket(ICBleProtocolPacketData packetData, String serviceUuid) {
        if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusError) {
            IcLog.warn(this.device.getMacAddr(), "packet data error");
        } else if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect) {
            if (this.eventData == null) {
                this.eventData = new HashMap();
            }

            List decodedList = new ArrayList();
            // The main decoder always runs. For FFB3 packets, a non-empty history decode replaces
            // its results.
            List decoded = this.protocol.decodeData(packetData.data, 0, this.eventData);
            if (decoded != null && decoded.size() > 0) {
                decodedList.addAll(decoded);
            }

            if (serviceUuid.equalsIgnoreCase("0000FFB3-0000-1000-8000-00805F9B34FB")) {
                List temped = this.historyProtocol.decodeData(packetData.data, 0, this.eventData);
                if (temped != null && temped.size() > 0) {
                    decodedList.clear();
                    decodedList.addAll(temped);
                }
            }

            Iterator iterator = decodedList.iterator();
            int scaleDivision;
            int lbDivision;
            while (iterator.hasNext()) {
                Map packetMap = (Map) iterator.next();
                Integer packageIndex = (Integer) packetMap.get("package_index");
                Integer unitValue = (Integer) packetMap.get("unit");
                Integer cmd = (Integer) packetMap.get("cmd");
                IcLog.info(this.device.getMacAddr(), "decode data:%s", CommonUtils.listToJson(decodedList));
                // A unit that differs from the last known one is stored and reported as a type 1
                // upload, whatever the command.
                ICConstant.ICWeightUnit unit = ICConstant.ICWeightUnit.valueOf(unitValue);
                if (unit != null && unit != this.weightUnit) {
                    this.weightUnit = unit;
                    Map switchWeightUnit = new HashMap();
                    switchWeightUnit.put("unit", unitValue);
                    switchWeightUnit.put("type", 1);
                    this.uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, switchWeightUnit);
                }

                int state;
                String replyKey;
                int eveId;
                ICConstant.ICSettingCallBackCode code;
                int fileType;
                int fileStatus;
                Map fileData;
                // Setting replies clear measuring. They settle the callback stored under the
                // echoed package index: state 0 means success, anything else failure.
                if (cmd == 0xA0) { // setting reply
                    this.measuring = false;
                    state = (Integer) packetMap.get("state");
                    int replyPackageIndex = (Integer) packetMap.get("reply_package_index");
                    replyKey = "EVE_ID:" + replyPackageIndex;
                    if (this.pendingCallbacks.containsKey(replyKey)) {
                        eveId = this.pendingCallbacks.get(replyKey);
                        if (state == 0) {
                            this.publishSettingResult(eveId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
                        } else {
                            this.publishSettingResult(eveId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                        }
                    }
                } else if (cmd != 0xA1 && cmd != 0xAA) {
                    if (cmd == 0xA2) { // weight changed data
                        if (this.eventData == null) {
                            this.eventData = new HashMap();
                        }

                        // A live-weight packet reopens duplicate checking for results. If a result
                        // was just delivered, currentWeight is dropped so the new weighing starts
                        // from a fresh object.
                        this.lastMeasureIndex = -1;
                        if (this.measuring) {
                            this.currentWeight = null;
                        }

                        this.measuring = false;
                        int weightPrecisionKg = (Integer) packetMap.get("precision_kg");
                        int weightPrecisionLb = (Integer) packetMap.get("precision_lb");
                        int weightG = (Integer) packetMap.get("weight_g");
                        double weightKg = (Double) packetMap.get("weight_kg");
                        double weightLb = (Double) packetMap.get("weight_lb");
                        double weightStLb = (Double) packetMap.get("weight_st_lb");
                        int weightSt = (Integer) packetMap.get("weight_st");
                        state = (Integer) packetMap.get("state");
                        int maxHr = (Integer) packetMap.get("hr");
                        scaleDivision = (Integer) packetMap.get("kg_division");
                        lbDivision = (Integer) packetMap.get("lb_division");
                        // isSame ends up false only when weight, state and heart rate all equal
                        // the stored values. In that case the fields are not refreshed and no step
                        // is reported.
                        boolean isSame = true; // true when weight, state or heart rate changed
                        if (this.currentWeight == null) {
                            this.currentWeight = new ICWeightData();
                            // A new object takes the scale's body-fat algorithm, or the user's
                            // when the scale reports it as unknown.
                            if (this.deviceInfo.bfaType == ICConstant.ICBFAType.ICBFATypeUnknown) {
                                this.currentWeight.bfa_type = this.userInfo.bfaType;
                            } else {
                                this.currentWeight.bfa_type = this.deviceInfo.bfaType;
                            }
                        }

                        if (Math.abs(weightG - this.currentWeight.weight_g) <= 0 && state == this.currentWeight.state && maxHr == this.currentWeight.hr) {
                            isSame = false;
                        }

                        this.currentWeight.isSupportHR = this.deviceInfo.isSupportHr;
                        this.currentWeight.state = state;
                        this.currentWeight.hr = maxHr;
                        if (isSame) {
                            this.currentWeight.kg_scale_division = scaleDivision;
                            this.currentWeight.lb_scale_division = lbDivision;
                            this.currentWeight.electrode = this.deviceInfo.pole;
                            this.currentWeight.precision_kg = weightPrecisionKg;
                            this.currentWeight.precision_st_lb = weightPrecisionLb;
                            this.currentWeight.precision_lb = weightPrecisionLb;
                            this.currentWeight.weight_g = weightG;
                            this.currentWeight.weight_kg = weightKg;
                            this.currentWeight.weight_lb = weightLb;
                            this.currentWeight.weight_st = weightSt;
                            this.currentWeight.weight_st_lb = weightStLb;
                            this.currentWeight.time = System.currentTimeMillis() / 1000L;
                            this.currentWeight.isStabilized = false;
                            this.currentWeight.impendenceProperty = this.deviceInfo.impendenceProperty;
                            this.currentWeight.impendenceType = this.deviceInfo.impendenceType;
                            this.currentWeight.state = state;
                            // State 1 reports every changed reading as weight data. Any other
                            // state reports once per change: 2 and 3 as ADC start, 4 as HR start.
                            // A repeat of the last such state returns from the whole method.
                            if (state != 1) {
                                if (this.lastStableState == state) {
                                    return;
                                }

                                this.lastStableState = state;
                                this.currentWeight.isStabilized = true;
                                if (state == 2) {
                                    this.notifyMeasureStep(ICConstant.ICMeasureStep.ICMeasureStepAdcStart, this.currentWeight.clone());
                                } else if (state == 3) {
                                    this.notifyMeasureStep(ICConstant.ICMeasureStep.ICMeasureStepAdcStart, this.currentWeight.clone());
                                } else if (state == 4) {
                                    this.notifyMeasureStep(ICConstant.ICMeasureStep.ICMeasureStepHrStart, this.currentWeight.clone());
                                }
                            } else {
                                this.notifyMeasureStep(ICConstant.ICMeasureStep.ICMeasureStepMeasureWeightData, this.currentWeight.clone());
                            }
                        }
                    } else if (cmd != 0xA3 && cmd != 0xA7) {
                        if (cmd != 0xA4 && cmd != 0xA5) {
                            // Status packets are sorted by data_type. Type 1 forwards a state.
                            // Types 2, 3 and 4 settle the server-URL, start-scan and stop-scan
                            // callbacks, with state 0 meaning success. Types 5 and 6 forward a
                            // scanned network or the connection status, including the IP.
                            if (cmd == 0xA6) {
                                int type = (Integer) packetMap.get("data_type");
                                if (type == 1) {
                                    state = (Integer) packetMap.get("state");
                                    Map uploadConfigData = new HashMap();
                                    uploadConfigData.put("data_type", type);
                                    uploadConfigData.put("state", state);
                                    uploadConfigData.put("type", 10);
                                    this.uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, uploadConfigData);
                                } else if (type == 2) {
                                    state = (Integer) packetMap.get("state");
                                    code = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
                                    if (state != 0) {
                                        code = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed;
                                    }

                                    // This key is only looked up here and is not stored anywhere
                                    // in this class.
                                    replyKey = "EVE_ID:CFGSERVERURL";
                                    if (this.pendingCallbacks.containsKey(replyKey)) {
                                        eveId = this.pendingCallbacks.get(replyKey);
                                        this.publishSettingResult(eveId, code);
                                    }
                                } else if (type == 3) {
                                    state = (Integer) packetMap.get("state");
                                    code = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
                                    if (state != 0) {
                                        code = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed;
                                    }

                                    replyKey = "EVENT_ID:START_WIFI";
                                    if (this.pendingCallbacks.containsKey(replyKey)) {
                                        eveId = this.pendingCallbacks.get(replyKey);
                                        this.publishSettingResult(eveId, code);
                                    }
                                } else if (type == 4) {
                                    state = (Integer) packetMap.get("state");
                                    code = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
                                    if (state != 0) {
                                        code = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed;
                                    }

                                    replyKey = "EVENT_ID:STOP_WIFI";
                                    if (this.pendingCallbacks.containsKey(replyKey)) {
                                        eveId = this.pendingCallbacks.get(replyKey);
                                        this.publishSettingResult(eveId, code);
                                    }
                                } else if (type == 5) {
                                    String ssid = (String) packetMap.get("ssid");
                                    int rssi = (Integer) packetMap.get("rssi");
                                    int method = (Integer) packetMap.get("method");
                                    ICWifiInfoData wifiData = new ICWifiInfoData();
                                    wifiData.setSsid(ssid);
                                    wifiData.setRssi(rssi);
                                    wifiData.setMethod(method);
                                    Map wifiCallback = new HashMap();
                                    wifiCallback.put("data_type", type);
                                    wifiCallback.put("wifi_info", wifiData);
                                    wifiCallback.put("type", 10);
                                    this.uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, wifiCallback);
                                } else if (type == 6) {
                                    state = (Integer) packetMap.get("state");
                                    String ssidx = (String) packetMap.get("ssid");
                                    int rssi = (Integer) packetMap.get("rssi");
                                    String ipv4 = (String) packetMap.get("ip");
                                    ICWifiInfoData wifiData = new ICWifiInfoData();
                                    wifiData.setStatus(state);
                                    wifiData.setSsid(ssidx);
                                    wifiData.setRssi(rssi);
                                    wifiData.setIp(ipv4);
                                    Map wifiCallback = new HashMap();
                                    wifiCallback.put("data_type", type);
                                    wifiCallback.put("wifi_info", wifiData);
                                    wifiCallback.put("type", 10);
                                    this.uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, wifiCallback);
                                }
                            } else if (cmd == 0xAD) {
                                fileStatus = (Integer) packetMap.get("status");
                                fileType = (Integer) packetMap.get("fileType");
                                fileData = (Map) packetMap.get("data");
                                SendTask task = this.getCurrentTask();
                                // A cancel reply with no task is ignored. Otherwise the task and
                                // cancelIndex are cleared and the cancel request is reported
                                // successful.
                                if (fileType == 255) {
                                    if (task == null) {
                                        return;
                                    }

                                    replyKey = "EVE_ID:" + this.cancelIndex;
                                    code = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
                                    IcLog.error(this.self.device.macAddr, "cancel file send success");
                                    this.currentTask = null;
                                    this.cancelIndex = 0;
                                    if (this.pendingCallbacks.containsKey(replyKey)) {
                                        eveId = this.pendingCallbacks.get(replyKey);
                                        this.publishSettingResult(eveId, code);
                                    }
                                } else {
                                    int totalFrame;
                                    int maxFrameLength;
                                    if (fileStatus == 0) {
                                        totalFrame = (Integer) fileData.get("totalFrame");
                                        maxFrameLength = (Integer) fileData.get("maxFrameLength");
                                        // A limit of 1 or less would give zero-byte frames, and
                                        // the splitting loop could never advance. The task is
                                        // dropped as failed and held-back writes are released.
                                        if (maxFrameLength <= 1) {
                                            IcLog.warn(this.self.device.macAddr, "invalid max frame length " + maxFrameLength);
                                            replyKey = String.format("EVE_ID:%d", task.packageIndex);
                                            this.currentTask = null;
                                            this.cancelIndex = 0;
                                            if (this.pendingCallbacks.containsKey(replyKey)) {
                                                eveId = this.pendingCallbacks.get(replyKey);
                                                this.publishSettingResult(eveId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                                            }
                                            this.sendNextWrite(true);
                                            return;
                                        }
                                        task.maxFrameLength = maxFrameLength;
                                        task.totalFrames = totalFrame;
                                        byte[] sendData = task.data;
                                        int totalSize = sendData.length;
                                        int offset = 0;
                                        List sendFrames = new ArrayList();
                                        while (offset < totalSize) {
                                            // Each frame carries at most maxFrameLength - 1 data
                                            // bytes. For example, 250 bytes with a limit of 100
                                            // split into 99, 99 and 52.
                                            int remaining = offset + maxFrameLength - 1 > totalSize ? totalSize - offset : maxFrameLength - 1;
                                            byte[] newFrame = new byte[remaining];
                                            System.arraycopy(sendData, offset, newFrame, 0, remaining);
                                            offset += remaining;
                                            sendFrames.add(newFrame);
                                        }
                                        task.frames = sendFrames;
                                        this.sendNextChunk();
                                    } else if (fileStatus == 1) {
                                        totalFrame = (Integer) fileData.get("sendStatus");
                                        maxFrameLength = (Integer) fileData.get("percent");
                                        // A nonzero sendStatus means the last batch was not
                                        // accepted; the cursor steps back chunkLength frames so
                                        // the same batch is sent again.
                                        if (totalFrame != 0) {
                                            task.frameCursor -= task.chunkLength;
                                        }

                                        this.sendNextChunk();
                                    } else if (fileStatus == 2) {
                                    } else if (fileStatus == 4) {
                                        totalFrame = (Integer) fileData.get("sendStatus");
                                        if (task == null) {
                                            IcLog.warn(this.self.device.macAddr, "Repeat upload Send Result " + totalFrame);
                                            return;
                                        }
                                        replyKey = String.format("EVE_ID:%d", task.packageIndex);
                                        IcLog.info(this.self.device.macAddr, "Send Result " + replyKey + "    " + totalFrame);
                                        code = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
                                        this.currentTask = null;
                                        this.cancelIndex = 0;
                                        if (totalFrame != 0) {
                                            code = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed;
                                        }

                                        if (this.pendingCallbacks.containsKey(replyKey)) {
                                            eveId = this.pendingCallbacks.get(replyKey);
                                            this.publishSettingResult(eveId, code);
                                        }
                                        this.sendNextWrite(true);
                                    }
                                }
                            } else if (cmd == 0xA8) {
                                int type = (Integer) packetMap.get("type");
                                if (type == 0) {
                                    List fileList = (List) packetMap.get("userlist");
                                    List<ICUserInfo> users = new ArrayList();
                                    Iterator userIterator = fileList.iterator();
                                    while (userIterator.hasNext()) {
                                        Map userMap = (Map) userIterator.next();
                                        int userId = (Integer) userMap.get("userId");
                                        int headSeq = (Integer) userMap.get("headSeq");
                                        int headIndex = (Integer) userMap.get("headIndex");
                                        int nickNameCS = (Integer) userMap.get("nickNameCS");
                                        ICUserInfo userInfoPacket = new ICUserInfo();
                                        userInfoPacket.userId = userId;
                                        userInfoPacket.headTypeSequence = headSeq;
                                        userInfoPacket.headType = headIndex;
                                        userInfoPacket.nickNameCS = nickNameCS;
                                        users.add(userInfoPacket);
                                    }
                                    Map usersEvent = new HashMap();
                                    usersEvent.put("type", 250);
                                    usersEvent.put("users", users);
                                    this.uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, usersEvent);
                                }
                            }
                        } else {
                            // History records (0xA4, and 0xA5 with user id and per-record
                            // divisions). Each is acknowledged, checked against the last record
                            // time and uploaded as ICWeightHistoryData after impedance conversion.
                            if (this.eventData == null) {
                                this.eventData = new HashMap();
                            }

                            int time = (Integer) packetMap.get("time");
                            int weightPrecisionKg = (Integer) packetMap.get("precision_kg");
                            int weightPrecisionLb = (Integer) packetMap.get("precision_lb");
                            int weightG = (Integer) packetMap.get("weight_g");
                            double weightKg = (Double) packetMap.get("weight_kg");
                            double weightLb = (Double) packetMap.get("weight_lb");
                            double weightStLb = (Double) packetMap.get("weight_st_lb");
                            int weightSt = (Integer) packetMap.get("weight_st");
                            int bfaType = (Integer) packetMap.get("bfaType");
                            int maxHr = (Integer) packetMap.get("hr");
                            List<Double> impendences = (List) packetMap.get("imps");
                            scaleDivision = this.deviceInfo.kg_scale_division;
                            lbDivision = this.deviceInfo.lb_scale_division;
                            int userIdx = 0;
                            // Only 0xA5 carries a user id and its own scale divisions; 0xA4 keeps
                            // user 0 and the divisions the scale reported in its capabilities.
                            if (cmd == 0xA5) {
                                userIdx = (Integer) packetMap.get("userId");
                                scaleDivision = (Integer) packetMap.get("kg_division");
                                lbDivision = (Integer) packetMap.get("lb_division");
                            }

                            // A record whose time matches the previous one is acknowledged again,
                            // so the scale can move on, but it is not uploaded a second time.
                            if (this.lastHistoryTime == time) {
                                this.sendWeightReply(packageIndex, true);
                                return;
                            }
                            this.lastHistoryTime = time;
                            ICWeightHistoryData weightData = new ICWeightHistoryData();
                            // bfaType 0 from the scale means unspecified. The scale-wide algorithm
                            // is used then, or the user's if the scale reported none; any other
                            // value is converted by CommonUtils.getBfaType.
                            if (bfaType == 0) {
                                if (this.deviceInfo.bfaType == ICConstant.ICBFAType.ICBFATypeUnknown) {
                                    weightData.bfa_type = this.self.userInfo.bfaType;
                                } else {
                                    weightData.bfa_type = this.deviceInfo.bfaType;
                                }
                            } else {
                                weightData.bfa_type = CommonUtils.getBfaType(bfaType);
                            }
                            weightData.userId = userIdx;
                            weightData.kg_scale_division = scaleDivision;
                            weightData.lb_scale_division = lbDivision;
                            weightData.electrode = this.deviceInfo.pole;
                            weightData.impendenceProperty = this.deviceInfo.impendenceProperty;
                            weightData.impendenceType = this.deviceInfo.impendenceType;
                            weightData.hr = maxHr;
                            weightData.precision_kg = weightPrecisionKg;
                            weightData.precision_st_lb = weightPrecisionLb;
                            weightData.precision_lb = weightPrecisionLb;
                            weightData.weight_g = weightG;
                            weightData.weight_kg = weightKg;
                            weightData.weight_lb = weightLb;
                            weightData.weight_st = weightSt;
                            weightData.weight_st_lb = weightStLb;
                            weightData.time = time;
                            // Up to five raw values are copied into the imp fields by position, so
                            // a shorter list leaves the later fields untouched.
                            if (impendences.size() > 0) {
                                weightData.imp = impendences.get(0);
                            }
                            if (impendences.size() > 1) {
                                weightData.imp2 = impendences.get(1);
                            }
                            if (impendences.size() > 2) {
                                weightData.imp3 = impendences.get(2);
                            }
                            if (impendences.size() > 3) {
                                weightData.imp4 = impendences.get(3);
                            }
                            if (impendences.size() > 4) {
                                weightData.imp5 = impendences.get(4);
                            }
                            weightData.impendences = impendences;

                            ArrayList<Double> newImps;
                            // Algorithm value 10 with six readings combines them. Value 17 is left
                            // as is. Other algorithms are converted only on 8-electrode scales,
                            // either by value 8 or for lists that are a multiple of six long.
                            if (weightData.bfa_type.getValue() == 10) {
                                if (impendences.size() == 6) {
                                    double imp1 = impendences.get(0);
                                    double imp2 = impendences.get(1);
                                    double imp3 = impendences.get(2);
                                    double imp4 = impendences.get(3);
                                    double imp5 = impendences.get(4);
                                    double imp6 = impendences.get(5);
                                    // When all six readings exceed 10, five segment values are
                                    // derived. For example, 100, 300, 300, 300, 300, 100 gives
                                    // (1200 - 200 - 200) / 4 = 200, then (100 + 300 - 300) / 2 =
                                    // 50 for each of the other four, and the electrode becomes 8.
                                    if (imp1 > 10 && imp2 > 10 && imp3 > 10 && imp4 > 10 && imp5 > 10 && imp6 > 10) {
                                        double pre = (imp2 + imp3 + imp4 + imp5 - imp1 * 2 - imp6 * 2) / 4;
                                        weightData.imp = pre;
                                        weightData.imp2 = (imp1 + imp3 - imp5) / 2;
                                        weightData.imp3 = (imp1 + imp5 - imp3) / 2;
                                        weightData.imp4 = (imp6 + imp4 - imp5) / 2;
                                        weightData.imp5 = (imp6 + imp5 - imp4) / 2;
                                        weightData.electrode = 8;
                                        newImps = new ArrayList();
                                        newImps.add(weightData.imp);
                                        newImps.add(weightData.imp2);
                                        newImps.add(weightData.imp3);
                                        newImps.add(weightData.imp4);
                                        newImps.add(weightData.imp5);
                                        impendences = newImps;
                                    } else if (imp6 > 10 && this.deviceInfo.isSupportChangePole) {
                                        weightData.imp = imp6;
                                        weightData.electrode = 4;
                                        newImps = new ArrayList();
                                        newImps.add(imp6);
                                        newImps.add(0D);
                                        newImps.add(0D);
                                        newImps.add(0D);
                                        newImps.add(0D);
                                        impendences = newImps;
                                    }
                                }
                            } else if (weightData.bfa_type.getValue() != 17) {
                                if (this.deviceInfo.pole == 8) {
                                    // Algorithm 8 with all six readings valid is relabelled as
                                    // algorithm 10 with 8 electrodes, and the list becomes empty.
                                    // With only the sixth valid, it becomes that single reading
                                    // with 4 electrodes.
                                    if (weightData.bfa_type.getValue() == 8) {
                                        newImps = new ArrayList();
                                        double imp1 = impendences.get(0);
                                        double imp2 = impendences.get(1);
                                        double imp3 = impendences.get(2);
                                        double imp4 = impendences.get(3);
                                        double imp5 = impendences.get(4);
                                        double imp6 = impendences.get(5);
                                        if (imp1 > 10 && imp2 > 10 && imp3 > 10 && imp4 > 10 && imp5 > 10 && imp6 > 10) {
                                            weightData.electrode = 8;
                                            weightData.bfa_type = ICConstant.ICBFAType.valueOf(10);
                                        } else if (imp6 > 10) {
                                            weightData.imp = imp6;
                                            weightData.electrode = 4;
                                            newImps.add(imp6);
                                        }
                                        impendences = newImps;
                                    } else if (impendences.size() > 0 && impendences.size() % 6 == 0) {
                                        newImps = new ArrayList();
                                        for (int i = 0; i < impendences.size() / 6; i++) {
                                            double imp1 = impendences.get(i * 6 + 0);
                                            double imp2 = impendences.get(i * 6 + 1);
                                            double imp3 = impendences.get(i * 6 + 2);
                                            double imp4 = impendences.get(i * 6 + 3);
                                            double imp5 = impendences.get(i * 6 + 4);
                                            double imp6 = impendences.get(i * 6 + 5);
                                            if (imp1 > 10 && imp2 > 10 && imp3 > 10 && imp4 > 10 && imp5 > 10 && imp6 > 10) {
                                                double pre = (imp2 + imp3 + imp4 + imp5 - imp1 * 2 - imp6 * 2) / 4;
                                                newImps.add(pre);
                                                newImps.add((imp1 + imp3 - imp5) / 2);
                                                newImps.add((imp1 + imp5 - imp3) / 2);
                                                newImps.add((imp6 + imp4 - imp5) / 2);
                                                newImps.add((imp6 + imp5 - imp4) / 2);
                                            } else {
                                                if (this.deviceInfo.isSupportChangePole) {
                                                    newImps.add(imp6);
                                                    newImps.add(0D);
                                                    newImps.add(0D);
                                                    newImps.add(0D);
                                                    newImps.add(0D);
                                                    break;
                                                } else {
                                                    newImps.add(0D);
                                                    newImps.add(0D);
                                                    newImps.add(0D);
                                                    newImps.add(0D);
                                                    newImps.add(0D);
                                                }
                                            }
                                        }
                                        // The first five converted values go into the imp fields.
                                        // A partial first group has already produced five entries,
                                        // so these reads stay in range.
                                        weightData.imp = newImps.get(0);
                                        weightData.imp2 = newImps.get(1);
                                        weightData.imp3 = newImps.get(2);
                                        weightData.imp4 = newImps.get(3);
                                        weightData.imp5 = newImps.get(4);
                                        weightData.impendences = newImps;
                                        impendences = newImps;
                                    }
                                }
                            }
                            weightData.impendences = impendences;
                            // The record is acknowledged before it is uploaded, and a clone is
                            // uploaded so later changes here do not affect it.
                            this.sendWeightReply(packageIndex, true);
                            this.uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadHistoryData, weightData.clone());
                        }
                    } else {
                        // Measurement results (0xA3, and 0xA7 with user id and divisions). The
                        // result is stored in currentWeight, marked stabilized, body composition
                        // is calculated and the result is reported as measure-over.
                        if (this.eventData == null) {
                            this.eventData = new HashMap();
                        }

                        int weightPrecisionKg = (Integer) packetMap.get("precision_kg");
                        int weightPrecisionLb = (Integer) packetMap.get("precision_lb");
                        int bfaType = (Integer) packetMap.get("bfaType");
                        int weightG = (Integer) packetMap.get("weight_g");
                        double weightKg = (Double) packetMap.get("weight_kg");
                        double weightLb = (Double) packetMap.get("weight_lb");
                        double weightStLb = (Double) packetMap.get("weight_st_lb");
                        int weightSt = (Integer) packetMap.get("weight_st");
                        int maxHr = (Integer) packetMap.get("hr");
                        List<Double> impendences = (List) packetMap.get("imps");
                        int currentTime = (int) (System.currentTimeMillis() / 1000L);
                        scaleDivision = this.deviceInfo.kg_scale_division;
                        lbDivision = this.deviceInfo.lb_scale_division;
                        int userIdx = 0;
                        if (cmd == 0xA7) {
                            userIdx = (Integer) packetMap.get("userId");
                            scaleDivision = (Integer) packetMap.get("kg_division");
                            lbDivision = (Integer) packetMap.get("lb_division");
                        }

                        // When the stored weight is already a stabilized result, a packet with the
                        // same package index is a repeat and is dropped. After any live-weight
                        // packet the index is -1, so the first result is kept.
                        if (this.currentWeight == null) {
                            this.currentWeight = new ICWeightData();
                        } else if (this.currentWeight.isStabilized) {
                            if (this.lastMeasureIndex == packageIndex) {
                                return;
                            }
                            this.lastMeasureIndex = packageIndex;
                        }
                        if (bfaType == 0) {
                            if (this.deviceInfo.bfaType == ICConstant.ICBFAType.ICBFATypeUnknown) {
                                this.currentWeight.bfa_type = this.self.userInfo.bfaType;
                            } else {
                                this.currentWeight.bfa_type = this.deviceInfo.bfaType;
                            }
                        } else {
                            this.currentWeight.bfa_type = CommonUtils.getBfaType(bfaType);
                        }
                        this.currentWeight.userId = userIdx;
                        this.currentWeight.kg_scale_division = scaleDivision;
                        this.currentWeight.lb_scale_division = lbDivision;
                        this.currentWeight.electrode = this.deviceInfo.pole;
                        this.currentWeight.impendenceProperty = this.deviceInfo.impendenceProperty;
                        this.currentWeight.impendenceType = this.deviceInfo.impendenceType;
                        // Results are stored with state 0, and lastStableState is set to 0 after
                        // reporting.
                        this.currentWeight.state = 0;
                        this.currentWeight.hr = maxHr;
                        this.currentWeight.precision_kg = weightPrecisionKg;
                        this.currentWeight.precision_st_lb = weightPrecisionLb;
                        this.currentWeight.precision_lb = weightPrecisionLb;
                        this.currentWeight.weight_g = weightG;
                        this.currentWeight.weight_kg = weightKg;
                        this.currentWeight.weight_lb = weightLb;
                        this.currentWeight.weight_st = weightSt;
                        this.currentWeight.weight_st_lb = weightStLb;
                        this.currentWeight.isStabilized = true;
                        this.currentWeight.time = currentTime;
                        this.currentWeight.temperature = this.temperature;
                        if (impendences.size() > 0) {
                            this.currentWeight.imp = impendences.get(0);
                        }
                        if (impendences.size() > 1) {
                            this.currentWeight.imp2 = impendences.get(1);
                        }
                        if (impendences.size() > 2) {
                            this.currentWeight.imp3 = impendences.get(2);
                        }
                        if (impendences.size() > 3) {
                            this.currentWeight.imp4 = impendences.get(3);
                        }
                        if (impendences.size() > 4) {
                            this.currentWeight.imp5 = impendences.get(4);
                        }
                        this.currentWeight.impendences = impendences;

                        // The electrode is reset to the scale's pole count before conversion,
                        // which may change it to 8 or 4.
                        this.currentWeight.electrode = this.deviceInfo.pole;

                        ArrayList<Double> newImps;
                        if (this.currentWeight.bfa_type.getValue() == 10) {
                            if (impendences.size() == 6) {
                                double imp1 = impendences.get(0);
                                double imp2 = impendences.get(1);
                                double imp3 = impendences.get(2);
                                double imp4 = impendences.get(3);
                                double imp5 = impendences.get(4);
                                double imp6 = impendences.get(5);
                                if (imp1 > 10 && imp2 > 10 && imp3 > 10 && imp4 > 10 && imp5 > 10 && imp6 > 10) {
                                    double pre = (imp2 + imp3 + imp4 + imp5 - imp1 * 2 - imp6 * 2) / 4;
                                    this.currentWeight.imp = pre;
                                    this.currentWeight.imp2 = (imp1 + imp3 - imp5) / 2;
                                    this.currentWeight.imp3 = (imp1 + imp5 - imp3) / 2;
                                    this.currentWeight.imp4 = (imp6 + imp4 - imp5) / 2;
                                    this.currentWeight.imp5 = (imp6 + imp5 - imp4) / 2;
                                    this.currentWeight.electrode = 8;
                                    newImps = new ArrayList();
                                    newImps.add(this.currentWeight.imp);
                                    newImps.add(this.currentWeight.imp2);
                                    newImps.add(this.currentWeight.imp3);
                                    newImps.add(this.currentWeight.imp4);
                                    newImps.add(this.currentWeight.imp5);
                                    impendences = newImps;
                                } else if (imp6 > 10 && this.deviceInfo.isSupportChangePole) {
                                    this.currentWeight.imp = imp6;
                                    this.currentWeight.electrode = 4;
                                    newImps = new ArrayList();
                                    newImps.add(imp6);
                                    newImps.add(0D);
                                    newImps.add(0D);
                                    newImps.add(0D);
                                    newImps.add(0D);
                                    impendences = newImps;
                                }
                            }
                        } else if (this.currentWeight.bfa_type.getValue() != 17) {
                            if (this.deviceInfo.pole == 8) {
                                if (this.currentWeight.bfa_type.getValue() == 8) {
                                    newImps = new ArrayList();
                                    double imp1 = impendences.get(0);
                                    double imp2 = impendences.get(1);
                                    double imp3 = impendences.get(2);
                                    double imp4 = impendences.get(3);
                                    double imp5 = impendences.get(4);
                                    double imp6 = impendences.get(5);
                                    if (imp1 > 10 && imp2 > 10 && imp3 > 10 && imp4 > 10 && imp5 > 10 && imp6 > 10) {
                                        this.currentWeight.electrode = 8;
                                        this.currentWeight.bfa_type = ICConstant.ICBFAType.valueOf(10);
                                    } else if (imp6 > 10) {
                                        this.currentWeight.imp = imp6;
                                        this.currentWeight.electrode = 4;
                                        newImps.add(imp6);
                                    }
                                    impendences = newImps;
                                } else if (impendences.size() > 0 && impendences.size() % 6 == 0) {
                                    newImps = new ArrayList();
                                    for (int i = 0; i < impendences.size() / 6; i++) {
                                        double imp1 = impendences.get(i * 6 + 0);
                                        double imp2 = impendences.get(i * 6 + 1);
                                        double imp3 = impendences.get(i * 6 + 2);
                                        double imp4 = impendences.get(i * 6 + 3);
                                        double imp5 = impendences.get(i * 6 + 4);
                                        double imp6 = impendences.get(i * 6 + 5);
                                        if (imp1 > 10 && imp2 > 10 && imp3 > 10 && imp4 > 10 && imp5 > 10 && imp6 > 10) {
                                            double pre = (imp2 + imp3 + imp4 + imp5 - imp1 * 2 - imp6 * 2) / 4;
                                            newImps.add(pre);
                                            newImps.add((imp1 + imp3 - imp5) / 2);
                                            newImps.add((imp1 + imp5 - imp3) / 2);
                                            newImps.add((imp6 + imp4 - imp5) / 2);
                                            newImps.add((imp6 + imp5 - imp4) / 2);
                                        } else {
                                            if (this.deviceInfo.isSupportChangePole) {
                                                newImps.add(imp6);
                                                newImps.add(0D);
                                                newImps.add(0D);
                                                newImps.add(0D);
                                                newImps.add(0D);
                                                break;
                                            } else {
                                                newImps.add(0D);
                                                newImps.add(0D);
                                                newImps.add(0D);
                                                newImps.add(0D);
                                                newImps.add(0D);
                                            }
                                        }
                                    }
                                    this.currentWeight.imp = newImps.get(0);
                                    this.currentWeight.imp2 = newImps.get(1);
                                    this.currentWeight.imp3 = newImps.get(2);
                                    this.currentWeight.imp4 = newImps.get(3);
                                    this.currentWeight.imp5 = newImps.get(4);
                                    this.currentWeight.impendences = newImps;
                                    impendences = newImps;
                                }
                            }
                        }

                        this.currentWeight.impendences = impendences;
                        // Body composition is worked out from the user profile and the converted
                        // impedances before the result is reported.
                        WeightCalculator.calculate(this.userInfo, this.currentWeight);

                        this.sendWeightReply(packageIndex, true);
                        this.notifyMeasureStep(ICConstant.ICMeasureStep.ICMeasureStepMeasureOver, this.currentWeight.clone());

                        // measuring makes the next live-weight packet start a fresh object, and
                        // lastStableState 0 lets the next state change be reported.
                        this.measuring = true;
                        this.lastStableState = 0;
                    }
                } else {
                    // Capability packet. It stops the connection timeout, copies every reported
                    // feature into deviceInfo, acknowledges the packet, pushes user data and
                    // reports Connected once. Device info, and battery level for battery types 1
                    // or 2, are uploaded too.
                    this.measuring = false;
                    this.eventData = packetMap;
                    // Receiving capabilities is what keeps the connection; without this stop the
                    // timeout created in onNotifyChanged would release it.
                    if (this.timeoutTimer != null) {
                        this.timeoutTimer.stop();
                        this.timeoutTimer = null;
                    }

                    scaleDivision = (Integer) packetMap.get("kg_division");
                    lbDivision = (Integer) packetMap.get("lb_division");
                    int supportHr = (Integer) packetMap.get("supportHr");
                    int supportGravity = (Integer) packetMap.get("supportGravity");
                    int supportBalance = (Integer) packetMap.get("supportBanlance");
                    int supportOTA = (Integer) packetMap.get("supportOTA");
                    int supportOffline = (Integer) packetMap.get("supportOffline");
                    int bfDataCalcType = (Integer) packetMap.get("calc_type");
                    int supportUserInfo = (Integer) packetMap.get("supportUserInfo");
                    int userCount_max = (Integer) packetMap.get("userCount_max");
                    int unit_support_kg = (Integer) packetMap.get("unit_support_kg");
                    int unit_support_lb = (Integer) packetMap.get("unit_support_lb");
                    int unit_support_st = (Integer) packetMap.get("unit_support_st");
                    int unit_support_jin = (Integer) packetMap.get("unit_support_jin");
                    int pole = (Integer) packetMap.get("pole");
                    int freq_count = (Integer) packetMap.get("freq_count");
                    int fun_open_imp = (Integer) packetMap.get("fun_open_imp");
                    int fun_open_banlance = (Integer) packetMap.get("fun_open_banlance");
                    int fun_open_hr = (Integer) packetMap.get("fun_open_hr");
                    int fun_open_gravity = (Integer) packetMap.get("fun_open_gravity");
                    int batter_type = (Integer) packetMap.get("batter_type");
                    int bfaType = (Integer) packetMap.get("alg_type");
                    int imp_property = (Integer) packetMap.get("imp_property");
                    int imp_precision = (Integer) packetMap.get("imp_precision");
                    int imp_count = (Integer) packetMap.get("imp_count");
                    int bfaType2 = (Integer) packetMap.get("alg_type2");
                    int pole_support = (Integer) packetMap.get("pole_support");
                    int battery = (Integer) packetMap.get("battery");
                    // Stored so later user-info and user-list packets for device type 40 can pick
                    // their command from the reported version.
                    this.protocolVersion = (Integer) packetMap.get("protocol_ver2");
                    int wifiTestState = (Integer) packetMap.get("wifi_test_state");
                    int soundLanguageCode = (Integer) packetMap.get("sound_language_code");
                    int soundVolume = (Integer) packetMap.get("sound_volume");
                    int soundBroadcastEnable = (Integer) packetMap.get("sound_broadcast_enable");
                    int soundEffectsEnable = (Integer) packetMap.get("sound_effects_enable");
                    ArrayList soundList = (ArrayList) packetMap.get("sound_support_sound_language_list");
                    ArrayList supportFunList = (ArrayList) packetMap.get("support_funs");
                    ArrayList uiItemList = (ArrayList) packetMap.get("support_ui_item_list");
                    deviceInfo.kg_scale_division = scaleDivision;
                    deviceInfo.lb_scale_division = lbDivision;
                    deviceInfo.isSupportHr = supportHr > 0;
                    deviceInfo.isSupportBalance = supportBalance > 0;
                    deviceInfo.isSupportGravity = supportGravity > 0;
                    deviceInfo.isSupportOTA = supportOTA > 0;
                    deviceInfo.isSupportOffline = supportOffline > 0;
                    deviceInfo.bfDataCalcType = bfDataCalcType;
                    deviceInfo.isSupportUserInfo = supportUserInfo > 0;
                    deviceInfo.maxUserCount = userCount_max;
                    deviceInfo.isSupportUnitKg = unit_support_kg > 0;
                    deviceInfo.isSupportUnitLb = unit_support_lb > 0;
                    deviceInfo.isSupportUnitStLb = unit_support_st > 0;
                    deviceInfo.isSupportUnitJin = unit_support_jin > 0;
                    // A pole value of 1 means 8 electrodes; any other value means 4.
                    deviceInfo.pole = pole == 1 ? 8 : 4;
                    deviceInfo.impendenceType = freq_count;
                    deviceInfo.impendenceCount = imp_count;
                    deviceInfo.impendencePrecision = imp_precision;
                    deviceInfo.isSupportChangePole = pole_support > 0;
                    deviceInfo.enableMeasureBalance = fun_open_banlance > 0;
                    deviceInfo.enableMeasureImpendence = fun_open_imp > 0;
                    deviceInfo.enableMeasureGravity = fun_open_gravity > 0;
                    deviceInfo.enableMeasureHr = fun_open_hr > 0;
                    deviceInfo.batteryType = batter_type;
                    // An algorithm value of 0 is stored as unknown. Measurement handling then
                    // falls back to the user's algorithm.
                    deviceInfo.bfaType = bfaType == 0 ? ICConstant.ICBFAType.ICBFATypeUnknown : CommonUtils.getBfaType(bfaType);
                    deviceInfo.bfaType2 = bfaType2 == 0 ? ICConstant.ICBFAType.ICBFATypeUnknown : CommonUtils.getBfaType(bfaType2);
                    deviceInfo.impendenceProperty = imp_property;
                    if (supportFunList == null) {
                        supportFunList = new ArrayList();
                    }
                    // Scales whose model string, from the 180A read, contains one of these names
                    // get both nickname functions added, whatever they report.
                    if (this.deviceInfo.model != null && (this.deviceInfo.model.contains("FI2019LB-G") || this.deviceInfo.model.contains("FG2305ULB") || this.deviceInfo.model.contains("FI1914LB-D"))) {
                        supportFunList.add(ICConstant.ICDeviceFunction.ICDeviceFunctionSupportNickName.getValue());
                        supportFunList.add(ICConstant.ICDeviceFunction.ICDeviceFunctionSupportNickNameImg.getValue());
                    }
                    // Connected subtypes 11 and 12 with impedance switched on also get the
                    // impedance function added to the list.
                    if ((this.self.deviceConfig.deviceSubType == 11 || this.deviceConfig.deviceSubType == 12) && fun_open_imp == 1) {
                        supportFunList.add(ICConstant.ICDeviceFunction.ICDeviceFunctionSupportImpedance.getValue());
                    }
                    // The integer codes are converted to function enums for deviceInfo. The raw
                    // integer list is kept and tested below for the local feature flags.
                    List<ICConstant.ICDeviceFunction> functions = new ArrayList<>();
                    Iterator functionIterator = supportFunList.iterator();
                    while (functionIterator.hasNext()) {
                        functions.add(ICConstant.ICDeviceFunction.valueOf((Integer) functionIterator.next()));
                    }
                    this.deviceInfo.supportFuns = functions;

                    ICScaleSoundSettingData sound = new ICScaleSoundSettingData();
                    sound.soundLanguageCode = soundLanguageCode;
                    sound.soundVolume = soundVolume;
                    sound.soundBroadcastOn = soundBroadcastEnable == 1;
                    sound.soundEffectsOn = soundEffectsEnable == 1;
                    sound.listSoundSupportLanguage = soundList;
                    if (sound.listSoundSupportLanguage == null) {
                        sound.listSoundSupportLanguage = new ArrayList();
                    }
                    this.deviceInfo.icScaleSoundSettingData = sound;

                    if (uiItemList != null) {
                        List<ICConstant.ICScaleUIItem> uiItems = new ArrayList<>();
                        for (Iterator itemIterator = uiItemList.iterator(); itemIterator.hasNext();) {
                            uiItems.add(ICConstant.ICScaleUIItem.valueOf((Integer) itemIterator.next()));
                        }
                        this.deviceInfo.listSupportUIItem = uiItems;
                    }
                    // The capability packet is acknowledged before user data is pushed, so the
                    // reply goes into the queue first.
                    this.sendWeightReply(packageIndex, true);

                    if (supportFunList.contains(ICConstant.ICDeviceFunction.ICDeviceFunctionSupportUploadBodyfat.getValue())) {
                        this.supportsBodyfatUpload = true;
                    }

                    if (supportFunList.contains(ICConstant.ICDeviceFunction.ICDeviceFunctionWiFi.getValue()) || supportFunList.contains(ICConstant.ICDeviceFunction.ICDeviceFunctionSupportScanWiFi.getValue())) {
                        this.supportsWifi = true;
                    }

                    if (supportFunList.contains(ICConstant.ICDeviceFunction.ICDeviceFunctionSupportNickName.getValue())) {
                        this.supportsNickName = true;
                    }

                    if (supportFunList.contains(ICConstant.ICDeviceFunction.ICDeviceFunctionSupportNickNameImg.getValue())) {
                        this.supportsNickNameImg = true;
                    }

                    this.eventData.put("support_upload_bodyfat", this.supportsBodyfatUpload ? 1 : 0);
                    // User data is pushed again with the newly learned nickname and command
                    // choices. syncUserInfo still returns early until FFB2 notifications are on.
                    this.syncUserInfo();
                    this.online = true;
                    if (!this.connectReported) {
                        this.connectReported = true;
                        this.uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeConnected, (Object) null);
                    }

                    // The device-info event goes out once, and only when the 180A service was
                    // found.
                    if (!this.needDeviceInfo && this.deviceInfoPending) {
                        this.deviceInfoPending = false;
                        this.uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadDeviceInfo, this.deviceInfo.clone());
                    }

                    if (batter_type == 1 || batter_type == 2) {
                        Map batteryCallback = new HashMap();
                        batteryCallback.put("battery", battery);
                        batteryCallback.put("type", 11);
                        this.uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, batteryCallback);
                    }
                }
            }

            // An empty result after decoding a complete packet is logged with the packet's hex
            // bytes.
            if (decodedList.size() == 0) {
                IcLog.warn(this.device.getMacAddr(), "decode failed:%s", CommonUtils.toHexString(packetData.data));
            }
        } else if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusImperfect) {
            IcLog.warn(this.device.getMacAddr(), "data imperfect");
        } else if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusVerifyError) {
            IcLog.warn(this.device.getMacAddr(), "verify data error");
        }
    }

    /**
     * Returns the longest leading part of the name whose platform-default encoding fits in 12
     * bytes. For example, 14 ASCII letters give 12, while 3-byte UTF-8 characters give 4. Null or
     * empty input is returned unchanged.
     */
    public final String truncateNickName(String nickName) {
        String truncatedNickName = nickName;
        if (!TextUtils.isEmpty(nickName)) {
            String bufString = "";
            int i = 1;
            while (i <= nickName.length()) {
                String tStirng = nickName.substring(0, i);
                if (tStirng.getBytes().length > 12) {
                    return bufString;
                }
                bufString = tStirng;
                i++;
            }

            return bufString;

        } else {
            return truncatedNickName;
        }
    }

    /**
     * Records a new file task as the current one and queues its header at once if no queued write
     * is in flight. Otherwise the header goes out when the queues drain and sendNextWrite calls
     * startPendingTask.
     */
    public void startFileSend(byte[] sendData, int eventIndex, int packageIndex, int sendFlags, int userId) {
        SendTask task = new SendTask();
        task.data = sendData;
        task.frameCursor = 0;
        task.packageIndex = packageIndex;
        task.eventIndex = eventIndex;
        task.sendFlags = sendFlags;
        task.userId = userId;
        // The byte sum is always calculated here and becomes the header's cs, independent of the
        // checksum passed in as userId.
        task.nickNameChecksum = checksum16(sendData);

        this.currentTask = task;
        if (this.writeInFlight) {
            return;
        }

        this.startPendingTask();
    }

}
