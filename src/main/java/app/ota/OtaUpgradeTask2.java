/*
 * Uploads an upgrade file to one BLE device through a chain of callbacks: start loads the file
 * through the protocol codec and connects, then service discovery, characteristic discovery and
 * notification setup lead to the first command write. Each device notification is decoded in
 * handleResponse, whose command byte selects the next write, so the task moves only when the
 * device answers. The counters are shared by handleResponse, the send helpers and notifyStatus,
 * and a repeating watchdog aborts when notifications stall. Disconnects either finish the task or
 * reconnect, depending on the stopped and failed flags.
 */
package app.ota;

import device.base.BaseDeviceTask;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import app.ble.BleConstants;
import app.ble.BleCharacteristic;
import app.event.GeneralPublishEvent;
import app.event.SettingCodes;
import app.event.UploadEvents;

import app.print.support.IcLog;
import app.print.support.StreamBuffer;
import app.print.support.ThreadManager;
import app.print.support.RepeatTimer;

public class OtaUpgradeTask2 extends BaseDeviceTask {
    public ICBleProtocol protocol;
    public boolean paused;
    /**
     * Once set, a later disconnect finishes the task instead of reconnecting; handleResponse sets
     * it on both outcomes of the final result.
     */
    public boolean failed;
    public String filePath;
    public int chunkCount;
    public int chunkIndex;
    public int nextStep;
    public int baseAddress;
    /**
     * Bytes per data write; 500 until onMtuChanged sets it to the MTU minus 9.
     */
    public int chunkSize;
    /**
     * Bytes acknowledged so far; it grows by a full chunkSize per acknowledgement, so after the
     * last, shorter chunk it can exceed fileSize.
     */
    public int sentSize;
    public long lastNotifyTime;
    /**
     * Highest percent reported so far; progress events go out only when the new value is larger.
     */
    public int lastPercent;
    public int uploadedBytes;
    public RepeatTimer timeoutTimer;

    /**
     * Restarts by aborting: abortUpgrade disconnects, and unless stopped or failed is set, the
     * disconnect handler then calls reconnect.
     */
    public static void restartUpgrade(OtaUpgradeTask2 task) {
        task.abortUpgrade();
    }

    private void failInvalidFile() {
        notifyStatus(ICConstant.ICUpgradeStatus.ICUpgradeStatusFailFileInvalid);
        finish();
    }

    public void sendAbort() {
        HashMap hashMap = new HashMap();
        hashMap.put("filepath", filePath);
        writeData((byte[]) protocol.encodeData(hashMap, 255).get(0));
    }

    public final void sendFileBlock() {
        // Block addresses step by 4096 from the device-given base, so with base B the third block
        // (index 2) targets B + 8192.
        int addr = baseAddress + (chunkIndex * 4096);
        HashMap hashMap = new HashMap();
        hashMap.put("filepath", filePath);
        hashMap.put("addr", addr);
        writeData((byte[]) protocol.encodeData(hashMap, 3).get(0));
    }

    public final void sendFinish() {
        HashMap hashMap = new HashMap();
        hashMap.put("filepath", filePath);
        writeData((byte[]) protocol.encodeData(hashMap, 2).get(0));
    }

    public boolean busy = false;
    public int fileSize = 0;

    @Override
    public void start() {
        chunkSize = 500;
        sentSize = 0;
        chunkIndex = 0;
        chunkCount = 0;
        lastNotifyTime = 0L;
        timeoutTimer = null;
        paused = false;
        failed = false;
        lastPercent = 0;
        fileSize = 0;
        uploadedBytes = 0;
        filePath = otaFilePath;
        protocol = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerBaseSTOTA);
        HashMap hashMap = new HashMap();
        hashMap.put("filepath", filePath);
        // Decoding with type 1 and the file path in the map yields the load result, whose code and
        // file_size fields are read below.
        List decodeData = protocol.decodeData(new byte[1], 1, hashMap);
        if (decodeData == null || decodeData.size() <= 0) {
            IcLog.info(device.macAddr, "load file fail, " + filePath);
            // The failure is posted to the worker thread, so start returns first and the status
            // and finish run later.
            ThreadManager.getInstance().postToWork(new ThreadManager.Task() {
                @Override
                public void run() {
                    notifyStatus(ICConstant.ICUpgradeStatus.ICUpgradeStatusFailFileInvalid);
                    finish();
                }
            });
            return;
        }
        HashMap result = (HashMap) decodeData.get(0);
        int code = ((Integer) result.get("code")).intValue();
        IcLog.info(device.macAddr, "load file: " + code);
        if (code != 0) {
            ThreadManager.getInstance().postToWork(() -> failInvalidFile());
        } else {
            fileSize = ((Integer) result.get("file_size")).intValue();
            connect();
        }
    }

    @Override
    public void onBleStateChanged(ICConstant.ICBleState state) {
        RepeatTimer repeatTimer = timeoutTimer;
        if (repeatTimer != null) {
            repeatTimer.stop();
            timeoutTimer = null;
        }
        finish();
    }

    @Override
    public void onServicesDiscovered(List<String> serviceUUIDs, Exception e) {
        if (e != null) {
            notifyStatus(ICConstant.ICUpgradeStatus.ICUpgradeStatusFail);
            disconnect();
            return;
        }
        // Support depends on whether any discovered service UUID matches, ignoring case, the one
        // the task compares against; with no match the task reports not supported and stops.
        Iterator it = serviceUUIDs.iterator();
        boolean found = false;
        while (it.hasNext()) {
            if (((String) it.next()).equalsIgnoreCase("")) {
                found = true;
            }
        }
        if (!found) {
            notifyStatus(ICConstant.ICUpgradeStatus.ICUpgradeStatusFailNotSupport);
            stop();
            return;
        }
        // Blocks the callback thread for one second; an interrupt is only printed and the step
        // goes on.
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        discoverCharacteristics("");
    }

    @Override
    public void onNotifyStateChanged(String serviceUuid, BleCharacteristic characteristic, Exception e) {
        // The pause comes before the error check, so a failed notification setup still waits a
        // second before disconnecting.
        if (serviceUuid.equalsIgnoreCase("")) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            if (e != null) {
                IcLog.info(device.macAddr, "set notify error: %s", e);
                disconnect();
                return;
            }
            // The watchdog, created with 10000, restarts the upgrade once more than 6000 ms pass
            // since the last notification; as lastNotifyTime starts at 0, a tick before any
            // notification restarts at once.
            timeoutTimer = RepeatTimer.create(10000, new RepeatTimer.TickListener() {
                @Override
                public void onTick() {
                    long currentTimeMillis = System.currentTimeMillis();
                    if (currentTimeMillis - OtaUpgradeTask2.this.lastNotifyTime > 6000) {
                        IcLog.warn(OtaUpgradeTask2.this.device.macAddr, "upload timeout, re-upgrade");
                        OtaUpgradeTask2.this.timeoutTimer.stop();
                        OtaUpgradeTask2.this.timeoutTimer = null;
                        OtaUpgradeTask2.restartUpgrade(OtaUpgradeTask2.this);
                    }
                }
            });
            timeoutTimer.start();
            writeData((byte[]) protocol.encodeData(new HashMap(), 1).get(0));
        }
    }

    @Override
    public void onCharacteristicValue(byte[] data, String serviceUuid, BleCharacteristic characteristic, Exception e) {
        if (serviceUuid.equalsIgnoreCase("")) {
            // The Exception argument is not checked; every value on the compared service refreshes
            // the watchdog time and is decoded.
            lastNotifyTime = System.currentTimeMillis();
            handleResponse(data, characteristic.uuid);
        }
    }

    /**
     * Status 1 means resend for commands 3 and 5 and failure for command 1, while for command 9
     * any nonzero status is failure; commands other than 0, 1, 3, 5 and 9 are only logged.
     */
    public void handleResponse(byte[] data, String uuid) {
        // First byte is the result flag, second byte the command it answers
        StreamBuffer buffer = StreamBuffer.wrapBytes(data);
        buffer.setBigEndian(false);
        int status = buffer.readByte();
        int command = buffer.readByte();
        if (command == 0) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            requestMtu(512);
        } else if (command == 1) {
            if (status == 1) {
                IcLog.warn(device.macAddr, "获取地址错误");
                failed = true;
                notifyStatus(ICConstant.ICUpgradeStatus.ICUpgradeStatusFail);
                abortUpgrade();
                return;
            }
            notifyStatus(ICConstant.ICUpgradeStatus.ICUpgradeStatusUpgrading);
            // The two bytes after status and command are skipped; the next four, read
            // little-endian, are the base address used by block and chunk writes.
            buffer.readShort();
            int address = buffer.readInt();
            IcLog.warn(device.macAddr, "base_addr=" + address);
            baseAddress = address;
            sentSize = 0;
            uploadedBytes = 0;
            int size = fileSize;
            int fullChunks = size / 4096;
            // Rounds up: fileSize 10000 gives 2 full blocks and a 1808-byte remainder, so
            // chunkCount is 3.
            chunkCount = size % 4096 != 0 ? fullChunks + 1 : fullChunks;
            chunkIndex = 0;
            nextStep = 3;
            sendFileBlock();
        } else if (command == 3) {
            if (status == 1) {
                sendFileBlock();
                return;
            }
            int next = chunkIndex + 1;
            chunkIndex = next;
            if (next >= chunkCount) {
                sendNextChunk();
            } else {
                sendFileBlock();
            }
        } else if (command == 5) {
            // Progress is reported before sentSize advances, so the percent reflects the bytes
            // acknowledged before this reply.
            notifyStatus(ICConstant.ICUpgradeStatus.ICUpgradeStatusUpgrading);
            if (status == 1) {
                IcLog.warn(device.macAddr, "resend file data");
                sendNextChunk();
                return;
            }
            // With chunkSize 503 and fileSize 10000, the twentieth acknowledgement brings sentSize
            // to 10060, which reaches fileSize and sends the finish message.
            int sent = sentSize + chunkSize;
            sentSize = sent;
            uploadedBytes = sent;
            if (sent >= fileSize) {
                IcLog.info(device.macAddr, "send file finish");
                sendFinish();
            } else {
                sendNextChunk();
            }
        } else if (command == 9) {
            if (status != 0) {
                failed = true;
                RepeatTimer repeatTimer = timeoutTimer;
                if (repeatTimer != null) {
                    repeatTimer.stop();
                    timeoutTimer = null;
                }
                IcLog.info(device.macAddr, "upgrade fail");
                notifyStatus(ICConstant.ICUpgradeStatus.ICUpgradeStatusFail);
                disconnect();
                return;
            }
            // failed is set on success too, so the disconnect below leads to finish rather than a
            // reconnect.
            failed = true;
            RepeatTimer currentTimer = timeoutTimer;
            if (currentTimer != null) {
                currentTimer.stop();
                timeoutTimer = null;
            }
            IcLog.info(device.macAddr, "upgrade success");
            notifyStatus(ICConstant.ICUpgradeStatus.ICUpgradeStatusSuccess);
            disconnect();
        } else {
            IcLog.info(device.macAddr, "unknown command");
        }
    }

    @Override
    public void onMtuChanged(Integer mtu, Exception e) {
        if (e != null) {
            disconnect();
            return;
        }
        // Nine bytes of the MTU are kept out of each chunk: an MTU of 512 gives chunkSize 503.
        chunkSize = mtu.intValue() - 9;
        writeData((byte[]) protocol.encodeData(new HashMap(), 5).get(0));
    }

    @Override
    public void onConnectStateChanged(ICConstant.ICDeviceConnectState icDeviceConnectState, Exception e) {
        // Only a Connected report carrying an error reaches the outer else and disconnects; every
        // other combination enters this branch.
        if (e == null || icDeviceConnectState != ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
            if (icDeviceConnectState == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
                try {
                    Thread.sleep(600L);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                discoverServices();
                return;
            }
            RepeatTimer repeatTimer = timeoutTimer;
            if (repeatTimer != null) {
                repeatTimer.stop();
                timeoutTimer = null;
            }
            // A stopped task finishes, a failed one finishes and reports a disconnect event, and
            // otherwise the task reconnects, which is how the watchdog's abort becomes a retry.
            if (stopped) {
                finish();
            } else if (failed) {
                finish();
                uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeDisConnected, null);
            } else {
                reconnect();
            }
        } else {
            disconnect();
        }
    }

    @Override
    public void onCharacteristicsDiscovered(String serviceUUID, List<BleCharacteristic> characteristics, Exception e) {
        if (e != null) {
            notifyStatus(ICConstant.ICUpgradeStatus.ICUpgradeStatusFail);
            disconnect();
        } else if (serviceUUID.equalsIgnoreCase("")) {
            setNotify(true, "", "");
            uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeConnected, null);
        }
    }

    @Override
    public void onDataWritten(String serviceUuid, BleCharacteristic characteristic, Exception e) {
    }

    @Override
    public void onSetting(Integer id, SettingCodes.SettingPublishCode code, Object data) {
        publishSettingResult(id, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
    }

    public final void sendNextChunk() {
        // Each chunk starts at the base plus the bytes acknowledged and is capped by chunkSize:
        // fileSize 10000, sentSize 9557 and chunkSize 503 give a 443-byte final chunk.
        int addr = baseAddress + sentSize;
        int size = fileSize - sentSize;
        int max = chunkSize;
        if (size >= max) {
            size = max;
        }
        HashMap hashMap = new HashMap();
        hashMap.put("filepath", filePath);
        hashMap.put("addr", addr);
        hashMap.put("sentSize", sentSize);
        hashMap.put("size", size);
        writeData((byte[]) protocol.encodeData(hashMap, 4).get(0));
    }

    public final void abortUpgrade() {
        RepeatTimer repeatTimer = timeoutTimer;
        if (repeatTimer != null) {
            repeatTimer.stop();
            timeoutTimer = null;
        }
        disconnect();
    }

    @Override
    public void stop() {
        RepeatTimer repeatTimer = timeoutTimer;
        if (repeatTimer != null) {
            repeatTimer.stop();
            timeoutTimer = null;
        }
        sendAbort();
        super.stop();
    }

    @Override
    public void onUserInfoChanged(ICUserInfo newUserInfo, ICUserInfo oldUserInfo) {
        super.onUserInfoChanged(newUserInfo, oldUserInfo);
    }

    public void writeData(byte[] data) {
        // Every write goes to the same characteristic as write-without-response, with the fixed
        // final argument 5.
        writeData(data, "", "", BleConstants.WriteType.ICBlePWriteDataTypeWriteWithoutResponse, 5);
    }

    public void notifyStatus(ICConstant.ICUpgradeStatus icUpgradeStatus) {
        // Upgrading events only go out for a strictly rising whole percent: 503 of 10000 bytes
        // gives 5, and a later 5 is dropped. Other statuses report 100 for success and 0
        // otherwise.
        int reportedPercent;
        if (icUpgradeStatus == ICConstant.ICUpgradeStatus.ICUpgradeStatusUpgrading) {
            int percent = (int) ((((double) uploadedBytes) / (((double) fileSize) * 1.0d)) * 100.0d);
            if (lastPercent < percent) {
                lastPercent = percent;
                reportedPercent = lastPercent;
            } else {
                return;
            }
        } else {
            reportedPercent = icUpgradeStatus == ICConstant.ICUpgradeStatus.ICUpgradeStatusSuccess ? 100 : 0;
        }
        HashMap hashMap = new HashMap();
        hashMap.put("type", 5);
        hashMap.put("status", icUpgradeStatus);
        hashMap.put("percent", reportedPercent);
        uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, hashMap);
        // A successful upgrade also publishes a cache-clear event carrying this task's identifier.
        if (icUpgradeStatus == ICConstant.ICUpgradeStatus.ICUpgradeStatusSuccess) {
            HashMap clearMap = new HashMap();
            clearMap.put("identifier", identifier);
            publishGlobalEvent(GeneralPublishEvent.PublishEventType.ICGPublishEventTypeClearCache, clearMap);
        }
    }
}
