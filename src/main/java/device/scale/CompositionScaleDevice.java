/*
 * Drives a four-electrode body-composition scale over BLE. onReady resets state and connects; the
 * connection starts service discovery, then the FFF0 characteristics are checked for writability
 * and FFF1 notifications are enabled. Once that notification is set, the 181B service is
 * discovered, its 2A9C notification is enabled and Connected is uploaded. Every incoming
 * notification goes to parseBodyFrame: frames from FFF1 are treated as live, unstable weights, and
 * frames from any other characteristic become the stable result with body metrics. weightData
 * carries one measurement across frames, and unit changes from settings or user info are written
 * to FFF2.
 */
package device.scale;

import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import app.print.support.IcLog;
import app.print.support.RepeatTimer;
import app.print.support.StreamBuffer;
import app.print.support.WeightCalculator;
import device.base.DeviceWorker;
import app.ble.BleConstants;
import app.ble.BleCharacteristic;
import app.ble.CharacteristicProperties;
import app.event.SettingCodes;
import app.event.UploadEvents;

import java.util.ArrayList;
import java.util.List;

/**
 * 标准四电极体脂秤设备控制逻辑
 */
public class CompositionScaleDevice extends DeviceWorker {
    /**
     * Pending payloads; writeIndex is the chunk position inside the head payload and advances once
     * per write confirmation.
     */
    public ArrayList<Payload> writeQueue;
    public Integer writeIndex;
    public boolean writing;
    public boolean writable;
    public boolean measuring;
    public boolean ready;
    public boolean initialized;
    public RepeatTimer stableTimer;
    public ICWeightData weightData;
    public boolean unitSynced;
    public boolean stable;
    public double lastWeight;

    /**
     * 重写方法：数据写入后，发送下一个分包
     * */
    @Override
    public void onDataWritten(String writeUuid, BleCharacteristic chr, Exception e) {
        // The exception is not checked, so a failed write still moves on to the next chunk.
        sendNextPacket();
    }

    /**
     * 解析体重数据
     */
    public final void parseBodyFrame(byte[] data, String writeUuid) {
        // 0.1 字节流转换
        StreamBuffer receivedBytes = StreamBuffer.wrapBytes(data);
        receivedBytes.setBigEndian(true);
        // The header is read big-endian, so 0x603 means the frame starts with bytes 0x06 then
        // 0x03; anything else is ignored.
        int header = receivedBytes.readShort();

        if (header != 0x603) {
            return;
        }
        // The fields after the header are little-endian.
        receivedBytes.setBigEndian(false);
        // 0.2 添加跳转，跳过数据头
        receivedBytes.skip(7);
        //0.2 获取阻抗数据
        double imp = receivedBytes.readShort() / 10.0;
        // 获取重量数据
        int weight = receivedBytes.readShort();
        // The weight is in tenths of whatever unit the unit bits name, e.g. raw 1500 gives 150.0.
        double w = weight / 10.0;
        // 0.3 添加跳转，跳过不需要的数据，获取单位信息
        receivedBytes.skip(2);
        // Bits 3 and 4 of this byte select the unit: 0x08 gives 1 (lb), 0x00 gives 0 (kg), and
        // 0x10 or 0x18 give 2 or 3, which fall through to the last branch.
        int unit = (receivedBytes.readByte() & 0x18) >> 3;

        // Defaults to the raw value, which is what stays for unit 0 and for unknown units;
        // weightLbs stays 0 for unknown units.
        double weightKgs = w;
        double weightLbs = 0;
        int weightSt;
        double weightStLb;
        int weightG;

        // Unit 1 means the value is in lb; it is converted to kg and truncated to one decimal, for
        // example 150.0 lb gives 68.0 kg.
        if (unit == 1) {
            // Kg单位转换
            double kgWeight = (int) (0.4535924 * w * 10.0) / 10.0;
            // Stones come from the lb value, e.g. 150.0 lb gives 10 st with 10.0 lb left over.
            weightSt = (int) (w / 14.0);
            weightStLb = w - weightSt * 14;
            // Grams come from the truncated kg value, so 68.0 kg gives 68000.
            weightG = (int) (1000.0 * kgWeight);

            weightLbs = w;
            weightKgs = kgWeight;

        } else if (unit == 0) {
            // Lb单位转换
            weightLbs = (int) (2.2046226 * w * 10.0) / 10.0;
            weightSt = (int) (weightLbs / 14.0);
            weightStLb = weightLbs - weightSt * 14;
            // Raw tenths of a kg times 100 gives grams, e.g. 680 gives 68000.
            weightG = weight * 100;
        } else {
            // Unknown units report zero stones and grams.
            weightSt = 0;
            weightG = 0;
            weightStLb = 0.0;
        }

        // FFF1 carries live readings while the user is still on the scale.
        if (writeUuid.equalsIgnoreCase("0000FFF1-0000-1000-8000-00805F9B34FB")) {
            if (weightData != null) {
                // A stabilized record belongs to a finished measurement, so the next live frame
                // starts a new one instead of overwriting it.
                if (weightData.isStabilized) {
                    weightData = null;
                }
            }
            if (weightData == null) {
                weightData = new ICWeightData();
                weightData.bfa_type = userInfo.bfaType;
                // One specific device name forces a fixed body-fat algorithm type instead of the
                // user's.
                if ("CLORIS-C23D".equalsIgnoreCase(deviceConfig.name)) {
                    weightData.bfa_type = ICConstant.ICBFAType.ICBFATypeWLA36;
                }
            }
            // Only changed weights are uploaded, each as a copy of the cached object.
            boolean changed = Math.abs(weightKgs - weightData.weight_kg) > 0.0001;

            weightData.isSupportHR = false;

            // The threshold is 0.0001 kg, so any real change in the value counts.
            if (changed) {
                weightData.kg_scale_division = 1;
                weightData.lb_scale_division = 1;
                weightData.electrode = 4;
                weightData.precision_kg = 1;
                weightData.precision_st_lb = 1;
                weightData.precision_lb = 1;
                weightData.weight_g = weightG;
                weightData.weight_kg = weightKgs;
                weightData.weight_lb = weightLbs;
                weightData.weight_st = weightSt;
                weightData.weight_st_lb = weightStLb;
                weightData.time = (System.currentTimeMillis() / 1000L);
                // Live frames are always reported as unstable.
                weightData.isStabilized = false;
                uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, weightData.clone());
            }

        } else {
            // Frames from any other characteristic carry the final result; once one is stabilized,
            // further ones are ignored until an FFF1 frame clears it, giving one stable upload per
            // measurement.
            if (weightData != null) {
                if (weightData.isStabilized) {
                    return;
                }
            }
            if (weightData == null) {
                weightData = new ICWeightData();
                weightData.bfa_type = userInfo.bfaType;
                if ("CLORIS-C23D".equalsIgnoreCase(deviceConfig.name)) {
                    weightData.bfa_type = ICConstant.ICBFAType.ICBFATypeWLA36;

                }

            }
            weightData.isStabilized = true;
            // 3.1 数据处理
            weightData.isSupportHR = false;
            // Impedance is only stored on the stable path, because the body-metric calculation
            // below needs it.
            weightData.imp = imp;
            weightData.kg_scale_division = 1;
            weightData.lb_scale_division = 1;
            weightData.electrode = 4;
            weightData.precision_kg = 1;
            weightData.precision_st_lb = 1;
            weightData.precision_lb = 1;

            weightData.weight_g = weightG;
            weightData.weight_kg = weightKgs;
            weightData.weight_lb = weightLbs;
            weightData.weight_st = weightSt;
            weightData.weight_st_lb = weightStLb;
            weightData.time = System.currentTimeMillis() / 1000;

            // Body metrics are computed from userInfo and the impedance before the copy is
            // uploaded.
            WeightCalculator.calculate(userInfo, weightData);
            uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, weightData.clone());
        }
    }

    /**
     * Writes the two-byte command 0x01 plus a unit code to FFF2 without response; enum values 2
     * and 3 are swapped on the wire (2 is sent as 3 and 3 as 2) while 0 and 1 pass unchanged.
     */
    public final void sendWeightUnit(ICConstant.ICWeightUnit weightUnit) {
        IcLog.info(device.getMacAddr(), "update weight unit:%s", weightUnit);
        int unitCode = weightUnit.getValue();
        if (weightUnit.getValue() == 2) {
            unitCode = 3;
        } else if (weightUnit.getValue() == 3) {
            unitCode = 2;
        }
        StreamBuffer writer = StreamBuffer.allocate(8);
        writer.writeByte((byte) 0x01);
        writer.writeByte((byte) unitCode);
        writeValue(writer.toArray(), "0000FFF0-0000-1000-8000-00805F9B34FB", "0000FFF2-0000-1000-8000-00805F9B34FB", BleConstants.WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
    }

    /**
     * With an empty queue it resets the index and clears writing. Otherwise it moves to the next
     * chunk of the head payload and writes it with response, whose confirmation calls this again;
     * once the index passes the last chunk it resets to 0 and sends nothing.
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
            chunks = null;
        }
        if (chunks != null) {
            writing = true;
            writeValue(chunks.get(writeIndex), "0000FFF0-0000-1000-8000-00805F9B34FB", "0000FFF2-0000-1000-8000-00805F9B34FB", BleConstants.WriteType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }

    @Override
    public void close() {
        // Stops any stable timer before the base class closes the worker.
        if (this.stableTimer != null) {
            this.stableTimer.stop();
            this.stableTimer = null;
        }
        super.close();
    }

    @Override
    public void onReady() {
        // Every flag, the queue and the index are reset before connecting, so a reconnect starts
        // from a clean state.
        ready = false;
        unitSynced = false;
        writable = false;
        writing = false;
        lastWeight = 0.0f;
        writeQueue = new ArrayList<>();
        writeIndex = 0;
        measuring = false;
        stable = false;
        initialized = true;
        connect();
    }

    @Override
    public void onStateChanged(ICConstant.ICBleState state) {
        // Any change in adapter state ends the work.
        finishWork();
    }

    @Override
    public void onConnectChanged(ICConstant.ICDeviceConnectState state, Exception error) {
        if (state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
            discoverServices();
        } else {
            // On any state other than connected, the timer and stable flag are cleared before
            // Disconnected is uploaded with no payload.
            if (this.stableTimer != null) {
                this.stableTimer.stop();
                this.stableTimer = null;
            }
            stable = false;
            finishWork();
            uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeDisConnected, null);
        }
    }

    @Override
    public void onCharacteristicsDiscovered(String serviceUuid, List<BleCharacteristic> chrs, Exception errors) {
        if (serviceUuid.equalsIgnoreCase("0000FFF0-0000-1000-8000-00805F9B34FB")){
            for (BleCharacteristic chr : chrs) {
                if (chr.uuid.equalsIgnoreCase("0000FFF2-0000-1000-8000-00805F9B34FB")) {
                    // writable is set only when FFF2 reports the Write property bit.
                    if ((chr.properties & CharacteristicProperties.BleCharacteristicProperty.ICBleCharacteristicPropertyWrite.getValue()) > 0){
                        writable = true;
                    }
                }
            }

            // Enabling FFF1 notifications leads to onNotifyChanged, which starts discovery of the
            // 181B service.
            setNotify(true, "0000FFF0-0000-1000-8000-00805F9B34FB", "0000FFF1-0000-1000-8000-00805F9B34FB");
        }else if (serviceUuid.equalsIgnoreCase("0000181B-0000-1000-8000-00805F9B34FB")){
            // Connected is reported only here, after both services have been set up.
            setNotify(true, "0000181B-0000-1000-8000-00805F9B34FB", "00002A9C-0000-1000-8000-00805F9B34FB");
            uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeConnected, null);
        }else{
            // Characteristics from any other service end the connection.
            releaseConnection();
        }
    }

    @Override
    public void onServicesDiscovered(List<String> serviceList, Exception e) {
        // Only FFF0 is requested whatever the list holds; 181B is discovered later from
        // onNotifyChanged.
        discoverCharacteristics("0000FFF0-0000-1000-8000-00805F9B34FB");
    }

    @Override
    public void handleUnsupportedSetting(Integer settingId, SettingCodes.SettingPublishCode settingType, Object value) {
        // Only the scale-unit setting is handled; others report FunctionIsNotSupport. Success is
        // published right after the write is issued, without waiting for the scale.
        if (settingType == SettingCodes.SettingPublishCode.ICSettingPublishCodeSetScaleUnit) {
            ICConstant.ICWeightUnit weightUnit = (ICConstant.ICWeightUnit) value;
            // Stores the unit in the user info before sending it.
            userInfo.weightUnit = weightUnit;
            sendWeightUnit(weightUnit);
            publishSettingResult(settingId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else {
            publishSettingResult(settingId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
        }
    }

    @Override
    public void onNotifyChanged(String svcUuid, BleCharacteristic chr, Exception e) {
        // Chains the second discovery step after the FFF0 notification is set.
        if (svcUuid.equalsIgnoreCase("0000FFF0-0000-1000-8000-00805F9B34FB")) {
            discoverCharacteristics("0000181B-0000-1000-8000-00805F9B34FB");
        }
    }


    @Override
    public void onUserInfoChanged(ICUserInfo newUser, ICUserInfo oldUser) {
        // The new user's unit is the one sent when the unit changes.
        if (newUser.weightUnit != oldUser.weightUnit){
            sendWeightUnit(newUser.weightUnit);
        }
    }

    @Override
    public void onDataRead(byte[] data, String writeUuid, BleCharacteristic chr, Exception e) {
        // Frames are routed by the characteristic's own UUID, which parseBodyFrame uses to tell
        // live frames from final ones.
        parseBodyFrame(data, chr.uuid);
    }
}
