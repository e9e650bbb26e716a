/*
 * Reads a broadcast scale without connecting. onReady reports Connected at once and starts
 * scanning, and each scan result's manufacturer data is fed to the protocol assembler and handled
 * as a packet. State 0 packets report changing weight, state 1 packets report a stable weight, and
 * state 2 packets may carry impedance. A stable weight is uploaded right away as unstabilized, and
 * a stabilized copy goes on a five-second timer that each further stable packet restarts. An
 * impedance reading or a return to state 0 ends that wait. finished and pendingStable together
 * keep a final result from being uploaded twice.
 */
package device.scale;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icbleprotocol.ICBleProtocol.ICBleProtocolVer;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData.ICBlePacketStatus;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICBleState;

import java.util.List;
import java.util.Map;

import app.print.support.CommonUtils;
import app.print.support.IcLog;
import app.print.support.RepeatTimer;
import app.print.support.WeightCalculator;
import app.ble.BleConnection;
import device.base.DeviceWorker;
import app.event.UploadEvents;

public class BroadcastScaleDevice extends DeviceWorker {
    /**
     * Set once a final result is uploaded, either when the timer fires or on impedance. It blocks
     * scheduleUpload and the flush in state 0 until the next state 0 packet clears it.
     */
    public boolean finished;
    /**
     * True after a stable packet (state 1, or state 2 without impedance), meaning a stabilized
     * upload is scheduled or still owed.
     */
    public boolean pendingStable;
    public RepeatTimer timer5;
    public ICWeightData weightData;
    public double temperature;
    public ICBleProtocol protocol;

    @Override
    public void disconnect() {
        // With no link, stopping the scan is the whole disconnect; the disconnected flag is set
        // first.
        disconnected = true;
        stopScan();
        finishWork();
    }

    // reports the stable weight after 5 seconds unless the timer is cancelled first
    public boolean scheduleUpload() {
        // After a final upload, no new timer is set and false is returned.
        if (finished) return false;
        // Cancelling first makes each call restart the five seconds. Stable packets at 0 s and 1 s
        // give one upload at 6 s, carrying the record built by the second call.
        cancelTimer();
        // The uploaded record is built now, from weightData and the BMI for the user's current
        // height, not when the timer fires.
        ICWeightData weight = weightData.clone();
        weight.isStabilized = true;
        weight.temperature = temperature;
        Integer height = userInfo.height;
        weight.bmi = WeightCalculator.calculateBmi((float)weightData.weight_kg, height);
        weight.time = System.currentTimeMillis() / 1000L;
        timer5 = RepeatTimer.create(5000, new RepeatTimer.TickListener() {
            @Override
            public void onTick() {
                // The timer is stopped and cleared on its first tick, so each schedule uploads
                // once.
                if (timer5 != null) {
                    timer5.stop();
                    timer5 = null;
                }
                finished = true;
                uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, weight);
            }
        });
        timer5.start();
        return true;

    }

    /**
     * Only perfect packets are decoded. Every field is read up front for all states, and
     * temperature comes from an integer field widened to double.
     */
    public final void handlePacket(ICBleProtocolPacketData packet, String str) {
        ICBlePacketStatus status = packet.status;
        if (status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusError) {
            IcLog.warn(device.getMacAddr(), "packet data error");
            return;
        }
        if (status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect) {
            List<Map<String,Object>> decoded = protocol.decodeData(packet.data, 0);
            if (decoded.size() <= 0) {
                IcLog.warn(device.getMacAddr(), "decode failed:%s", CommonUtils.toHexString(packet.data));
                return;
            }
            Map<String,Object> item = decoded.get(0);
            Integer pkgType = (Integer)item.get("package_type");
            IcLog.info(device.getMacAddr(), "decode data:%s", CommonUtils.listToJson(decoded));
            Integer state = (Integer)item.get("state");
            double weightKg = (Double)item.get("weight_kg");
            double weightLb = (Double)item.get("weight_lb");
            Integer wst = (Integer)item.get("weight_st");
            double wstl = (Double)item.get("weight_st_lb");
            temperature = (Integer)item.get("temp");
            double imp1 = (Double)item.get("adc");
            Integer precision = (Integer)item.get("precision");
            Integer weightG = (Integer)item.get("weight_g");
            Integer kgDiv = (Integer)item.get("kg_scale_division");
            Integer lbDiv = (Integer)item.get("lb_scale_division");
            if (pkgType == 1 && state == 0) {
                // Returning to state 0 while a stable upload is pending flushes it now instead of
                // waiting for the timer, unless a final result was already uploaded.
                if (pendingStable) {
                    cancelTimer();
                    if (!finished) {
                        weightData.isStabilized = true;
                        weightData.temperature = temperature;
                        weightData.time = System.currentTimeMillis() / 1000L;
                        uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, weightData.clone());
                    }
                }
                finished = false;
                pendingStable = false;
                if (weightData == null) {
                    weightData = new ICWeightData();
                    weightData.bfa_type = userInfo.bfaType;
                }
                // A live weight is uploaded unstabilized only if weight_kg moved by more than
                // 0.0001.
                boolean isChange = Math.abs(weightKg - weightData.weight_kg) > 0.0001f;
                if (isChange) {
                    weightData.lb_scale_division = lbDiv;
                    weightData.kg_scale_division = kgDiv;
                    weightData.weight_g = weightG;
                    weightData.weight_kg = weightKg;
                    weightData.weight_lb = weightLb;
                    weightData.precision_kg = precision;
                    weightData.precision_st_lb = precision;
                    weightData.precision_lb = precision;
                    weightData.weight_kg = weightKg;
                    weightData.weight_lb = weightLb;
                    weightData.weight_st = wst;
                    weightData.weight_st_lb = wstl;
                    weightData.time = System.currentTimeMillis() / 1000L;
                    weightData.temperature = temperature;
                    weightData.isStabilized = false;
                    uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, weightData.clone());
                }
            } else if (pkgType == 1 && state == 1) {
                // A repeated stable packet only restarts the timer; its reading is not copied into
                // weightData.
                if (pendingStable) {
                    scheduleUpload();
                    return;
                }
                if (weightData == null) {
                    weightData = new ICWeightData();
                    weightData.bfa_type = userInfo.bfaType;
                }
                // pendingStable is false here, so changed is always true and the first stable
                // packet always uploads.
                boolean changed = !pendingStable;
                pendingStable = true;
                if (Math.abs(weightKg - weightData.weight_kg) > 0.0001f) {
                    changed = true;
                }
                if (changed) {
                    weightData.kg_scale_division = kgDiv;
                    weightData.lb_scale_division = lbDiv;
                    weightData.weight_g = weightG;
                    weightData.weight_kg = weightKg;
                    weightData.weight_lb = weightLb;
                    weightData.precision_kg = precision;
                    weightData.precision_st_lb = precision;
                    weightData.precision_lb = precision;
                    weightData.weight_st = wst;
                    weightData.weight_st_lb = wstl;
                    uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, weightData.clone());
                    scheduleUpload();
                }
            } else if (pkgType == 1 && state == 2) {
                // Impedance above 0 completes the measurement. The timer is cancelled, body data
                // is computed from the user info and the stored weight, and the result is uploaded
                // before weightData is cleared. Without a stored weight, the packet is only
                // logged.
                if (imp1 > 0.0) {
                    if (weightData != null) {
                        cancelTimer();
                        int sex = userInfo.sex.ordinal();
                        int height = userInfo.height;
                        int age = userInfo.age;
                        double kgWeight = weightData.weight_kg;
                        weightData.isStabilized = true;
                        weightData.temperature = temperature;
                        weightData.time = System.currentTimeMillis() / 1000L;
                        finished = true;
                        weightData.imp = imp1;
                        WeightCalculator.calculateBodyData(userInfo, weightData);
                        uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, weightData.clone());
                        weightData = null;
                    } else {
                        IcLog.info(device.getMacAddr(), "imp...");
                    }
                } else if (!pendingStable) {
                    if (weightData == null) {
                        weightData = new ICWeightData();
                        weightData.bfa_type = userInfo.bfaType;
                    }
                    pendingStable = true;
                    weightData.kg_scale_division = kgDiv;
                    weightData.lb_scale_division = lbDiv;
                    weightData.weight_g = weightG;
                    weightData.weight_kg = weightKg;
                    weightData.weight_lb = weightLb;
                    weightData.precision_kg = precision;
                    weightData.precision_st_lb = precision;
                    weightData.precision_lb = precision;
                    weightData.weight_st = wst;
                    weightData.weight_st_lb = wstl;
                    uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, weightData.clone());
                    scheduleUpload();
                }
            }
        } else if (status != ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusImperfect && status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusVerifyError) {
            IcLog.warn(device.getMacAddr(), "verify data error");
        }
    }

    public void cancelTimer() {
        if (timer5 != null) {
            timer5.stop();
            timer5 = null;
        }
    }

    @Override
    public void close() {
        if (timer5 != null) {
            timer5.stop();
            timer5 = null;
        }
        super.close();
    }

    @Override
    public void onReady() {
        // Resets the flags and replaces the protocol instance. Connected is uploaded before
        // scanning, since there is no connection to wait for.
        finished = false;
        pendingStable = false;
        temperature = 0.0;
        protocol = ICBleProtocol.create(ICBleProtocolVer.ICBleProtocolVerBroadcastScaleBM15);
        uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeConnected, null);
        startScan();
    }

    @Override
    public void onStateChanged(ICBleState state) {
        finishWork();
    }

    @Override
    public void onScanDevice(BleConnection connection) {
        // Adverts without manufacturer data are skipped.
        byte[] b = connection.manufacturerData;
        if (b != null) {
            handlePacket(protocol.addData(b), "A");
        }
    }
}
