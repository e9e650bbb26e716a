/*
 * Runs a firmware upgrade over a BLE link, with each step chosen by the device's replies. start
 * decodes the upgrade file to count its data groups and then connects. Discovery enables
 * notifications, and once they are on, the first packet is queued. handleResponse decodes each
 * notification, and the response type picks the next packet: a part header, block data or the end
 * packet. Headers, start and end packets go through one queue written with response to FF02, and
 * block data goes through a second queue written to FF04; each queue moves on by one chunk per
 * write callback.
 */
package app.ota;

import device.base.BaseDeviceTask;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICBleState;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICDeviceConnectState;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICUpgradeStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.ble.BleConstants;
import app.ble.BleCharacteristic;
import app.ble.CharacteristicProperties;
import app.event.SettingCodes;
import app.event.GeneralPublishEvent;

import app.print.support.IcLog;
import app.print.support.CommonUtils;
import app.print.support.RepeatTimer;
import app.print.support.ThreadManager;

import static cn.galvilio.icbleprotocol.ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerValriVelOTA;
import static cn.galvilio.icdevicemanager.model.other.ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast;
import static cn.galvilio.icdevicemanager.model.other.ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected;
import static cn.galvilio.icdevicemanager.model.other.ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport;
import static cn.galvilio.icdevicemanager.model.other.ICConstant.ICUpgradeStatus.ICUpgradeStatusFailFileInvalid;
import static cn.galvilio.icdevicemanager.model.other.ICConstant.ICUpgradeStatus.ICUpgradeStatusSuccess;
import static cn.galvilio.icdevicemanager.model.other.ICConstant.ICUpgradeStatus.ICUpgradeStatusUpgrading;
import static app.event.UploadEvents.UploadEventType.ICWUploadEventTypeConnected;
import static app.event.UploadEvents.UploadEventType.ICWUploadEventTypeDisConnected;
import static app.event.UploadEvents.UploadEventType.ICWUploadEventTypeUploadData;

public class ValriVelOtaUpgrader extends BaseDeviceTask {
    /**
     * Set true by start and read only in queueBroadcastPacket.
     */
    public boolean sending;
    /**
     * Index of the next chunk inside the payload at the head of broadcastQueue; reset to 0
     * whenever a payload is finished or the queue is found empty.
     */
    public Integer dataIndex;
    /**
     * Payloads written to FF02 with response; the head payload stays in the list until its last
     * chunk's write callback arrives.
     */
    public ArrayList<Payload> broadcastQueue;
    /**
     * Chunk index inside the head of commandQueue, kept the same way as dataIndex.
     */
    public Integer commandIndex;
    /**
     * Block-data payloads written to FF04 without response, advanced only by write callbacks on
     * FF04.
     */
    public ArrayList<Payload> commandQueue;
    /**
     * True while a chunk from commandQueue has been written and its callback has not yet arrived;
     * payloads queued meanwhile wait their turn.
     */
    public boolean commandSending;
    /**
     * Created in start; it decodes both the upgrade file and the device's replies, and encodes
     * every outgoing packet.
     */
    public ICBleProtocol protocol;
    /**
     * Response type of the previously decoded reply; handleResponse repeats that step when a reply
     * of an unrecognized type arrives.
     */
    public int lastRespType;
    /**
     * True while a chunk from broadcastQueue awaits its write callback.
     */
    public boolean broadcastSending;
    /**
     * Block of the current partition to encode next; reset to 0 each time a part header is sent.
     */
    public int blockIndex;
    /**
     * Partition to encode next; it advances only on a 0x85 reply.
     */
    public int partIndex;
    /**
     * First map decoded from the upgrade file in start, holding "code" and the "partitions" list.
     */
    public HashMap<String, Object> fileInfo;
    /**
     * Watchdog armed on each 0x84 reply and stopped by the FF04 write callback or by release.
     */
    public RepeatTimer timeoutTimer;
    /**
     * Highest progress percent already reported, so upgrading events only go out when the percent
     * rises.
     */
    public int lastPercent;
    public boolean isPPlusChip;
    /**
     * Set on a 0x83 reply; after that, an FF02 write callback releases the link, and a disconnect
     * ends the task instead of reconnecting.
     */
    public boolean upgradeFinished;
    /**
     * Blocks sent so far, counted against totalGroupCount for progress.
     */
    public int sentGroupCount;
    /**
     * Sum of every partition's "group_count", computed in start.
     */
    public int totalGroupCount;

    @Override
    public void onSetting(Integer sn, SettingCodes.SettingPublishCode type, Object data) {
        // Every setting request is answered as not supported.
        publishSettingResult(sn, ICSettingCallBackCodeFunctionIsNotSupport);
    }

    @Override
    public void onUserInfoChanged(ICUserInfo newUserInfo, ICUserInfo oldUserInfo) {
        super.onUserInfoChanged(newUserInfo, oldUserInfo);
    }

    /*********************  Override **********************/

    @Override
    public void disconnect() {
        // Broadcast devices have no GATT link to close, so the scan is stopped and the task ends.
        if (deviceConfig.communicationType == ICDeviceCommunicationTypeBroadcast) {
            disconnected = true;
            stopScan();
            finishWork();
        } else {
            if (connectState == ICDeviceConnectStateConnected) {
                // 先关闭 notify
                this.setNotify(false, "5833FF01-9B8B-5191-6142-22A4536EF123", "5833FF03-9B8B-5191-6142-22A4536EF123");
            }
            super.disconnect();
        }
    }

    @Override
    public void onCharacteristicValue(byte[] data, String serviceUUID, BleCharacteristic characteristic, Exception e) {
        // Only values from the upgrade service are decoded; anything else is ignored.
        if (serviceUUID.equalsIgnoreCase("5833FF01-9B8B-5191-6142-22A4536EF123")) {
            handleResponse(data, characteristic.uuid);
        }
    }

    @Override
    public void onNotifyStateChanged(String serviceUUID, BleCharacteristic characteristic, Exception e) {
        if (serviceUUID.equalsIgnoreCase("5833FF01-9B8B-5191-6142-22A4536EF123")) {
            try {
                // Blocks the calling thread for one second before the first packet is queued. The
                // flow then splits: a chip whose advertised name contains "PPlusOTA" starts with the
                // file header, and any other chip starts with the upgrade-start command.
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            // Either branch queues on the FF02 queue, whose write callbacks then drive the
            // following chunks.
            if (!isPPlusChip) {
                sendUpgradeStart();
            } else {
                sendFileHeader();
            }
        }
    }

    @Override
    public void onDiscoverServices(List<String> list, Exception e) {
        // Once the services are known, the upgrade service's characteristics are discovered.
        this.discoverCharacteristics("5833FF01-9B8B-5191-6142-22A4536EF123");
    }

    @Override
    public void onDiscoverCharacteristics(String serviceUUID, List<BleCharacteristic> characteristcs, Exception error) {
        // Turning on notify for FF03 leads to onNotifyStateChanged, which starts sending; the
        // Connected event is published at the same point.
        if (serviceUUID.equalsIgnoreCase("5833FF01-9B8B-5191-6142-22A4536EF123")) {
            for (BleCharacteristic c : characteristcs) {
                if (c.uuid.equalsIgnoreCase("5833FF02-9B8B-5191-6142-22A4536EF123")
                        && (c.properties & CharacteristicProperties.BleCharacteristicProperty.ICBleCharacteristicPropertyWriteWithoutResponse.getValue()) == 1) {
                    break;
                }
            }
            this.setNotify(true, "5833FF01-9B8B-5191-6142-22A4536EF123", "5833FF03-9B8B-5191-6142-22A4536EF123");
            uploadEvent(ICWUploadEventTypeConnected, null);
        }
    }

    @Override
    public void onCharacteristicWrite(String service, BleCharacteristic characteristic, Exception error) {
        // Any failed write drops the link; onConnectStateChanged then reconnects unless the
        // upgrade has finished or the task was stopped.
        if (error != null) {
            this.releaseConnection();
            return;
        }
        // An FF04 callback means the block chunk went out, so the 0x84 watchdog is disarmed before
        // the next command chunk.
        if (characteristic.uuid.equalsIgnoreCase("5833FF04-9B8B-5191-6142-22A4536EF123")) {
            if (timeoutTimer != null) {
                timeoutTimer.stop();
                timeoutTimer = null;
            }
            sendNextCommandPacket();
        } else {
            // Once the end packet has been queued, the first FF02 acknowledgement releases the
            // link rather than moving the queue on.
            if (upgradeFinished) {
                this.releaseConnection();
                return;
            }
            sendNextBroadcastPacket();
        }
    }

    @Override
    public void onBleStateChanged(ICBleState state) {
        // Any adapter state change ends the task.
        this.finishWork();
    }

    @Override
    public void onConnectStateChanged(ICDeviceConnectState state, Exception error) {
        // A disconnect before upgradeFinished triggers a reconnect, so the upgrade keeps retrying
        // until the end packet has gone out, unless the task was stopped (cancelled).
        if (state == ICDeviceConnectStateConnected) {
            // Service discovery begins the chain that ends with notify enabled and the first
            // packet queued.
            this.discoverServices();
        } else {
            if (upgradeFinished || stopped) {
                this.finishWork();
                uploadEvent(ICWUploadEventTypeDisConnected, null);
                if (upgradeFinished) {
                    // 升级成功后，主动清除缓存: only once the link is down, as BleHandler forgets
                    // the device with its cache entry.
                    HashMap<String, Object> pd = new HashMap<String, Object>();
                    pd.put("identifier", identifier);
                    publishGlobalEvent(GeneralPublishEvent.PublishEventType.ICGPublishEventTypeClearCache, pd);
                }
            } else {
                this.reconnect();
            }
        }
    }

    @Override
    public void start() {
        this.sending = true;
        // All queue, index and progress state is reset here, so each start begins a fresh upgrade.
        this.commandIndex = this.dataIndex = 0;
        this.commandQueue = new ArrayList<Payload>();
        this.broadcastQueue = new ArrayList<Payload>();
        this.lastRespType = 0;
        this.commandSending = this.broadcastSending = upgradeFinished = false;
        // The model check is done once, here. It selects the start sequence used later in
        // onNotifyStateChanged.
        this.isPPlusChip = (deviceConfig.name.contains("PPlusOTA"));
        this.partIndex = 0;
        this.blockIndex = 0;
        this.lastPercent = 0;
        this.protocol = ICBleProtocol.create(ICBleProtocolVerValriVelOTA);
        // 计算总的数据包
        this.totalGroupCount = 0;
        this.sentGroupCount = 0;
        HashMap<String, Object> op = new HashMap<String, Object>();
        op.put("filepath", otaFilePath);
        // Decode type 1 with a file path loads the upgrade file instead of parsing the one-byte
        // buffer; a non-zero "code" or an empty result means the file is unusable.
        List<Map<String, Object>> list = this.protocol.decodeData(new byte[1], 1, op);
        if (list != null && list.size() > 0) {
            fileInfo = (HashMap<String, Object>) list.get(0);
            int code = (int) fileInfo.get("code");
            IcLog.info(device.macAddr, "load file: " + code);
            if (code != 0) {
                // The failure is posted to the work thread instead of being reported inline, so it
                // is delivered after start has returned.
                ThreadManager.getInstance().postToWork(new ThreadManager.Task() {
                    @Override
                    public void run() {
                        reportUpgradeStatus(ICUpgradeStatusFailFileInvalid);
                        finishWork();
                    }
                });
                return;
            }
            List<Map<String, Object>> partitions = (List<Map<String, Object>>) fileInfo.get("partitions");
            // Example: partitions with group_count 120 and 80 give totalGroupCount 200.
            for (Map<String, Object> p : partitions) {
                int groupCount = (int) p.get("group_count");
                this.totalGroupCount += groupCount;
            }
            // The device is connected only after the file has loaded.
            this.connect();
        } else {
            IcLog.info(device.macAddr, "load file fail, " + otaFilePath);
            ThreadManager.getInstance().postToWork(new ThreadManager.Task() {
                @Override
                public void run() {
                    reportUpgradeStatus(ICUpgradeStatusFailFileInvalid);
                    finishWork();
                }
            });
        }
    }

    @Override
    public void release() {
        // Stopping the watchdog first keeps its tick from calling releaseConnection after the task
        // is released.
        if (this.timeoutTimer != null) {
            this.timeoutTimer.stop();
            this.timeoutTimer = null;
        }
        super.release();
    }

    public void reportUpgradeStatus(ICUpgradeStatus status) {
        int percent = 0;
        if (status == ICUpgradeStatusUpgrading) {
            // Example: 37 of 200 groups sent gives 37 / 200.0 * 100 = 18.5, truncated to 18; while
            // the count stays at 18 percent, the early return drops further events. With
            // totalGroupCount 0 and nothing sent the result is NaN, which casts to 0, so nothing
            // is reported.
            percent = (int) (sentGroupCount / (totalGroupCount * 1.0) * 100);
            if (lastPercent >= percent) {
                return;
            }
            lastPercent = percent;
        } else if (status == ICUpgradeStatusSuccess) {
            // Failure statuses keep percent 0 and, like success, are always sent.
            percent = 100;
        }
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("type", 5);
        data.put("status", status);
        data.put("percent", percent);
        uploadEvent(ICWUploadEventTypeUploadData, data);
    }

    public final void handleResponse(byte[] data, String character) {
        // One notification can decode to several replies, and each is handled in order.
        List<Map<String, Object>> ret = this.protocol.decodeData(data, 0);
        IcLog.info(device.macAddr, "decode data: " + CommonUtils.listToJson(ret));
        for (Map<String, Object> it : ret) {
            int respType = (int) it.get("resp_type");
            int oldRespType = lastRespType;

            // Updated before the dispatch, so two unrecognized replies in a row reach the default
            // branch and release the link.
            lastRespType = respType;
            // Starts partition partIndex from block 0 by sending its header.
            if (respType == 0x81) {
                blockIndex = 0;
                sendPartHeader();
            } else if (respType == 0x84) {
                // Any earlier watchdog is replaced, so only one timer is active at a time.
                if (timeoutTimer != null) {
                    timeoutTimer.stop();
                    timeoutTimer = null;
                }
                this.timeoutTimer = RepeatTimer.create(1000, new RepeatTimer.TickListener() {
                    @Override
                    public void onTick() {
                        // The tick stops itself and drops the link if the FF04 write callback has
                        // not arrived first.
                        if (timeoutTimer != null) {
                            timeoutTimer.stop();
                            timeoutTimer = null;
                        }
                        releaseConnection();
                    }
                });
                this.timeoutTimer.start();
                // blockIndex and sentGroupCount are bumped only after encoding, so the block just
                // queued uses the old index.
                sendBlockData();
                blockIndex++;
                sentGroupCount++;
                reportUpgradeStatus(ICUpgradeStatusUpgrading);
            } else if (respType == 0x87) {
                // Sends the next block like 0x84 but arms no watchdog.
                sendBlockData();
                blockIndex++;
                sentGroupCount++;
                reportUpgradeStatus(ICUpgradeStatusUpgrading);
            } else if (respType == 0x85) {
                // Moves to the next partition and restarts its blocks at 0.
                blockIndex = 0;
                partIndex++;
                sendPartHeader();
            } else if (respType == 0x83) {
                // upgradeFinished is set before the end packet is queued, so that packet's FF02
                // callback releases the link.
                upgradeFinished = true;
                sendUpgradeEnd();
                reportUpgradeStatus(ICUpgradeStatusSuccess);
            } else {
                // An unrecognized reply repeats the action for the previous type. Example: 0x84
                // followed by an unknown type sends one more block without re-arming the watchdog.
                switch (oldRespType) {
                    case 0x81: {
                        blockIndex = 0;
                        sendPartHeader();
                    }
                    break;
                    case 0x84:
                        sendBlockData();
                        blockIndex++;
                        sentGroupCount++;
                        reportUpgradeStatus(ICUpgradeStatusUpgrading);
                        break;
                    case 0x87:
                        sendBlockData();
                        blockIndex++;
                        sentGroupCount++;
                        reportUpgradeStatus(ICUpgradeStatusUpgrading);
                        break;
                    case 0x85:
                        blockIndex = 0;
                        partIndex++;
                        sendPartHeader();
                        break;
                    case 0x83:
                        upgradeFinished = true;
                        sendUpgradeEnd();
                        reportUpgradeStatus(ICUpgradeStatusSuccess);
                        break;
                    default:
                        IcLog.info(device.macAddr, "unknown resp type, disconnect, retry ota");
                        this.releaseConnection();
                        break;
                }
            }
        }
    }

    public void sendFileHeader() {
        HashMap<String, Object> op = new HashMap<String, Object>();
        op.put("filepath", otaFilePath);
        // Encode type 1 builds the file header from the file path; an empty result queues nothing.
        List<byte[]> ret = this.protocol.encodeData(op, 1);
        if (ret != null && ret.size() > 0) {
            queueRawPackets(ret);
        }
    }

    public void sendPartHeader() {
        HashMap<String, Object> op = new HashMap<String, Object>();
        op.put("filepath", otaFilePath);
        op.put("part_index", partIndex);
        // Encode type 2 builds the header for partition partIndex.
        List<byte[]> ret = this.protocol.encodeData(op, 2);
        if (ret != null && ret.size() > 0) {
            queueRawPackets(ret);
        }
    }

    public void sendBlockData() {

        HashMap<String, Object> op = new HashMap<String, Object>();
        op.put("filepath", otaFilePath);
        op.put("part_index", partIndex);
        op.put("block_index", blockIndex);
        // Encode type 3 builds one block of partIndex/blockIndex; these chunks go to the FF04
        // command queue, not FF02.
        List<byte[]> ret = this.protocol.encodeData(op, 3);
        if (ret != null && ret.size() > 0) {
            Payload pk = new Payload();
            pk.status = 0;
            pk.chunks = ret;
            queueCommandPacket(pk);
        }
    }

    public void sendUpgradeStart() {
        HashMap<String, Object> o = new HashMap<String, Object>();
        // Encode type 0x05 needs no options; it is the first packet for chips other than the
        // PPlusOTA ones.
        List<byte[]> ret = this.protocol.encodeData(o, 0x05);
        if (ret != null && ret.size() > 0) {
            queueRawPackets(ret);
        }
    }

    public void sendUpgradeEnd() {
        HashMap<String, Object> o = new HashMap<String, Object>();
        // Encode type 0x06 builds the end packet sent once a 0x83 reply arrives.
        List<byte[]> ret = this.protocol.encodeData(o, 0x06);
        if (ret != null && ret.size() > 0) {
            queueRawPackets(ret);
        }
    }

    public final void queueCommandPacket(Payload pk) {
        // Empty payloads are dropped with a warning, because the write paths index chunk 0
        // directly.
        if (pk == null || pk.chunks.size() == 0) {
            IcLog.warn(device.macAddr, "write data is empty");
            return;
        }
        int prevCount = commandQueue.size();
        commandQueue.add(pk);
        // When a payload is already in the queue or a write is in flight, the new payload only
        // waits for sendNextCommandPacket to reach it.
        if (commandSending || prevCount != 0) {
            return;
        } else {
            // The queue was idle, so the first chunk is written at once; later chunks are written
            // from sendNextCommandPacket.
            commandIndex = 0;
            List<byte[]> wt = commandQueue.get(0).chunks;
            byte[] d = wt.get(commandIndex);
            commandSending = true;
            writeData(d, "5833FF01-9B8B-5191-6142-22A4536EF123", "5833FF04-9B8B-5191-6142-22A4536EF123", BleConstants.WriteType.ICBlePWriteDataTypeWriteWithoutResponse, 1);
        }
    }

    public final void queueRawPackets(List<byte[]> list) {

        // Wraps the chunks as one payload so they are written back to back before the next payload
        // starts.
        Payload pk = new Payload();
        pk.status = 0;
        pk.chunks = list;
        queueBroadcastPacket(pk);
    }

    public final void queueBroadcastPacket(Payload pk) {
        if (pk == null || pk.chunks.size() == 0) {
            IcLog.warn(device.macAddr, "write data is empty");
            return;
        }
        Integer prevCount = broadcastQueue.size();
        broadcastQueue.add(pk);
        if (broadcastSending || prevCount != 0) {
            // sending is set to true in start and is not cleared anywhere in this class.
            // While it is true, a payload queued behind a busy queue only waits for
            // sendNextBroadcastPacket.
            if (!sending) {
                byte[] d = broadcastQueue.get(0).chunks.get(dataIndex);
                writeValue(d, "5833FF01-9B8B-5191-6142-22A4536EF123", "5833FF02-9B8B-5191-6142-22A4536EF123", BleConstants.WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
                broadcastQueue.remove(0);
            }
        } else {
            // The queue was idle: the first chunk is written with response, and its callback
            // drives sendNextBroadcastPacket.
            dataIndex = 0;
            List<byte[]> wt = broadcastQueue.get(0).chunks;
            byte[] d = wt.get(dataIndex);
            broadcastSending = true;
            writeValue(d, "5833FF01-9B8B-5191-6142-22A4536EF123", "5833FF02-9B8B-5191-6142-22A4536EF123", BleConstants.WriteType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }

    public final void sendNextBroadcastPacket() {
        int prevCount = broadcastQueue.size();
        // A callback with nothing queued only clears the busy state.
        if (prevCount == 0) {
            dataIndex = 0;
            broadcastSending = false;
            return;
        }
        dataIndex++;
        broadcastSending = false;
        List<byte[]> temp = broadcastQueue.get(0).chunks;
        // Example: a 3-chunk head payload moves through indices 1 and 2; when the index reaches 3
        // the head is removed and chunk 0 of the next payload, if any, is written.
        if (dataIndex >= temp.size()) {
            dataIndex = 0;
            broadcastQueue.remove(0);
            temp = null;
            if (broadcastQueue.size() != 0) {
                temp = broadcastQueue.get(0).chunks;
            }
        }
        // With nothing left, broadcastSending stays false, so the next queueBroadcastPacket writes
        // right away.
        if (temp != null) {
            byte[] bs = temp.get(dataIndex);
            broadcastSending = true;
            writeValue(bs, "5833FF01-9B8B-5191-6142-22A4536EF123", "5833FF02-9B8B-5191-6142-22A4536EF123", BleConstants.WriteType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }

    public final void sendNextCommandPacket() {
        int prevCount = commandQueue.size();
        // A callback with nothing queued only clears the busy state.
        if (prevCount == 0) {
            commandIndex = 0;
            commandSending = false;
            return;
        }
        commandIndex++;
        commandSending = false;
        List<byte[]> temp = commandQueue.get(0).chunks;
        // When the head payload's chunks are used up, it is removed and the next payload starts at
        // chunk 0.
        if (commandIndex >= temp.size()) {
            commandIndex = 0;
            commandQueue.remove(0);
            temp = null;
            if (commandQueue.size() != 0) {
                temp = commandQueue.get(0).chunks;
            }
        }
        if (temp != null) {
            byte[] bs = temp.get(commandIndex);
            commandSending = true;
            writeData(bs, "5833FF01-9B8B-5191-6142-22A4536EF123", "5833FF04-9B8B-5191-6142-22A4536EF123", BleConstants.WriteType.ICBlePWriteDataTypeWriteWithoutResponse, 5);
        }
    }
}
