/*
 * Drives a weight scale through the FFF0 service: connect, discover services, discover FFF0
 * characteristics, then enable FFF1 notifications, queue the user-info and time-sync commands
 * (each twice) and report Connected. Outgoing commands get an XOR checksum from buildFrame and
 * pass through writeQueue, which sends one chunk per write confirmation after a 100 ms pause.
 * Incoming frames with header 0xDB are decoded by parseWeightFrame into live weights, history
 * records or measurement start and stop notices. For live weights the scale's stable flag is
 * combined with a 10-second timer: a steady unstable weight is reported as stable when the timer
 * fires, and weightData, stableTimer and stabilizing together stop the same stable result from
 * being uploaded again.
 */
package device.scale;

import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.data.ICWeightHistoryData;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import app.print.support.CommonUtils;
import app.print.support.IcLog;
import app.print.support.RepeatTimer;
import app.print.support.StreamBuffer;
import app.print.support.WeightCalculator;
import device.base.DeviceWorker;
import app.ble.BleConstants;
import app.ble.BleCharacteristic;
import app.event.UploadEvents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 体重秤设备控制逻辑
 */
public class WeightScaleDevice4 extends DeviceWorker {
    public int frameCounter;
    /**
     * Payloads waiting to be written; the head payload is the one in progress and writeIndex is
     * its current chunk.
     */
    public ArrayList<Payload> writeQueue;
    public boolean writing;
    public Integer writeIndex;

    // 体重数据缓存
    public ICWeightData weightData;
    // 稳定计时器，10秒后上报已缓存的数据
    public RepeatTimer stableTimer;
    // 体重稳定有效
    public boolean stabilizing;

    /**
     * 重写方法：数据写入后，发送下一个分包
     * */
    @Override
    public void onDataWritten(String writeUuid, BleCharacteristic chr, Exception e) {
        // The base class handles the confirmation first, then the next chunk is sent.
        super.onDataWritten(writeUuid, chr, e);
        sendNextPacket();
    }

    @Override
    public void disconnect() {
        // FFF1 notifications are turned off before the base class disconnects.
        setNotify(false, "0000FFF0-0000-1000-8000-00805F9B34FB", "0000FFF1-0000-1000-8000-00805F9B34FB");
        super.disconnect();
    }

    /**
     * Wraps one finished frame as a single-chunk payload with status 0.
     */
    public final void queueFrame(byte[] data) {
        List<byte[]> chunks = new ArrayList<>();
        chunks.add(data);
        Payload batch = new Payload();
        batch.status = 0;
        batch.chunks = chunks;
        queueBatch(batch);
    }

    /**
     * Null or empty payloads are dropped.
     */
    public final void queueBatch(Payload batch) {
        if (batch == null || batch.chunks.size() == 0) {
            return;
        }

        // The size is taken before adding, so writing starts at once only when the queue was empty
        // and no write is in flight; otherwise the payload waits for sendNextPacket, which
        // onDataWritten calls.
        Integer queueSequence = writeQueue.size();
        writeQueue.add(batch);
        if (writing == false && queueSequence == 0) {
            writeIndex = 0;
            List<byte[]> chunks = writeQueue.get(0).chunks;
            writing = true;
            writeValue(chunks.get(writeIndex), "0000FFF0-0000-1000-8000-00805F9B34FB", "0000FFF2-0000-1000-8000-00805F9B34FB", BleConstants.WriteType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }

    /**
     * 解析体重数据
     */
    public final void parseWeightFrame(byte[] data, String writeUuid) {
        StreamBuffer receivedBytes = StreamBuffer.wrapBytes(data);
        // Every field of the incoming frame is little-endian.
        receivedBytes.setBigEndian(false);

        int header = receivedBytes.readByte();
        if (header != 0xDB) {
            return;
        }

        // The second byte is read past without being checked.
        receivedBytes.readByte();
        int cmd = receivedBytes.readByte();

        // 实时体重数据 0x01
        if (cmd == 0x01) {
            // Live frame layout: 2-byte weight in hundredths of a kg, 2-byte impedance value,
            // 4-byte device time and a 1-byte stable flag.
            int weight = receivedBytes.readShort();
            int adc = receivedBytes.readShort();
            int ts = receivedBytes.readInt();
            int stableFlag = receivedBytes.readByte();

            // e.g. raw 6850 gives 68.50 kg.
            double weightValue = weight / 100.0f;
            IcLog.info(device.macAddr, "weight=" + weight + ",adc=" + adc + ",isStable=" + stableFlag);

            // Flag 1 marks an unstable reading.
            if (stableFlag == 0x01) {
                // 不稳定
                // 数据保存到缓存中
                if (weightData == null) {
                    weightData = new ICWeightData();
                }
                // 判断体重稳定性
                if (stabilizing && Math.abs(weightData.weight_kg - weightValue) > 0.05) {
                    stabilizing = false;
                    weightData.isStabilized = false;
                }

                // Skips when a result is already out, or when the weight is within 0.005 kg of the
                // cached one while a timer is running, so a steady reading lets that timer keep
                // counting instead of restarting it.
                if (stabilizing || (Math.abs(weightValue - weightData.weight_kg) < 0.005 && stableTimer != null)) {
                    return;
                }

                weightData.isSupportHR = false;
                weightData.bfa_type = CommonUtils.getDefaultBfaType();
                weightData.kg_scale_division = 0;
                weightData.lb_scale_division = 4;
                weightData.electrode = 4;
                weightData.precision_kg = 2;
                weightData.precision_st_lb = 1;
                weightData.precision_lb = 1;
                // Raw hundredths of a kg times 10 gives grams, e.g. 6850 gives 68500.
                weightData.weight_g = weight * 10;
                weightData.weight_kg = weightValue;
                weightData.weight_lb = CommonUtils.kilogramsToPounds(weightData.weight_kg, 1);
                // Stones and leftover lb come from the lb value, e.g. 151.0 lb gives 10 st and
                // 11.0 lb.
                weightData.weight_st = (int) (weightData.weight_lb / 14);
                weightData.weight_st_lb = weightData.weight_lb - weightData.weight_st * 14;
                weightData.isStabilized = false;//不稳定
                weightData.imp = 0;
                // The device's own timestamp is used, not the phone's clock.
                weightData.time = ts;

                //上报数据
                uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, weightData.clone());

                //复制一条临时体重数据，供稳定定时使用
                final ICWeightData t = weightData.clone();
                // This copy is kept by the timer, so later changes to weightData do not alter what
                // it reports.
                t.isStabilized = true;//模拟稳定

                //开始定时器，10秒后上报模拟稳定的数据
                stableTimer = RepeatTimer.create(10 * 1000, new RepeatTimer.TickListener() {
                    @Override
                    public void onTick() {
                        if (stableTimer != null) {
                            stableTimer.stop();
                            stableTimer = null;
                        }
                        // 上报模拟稳定的数据
                        stabilizing = true;
                        uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, t);
                    }
                });
                stableTimer.start();
            } else if (stableFlag == 0x02) {
                // 稳定
                // 数据处理
                if (weightData == null) {
                    weightData = new ICWeightData();
                }
                // 判断体重稳定性
                if (stabilizing && Math.abs(weightData.weight_kg - weightValue) > 0.05) {
                    stabilizing = false;
                    weightData.isStabilized = false;
                }

                // Any move of more than 0.05 kg from the cached weight counts as a new result,
                // even when nothing was stabilized yet.
                if (Math.abs(weightData.weight_kg - weightValue) > 0.05) {
                    stabilizing = false;
                    weightData.isStabilized = false;
                }

                //如果已经稳定，则不许将重复发送
                if (stabilizing || (Math.abs(weightValue - weightData.weight_kg) < 0.005 && weightData.isStabilized == true)) {
                    return;
                }

                // 已经稳定
                // 停止定时器，定时器中的数据不再上报
                if (stableTimer != null) {
                    stableTimer.stop();
                    stableTimer = null;
                }

                weightData.isSupportHR = false;
                weightData.bfa_type = CommonUtils.getDefaultBfaType();
                weightData.kg_scale_division = 0;
                weightData.lb_scale_division = 4;
                weightData.electrode = 4;
                weightData.precision_kg = 2;
                weightData.precision_st_lb = 1;
                weightData.precision_lb = 1;
                weightData.weight_g = weight * 10;
                weightData.weight_kg = weightValue;
                weightData.weight_lb = CommonUtils.kilogramsToPounds(weightData.weight_kg, 1);
                weightData.weight_st = (int) (weightData.weight_lb / 14);
                weightData.weight_st_lb = weightData.weight_lb - weightData.weight_st * 14;
                weightData.imp = adc;
                weightData.time = ts;
                weightData.isStabilized = true;

                //防止后面的数据重复发送导致体脂数据不停请求。
                // 已经稳定了，防止后面的数据重复发送
                stabilizing = true;

                // 数据处理
                // 使用蓝牙阻抗，算体脂
                if (adc != 0) {
                    {
                        // 3.1 阻抗处理
                        // 阻抗转换
                        weightData.imp = adc;
                        // Values of 1500 and above are converted: adc 2000 at 68.5 kg gives (2000
                        // - 1000 - 274) / 0.6 = 1210, then / 10 = 121.0; lower values are kept as
                        // they are.
                        if (weightData.imp >= 1500) {
                            weightData.imp =
                                    ((weightData.imp - 1000 + weightData.weight_kg * 10 * -0.4) / 0.6) / 10.0f;
                        }
                        weightData.bfa_type = CommonUtils.getDefaultBfaType();
                    }
                    // 计算体脂数据
                    WeightCalculator.calculate(userInfo, weightData);
                }
                // 数据上报
                uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, weightData.clone());
            } else {
                // 其他状态
                final double prevWeight = weightData != null ? weightData.weight_kg : 0.0f;
                if (weightData != null) {
                    weightData = null;
                }

                weightData = new ICWeightData();
                if (stableTimer != null) {
                    stableTimer.stop();
                    stableTimer = null;
                }
                // The cache and timer are reset before this check, so a repeated frame still
                // clears them but uploads nothing and leaves stabilizing as it was.
                if (Math.abs(weightValue - prevWeight) < 0.005) {
                    return;
                }

                // A new unstable reading clears stabilizing so a later stable frame is reported.
                stabilizing = false;

                weightData.isSupportHR = false;
                weightData.bfa_type = CommonUtils.getDefaultBfaType();
                weightData.kg_scale_division = 0;
                weightData.lb_scale_division = 4;
                weightData.electrode = 4;
                weightData.precision_kg = 2;
                weightData.precision_st_lb = 1;
                weightData.precision_lb = 1;
                weightData.weight_g = weight * 10;
                weightData.weight_kg = weightValue;
                weightData.weight_lb = CommonUtils.kilogramsToPounds(weightData.weight_kg, 1);
                weightData.weight_st = (int) (weightData.weight_lb / 14);
                weightData.weight_st_lb = weightData.weight_lb - weightData.weight_st * 14;
                weightData.weight_kg = weightValue;
                weightData.imp = adc;
                weightData.time = ts;
                weightData.isStabilized = false;//不稳定

                //上报数据
                uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, weightData.clone());
            }

        }
        // 历史数据 0x02
        else if (cmd == 0x02) {
            // History records use the same layout as live frames; the final byte is read past.
            int weight = receivedBytes.readShort();
            int adc = receivedBytes.readShort();
            int ts = receivedBytes.readInt();
            receivedBytes.readByte();

            // A new object per record, so it is uploaded directly without a copy and without a
            // body-metric calculation.
            ICWeightHistoryData d = new ICWeightHistoryData();


            d.bfa_type = CommonUtils.getDefaultBfaType();
            d.kg_scale_division = 0;
            d.lb_scale_division = 4;
            d.electrode = 4;
            d.precision_kg = 2;
            d.precision_st_lb = 1;
            d.precision_lb = 1;

            d.weight_g = weight * 10;
            d.weight_kg = weight / 100.0f;
            d.weight_lb = CommonUtils.kilogramsToPounds(d.weight_kg, 1);
            d.weight_st = (int) (d.weight_lb / 14);
            d.weight_st_lb = d.weight_lb - d.weight_st * 14;

            d.weight_kg = weight / 100.0f;
            d.imp = adc;
            d.time = ts;
            d.imp = adc;
            // Same impedance conversion as the stable path: values of 1500 and above are adjusted
            // for weight and scaled by 1/10.
            if (d.imp >= 1500) {
                d.imp = (((d.imp - 1000) + d.weight_kg * 10 * -0.4) / 0.6) / 10.0f;

            }
            // 重新赋值
            d.bfa_type = CommonUtils.getDefaultBfaType();
            uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, d);
        }
        // 消息通知 0x03
        else if (cmd == 0x03) {
            // Byte 0x03 means measuring started and 0x04 that it ended; any other value is
            // ignored.
            int measure = receivedBytes.readByte();
            boolean started;
            if (measure == 0x03) {
                started = true;
            } else if (measure == 0x04) {
                started = false;
            } else {
                return;
            }

            // The state is reported as a map under the same upload-data event, type 1, state 1 or
            // 0.
            HashMap<String, Object> sysInfo = new HashMap<String, Object>();
            sysInfo.put("type", 1);
            sysInfo.put("state", started ? 1 : 0);
            uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, sysInfo);
        }
    }

    /**
     * Builds BD 05 01 followed by the current Unix time in seconds as 4 little-endian bytes, then
     * checksums and queues it.
     */
    public void sendTimeSync() {
        StreamBuffer writer = StreamBuffer.allocate(32);
        writer.setBigEndian(false);
        writer.writeByte((byte) 0xBD);
        writer.writeByte((byte) 0x05);
        writer.writeByte((byte) 0x01);
        writer.writeInt((int) (System.currentTimeMillis() / 1000L));

        byte[] payload = buildFrame(writer.toArray());
        queueFrame(payload);
    }

    /**
     * Builds BD 09 00, height, age, sex (1 for female), weight in hundredths of a kg as a 2-byte
     * value, then three zero bytes. The byte casts keep only the low 8 bits, and e.g. 70.5 kg is
     * sent as 7050.
     */
    public void sendUserInfo() {
        StreamBuffer userBytes = StreamBuffer.allocate(32);
        userBytes.setBigEndian(false);
        userBytes.writeByte((byte) 0xBD);
        userBytes.writeByte((byte) 0x09);
        userBytes.writeByte((byte) 0x00);
        userBytes.writeByte((byte) userInfo.height);
        userBytes.writeByte((byte) userInfo.age);
        userBytes.writeByte((byte) (userInfo.sex == ICConstant.ICSexType.ICSexTypeFemal ? 1 : 0));
        userBytes.writeShort((short) (userInfo.weight * 100));
        userBytes.writeShort((short) 0);
        userBytes.writeByte((byte) 0);

        byte[] payload = buildFrame(userBytes.toArray());
        queueFrame(payload);
    }

    /**
     * Moves to the next chunk of the head payload; past its last chunk the payload is removed and
     * the next one starts at chunk 0. An empty queue resets the index and clears writing.
     */
    public final void sendNextPacket() {
        int queueSize = writeQueue.size();
        if (queueSize == 0) {
            writeIndex = 0;
            writing = false;
            return;
        }

        writeIndex = writeIndex + 1;
        writing = false;
        List<byte[]> chunks = writeQueue.get(0).chunks;
        if (writeIndex >= chunks.size()) {
            writeIndex = Integer.valueOf(0);
            writeQueue.remove(0);
            chunks = writeQueue.size() != 0 ? writeQueue.get(0).chunks : null;
        }
        if (chunks != null) {
            writing = true;
            try {
                // Blocks the calling thread for 100 ms before each write, pacing commands to the
                // scale.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // 向体重秤发送字节流消息指令
            writeValue(chunks.get(writeIndex), "0000FFF0-0000-1000-8000-00805F9B34FB", "0000FFF2-0000-1000-8000-00805F9B34FB", BleConstants.WriteType.ICBlePWriteDataTypeWriteWithResponse);

        }
    }

    /**
     * Appends the XOR of every command byte, e.g. command 0x01 0x02 gives checksum 0x03; the cast
     * keeps the low 8 bits.
     */
    public byte[] buildFrame(byte[] command) {
        StreamBuffer commandBuffer = StreamBuffer.wrapBytes(command);
        commandBuffer.setBigEndian(false);
        int checksum = 0;

        for (int i = 0; i < command.length; i++) {
            checksum ^= commandBuffer.readByte();
        }

        StreamBuffer writer = StreamBuffer.allocate(32);
        commandBuffer.setBigEndian(false);
        writer.writeBytes(command);
        writer.writeByte((byte) checksum);
        return writer.toArray();
    }

    @Override
    public void onReady() {
        // A fresh queue and cleared stabilizing flag for each connection attempt.
        writeQueue = new ArrayList<>();
        frameCounter = 0;
        stabilizing = false;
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
        } else {
            // A lost connection stops any pending simulated-stable report before Disconnected is
            // uploaded.
            if (stableTimer != null) {
                stableTimer.stop();
                stableTimer = null;
            }

            finishWork();
            uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeDisConnected, null);
        }
    }

    @Override
    public void onCharacteristicsDiscovered(String svcuuid, List<BleCharacteristic> chrs, Exception error) {

        if (svcuuid.equalsIgnoreCase("0000FFF0-0000-1000-8000-00805F9B34FB")) {
            setNotify(true, "0000FFF0-0000-1000-8000-00805F9B34FB", "0000FFF1-0000-1000-8000-00805F9B34FB");
            try {
                // Blocks for 100 ms after requesting notifications, before any command is queued.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Each command is queued twice; the first write starts at once and the rest follow
            // through write confirmations.
            sendUserInfo();
            sendUserInfo();
            sendTimeSync();
            sendTimeSync();
            // Connected is reported as soon as the commands are queued, not after they are
            // written.
            uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeConnected, null);
        }
    }

    @Override
    public void onServicesDiscovered(List<String> serviceList, Exception e) {
        discoverCharacteristics("0000FFF0-0000-1000-8000-00805F9B34FB");
    }

    @Override
    public void onNotifyChanged(String svcuuid, BleCharacteristic chr, Exception e) {
        super.onNotifyChanged(svcuuid, chr, e);
    }

    @Override
    public void onDataRead(byte[] data, String writeUuid, BleCharacteristic chr, Exception e) {
        // Only data whose second argument is the FFF0 UUID is parsed.
        if (writeUuid.equalsIgnoreCase("0000FFF0-0000-1000-8000-00805F9B34FB")) {
            parseWeightFrame(data, chr.uuid);
        }
    }
}
