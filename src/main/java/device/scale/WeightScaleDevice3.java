/*
 * Turns advertising packets from a body scale into upload events for live weight, finished weight,
 * left/right balance and impedance-based body composition. In broadcast mode it also sends the
 * user's weight unit back to the scale. onReady resets all state and starts a scan. Each
 * onScanDevice call passes the manufacturer data through the protocol's addData into handlePacket,
 * which branches on the decoded package type. The fields measuring, measureFinished, weightData,
 * pendingWeightData and weightCenterData carry one measurement round across packets. A measure
 * timer finishes a round with a stable snapshot when no later packet restarts it, and a disconnect
 * timer reports a disconnect once scan results stop arriving.
 */
package device.scale;

import android.os.Build;

import app.print.support.CommonUtils;
import app.print.support.IcLog;
import app.print.support.RepeatTimer;
import app.print.support.WeightCalculator;
import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData;
import cn.galvilio.icdevicemanager.model.data.ICWeightCenterData;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import device.base.DeviceWorker;
import app.ble.BleConnection;
import app.event.UploadEvents;
import app.event.SettingCodes;

/**
 * Scan-based worker with no connection of its own: the scale is heard only through repeated
 * advertising packets. Duplicate packets are filtered by comparing each decoded weight with the
 * last one held in weightData.
 */
public class WeightScaleDevice3 extends DeviceWorker {
    /**
     * Balance data for the current round. It is non-null only after a weight result has been
     * finished, because every finishing path creates a fresh instance. The balance branch of
     * handlePacket then fills it until a stabilized balance packet clears it again.
     */
    public ICWeightCenterData weightCenterData;
    /**
     * Set in onReady from the device config's body flag. It gates every unit write to the scale
     * and decides whether unit changes reported by the scale are copied into the user info.
     */
    public boolean broadcastMode;
    /**
     * Stops syncWeightUnit from resending the same unit on every packet while the scale has not
     * yet switched. It clears itself 2 seconds after the last send.
     */
    public boolean unitUpdatePending;
    /**
     * Seconds since the epoch, truncated to int, of the last unit sent by sendWeightUnit.
     */
    public int lastUnitUpdateTime;
    /**
     * Passed as "key" to the protocol's addData on every scan result. The scale-key setting sets
     * it, and onReady resets it to an empty string.
     */
    public String scaleKey;
    /**
     * Makes the Connected event go out once, on the first scan result after onReady.
     */
    public boolean connectedReported;
    public RepeatTimer disconnectTimer;
    public ICBleProtocol protocol;
    public ICBleProtocol broadcastProtocol;
    /**
     * True while a weight round is open, that is, after a first packet of the 202/170 or
     * nonzero-state 173 kind and before a reset packet closes it.
     */
    public boolean measuring;
    public double temperature;
    public RepeatTimer measureTimer;
    public ICWeightData weightData;
    /**
     * Points at the same object as weightData when that round's weight was last reported. It stays
     * set after weightData is nulled, so balance packets can still read the finished total weight.
     */
    public ICWeightData pendingWeightData;
    /**
     * Once true, late packets of the same round are ignored or do not produce another final
     * result. Reset packets (206/174, state-0 173) clear it for the next round.
     */
    public boolean measureFinished;

    /**
     * This and the three static helpers below set or read a field and return the value given. They
     * are called from the anonymous timer listener in startMeasureTimer.
     */
    public static boolean setMeasureFinished(WeightScaleDevice3 scaleDevice, boolean b) {
        scaleDevice.measureFinished = b;
        return  b;
    }

    public static RepeatTimer getMeasureTimer(WeightScaleDevice3 scaleDevice) {
        return scaleDevice.measureTimer;
    }

    public static RepeatTimer setMeasureTimer(WeightScaleDevice3 scaleDevice, RepeatTimer repeatTimer) {
        scaleDevice.measureTimer = repeatTimer;
        return repeatTimer;
    }

    public static ICWeightCenterData setCenterData(WeightScaleDevice3 scaleDevice, ICWeightCenterData data) {
        scaleDevice.weightCenterData = data;
        return data;
    }

    /**
     * Marks the worker disconnected before stopping the scan and finishing work. The disconnect
     * timer calls this after it has uploaded the Disconnected event.
     */
    @Override
    public void disconnect() {
        this.disconnected = true;
        stopScan();
        finishWork();
    }

    /**
     * Called with the unit decoded from a packet. Outside broadcast mode it does nothing. In
     * broadcast mode it sends the user's unit whenever the scale reports a different one, but at
     * most once per 2-second window.
     */
    public final void syncWeightUnit(ICConstant.ICWeightUnit deviceUnit) {
        if (broadcastMode) {
            // Current time in seconds minus the last send time. For example, a send at t=100 and a
            // packet at t=103 gives 3 > 2, so the pending flag clears and a still-mismatched unit
            // is sent again.
            if (((int)((System.currentTimeMillis() / 1000))) - lastUnitUpdateTime > 2.0) {
                unitUpdatePending = false;
            }

            ICConstant.ICWeightUnit weightUnit = this.userInfo.weightUnit;
            if (weightUnit != deviceUnit && !unitUpdatePending) {
                unitUpdatePending = true;
                sendWeightUnit(weightUnit);
            }
        }
    }

    /**
     * Returns false and leaves everything alone once the round is finished. Otherwise it replaces
     * any running measure timer, so repeated calls keep pushing the finish back.
     */
    public boolean startMeasureTimer() {
        if (this.measureFinished) {
            return false;
        }
        cancelMeasureTimer();
        // The result to report is prepared now, not when the timer fires. This clone gets the
        // stabilized flag, the current temperature, a BMI from the user's height, and the time in
        // seconds.
        final ICWeightData data = this.weightData.clone();
        data.isStabilized = true;
        data.temperature = this.temperature;
        data.bmi = WeightCalculator.calculateBmi((float) this.weightData.weight_kg, this.userInfo.height);
        data.time = System.currentTimeMillis() / 1000;
        // The listener stops and clears the timer first, so it acts once. It then marks the round
        // finished and uploads the prepared clone with the MeasureOver step. The fresh center data
        // it creates lets the following 160/164 balance packets be processed.
        this.measureTimer = RepeatTimer.create(5000, new RepeatTimer.TickListener() {
            @Override
            public void onTick() {
                if (WeightScaleDevice3.getMeasureTimer(WeightScaleDevice3.this) != null) {
                    WeightScaleDevice3.getMeasureTimer(WeightScaleDevice3.this).stop();
                    WeightScaleDevice3.setMeasureTimer(WeightScaleDevice3.this, null);
                }
                WeightScaleDevice3.setMeasureFinished(WeightScaleDevice3.this, true);
                data.state = ICConstant.ICMeasureStep.ICMeasureStepMeasureOver.ordinal();
                WeightScaleDevice3.this.uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, data);
                WeightScaleDevice3.setCenterData(WeightScaleDevice3.this, new ICWeightCenterData());
            }
        });
        this.measureTimer.start();
        return true;
    }

    /**
     * Handles one reassembled packet. Error and verify-error statuses are only logged. For a
     * perfect packet, only the first decoded map is used, and its package_type picks the branch.
     * Most branches first align the weight unit: they sync it to the scale in broadcast mode, or
     * otherwise adopt the scale's unit into the user info and upload a {unit, type 1} map.
     */
    public final void handlePacket(ICBleProtocolPacketData response, String deviceId) {
        ICBleProtocolPacketData.ICBlePacketStatus status = response.status;
        if (status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusError) {
            IcLog.warn(this.device.getMacAddr(), "packet data error");
        } else if (status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect) {
            // Decodes the raw packet bytes with the broadcast-scale protocol created in onReady.
            // An empty result falls through to the "decode failed" log at the end.
            List<Map<String, Object>> decodeData = this.protocol.decodeData(response.data, 0);
            if (decodeData.size() > 0) {
                Map<String, Object> decodeMap = decodeData.get(0);
                Integer packageType = (Integer) decodeMap.get("package_type");
                IcLog.info(this.device.getMacAddr(), "decode data:%s", CommonUtils.listToJson(decodeData));
                // Reset packets. If a round was open and not yet finished, the current weight is
                // uploaded as stabilized before the state is cleared. The packet's own weight then
                // starts fresh live reporting.
                if (packageType == 206 || packageType == 174) {
                    if (this.measuring) {
                        cancelMeasureTimer();
                        if (!this.measureFinished) {
                            this.weightData.isStabilized = true;
                            this.weightData.temperature = this.temperature;
                            this.weightData.time = System.currentTimeMillis() / 1000;
                            this.uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, this.weightData.clone());
                        }
                    }
                    this.measureFinished = false;
                    this.measuring = false;
                    // weightData is nulled when a result is finished, so it is rebuilt here with
                    // the user's body-fat algorithm type before any field is compared.
                    if (this.weightData == null) {
                        this.weightData = new ICWeightData();
                        this.weightData.bfa_type = this.userInfo.bfaType;
                    }
                    this.weightCenterData = null;
                    this.pendingWeightData = null;
                    // These casts unbox the map values, so each listed key must be present with
                    // the expected type, or the cast throws.
                    double weightKg = (Double) decodeMap.get("weight_kg");
                    double weightLb = (Double) decodeMap.get("weight_lb");
                    Integer weightSt = (Integer) decodeMap.get("weight_st");
                    double weightStLb = (Double) decodeMap.get("weight_st_lb");
                    Integer weightG = (Integer) decodeMap.get("weight_g");
                    Integer kgStep = (Integer) decodeMap.get("kg_scale_division");
                    Integer lbStep = (Integer) decodeMap.get("lb_scale_division");
                    Integer precision = (Integer) decodeMap.get("precision");
                    Integer hasTemperature = (Integer) decodeMap.get("has_temperature");
                    Integer unitValue = (Integer) decodeMap.get("unit");
                    ICConstant.ICWeightUnit weightUnit = ICConstant.ICWeightUnit.valueOf(unitValue.intValue());
                    this.syncWeightUnit(weightUnit);
                    if (!this.broadcastMode) {
                        // Outside broadcast mode the scale's unit wins: the user info takes it,
                        // and the app is told through a map upload with type 1.
                        if (weightUnit != this.userInfo.weightUnit) {
                            this.userInfo.weightUnit = weightUnit;
                            HashMap<String, Object> uploadData = new HashMap<String, Object>();
                            uploadData.put("unit", unitValue);
                            uploadData.put("type", 1);
                            this.uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, uploadData);
                        }
                    }

                    boolean changed;
                    if (packageType == 206) {
                        // Weight counts as changed only above 0.0001 kg. For example, 70.0 against
                        // 70.00005 is not reported again, while 70.0 against 70.1 is.
                        changed = Math.abs(weightKg - this.weightData.weight_kg) > 0.0001f;
                        // Only 206 packets may carry temperature, and only when has_temperature is
                        // 1. A temperature move of more than 0.001 is reported even when the
                        // weight is unchanged.
                        if (hasTemperature.intValue() == 1) {
                            double packetTemperature = (Double) decodeMap.get("temperature");
                            if (Math.abs(packetTemperature - this.weightData.temperature) > 0.001f) {
                                this.temperature = packetTemperature;
                                this.weightData.temperature = packetTemperature;
                                changed = true;
                            }
                        }
                    } else {
                        changed = Math.abs(weightKg - this.weightData.weight_kg) > 0.0001f;
                    }
                    // A changed reading replaces all weight, step and precision fields and is
                    // uploaded as unstabilized live weight. The single precision value is applied
                    // to kg, lb and st:lb alike.
                    if (changed) {
                        this.weightData.weight_g = weightG;
                        this.weightData.kg_scale_division = kgStep;
                        this.weightData.lb_scale_division = lbStep;
                        this.weightData.precision_kg = precision;
                        this.weightData.precision_st_lb = precision;
                        this.weightData.precision_lb = precision;
                        this.weightData.weight_kg = weightKg;
                        this.weightData.weight_lb = weightLb;
                        this.weightData.weight_st = weightSt;
                        this.weightData.weight_st_lb = weightStLb;
                        this.weightData.time = System.currentTimeMillis() / 1000;
                        this.weightData.isStabilized = false;
                        this.uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, this.weightData.clone());
                    }
                } else if (packageType == 169) {
                    Integer unitValue = (Integer) decodeMap.get("unit");
                    ICConstant.ICWeightUnit weightUnit = ICConstant.ICWeightUnit.valueOf(unitValue.intValue());
                    this.syncWeightUnit(weightUnit);
                    if (!this.broadcastMode) {
                        if (weightUnit != this.userInfo.weightUnit) {
                            this.userInfo.weightUnit = weightUnit;
                            HashMap<String, Object> uploadData = new HashMap<String, Object>();
                            uploadData.put("unit", unitValue);
                            uploadData.put("type", 1);
                            this.uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, uploadData);
                        }
                    }
                    if (this.measureFinished) {
                        return;
                    }
                    double packetTemperature = (Double) decodeMap.get("temperature");
                    double weightKg = (Double) decodeMap.get("weight_kg");
                    double weightLb = (Double) decodeMap.get("weight_lb");
                    Integer weightSt = (Integer) decodeMap.get("weight_st");
                    double weightStLb = (Double) decodeMap.get("weight_st_lb");
                    Integer weightG = (Integer) decodeMap.get("weight_g");
                    Integer kgStep = (Integer) decodeMap.get("kg_scale_division");
                    Integer lbStep = (Integer) decodeMap.get("lb_scale_division");
                    Integer precision = (Integer) decodeMap.get("precision");
                    if (this.weightData == null) {
                        this.weightData = new ICWeightData();
                        this.weightData.bfa_type = this.userInfo.bfaType;
                    }
                    // Temperature is stored on every packet of this kind, even when the weight is
                    // unchanged and nothing is uploaded.
                    this.temperature = packetTemperature;
                    this.weightData.temperature = packetTemperature;
                    if (Math.abs(weightKg - this.weightData.weight_kg) > 0.0001f) {
                        this.weightData.weight_g = weightG;
                        this.weightData.kg_scale_division = kgStep;
                        this.weightData.lb_scale_division = lbStep;
                        this.weightData.precision_kg = precision;
                        this.weightData.precision_st_lb = precision;
                        this.weightData.precision_lb = precision;
                        this.weightData.weight_kg = weightKg;
                        this.weightData.weight_lb = weightLb;
                        this.weightData.weight_st = weightSt;
                        this.weightData.weight_st_lb = weightStLb;
                        this.weightData.isStabilized = false;
                        this.weightData.time = System.currentTimeMillis() / 1000;
                        this.uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, this.weightData.clone());
                    }
                } else if (packageType == 202 || packageType == 170) {
                    Integer unitValue = (Integer) decodeMap.get("unit");
                    ICConstant.ICWeightUnit weightUnit = ICConstant.ICWeightUnit.valueOf(unitValue.intValue());
                    this.syncWeightUnit(weightUnit);
                    if (!this.broadcastMode) {
                        if (weightUnit != this.userInfo.weightUnit) {
                            this.userInfo.weightUnit = weightUnit;
                            HashMap<String, Object> uploadData = new HashMap<String, Object>();
                            uploadData.put("unit", unitValue);
                            uploadData.put("type", 1);
                            this.uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, uploadData);
                        }
                    }

                    if (this.measuring) {
                        this.startMeasureTimer();
                        return;
                    }
                    if (this.weightData == null) {
                        this.weightData = new ICWeightData();
                        this.weightData.bfa_type = this.userInfo.bfaType;
                    }
                    double weightKg = (Double) decodeMap.get("weight_kg");
                    double weightLb = (Double) decodeMap.get("weight_lb");
                    Integer weightSt = (Integer) decodeMap.get("weight_st");
                    double weightStLb = (Double) decodeMap.get("weight_st_lb");
                    Integer weightG = (Integer) decodeMap.get("weight_g");
                    Integer kgStep = (Integer) decodeMap.get("kg_scale_division");
                    Integer lbStep = (Integer) decodeMap.get("lb_scale_division");
                    Integer precision = (Integer) decodeMap.get("precision");
                    Integer hasTemperature = (Integer) decodeMap.get("has_temperature");
                    // The measuring branch above has returned, so changed starts true here. The
                    // first packet of a round is always reported, and the weight and temperature
                    // checks cannot turn it off.
                    boolean changed = !this.measuring;
                    this.measuring = true;
                    if (packageType == 202) {
                        if (Math.abs(weightKg - this.weightData.weight_kg) > 0.0001f) {
                            changed = true;
                        }
                        if (hasTemperature.intValue() == 1) {
                            double packetTemperature = (Double) decodeMap.get("temperature");
                            if (Math.abs(packetTemperature - this.weightData.temperature) > 0.001f) {
                                this.temperature = packetTemperature;
                                this.weightData.temperature = packetTemperature;
                                changed = true;
                            }
                        }
                    } else if (Math.abs(weightKg - this.weightData.weight_kg) > 0.0001f) {
                        changed = true;
                    }

                    if (changed) {
                        this.weightData.weight_g = weightG;
                        this.weightData.kg_scale_division = kgStep;
                        this.weightData.lb_scale_division = lbStep;
                        this.weightData.precision_kg = precision;
                        this.weightData.precision_st_lb = precision;
                        this.weightData.precision_lb = precision;
                        this.weightData.weight_kg = weightKg;
                        this.weightData.weight_lb = weightLb;
                        this.weightData.weight_st = weightSt;
                        this.weightData.weight_st_lb = weightStLb;
                        // The live weight is shared with pendingWeightData before the upload, and
                        // the measure timer is then armed to finish the round.
                        this.pendingWeightData = this.weightData;
                        this.uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, this.weightData.clone());
                        this.startMeasureTimer();
                    }
                } else if (packageType == 173) {
                    int state = (Integer) decodeMap.get("state");
                    int unitValue = (Integer) decodeMap.get("unit");
                    double weightKg = (Double) decodeMap.get("weight_kg");
                    double weightLb = (Double) decodeMap.get("weight_lb");
                    int weightSt = (Integer) decodeMap.get("weight_st");
                    double weightStLb = (Double) decodeMap.get("weight_st_lb");
                    int weightG = (Integer) decodeMap.get("weight_g");
                    Integer kgStep = (Integer) decodeMap.get("kg_scale_division");
                    Integer lbStep = (Integer) decodeMap.get("lb_scale_division");
                    ICConstant.ICWeightUnit weightUnit = ICConstant.ICWeightUnit.valueOf(unitValue);
                    int weightKgPrecision = (Integer) decodeMap.get("precision_kg");
                    int weightLbPrecision = (Integer) decodeMap.get("precision_lb");
                    // A dianji value of 1 is stored below as electrode 8, and any other value as
                    // 4.
                    int electrode = (Integer) decodeMap.get("dianji");
                    ((Integer) decodeMap.get("supportZx")).intValue();
                    ((Integer) decodeMap.get("supportPh")).intValue();
                    int supportHR = (Integer) decodeMap.get("supportHr");
                    // State 0: an open, unfinished round is first finished with BMI, heart-rate
                    // support, electrode count and the MeasureOver step. Its weightData is then
                    // dropped, so the reset below starts from a new object.
                    if (state == 0) {
                        if (this.measuring) {
                            this.cancelMeasureTimer();
                            if (!this.measureFinished) {
                                this.weightData.bmi = WeightCalculator.calculateBmi((float) this.weightData.weight_kg, this.userInfo.height);
                                this.weightData.isSupportHR = supportHR == 1;
                                this.weightData.electrode = electrode == 1 ? 8 : 4;
                                this.weightData.isStabilized = true;
                                this.weightData.temperature = this.temperature;
                                this.weightData.time = System.currentTimeMillis() / 1000;
                                this.weightData.state = ICConstant.ICMeasureStep.ICMeasureStepMeasureOver.ordinal();
                                this.uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, this.weightData.clone());
                                this.weightData = null;
                            }
                        }
                        this.measureFinished = false;
                        this.measuring = false;
                        this.weightCenterData = null;
                        this.pendingWeightData = null;
                        if (this.weightData == null) {
                            this.weightData = new ICWeightData();
                            this.weightData.bfa_type = this.userInfo.bfaType;
                        }
                        this.syncWeightUnit(weightUnit);
                        if (!this.broadcastMode) {
                            if (weightUnit != this.userInfo.weightUnit) {
                                this.userInfo.weightUnit = weightUnit;
                                HashMap<String, Object> uploadData = new HashMap<String, Object>();
                                uploadData.put("unit", unitValue);
                                uploadData.put("type", 1);
                                this.uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, uploadData);
                            }
                        }
                        // isSupportHR is refreshed on every state-0 packet, but the other fields
                        // only when the weight moved by more than 0.0001 kg. Those are then
                        // uploaded as unstabilized with the WeightData step.
                        boolean changed = Math.abs(weightKg - this.weightData.weight_kg) > 0.0001f;
                        this.weightData.isSupportHR = supportHR == 1;
                        if (changed) {
                            this.weightData.lb_scale_division = lbStep;
                            this.weightData.kg_scale_division = kgStep;
                            this.weightData.electrode = electrode == 1 ? 8 : 4;
                            this.weightData.precision_kg = weightKgPrecision;
                            // The st:lb precision takes the lb precision, since the packet gives
                            // no separate value for it.
                            this.weightData.precision_st_lb = weightLbPrecision;
                            this.weightData.precision_lb = weightLbPrecision;
                            this.weightData.weight_g = weightG;
                            this.weightData.weight_kg = weightKg;
                            this.weightData.weight_lb = weightLb;
                            this.weightData.weight_st = weightSt;
                            this.weightData.weight_st_lb = weightStLb;
                            this.weightData.time = System.currentTimeMillis() / 1000;
                            this.weightData.isStabilized = false;
                            this.weightData.state = ICConstant.ICMeasureStep.ICMeasureStepMeasureWeightData.ordinal();
                            this.uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, this.weightData.clone());
                        }

                    } else {
                        this.syncWeightUnit(weightUnit);
                        if (!this.broadcastMode) {
                            if (weightUnit != this.userInfo.weightUnit) {
                                this.userInfo.weightUnit = weightUnit;
                                HashMap<String, Object> uploadData = new HashMap<String, Object>();
                                uploadData.put("unit", unitValue);
                                uploadData.put("type", 1);
                                this.uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, uploadData);
                            }
                        }
                        // Nonzero state while a round is open only restarts the measure timer, the
                        // same as for 202/170 packets.
                        if (this.measuring) {
                            this.startMeasureTimer();
                            return;
                        }
                        if (this.weightData == null) {
                            this.weightData = new ICWeightData();
                            this.weightData.bfa_type = this.userInfo.bfaType;
                        }
                        boolean firstPacket = !this.measuring;
                        this.measuring = true;
                        // True when the weight changed or this is the round's first packet. The
                        // second operand is true whenever this line is reached, because an open
                        // round has already returned.
                        if (Math.abs(weightKg - this.weightData.weight_kg) > 0.0001f ? true : firstPacket) {
                            this.weightData.kg_scale_division = kgStep;
                            this.weightData.lb_scale_division = lbStep;
                            this.weightData.electrode = electrode == 1 ? 8 : 4;
                            this.weightData.precision_kg = weightKgPrecision;
                            this.weightData.precision_st_lb = weightLbPrecision;
                            this.weightData.precision_lb = weightLbPrecision;
                            this.weightData.weight_kg = weightKg;
                            this.weightData.weight_g = weightG;
                            this.weightData.weight_lb = weightLb;
                            this.weightData.weight_st = weightSt;
                            this.weightData.weight_st_lb = weightStLb;
                            this.pendingWeightData = this.weightData;
                            // A plain weight scale has no impedance step, so the round finishes at
                            // once with BMI and MeasureOver. Other device types report the weight,
                            // then announce the AdcStart step and wait on the measure timer.
                            if (this.deviceConfig.deviceType == ICConstant.ICDeviceType.ICDeviceTypeWeightScale) {
                                this.weightData.isStabilized = true;
                                this.weightData.bmi = WeightCalculator.calculateBmi((float) this.weightData.weight_kg, this.userInfo.height);
                                this.weightData.state = ICConstant.ICMeasureStep.ICMeasureStepMeasureOver.ordinal();
                                this.uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, this.weightData.clone());
                                this.weightCenterData = new ICWeightCenterData();
                                this.measureFinished = true;
                                this.weightData = null;
                            } else {
                                this.weightData.state = ICConstant.ICMeasureStep.ICMeasureStepMeasureWeightData.ordinal();
                                UploadEvents.UploadEventType uploadEventType = UploadEvents.UploadEventType.ICWUploadEventTypeUploadData;
                                this.uploadEvent(uploadEventType, this.weightData.clone());
                                // The same weightData is uploaded twice with different steps. Each
                                // upload sends its own clone, taken after the step was set.
                                this.weightData.state = ICConstant.ICMeasureStep.ICMeasureStepAdcStart.ordinal();
                                this.uploadEvent(uploadEventType, this.weightData.clone());
                                this.startMeasureTimer();
                            }
                        }
                    }
                } else if (packageType == 203 || packageType == 171) {
                    if (this.measureFinished) {
                        return;
                    }
                    Map<String, Object> tempData = (Map<String, Object>) decodeMap.get("data");
                    Integer unitValue = (Integer) tempData.get("unit");
                    ICConstant.ICWeightUnit weightUnit = ICConstant.ICWeightUnit.valueOf(unitValue.intValue());
                    this.syncWeightUnit(weightUnit);
                    if (!this.broadcastMode) {
                        if (weightUnit != this.userInfo.weightUnit) {
                            this.userInfo.weightUnit = weightUnit;
                            HashMap<String, Object> uploadData = new HashMap<String, Object>();
                            uploadData.put("unit", unitValue);
                            uploadData.put("type", 1);
                            this.uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, uploadData);
                        }
                    }
                    double adc = (Double) tempData.get("adc");
                    // A zero or negative adc is dropped. Values above 1500 are divided by 10, so
                    // 2345 becomes 234.5 before it is stored as impedance.
                    if (adc > 0.0) {
                        if (adc > 1500.0) {
                            adc /= 10.0;
                        }
                        // Needs the round's weightData. It finishes the round with body
                        // composition computed from the user info and the impedance, then creates
                        // center data for later balance packets.
                        if (this.weightData != null) {
                            this.cancelMeasureTimer();
                            this.weightData.isStabilized = true;
                            this.weightData.temperature = this.temperature;
                            this.weightData.bfa_type = this.userInfo.bfaType;
                            this.weightData.time = System.currentTimeMillis() / 1000;
                            this.measureFinished = true;
                            this.weightData.imp = adc;
                            WeightCalculator.calculateBodyComposition(this.userInfo, this.weightData);
                            this.uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, this.weightData.clone());
                            this.weightData = null;
                            this.weightCenterData = new ICWeightCenterData();
                        }
                    }
                } else if (packageType == 160 || packageType == 164) {
                    if (this.pendingWeightData != null && !this.measureFinished && this.measuring) {
                        this.saveStableWeight();
                    }
                    // Balance data needs both a finished round (center data present) and a total
                    // weight to split.
                    if (this.weightCenterData != null && this.pendingWeightData != null) {
                        double leftWeightKg = (Double) decodeMap.get("weight_kg_l");
                        ((Double) decodeMap.get("weight_lb_l")).doubleValue();
                        ((Integer) decodeMap.get("weight_st_l")).intValue();
                        ((Double) decodeMap.get("weight_st_lb_l")).doubleValue();
                        ((Double) decodeMap.get("weight_kg_r")).doubleValue();
                        ((Double) decodeMap.get("weight_lb_r")).doubleValue();
                        ((Integer) decodeMap.get("weight_st_r")).intValue();
                        ((Double) decodeMap.get("weight_st_lb_r")).doubleValue();
                        int precision = (Integer) decodeMap.get("precision");
                        double leftPercent = (Double) decodeMap.get("weight_percent_l");
                        double rightPercent = (Double) decodeMap.get("weight_percent_r");
                        Integer weightGL = (Integer) decodeMap.get("weight_g_l");
                        Integer weightGR = (Integer) decodeMap.get("weight_g_r");
                        Integer kgStep = (Integer) decodeMap.get("kg_scale_division");
                        Integer lbStep = (Integer) decodeMap.get("lb_scale_division");
                        // 160 packets are unstable balance updates. 164 packets are stable and
                        // clear the center data after upload, so later balance packets of the
                        // round are skipped.
                        if (packageType == 160) {
                            // unstable balance data is only reported when the left weight changed
                            if (Math.abs(leftWeightKg - this.weightCenterData.left_weight_kg) < 0.001) {
                                return;
                            }
                            this.weightCenterData.isStabilized = false;
                        } else {
                            this.weightCenterData.isStabilized = true;
                        }
                        this.weightCenterData.left_weight_g = weightGL;
                        this.weightCenterData.right_weight_g = weightGR;
                        this.weightCenterData.kg_scale_division = kgStep;
                        this.weightCenterData.lb_scale_division = lbStep;
                        this.weightCenterData.time = System.currentTimeMillis() / 1000;
                        this.weightCenterData.leftPercent = leftPercent;
                        this.weightCenterData.rightPercent = rightPercent;
                        this.weightCenterData.left_weight_kg = leftWeightKg;
                        // The right side is derived rather than read: total minus left. For
                        // example, a total of 70.0 kg with 32.5 kg on the left gives 37.5 kg on
                        // the right.
                        this.weightCenterData.right_weight_kg = this.pendingWeightData.weight_kg - leftWeightKg;
                        // The pound split follows the same rule. Left kg is converted at the
                        // packet's precision, and right lb is the total lb minus that, so the two
                        // sides add up to the reported total.
                        double leftWeightLb = CommonUtils.kilogramsToPounds(leftWeightKg, precision);
                        double rightWeightLb = this.pendingWeightData.weight_lb - leftWeightLb;
                        // Each side is also expressed in stone plus remaining pounds through
                        // toStonePounds, whose list holds the stone count first and the remainder
                        // second.
                        List<Object> rightStone = this.toStonePounds(rightWeightLb);
                        double rightStoneLb = (Double) rightStone.get(1);
                        int rightSt = (Integer) rightStone.get(0);
                        List<Object> leftStone = this.toStonePounds(leftWeightLb);
                        double leftStoneLb = (Double) leftStone.get(1);
                        int leftSt = (Integer) leftStone.get(0);
                        this.weightCenterData.left_weight_lb = leftWeightLb;
                        this.weightCenterData.right_weight_lb = rightWeightLb;
                        this.weightCenterData.left_weight_st = leftSt;
                        this.weightCenterData.right_weight_st = rightSt;
                        this.weightCenterData.left_weight_st_lb = leftStoneLb;
                        this.weightCenterData.right_weight_st_lb = rightStoneLb;
                        this.weightCenterData.precision_kg = precision;
                        this.weightCenterData.precision_lb = precision;
                        this.weightCenterData.precision_st_lb = precision;
                        UploadEvents.UploadEventType uploadEventType = UploadEvents.UploadEventType.ICWUploadEventTypeUploadData;
                        this.uploadEvent(uploadEventType, this.weightCenterData.clone());
                        if (packageType == 164) {
                            this.weightCenterData = null;
                        }
                    }
                } else if (packageType == 175) {
                    int unitValue = (Integer) decodeMap.get("unit");
                    double adc = (Double) decodeMap.get("adc");
                    int hr = (Integer) decodeMap.get("hr");
                    ICConstant.ICWeightUnit weightUnit = ICConstant.ICWeightUnit.valueOf(unitValue);
                    this.syncWeightUnit(weightUnit);
                    if (!this.broadcastMode) {
                        if (weightUnit != this.userInfo.weightUnit) {
                            this.userInfo.weightUnit = weightUnit;
                            HashMap<String, Object> uploadData = new HashMap<String, Object>();
                            uploadData.put("unit", unitValue);
                            uploadData.put("type", 1);
                            this.uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, uploadData);
                        }
                    }
                    if (this.weightData != null) {
                        this.userInfo.sex.ordinal();
                        Integer height = this.userInfo.height;
                        int age = this.userInfo.age;
                        float weightKg = (float) this.weightData.weight_kg;
                        this.weightData.hr = hr;
                        this.weightData.bfa_type = this.userInfo.bfaType;
                        this.weightData.bmi = WeightCalculator.calculateBmi(weightKg, height);
                        this.weightData.isStabilized = true;
                        this.weightData.temperature = this.temperature;
                        this.weightData.time = System.currentTimeMillis() / 1000;
                        this.cancelMeasureTimer();
                        this.measureFinished = true;
                        // The adc is scaled down the same way as for 203/171, so 1800 becomes 180,
                        // before it is stored as impedance.
                        if (adc > 1500.0) {
                            adc /= 10.0;
                        }
                        this.weightData.imp = adc;
                        // Body composition is computed only for a positive impedance. A zero
                        // reading still uploads the finished weight with heart rate and BMI.
                        if (adc > 0.0) {
                            this.cancelMeasureTimer();
                            WeightCalculator.calculateBodyComposition(this.userInfo, this.weightData);
                            this.uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, this.weightData.clone());
                            this.weightData = null;
                            this.weightCenterData = new ICWeightCenterData();
                        } else {
                            this.uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, this.weightData.clone());
                            this.weightData = null;
                            this.weightCenterData = new ICWeightCenterData();
                        }

                    }
                } else if (packageType == 166) {
                    if (this.measureFinished) {
                        return;
                    }
                    Integer unitValue = (Integer) decodeMap.get("unit");
                    ICConstant.ICWeightUnit weightUnit = ICConstant.ICWeightUnit.valueOf(unitValue.intValue());
                    this.syncWeightUnit(weightUnit);
                    if (!this.broadcastMode) {
                        if (weightUnit != this.userInfo.weightUnit) {
                            this.userInfo.weightUnit = weightUnit;
                            HashMap<String, Object> uploadData = new HashMap<String, Object>();
                            uploadData.put("unit", unitValue);
                            uploadData.put("type", 1);
                            this.uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, uploadData);
                        }
                    }
                    double adc = (Double) decodeMap.get("adc");
                    Integer bfaTypeValue = (Integer) decodeMap.get("bfaType");
                    Integer hr = (Integer) decodeMap.get("hr");
                    ICConstant.ICBFAType bfaType = this.userInfo.bfaType;
                    if (bfaTypeValue.intValue() != 0) {
                        bfaType = CommonUtils.getBfaType(bfaTypeValue);
                    }
                    if (this.weightData != null) {
                        this.cancelMeasureTimer();
                        this.weightData.imp = adc;
                        this.weightData.hr = hr;
                        double imp = this.weightData.imp;
                        // Large readings are converted with the current weight. For example, imp
                        // 1600 at 70 kg gives (1600 - 1000 - 280) / 0.6 / 10 ≈ 53.3.
                        if (imp >= 1500.0) {
                            this.weightData.imp = (imp - 1000.0 + this.weightData.weight_kg * 10.0 * -0.4) / 0.6 / 10.0;
                        }
                        // A value still above 1500 after that conversion is divided by 10 once
                        // more. For example, 20000 at 50 kg gives about 3133.3, which becomes
                        // about 313.3.
                        if (this.weightData.imp > 1500.0) {
                            this.weightData.imp = this.weightData.imp / 10.0;
                        }
                        this.weightData.temperature = this.temperature;
                        this.weightData.time = System.currentTimeMillis() / 1000;
                        this.measureFinished = true;
                        this.weightData.bfa_type = bfaType;
                        WeightCalculator.calculateBodyComposition(this.userInfo, this.weightData);
                        // Two uploads follow from the same result. The first is unstabilized with
                        // the AdcResult step, and the second is stabilized with the MeasureOver
                        // step. Each upload sends its own clone.
                        this.weightData.isStabilized = false;
                        this.weightData.state = ICConstant.ICMeasureStep.ICMeasureStepAdcResult.ordinal();
                        UploadEvents.UploadEventType uploadEventType = UploadEvents.UploadEventType.ICWUploadEventTypeUploadData;
                        this.uploadEvent(uploadEventType, this.weightData.clone());
                        this.weightData.isStabilized = true;
                        this.weightData.state = ICConstant.ICMeasureStep.ICMeasureStepMeasureOver.ordinal();
                        this.uploadEvent(uploadEventType, this.weightData.clone());
                        this.weightData = null;
                        this.weightCenterData = new ICWeightCenterData();
                    }
                }
            } else {
                // Reached when decoding yields no maps. The raw bytes are logged in hex.
                IcLog.warn(this.device.getMacAddr(), "decode failed:%s", CommonUtils.toHexString(response.data));
            }
        } else if (status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusVerifyError) {
            IcLog.warn(this.device.getMacAddr(), "verify data error");
        }
    }

    /**
     * Called on every scan result. Each call replaces the previous timer, so the tick is reached
     * only when advertisements stop arriving for a whole 10000 interval. The tick then uploads
     * Disconnected and calls disconnect.
     */
    public void startDisconnectTimer() {
        cancelDisconnectTimer();
        this.disconnectTimer = RepeatTimer.create(10000, new RepeatTimer.TickListener() {
            @Override
            public void onTick() {
                WeightScaleDevice3.this.cancelDisconnectTimer();
                WeightScaleDevice3.this.uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeDisConnected, null);
                WeightScaleDevice3.this.disconnect();
            }
        });
        this.disconnectTimer.start();
    }

    /**
     * Immediate counterpart of the measure timer's tick. It uploads a stabilized MeasureOver clone
     * with BMI, marks the round finished and opens center data for balance. weightData is dropped,
     * but pendingWeightData keeps the object for the balance split.
     */
    public void saveStableWeight() {
        if (this.measureFinished) {
            return;
        } else {
            this.cancelMeasureTimer();
            // weightData must be non-null here. The only caller checks pendingWeightData, which is
            // set only when weightData is set in the same round.
            ICWeightData data = this.weightData.clone();
            data.isStabilized = true;
            data.temperature = this.temperature;
            data.bmi = WeightCalculator.calculateBmi((float) this.weightData.weight_kg, this.userInfo.height);
            data.time = System.currentTimeMillis() / 1000;
            data.state = ICConstant.ICMeasureStep.ICMeasureStepMeasureOver.ordinal();
            this.measureFinished = true;
            this.uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, data);
            this.weightCenterData = new ICWeightCenterData();
            this.weightData = null;
        }
    }

    /**
     * Stopping and clearing together lets the measure timer's own tick and this method both run
     * without acting on a stopped timer twice.
     */
    public void cancelMeasureTimer() {
        if (this.measureTimer != null) {
            this.measureTimer.stop();
            this.measureTimer = null;
        }
    }

    /**
     * Both timers are stopped before the base close, so no tick can upload or disconnect after the
     * worker is closed.
     */
    @Override
    public void close() {
        if (this.measureTimer != null) {
            this.measureTimer.stop();
            this.measureTimer = null;
        }
        cancelDisconnectTimer();
        super.close();
    }

    public void cancelDisconnectTimer() {
        if (this.disconnectTimer != null) {
            this.disconnectTimer.stop();
            this.disconnectTimer = null;
        }

    }

    /**
     * Splits pounds at 14 per stone, with the whole stones first and the remaining pounds second.
     * For example, 30.5 lb gives [2, 2.5]. The int cast truncates toward zero, so -5 lb gives [0,
     * -5.0].
     */
    public final List<Object> toStonePounds(double pounds) {
        int stone = (int) (pounds / 14);
        double stoneWeight = pounds - stone * 14;
        List<Object> ret = new ArrayList<>();
        ret.add(stone);
        ret.add(stoneWeight);
        return ret;
    }

    /**
     * Does nothing outside broadcast mode. Otherwise it records the send time in seconds for
     * syncWeightUnit's 2-second window, encodes the MAC without colons, type 1 and the unit value
     * with the second protocol, and advertises the first encoded item.
     */
    public final void sendWeightUnit(ICConstant.ICWeightUnit unit) {

        if (this.broadcastMode) {
            this.lastUnitUpdateTime = (int) (System.currentTimeMillis() / 1000);
            IcLog.info(this.device.getMacAddr(), "update weight unit:%s", unit);
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("mac", this.device.macAddr.replace(":", ""));
            params.put("type", 1);
            params.put("unit", unit.getValue());
            List advs = this.broadcastProtocol.encodeData(params, 1);
            IcLog.info(this.device.macAddr, "update weight unit:" + unit);
            this.sendAdvData((byte[]) advs.get(0));
        }
    }

    /**
     * Every round and unit flag is reset before scanning, so a restarted worker does not carry a
     * finished or open round over. Both protocols exist before startScan, which is the step that
     * leads to packets.
     */
    @Override
    public void onReady() {
        this.scaleKey = "";
        this.measureFinished = false;
        this.measuring = false;
        this.broadcastMode = false;
        this.unitUpdatePending = false;
        this.temperature = 0.0;
        this.lastUnitUpdateTime = 0;
        this.protocol = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerBroadcastScale);
        this.connectedReported = false;
        // A work mode (the scanner's body flag) of 2 selects broadcast mode. Only then is a second
        // protocol created to encode unit changes sent to the scale.
        if (this.deviceConfig.bodyFlag == 2) {
            this.broadcastMode = true;
            this.broadcastProtocol = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerAppBoradcast);
        }
        this.startScan();
    }


    /**
     * Any BLE state change ends the work, without checking which state was reported.
     */
    @Override
    public void onStateChanged(ICConstant.ICBleState state) {
        finishWork();
    }

    /**
     * The first scan result after onReady also counts as the connection event. Each result
     * restarts the disconnect countdown before its data is handled, even when it carries no
     * manufacturer data.
     */
    @Override
    public void onScanDevice(BleConnection connection) {
        if (!this.connectedReported) {
            this.connectedReported = true;
            this.uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeConnected, null);
        }
        startDisconnectTimer();

        if (connection.manufacturerData != null) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("key", this.scaleKey);
            // addData is given the current scale key and returns a packet with a status.
            // handlePacket uses that status to decide whether there is anything to decode.
            ICBleProtocolPacketData packetData = this.protocol.addData(connection.manufacturerData, params);
            this.handlePacket(packetData, "A");
        }
    }

    /**
     * Setting the unit is handled only in broadcast mode on API level 21 or higher. Elsewhere it
     * falls through to "not supported". An unchanged unit reports success without sending
     * anything.
     */
    @Override
    public void handleUnsupportedSetting(Integer settingId, SettingCodes.SettingPublishCode settingCode, Object object) {
        if (this.broadcastMode && settingCode == SettingCodes.SettingPublishCode.ICSettingPublishCodeSetScaleUnit && Build.VERSION.SDK_INT >= 21) {
            ICConstant.ICWeightUnit unit = (ICConstant.ICWeightUnit) object;
            if (this.userInfo.weightUnit == unit) {
                publishSettingResult(settingId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
                return;
            }
            // The user info is updated before sending, so syncWeightUnit then compares incoming
            // packets against the new unit.
            this.userInfo.weightUnit = unit;
            sendWeightUnit(unit);
            publishSettingResult(settingId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            return;
        }
        // A null key becomes an empty string, so addData always receives a String for "key".
        if (settingCode == SettingCodes.SettingPublishCode.ICSettingPublishCodeSetScaleKey) {
            String key = (String) object;
            if (key == null) {
                this.scaleKey = "";
            } else {
                this.scaleKey = key;
            }
            publishSettingResult(settingId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            return;
        }
        publishSettingResult(settingId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);

    }

    /**
     * The base class handles the new info first. A changed unit is then forwarded, which has an
     * effect only in broadcast mode. previousInfo is dereferenced, so it must be non-null.
     */
    @Override
    public void onUserInfoChanged(ICUserInfo info, ICUserInfo previousInfo) {
        super.onUserInfoChanged(info, previousInfo);
        ICConstant.ICWeightUnit weightUnit = info.weightUnit;
        if (weightUnit != previousInfo.weightUnit) {
            this.sendWeightUnit(weightUnit);
        }

    }
}
