/*
 * Runs a firmware upgrade over BLE against a device that offers the 00001530 service. start()
 * unzips the package, reads manifest.json for the bin and dat paths, has the protocol load them to
 * learn the image size, then connects. The connection callbacks then chain in order: service
 * discovery, characteristic discovery, the 1534 version read, enabling notifications on 1531, and
 * finally the watchdog timer and the first runStateMachine call. From there, stage and subStep
 * pick which encoded packets go into writeQueue, and sendNextChunk writes one chunk at a time
 * under the writing flag. Write completions (onCharacteristicWrite) and decoded device replies
 * (handleResponse) move the machine forward until stage 5 reports success and disconnects.
 */
package app.ota;

import device.base.BaseDeviceTask;

import app.print.support.CommonUtils;
import app.print.support.DeviceManagerState;
import app.print.support.IcLog;
import app.print.support.RepeatTimer;
import app.print.support.ThreadManager;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.ble.BleConstants;

import app.ble.BleCharacteristic;

import app.event.GeneralPublishEvent;

import app.event.SettingCodes;

import app.event.UploadEvents;

import org.json.JSONObject;

/**
 * One instance drives one upgrade. Its public fields are mutated from BLE callbacks, timer ticks
 * and worker-thread tasks, and nothing here synchronizes them.
 */
public class OtaUpgradeTask extends BaseDeviceTask {
    /**
     * Top-level phase of runStateMachine, from 1 to 5. Only start, handleResponse and
     * advanceToFinish change it.
     */
    public int stage;
    /**
     * Position within the current stage. runStateMachine advances it before queuing packets, so
     * the next write completion or reply runs the following step rather than repeating this one.
     */
    public int subStep;
    public boolean started = false;
    /**
     * Set to 10 in start and passed as "prn" to encodeData ops 6 and 8.
     */
    public int prn;
    public ICBleProtocol protocol;
    public String tempDir;
    /**
     * First map returned by the load call in start. A "code" of 0 means the files loaded, and
     * "file_size" is then copied into fileSize.
     */
    public HashMap<String, Object> loadResult;
    /**
     * Stays 0 unless a zip manifest was read, in which case it is 1. It is sent as "type" in every
     * encodeData call.
     */
    public int fileType;

    /**
     * FIFO of pending write batches. Only the head job's offset moves, and a job is removed as
     * soon as its last chunk is taken.
     */
    public ArrayList<WriteJob> writeQueue;
    /**
     * True from the moment a chunk is handed to writeData until onCharacteristicWrite clears it.
     * handleResponse and advanceToFinish also reset it when they jump stages. While it is true,
     * sendNextChunk starts nothing.
     */
    public boolean writing = false;
    /**
     * Byte position in the image. On the skip path it is the running sum of op-8 packet lengths;
     * otherwise the receivedSize from a 0x11 notification overwrites it. It also feeds the percent
     * in notifyProgress.
     */
    public int sentSize;
    /**
     * Only reset in start and logged in stage 4.
     */
    public int sentBytes = 0;
    /**
     * Holds either the notification watchdog or, after success, the delayed-disconnect timer.
     * Every path stops it and nulls it before replacing or dropping it.
     */
    public RepeatTimer timeoutTimer;

    /**
     * Image size from the load result. It is compared with sentSize in stage 3 and divides it in
     * notifyProgress.
     */
    public int fileSize;
    /**
     * Highest Upgrading percent reported so far. It is used to suppress repeats and drops.
     */
    public int lastPercent;

    public String datPath;
    public String binPath;

    /**
     * Chosen from the device type in start. It selects the stage-3 branch, the watchdog limit (60
     * s instead of 6 s) and how onCharacteristicWrite re-enters stage 3.
     */
    public boolean skipType;

    /**
     * Set only by a successful requestOpCode-3 reply. Together with readyToWrite, it gates
     * advanceToFinish.
     */
    public boolean gotVersion;
    /**
     * Set by the same requestOpCode-3 reply, or on the skip path once sentSize reaches fileSize.
     * Stage 4 starts only when both flags are true, whichever is set last.
     */
    public boolean readyToWrite;

    /**
     * Set in stage 5 just before the delayed disconnect. onConnectStateChanged then finishes and
     * publishes the clear-cache event instead of reconnecting.
     */
    public boolean finished;

    @Override
    public void onNotifyStateChanged(String serviceUUID, BleCharacteristic characteristic, Exception error) {
        if (serviceUUID.equalsIgnoreCase("00001530-1212-EFDE-1523-785FEABCD123")) {
            try {
                // Blocks the callback thread for one second before the first command is queued.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (error != null) {
                IcLog.info(device.macAddr, "set notify error: %s", error);
                failAndStopTask();
            } else {
                // Watchdog created with 10000 as its period. Each tick measures the time since
                // lastNotifyTime against a limit of 6000 ms, or 60000 ms on the skip path. For
                // example, with the last notification at t=0 and a tick at t=10000, 10000 > 6000
                // stops the timer and fails the task.
                this.timeoutTimer = RepeatTimer.create(10000, new RepeatTimer.TickListener() {
                    @Override
                    public void onTick() {
                        long timeoutValue = 6000;
                        long curTime = System.currentTimeMillis();
                        if (OtaUpgradeTask.this.skipType) {
                            timeoutValue = 60000;
                        }
                        if (curTime - lastNotifyTime > timeoutValue) {
                            IcLog.warn(device.macAddr, "upload timeout, re-upgrade");
                            // Stops the watchdog before failing, so later ticks cannot call
                            // failAndStopTask again.
                            if (OtaUpgradeTask.this.timeoutTimer != null) {
                                OtaUpgradeTask.this.timeoutTimer.stop();
                                OtaUpgradeTask.this.timeoutTimer = null;
                            }
                            failAndStopTask();
                        }
                    }
                });
                // The watchdog starts before the first packet, so the device must send
                // notifications within the limit for the upgrade to continue.
                this.timeoutTimer.start();
                this.runStateMachine();
            }
        }
    }

    /**
     * One batch of packets that share a write type and a per-write delay. offset is the index of
     * the next chunk to send.
     */
    public static class WriteJob {
        public List<byte[]> chunks;
        public int offset;
        public int delay;
        public BleConstants.WriteType writeType;

        /**
         * Stores the given list itself, not a copy, and starts at chunk 0.
         */
        public static WriteJob create(List<byte[]> datas, int delay, BleConstants.WriteType writeType) {
            WriteJob writeJob = new WriteJob();
            writeJob.offset = 0;
            writeJob.chunks = datas;
            writeJob.delay = delay;
            writeJob.writeType = writeType;
            return writeJob;
        }
    }

    /**
     * This helper and the two below differ only in write type and delay. Each one appends and then
     * tries to send at once, which does nothing while a write is still in flight.
     */
    public final void queueWithoutResponse(List<byte[]> datas, int delay) {
        writeQueue.add(WriteJob.create(datas, delay, BleConstants.WriteType.ICBlePWriteDataTypeWriteWithoutResponse));
        this.sendNextChunk();
    }

    /**
     * With-response batch with a fixed delay of 100, which is passed to writeData.
     */
    public final void queueWithResponse(List<byte[]> datas) {
        writeQueue.add(WriteJob.create(datas, 100, BleConstants.WriteType.ICBlePWriteDataTypeWriteWithResponse));
        this.sendNextChunk();
    }

    /**
     * Same as queueWithResponse, except that the caller picks the delay (50 or 100 here).
     */
    public final void queueWithResponseChunked(List<byte[]> datas, int delay) {
        writeQueue.add(WriteJob.create(datas, delay, BleConstants.WriteType.ICBlePWriteDataTypeWriteWithResponse));
        this.sendNextChunk();
    }

    /**
     * Issues at most one chunk per call. It is called again from the queue helpers and from
     * runStateMachine after each write completion, which drains the queue one write at a time.
     */
    public final void sendNextChunk() {
       if (writing) {
           IcLog.info(device.macAddr, "writing");
           return;
       }
       if (writeQueue.size() == 0) {
           IcLog.info(device.macAddr, "write size = 0");
           return;
       }
       WriteJob writeJob = writeQueue.get(0);
       // Skips a head job that has no chunks left, such as one queued with an empty list, and
       // moves on to the next job.
       if (writeJob.chunks.size() == writeJob.offset) {
           writeQueue.remove(0);
           if (writeQueue.size() == 0) {
               return;
           }
           writeJob = writeQueue.get(0);
       }

       byte[] sendData = writeJob.chunks.get(writeJob.offset);
       writeJob.offset += 1;

       // Set before writeData, so any sendNextChunk reached in the meantime returns early instead
       // of starting a second write.
       this.writing = true;
       // The job is removed as soon as its last chunk is taken. An empty writeQueue therefore
       // means every chunk has been issued, not that every chunk has been acknowledged.
       if (writeJob.chunks.size() == writeJob.offset) {
           writeQueue.remove(0);
       }
       // Without-response chunks go to characteristic 1532 and with-response chunks go to 1531,
       // each with the job's delay.
       if (writeJob.writeType == BleConstants.WriteType.ICBlePWriteDataTypeWriteWithoutResponse) {
           this.writeData(sendData, "00001530-1212-EFDE-1523-785FEABCD123", "00001532-1212-EFDE-1523-785FEABCD123", writeJob.writeType, writeJob.delay);
       } else {
           this.writeData(sendData, "00001530-1212-EFDE-1523-785FEABCD123", "00001531-1212-EFDE-1523-785FEABCD123", writeJob.writeType, writeJob.delay);
       }
    }

    /**
     * Each call performs one step for the current stage and subStep. Op codes 1 to 10 passed to
     * encodeData select which packets the protocol builds from the bin, dat and type parameters.
     * The next call comes from onCharacteristicWrite or from a device reply in handleResponse.
     */
    public final void runStateMachine() {
        IcLog.info(device.macAddr, "cur_op=%d, sub_op=%d", this.stage, this.subStep);
        switch (this.stage) {
            // Stage 1 sends op 1 with response, then op 2 without response at delay 1. Once
            // subStep is 2, write completions stop re-entering, and a requestOpCode-1 reply with
            // status 1 moves on to stage 2.
            case 1:
                if (this.subStep == 0) {
                    this.subStep = 1;
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("filepath", this.binPath);
                    params.put("datpath", this.datPath);
                    params.put("type", this.fileType);
                    List<byte[]> values = this.protocol.encodeData(params, 1);
                    if (values != null && values.size() > 0) {
                        this.queueWithResponse(values);
                    }
                } else if (this.subStep == 1) {
                    this.subStep = 2;
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("filepath", this.binPath);
                    params.put("datpath", this.datPath);
                    params.put("type", this.fileType);
                    List<byte[]> values = this.protocol.encodeData(params, 2);
                    if (values != null && values.size() > 0) {
                        this.queueWithoutResponse(values, 1);
                    }
                }
                break;
            // Stage 2 sends op 3 with response, then op 4 without response at delay 10. It then
            // sends op 4's first packet again, with response. onCharacteristicWrite stops
            // re-entering at subStep 3, and a requestOpCode-2 reply with status 1 starts stage 3.
            case 2:
                if (this.subStep == 0) {
                    this.subStep = 1;
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("filepath", this.binPath);
                    params.put("datpath", this.datPath);
                    params.put("type", this.fileType);
                    List<byte[]> values = this.protocol.encodeData(params, 3);
                    if (values != null && values.size() > 0) {
                        this.queueWithResponseChunked(values, 50);
                    }
                } else if (this.subStep == 1) {
                    this.subStep = 2;
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("filepath", this.binPath);
                    params.put("datpath", this.datPath);
                    params.put("type", this.fileType);
                    List<byte[]> values = this.protocol.encodeData(params, 4);
                    if (values != null && values.size() > 0) {
                        this.queueWithoutResponse(values, 10);
                    }
                } else if (this.subStep == 2) {
                    this.subStep = 3;
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("filepath", this.binPath);
                    params.put("datpath", this.datPath);
                    params.put("type", this.fileType);
                    // The first two bytes of the op-4 packet are overwritten with the first two
                    // bytes of op 5's packet. For example, op 4 [a,b,c,d] and op 5 [x,y,...] give
                    // [x,y,c,d].
                    byte[] header = this.protocol.encodeData(params, 4).get(0);
                    List<byte[]> values = this.protocol.encodeData(params, 5);
                    if (values != null && values.size() > 0) {
                        byte[] data = values.get(0);
                        header[0] = data[0];
                        header[1] = data[1];
                        ArrayList<byte[]> nvalues = new ArrayList();
                        nvalues.add(header);
                        this.queueWithResponseChunked(nvalues, 50);
                    }
                }
                break;
            case 3:
                // Skip path: op 7 is sent first, then every write completion re-runs subStep 1. If
                // chunks are still queued, the next one is sent. If the queue is empty and the
                // image is not done, the next op-8 batch is encoded from sentSize and prn.
                if (this.skipType) {
                    if (this.subStep == 0) {
                        this.subStep = 1;
                        HashMap<String, Object> params = new HashMap<>();
                        params.put("filepath", this.binPath);
                        params.put("datpath", this.datPath);
                        params.put("type", this.fileType);
                        List<byte[]> values = this.protocol.encodeData(params, 7);
                        if (values != null && values.size() > 0) {
                            this.queueWithResponse(values);
                        }
                    } else if (this.subStep == 1) {
                        if (this.writeQueue.size() == 0) {
                            if (this.sentSize < this.fileSize) {
                                HashMap<String, Object> params = new HashMap<>();
                                params.put("filepath", this.binPath);
                                params.put("datpath", this.datPath);
                                params.put("type", this.fileType);
                                params.put("sent_size", this.sentSize);
                                params.put("prn", this.prn);
                                if (this.writeQueue.size() == 0) {
                                    List<byte[]> values = this.protocol.encodeData(params, 8);
                                    this.queueWithoutResponse(values, 0);
                                    // sentSize grows by the summed packet lengths. For example,
                                    // with fileSize 1000 and batches of 10 packets of 20 bytes,
                                    // five batches reach 1000, and the following pass goes to the
                                    // else branch.
                                    for(byte[] data: values) {
                                        this.sentSize += data.length;
                                    }
                                }
                                // subStep stays 1, so the skip path keeps coming back here after
                                // each write completion until the image is sent.
                                this.subStep = 1;
                                // Reports progress from the just-advanced sentSize. notifyProgress
                                // drops the event unless the percent has risen.
                                this.notifyProgress(ICConstant.ICUpgradeStatus.ICUpgradeStatusUpgrading);
                            } else {
                                // On the skip path this only sets readyToWrite. Stage 4 still
                                // waits for gotVersion from a requestOpCode-3 reply.
                                this.readyToWrite = true;
                                this.advanceToFinish();
                            }
                        } else {
                            this.sendNextChunk();
                        }
                    }
                } else {
                    // Non-skip path: op 6 carries prn, then op 7 is sent. At subStep 2 one op-8
                    // batch is queued, and at subStep 3 write completions just drain it. Each 0x11
                    // receipt resets sentSize and subStep 2 so that the next batch follows.
                    if (this.subStep == 0) {
                        this.subStep = 1;
                        HashMap<String, Object> params = new HashMap<>();
                        params.put("filepath", this.binPath);
                        params.put("datpath", this.datPath);
                        params.put("type", this.fileType);
                        params.put("prn", this.prn);
                        List<byte[]> values = this.protocol.encodeData(params, 6);
                        if (values != null && values.size() > 0) {
                            this.queueWithResponse(values);
                        }
                    } else if (this.subStep == 1) {
                        this.subStep = 2;
                        HashMap<String, Object> params = new HashMap<>();
                        params.put("filepath", this.binPath);
                        params.put("datpath", this.datPath);
                        params.put("type", this.fileType);
                        List<byte[]> values = this.protocol.encodeData(params, 7);
                        if (values != null && values.size() > 0) {
                            this.queueWithResponse(values);
                        }
                    } else if (this.subStep == 2) {
                        if (this.writeQueue.size() == 0) {
                            if (this.sentSize < this.fileSize) {
                                HashMap<String, Object> params = new HashMap<>();
                                params.put("filepath", this.binPath);
                                params.put("datpath", this.datPath);
                                params.put("type", this.fileType);
                                params.put("sent_size", this.sentSize);
                                params.put("prn", this.prn);
                                if (this.writeQueue.size() == 0) {
                                    List<byte[]> values = this.protocol.encodeData(params, 8);
                                    this.queueWithoutResponse(values, 0);
                                }
                                // Later write completions only drain this batch (subStep 3). A new
                                // batch is encoded only after a 0x11 notification puts subStep
                                // back to 2.
                                this.subStep = 3;
                            } else {
                                // Marks the whole image as sent. onCharacteristicWrite stops
                                // re-entering, and stage 4 waits for advanceToFinish.
                                this.subStep = 4;
                            }
                        } else {
                            this.sendNextChunk();
                        }
                    } else if (this.subStep == 3) {
                        this.sendNextChunk();
                    }
                }
                break;
            // Stage 4 sends op 9 with response at delay 100. onCharacteristicWrite does not
            // re-enter stage 4, so only a requestOpCode-4 reply with status 1 moves on to stage 5.
            case 4: {
                IcLog.info(device.macAddr, "sent size="+ this.sentBytes +"，remain="+ this.writeQueue.size());
                this.subStep = 0;
                HashMap<String, Object> params = new HashMap<>();
                params.put("filepath", this.binPath);
                params.put("datpath", this.datPath);
                params.put("type", this.fileType);
                List<byte[]> values = this.protocol.encodeData(params, 9);
                if (values != null && values.size() > 0) {
                    this.queueWithResponseChunked(values, 100);
                }
                break;
            }
            // Stage 5 sends op 10 and waits 500 ms. It then swaps the watchdog for a timer that
            // disconnects on its first tick, created with 2000 as its period.
            case 5:
                if (this.subStep == 0) {
                    this.subStep = 1;
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("filepath", this.binPath);
                    params.put("datpath", this.datPath);
                    params.put("type", this.fileType);
                    List<byte[]> values = this.protocol.encodeData(params, 10);
                    if (values != null && values.size() > 0) {
                        this.queueWithResponseChunked(values, 100);
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Stops the watchdog first, so the silence after the final command cannot
                    // trigger failAndStopTask.
                    if (this.timeoutTimer != null) {
                        this.timeoutTimer.stop();
                        this.timeoutTimer = null;
                    }
                    // Must be set before the disconnect, so that onConnectStateChanged finishes
                    // instead of reconnecting.
                    this.finished = true;
                    // Success is reported with 100 percent before the link is closed.
                    this.notifyProgress(ICConstant.ICUpgradeStatus.ICUpgradeStatusSuccess);
                    this.timeoutTimer = RepeatTimer.create(2000, new RepeatTimer.TickListener() {
                        @Override
                        public void onTick() {
                            if (OtaUpgradeTask.this.timeoutTimer != null) {
                                OtaUpgradeTask.this.timeoutTimer.stop();
                                OtaUpgradeTask.this.timeoutTimer = null;
                            }
                            OtaUpgradeTask.this.disconnect();
                        }
                    });
                    this.timeoutTimer.start();
                } else if (this.subStep == 1) {
                    this.subStep = 2;
                }
            // Case 5 has no break, so it falls into this default, which only breaks.
            default:
                break;
        }
    }

    @Override
    public void onCharacteristicWrite(String serviceUUID, BleCharacteristic characteristic, Exception error) {
        if (serviceUUID.equalsIgnoreCase("00001530-1212-EFDE-1523-785FEABCD123")) {
            this.writing = false;
            if (this.stage == 1 && this.subStep != 2) {
                this.runStateMachine();
            }
            if (this.stage == 2 && this.subStep != 3) {
                this.runStateMachine();
            }
            if (this.skipType == false && this.stage == 3 && this.subStep != 4) {
                this.runStateMachine();
            } else if (this.skipType == true && this.stage == 3) {
                this.runStateMachine();
            }
        }
    }

    @Override
    public void onCharacteristicValue(byte[] value, String serviceUUID, BleCharacteristic characteristic, Exception error) {
        if (serviceUUID.equalsIgnoreCase("00001530-1212-EFDE-1523-785FEABCD123")) {
            if (characteristic.uuid.equalsIgnoreCase("00001534-1212-EFDE-1523-785FEABCD123")) {
                if (error != null) {
                    IcLog.info(device.macAddr, "Reading DFU Version number Error: %s", error);
                    this.failAndStopTask();
                } else {
                    // The version value must be exactly 2 bytes with the first byte 0. For
                    // example, {0x00,0x08} passes and logs 8, while {0x01,0x08} or any 3-byte
                    // value fails the task.
                    if (value.length != 2) {
                        IcLog.warn(device.macAddr, "Reading DFU Version number Exceprtion Data: %s", CommonUtils.toHexString(value));
                        this.failAndStopTask();
                        return;
                    }
                    if (value[0] != 0) {
                        IcLog.warn(device.macAddr, "Reading DFU Version number First Byte=%d", (int)value[0]);
                        this.failAndStopTask();
                        return;
                    }
                    IcLog.info(device.macAddr, "DFU Version number=%d", (int)value[1]);
                    // Enabling notifications on 1531 leads to onNotifyStateChanged, which starts
                    // the upgrade.
                    this.setNotify(true, "00001530-1212-EFDE-1523-785FEABCD123", "00001531-1212-EFDE-1523-785FEABCD123");
                }
            } else {
                // Any notification resets the watchdog clock before it is decoded.
                this.lastNotifyTime = System.currentTimeMillis();
                this.handleResponse(value, characteristic.uuid);
            }
        }
    }

    /**
     * Wall-clock millis of the last notification, or 0 before any has arrived. It is read by the
     * watchdog tick.
     */
    public long lastNotifyTime = 0;

    /**
     * Decodes a notification with mode 2 into maps keyed by "opCode" and acts on each one. A
     * missing integer key throws when unboxed, and unknown op codes are ignored.
     */
    public final void handleResponse(byte[] data, String uuid) {
        List results = this.protocol.decodeData(data, 2);
        IcLog.info(device.macAddr, "decode data: "+CommonUtils.listToJson(results));
        for(Map minfo: (List<Map>) results) {
            int cmd = (Integer)minfo.get("opCode");
            switch (cmd) {
                // 0x11 is a receipt: the device's receivedSize replaces sentSize, and the machine
                // is forced to stage 3, subStep 2, so the next batch (or subStep 4) follows.
                case 0x11: {
                    this.sentSize = (Integer)minfo.get("receivedSize");
                    this.subStep = 2;
                    this.stage = 3;
                    this.notifyProgress(ICConstant.ICUpgradeStatus.ICUpgradeStatusUpgrading);
                    this.runStateMachine();
                    break;
                }
                // 0x10 answers an earlier request. requestOpCode 1 leads to stage 2, 2 leads to
                // stage 3, 3 sets both gate flags, and 4 leads to stage 5. Any status other than 1
                // fails the task.
                case 0x10: {
                    int subCmd = (Integer)minfo.get("requestOpCode");
                    int status = (Integer)minfo.get("status");
                    if (subCmd == 1) {
                        if (status == 1) {
                            this.stage = 2;
                            this.subStep = 0;
                            this.runStateMachine();
                        } else {
                            this.failAndStopTask();
                        }
                    } else if (subCmd == 2) {
                        if (status == 1) {
                            this.stage = 3;
                            this.subStep = 0;
                            this.runStateMachine();
                        } else {
                            this.failAndStopTask();
                        }
                    } else if (subCmd == 3) {
                        if (status == 1) {
                            this.gotVersion = true;
                            this.readyToWrite = true;
                            this.advanceToFinish();
                        } else {
                            this.failAndStopTask();
                        }
                    } else if (subCmd == 4) {
                        if (status == 1) {
                            this.stage = 5;
                            this.subStep = 0;
                            // Clears writing so that stage 5's op-10 batch is not blocked by a
                            // write whose completion has not been seen.
                            this.writing = false;
                            this.runStateMachine();
                        } else {
                            this.failAndStopTask();
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Only disconnects. When that state change reaches onConnectStateChanged, a task that is
     * neither stopped nor finished reconnects rather than finishing.
     */
    public final void failAndStopTask() {
        this.disconnect();
    }

    /**
     * Gate for stage 4, called from the skip data loop and from the requestOpCode-3 reply. Only
     * the call that finds both flags true moves on. writing is cleared so op 9 can be sent at
     * once.
     */
    public final void advanceToFinish() {
        if (this.readyToWrite && this.gotVersion) {
            this.stage = 4;
            this.subStep = 0;
            this.writing = false;
            this.runStateMachine();
        }
    }

    @Override
    public void onBleStateChanged(ICConstant.ICBleState state) {
        if (this.tempDir != null) {
            CommonUtils.deletePath(this.tempDir);
            this.tempDir = null;
        }
        if (this.timeoutTimer != null) {
            this.timeoutTimer.stop();
            this.timeoutTimer = null;
        }
        this.finish();
    }

    @Override
    public void start() {
        this.gotVersion = false;
        this.readyToWrite = false;
        // Devices of the Skip type take the skip branch of stage 3 and get the longer watchdog
        // limit.
        if (this.deviceConfig.deviceType == cn.galvilio.icdevicemanager.model.other.ICConstant.ICDeviceType.ICDeviceTypeSkip) {
            this.skipType = true;
        } else {
            this.skipType = false;
        }
        this.sentBytes = 0;
        this.started = false;

        this.lastPercent = 0;
        this.fileSize = 0;
        this.subStep = 0;
        this.sentSize = 0;
        this.stage = 1;
        this.prn = 10;

        // A fresh queue per start, so batches from an earlier run cannot be replayed.
        this.writeQueue = new ArrayList<>();

        this.protocol = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerWeightScaleOTA);
        this.datPath = "";
        this.fileType = 0;
        // Only paths ending in ".zip" (case-sensitive) are accepted. Anything else fails as an
        // invalid file.
        if (this.otaFilePath.endsWith(".zip")) {
            String[] items = this.otaFilePath.split("/");
            String fileName = items[items.length - 1];
            fileName = fileName.split("\\.")[0];

            // Unpacks into a folder under the app cache directory named by the current time in
            // seconds. stop, onBleStateChanged and non-connected state changes delete it.
            this.tempDir = DeviceManagerState.getInstance().getContext().getCacheDir() + "/galvilio_otafiles/" + CommonUtils.currentTimeSeconds();
            CommonUtils.ensureDirectory(tempDir);
            if (!CommonUtils.unzipFile(this.otaFilePath, this.tempDir)) {
                IcLog.warn(device.macAddr, "upgrade device failed, unzip file fail");
                ThreadManager.getInstance().postToWork(new ThreadManager.Task() {
                    @Override
                    public void run() {
                        OtaUpgradeTask.this.notifyProgress(ICConstant.ICUpgradeStatus.ICUpgradeStatusFailFileInvalid);
                        OtaUpgradeTask.this.finish();
                    }
                });
                return;
            }

            // The manifest must have manifest.application.bin_file and dat_file. A missing file,
            // bad JSON or missing key all end in the catch block as an invalid file.
            try {
                File file = new File(this.tempDir +"/manifest.json");
                // The buffer is sized from the file length, and the bytes are decoded with the
                // platform default charset.
                byte data[] = new byte[(int) file.length()];
                FileInputStream fin = new FileInputStream(this.tempDir +"/manifest.json");
                fin.read(data);
                String str = new String(data);
                JSONObject json = new JSONObject(str);
                JSONObject info = json.getJSONObject("manifest").getJSONObject("application");
                this.binPath = tempDir +"/"+ info.getString("bin_file");
                this.datPath = tempDir +"/" + info.getString("dat_file");
            } catch (Exception exp) {
                exp.printStackTrace();
                IcLog.warn(device.macAddr, "read manifest file failed");
                ThreadManager.getInstance().postToWork(new ThreadManager.Task() {
                    @Override
                    public void run() {
                        OtaUpgradeTask.this.notifyProgress(ICConstant.ICUpgradeStatus.ICUpgradeStatusFailFileInvalid);
                        OtaUpgradeTask.this.finish();
                    }
                });
                return;
            }
            // Marks the input as an unpacked zip for the protocol.
            this.fileType = 1;

            HashMap<String, Object> params = new HashMap();
            params.put("filepath", this.binPath);
            params.put("datpath", this.datPath);
            params.put("type", this.fileType);

            // decodeData in mode 1 with the file parameters loads the bin and dat files. A null or
            // empty result, or a code other than 0, fails the start.
            List<Map<String, Object>> hresults = this.protocol.decodeData(new byte[1], 1, params);
            if (hresults != null && hresults.size() > 0) {
                this.loadResult = (HashMap<String, Object>)(hresults.get(0));
                int code = (int)this.loadResult.get("code");
                IcLog.info(device.macAddr, "load file: "+code);
                if (code != 0) {
                    ThreadManager.getInstance().postToWork(new ThreadManager.Task() {
                        @Override
                        public void run() {
                            OtaUpgradeTask.this.notifyProgress(ICConstant.ICUpgradeStatus.ICUpgradeStatusFailFileInvalid);
                            OtaUpgradeTask.this.finish();
                        }
                    });
                    return;
                } else {
                    this.fileSize = (int)this.loadResult.get("file_size");
                    // Connecting begins the callback chain that ends in onNotifyStateChanged.
                    this.connect();
                }
            } else {
                IcLog.info(device.macAddr, "load file fail, "+ this.otaFilePath);
                ThreadManager.getInstance().postToWork(new ThreadManager.Task() {
                    @Override
                    public void run() {
                        OtaUpgradeTask.this.notifyProgress(ICConstant.ICUpgradeStatus.ICUpgradeStatusFailFileInvalid);
                        OtaUpgradeTask.this.finish();
                    }
                });
                return;
            }
        } else {
            IcLog.warn(device.macAddr, "upgrade device failed, file invalid");
            ThreadManager.getInstance().postToWork(new ThreadManager.Task() {
                @Override
                public void run() {
                    OtaUpgradeTask.this.notifyProgress(ICConstant.ICUpgradeStatus.ICUpgradeStatusFailFileInvalid);
                    OtaUpgradeTask.this.finish();
                }
            });
        }
    }

    @Override
    public void onDiscoverServices(List<String> services, Exception error) {
        if (error != null) {
            this.notifyProgress(ICConstant.ICUpgradeStatus.ICUpgradeStatusFail);
            this.disconnect();
        } else {
            boolean hasFeature = false;
            for(String suuid: services) {
                if (suuid.equalsIgnoreCase("00001530-1212-EFDE-1523-785FEABCD123")) {
                    hasFeature = true;
                }
            }
            if (!hasFeature) {
                this.notifyProgress(ICConstant.ICUpgradeStatus.ICUpgradeStatusFailNotSupport);
                this.stop();
            } else {
                try {
                    // Waits one second on the callback thread before asking for the service's
                    // characteristics.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                this.discoverCharacteristics("00001530-1212-EFDE-1523-785FEABCD123");
            }
        }
    }

    @Override
    public void onDiscoverCharacteristics(String serviceUUID, List<BleCharacteristic> characteristics, Exception error) {
        if (error != null) {
            this.notifyProgress(ICConstant.ICUpgradeStatus.ICUpgradeStatusFail);
            this.disconnect();
        } else {
            if (serviceUUID.equalsIgnoreCase("00001530-1212-EFDE-1523-785FEABCD123")) {
                IcLog.info(device.macAddr,"Reading DFU Version number...");
                this.readValue("00001530-1212-EFDE-1523-785FEABCD123", "00001534-1212-EFDE-1523-785FEABCD123");
                this.uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeConnected, null);
            }
        }
    }

    @Override
    public  void onSetting(Integer dst, SettingCodes.SettingPublishCode code, Object object) {
        this.publishSettingResult(
                dst,
                ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
    }

    @Override
    public void onUserInfoChanged(ICUserInfo newUserInfo, ICUserInfo oldUserInfo) {
        super.onUserInfoChanged(newUserInfo, oldUserInfo);
    }

    @Override
    public  void onConnectStateChanged(ICConstant.ICDeviceConnectState connectState, Exception e) {
        if (connectState == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
            try {
                Thread.sleep(600);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            this.discoverServices();
        } else {
            if (this.timeoutTimer != null) {
                this.timeoutTimer.stop();
                this.timeoutTimer = null;
            }
            if (this.tempDir != null) {
                CommonUtils.deletePath(this.tempDir);
                this.tempDir = null;
            }
            if (this.stopped) {
                this.finish();
                this.uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeDisConnected, null);
                if (this.finished) {
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("identifier", this.identifier);
                    // The clear-cache event carries this task's identifier and is published only
                    // after a successful upgrade.
                    this.publishGlobalEvent(GeneralPublishEvent.PublishEventType.ICGPublishEventTypeClearCache, params);
                }
            } else {
                if (this.finished) {
                    this.finish();
                    this.uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeDisConnected, null);
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("identifier", this.identifier);
                    this.publishGlobalEvent(GeneralPublishEvent.PublishEventType.ICGPublishEventTypeClearCache, params);
                } else {
                    this.reconnect();
                }
            }
        }
    }

    @Override
    public void release() {
        if (this.timeoutTimer != null) {
            this.timeoutTimer.stop();
            this.timeoutTimer = null;
        }
        super.release();
    }

    @Override
    public void stop() {
        if (this.tempDir != null) {
            CommonUtils.deletePath(this.tempDir);
            this.tempDir = null;
        }
        if (this.timeoutTimer != null) {
            this.timeoutTimer.stop();
            this.timeoutTimer = null;
        }

        if (this.deviceConfig.communicationType == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            this.stopped = true;
            this.stopScan();
            this.finish();
        } else {
            this.setNotify(false, "00001530-1212-EFDE-1523-785FEABCD123", "00001531-1212-EFDE-1523-785FEABCD123");
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            super.stop();
        }
    }

    /**
     * Upgrading computes the percent from sentSize and fileSize, truncating: 512 of 2048 gives 25.
     * It is sent only if it exceeds lastPercent, so 0 and repeats are never sent. Success sends
     * 100 and any other status sends 0. With fileSize 0, the double division gives NaN or
     * Infinity, which the cast turns into 0 or Integer.MAX_VALUE.
     */
    public void notifyProgress(ICConstant.ICUpgradeStatus status) {
        int progress = 0;
        if (status == ICConstant.ICUpgradeStatus.ICUpgradeStatusUpgrading) {
            progress = (int)((this.sentSize / (this.fileSize * 1.0)) * 100);
            if (this.lastPercent >= progress) {
                return;
            }
            this.lastPercent = progress;
        } else if (status == ICConstant.ICUpgradeStatus.ICUpgradeStatusSuccess) {
            progress = 100;
        }
        HashMap<String, Object> params = new HashMap<>();
        // Every progress event is uploaded as UploadData with type 5, the status and the percent.
        params.put("type", 5);
        params.put("status", status);
        params.put("percent", progress);
        this.uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, params);
    }
}
