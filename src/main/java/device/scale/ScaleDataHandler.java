/*
 * Turns advertising packets from a BLE scale into weight, body-composition and left/right balance
 * events. onReady resets the session state, builds the scale protocol decoder and starts scanning.
 * Each scanned advert's manufacturer-data slice goes to the decoder, and handlePacket dispatches
 * each decoded record by its package type. Weight readings build up in weightData until one final
 * upload: from the timer set by scheduleUpload, from a balance packet through uploadPending, or
 * from a fat or impedance result. Each of these sets measurementDone. Finishing creates a fresh
 * centerData so balance packets can be reported against lastStableData, while a 174/206 packet
 * resets all of this for a new weigh-in.
 */
package device.scale;

import app.print.support.CommonUtils;
import app.print.support.IcLog;
import app.print.support.RepeatTimer;
import app.print.support.WeightCalculator;
import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData;
import cn.galvilio.icdevicemanager.model.data.ICWeightCenterData;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import device.base.DeviceWorker;
import app.ble.BleConnection;
import app.event.UploadEvents.UploadEventType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ScaleDataHandler extends DeviceWorker {
   
    /**
     * Left/right balance result. A fresh instance is created each time a measurement is finalised,
     * and it is set back to null by the settled balance packets (164, 196) and by a new weigh-in
     * (174, 206), so balance readings are reported only in between.
     */
    public ICWeightCenterData centerData;
    /**
     * Latest temperature seen on 169, 202 or 206 packets; it is copied into weightData whenever a
     * measurement is finalised and reset to 0.0 by onReady.
     */
    public double temperature;
    public boolean initialized;
    /**
     * True once a 202/170 stable-weight packet has been taken for the current weigh-in. While it
     * is set, further 202/170 packets only restart the timer, and the 174/206 branch uses it to
     * decide whether an earlier reading must be finalised first.
     */
    public boolean receiving;
    public boolean paused;
    /**
     * Starts true in onReady and is switched off only by a package type 16 record. When true,
     * impedance records trigger the app-side body-composition calculation and the 254 and 251
     * result records are skipped.
     */
    public boolean fatMode;
    public boolean enabled;
    public boolean ready;
    /**
     * Set once the current weigh-in has been uploaded as final. Every finalising path checks it
     * first so a result is reported at most once, and only a 174/206 packet or onReady clears it.
     */
    public boolean measurementDone;
    /**
     * Working record for the weigh-in in progress, created when needed with userInfo's bfaType. It
     * is changed in place and only clones of it are uploaded, so listeners never see later edits.
     */
    public ICWeightData weightData;
    /**
     * Refers to the same object as weightData at the moment a stable weight is accepted. Its
     * weight_kg and weight_lb are the totals from which the right-side balance values are derived.
     */
    public ICWeightData lastStableData;
    public Integer index;
    public ArrayList<Payload> pendingItems;
    /**
     * Pending delayed upload from scheduleUpload; every path that stops it also sets it to null,
     * so a null check tells whether one is pending.
     */
    public RepeatTimer timeout;
    /**
     * Packet reassembler and decoder created in onReady; it must exist before onScanDevice feeds
     * it data.
     */
    public ICBleProtocol protocol;
   
    /**
     * Marks the worker disconnected, then stops the scan and finishes work in that order.
     */
    @Override
    public void disconnect() {
        disconnected = true;
        stopScan();
        finishWork();
    }

    /**
     * Only a complete (Perfect) packet is decoded. An Imperfect one is left alone here, and the
     * error and verify-error statuses are only logged against the device's MAC address.
     */
    public final void handlePacket(ICBleProtocolPacketData pkt, String name) {
       
        if (pkt.status ==  ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusError) {
            IcLog.warn(device.getMacAddr(), "packet data error");
        } else if (pkt.status ==  ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusImperfect) {
        } else if (pkt.status ==  ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect) {
            // Decodes the complete packet into a list of records, each a map of named fields with
            // a "package_type" code; one packet can yield several records, handled in order.
            List<Map<String, Object>> arr = this.protocol.decodeData(pkt.data, Integer.valueOf(0));            
            for (Map<String, Object> dic : arr) {
                Integer packageType = (Integer) dic.get("package_type");
                IcLog.info(device.getMacAddr(), "decode data:%s", CommonUtils.listToJson(arr));
                // Types 160 and 192 carry an unstable left/right balance reading.
                if (packageType.intValue() == 160) {
                    // Finalises a stable weight still waiting on its timer. uploadPending also
                    // creates the centerData that the next check needs, so the first balance
                    // packet after a stable weight is reported at once.
                    if (lastStableData != null && !this.measurementDone && this.receiving) {
                        this.uploadPending();
                    }
                    if (this.centerData != null && lastStableData != null) {

                        double kg_left = (Double) dic.get("weight_kg_l");
                        double lb_left = (Double) dic.get("weight_lb_l");
                        int st_left = (Integer) dic.get("weight_st_l");
                        double st_lb_left = (Double) dic.get("weight_st_lb_l");
                        double kg_right = (Double) dic.get("weight_kg_r");
                        double lb_right = (Double) dic.get("weight_lb_r");
                        int st_right = (Integer) dic.get("weight_st_r");
                        double st_lb_right = (Double) dic.get("weight_st_lb_r");
                        int precision = (Integer) dic.get("precision");
                        double leftPercent = (Double) dic.get("weight_percent_l");
                        double rightPercent = (Double) dic.get("weight_percent_r");
                        Integer leftGram = (Integer) dic.get("weight_g_l");
                        Integer rightGram = (Integer) dic.get("weight_g_r");
                        Integer kgDivision = (Integer) dic.get("kg_scale_division");
                        Integer lbDivision = (Integer) dic.get("lb_scale_division");
                        // Drops a reading whose left weight is within 0.001 kg of the last one
                        // reported. In this branch the return also ends handling of any remaining
                        // records in the packet, while the 192 branch moves on to the next record.
                        if (Math.abs(kg_left - this.centerData.left_weight_kg) < 0.001) {
                            return;
                        }

                        double finalKg_left = kg_left;
                        // Only the left weight is taken from the packet; the right side is the
                        // stable total minus the left. For example, a 70.0 kg stable weight with
                        // 30.0 kg on the left gives 40.0 kg on the right, so the two sides always
                        // add up to the reported total.
                        double finalKg_right = lastStableData.weight_kg - finalKg_left;
                        // centerData is updated in place and a clone is uploaded, so this reading
                        // also becomes the baseline for the 0.001 kg duplicate check above.
                        ICWeightCenterData finalCentreData = centerData;
                        finalCentreData.isStabilized = false;
                        finalCentreData.left_weight_g = leftGram;
                        finalCentreData.right_weight_g = rightGram;
                        finalCentreData.kg_scale_division = kgDivision;
                        finalCentreData.lb_scale_division = lbDivision;
                        // Timestamp in whole seconds since the epoch, the same unit used for every
                        // record uploaded here.
                        finalCentreData.time = System.currentTimeMillis()/1000;
                        finalCentreData.leftPercent = leftPercent;
                        finalCentreData.rightPercent = rightPercent;

                        finalCentreData.left_weight_kg = finalKg_left;
                        finalCentreData.right_weight_kg = finalKg_right;
                        // Pounds follow the same rule: the left side is converted from kilograms
                        // at the packet's precision, and the right side is the stable pound total
                        // minus it. If the conversion gives 66.1 and the stable total is 154.3 lb,
                        // the right side is 88.2 lb.
                        double lb_left_2 = CommonUtils.kilogramsToPounds(finalKg_left, precision);
                        double lb_right_2 = lastStableData.weight_lb - lb_left_2;
                        // Each side's pounds are split into whole stones and leftover pounds, e.g.
                        // 88.2 lb becomes 6 st and 4.2 lb.
                        List tt_right = this.splitStonePounds(lb_right_2);
                        double r_st_lb_r = ((Double) tt_right.get(1)).doubleValue();
                        int r_st_r = (Integer) tt_right.get(0);
                        List tt_left = this.splitStonePounds(lb_left_2);
                        double r_st_lb_l = ((Double) tt_left.get(1)).doubleValue();
                        int r_st_l = (Integer) tt_left.get(0);

                        finalCentreData.left_weight_lb = lb_left_2;
                        finalCentreData.right_weight_lb = lb_right_2;
                        finalCentreData.left_weight_st = r_st_l;
                        finalCentreData.right_weight_st = r_st_r;
                        finalCentreData.left_weight_st_lb = r_st_lb_l;
                        finalCentreData.right_weight_st_lb = r_st_lb_r;
                        // The single precision value from the packet is applied to kilograms,
                        // pounds and stone-pounds alike.
                        finalCentreData.precision_kg = precision;
                        finalCentreData.precision_lb = precision;
                        finalCentreData.precision_st_lb = precision;
                        ICWeightCenterData finalCenterData1 = this.centerData;
                        uploadEvent(UploadEventType.ICWUploadEventTypeUploadData, finalCenterData1.clone());
                    }
                } else if (packageType.intValue() == 202 || packageType.intValue() == 170) {
                    if (this.receiving) {
                        this.scheduleUpload();
                        return;
                    }
                    // weightData may already exist from earlier 174/206 or 169 readings, in which
                    // case it is updated rather than replaced.
                    if (this.weightData == null) {
                        this.weightData = new ICWeightData();
                        this.weightData.bfa_type = userInfo.bfaType;
                    }
                    double kg = (Double) dic.get("weight_kg");
                    double lb = (Double) dic.get("weight_lb");
                    int st = (Integer) dic.get("weight_st");
                    double st_lb = (Double) dic.get("weight_st_lb");
                    Integer weight_g = (Integer) dic.get("weight_g");
                    Integer kg_scale_division = (Integer) dic.get("kg_scale_division");
                    Integer lb_scale_division = (Integer) dic.get("lb_scale_division");
                    Integer precision = (Integer) dic.get("precision");
                    Integer hasTemp = (Integer) dic.get("has_temperature");
                    // diff decides whether the reading is uploaded and becomes the stable
                    // baseline. It is set when receiving was false, when the weight moved by more
                    // than 0.0001 kg, or, for type 202, when the temperature moved by more than
                    // 0.001.
                    boolean diff = false;
                    if (!this.receiving) {
                        diff = true;
                    }
                    // Setting receiving here sends every following 202/170 packet of this weigh-in
                    // down the early-return path above.
                    this.receiving = true;
                    if (packageType.intValue() == 202) {
                        if (Math.abs(kg - this.weightData.weight_kg) > 1.0E-4f) {
                            diff = true;
                        }
                        // Only type 202 can carry a temperature, and only when has_temperature is
                        // 1. A changed value is stored both on the handler and on the record.
                        if (hasTemp.intValue() == 1) {
                            double t = (Double) dic.get("temperature");
                            if (Math.abs(t - this.weightData.temperature) > 0.001f) {
                                diff = true;
                                this.temperature = t;
                                this.weightData.temperature = t;
                            }
                        }

                    } else if (Math.abs(kg - this.weightData.weight_kg) > 1.0E-4f) {
                        diff = true;
                    }
                    if (diff) {
                        this.weightData.weight_g = weight_g;
                        this.weightData.kg_scale_division = kg_scale_division;
                        this.weightData.lb_scale_division = lb_scale_division;
                        this.weightData.precision_kg = precision;
                        this.weightData.precision_lb = precision;
                        this.weightData.precision_st_lb = precision;
                        this.weightData.weight_kg = kg;
                        this.weightData.weight_lb = lb;
                        this.weightData.weight_st = st;
                        this.weightData.weight_st_lb = st_lb;
                        // lastStableData is the same object as weightData, not a copy, so later
                        // edits to weightData show through it until weightData is replaced.
                        this.lastStableData = this.weightData;
                        // The stable reading is sent once as it stands. scheduleUpload then
                        // snapshots it and arms the timer that sends the final stabilised result,
                        // unless a balance, fat or impedance record finalises it first.
                        uploadEvent(UploadEventType.ICWUploadEventTypeUploadData, this.lastStableData.clone());
                        this.scheduleUpload();
                    }
                } else if (packageType.intValue() == 164) {
                    if (lastStableData != null && !this.measurementDone && this.receiving) {
                        this.uploadPending();
                    }
                    if (this.centerData != null && lastStableData != null) {

                        double kg_left = (Double) dic.get("weight_kg_l");
                        double lb_left = (Double) dic.get("weight_lb_l");
                        int st_left = (Integer) dic.get("weight_st_l");
                        double st_lb_left = (Double) dic.get("weight_st_lb_l");
                        double kg_right = (Double) dic.get("weight_kg_r");
                        double lb_right = (Double) dic.get("weight_lb_r");
                        int st_right = (Integer) dic.get("weight_st_r");
                        double st_lb_right = (Double) dic.get("weight_st_lb_r");
                        int precision = (Integer) dic.get("precision");
                        double leftPercent = (Double) dic.get("weight_percent_l");
                        double rightPercent = (Double) dic.get("weight_percent_r");
                        Integer leftGram = (Integer) dic.get("weight_g_l");
                        Integer rightGram = (Integer) dic.get("weight_g_r");
                        Integer kgDivision = (Integer) dic.get("kg_scale_division");
                        Integer lbDivision = (Integer) dic.get("lb_scale_division");

                        double finalKg_left = kg_left;
                        // As in the 160 branch, the right side is derived from the stable total
                        // rather than read from the packet.
                        double finalKg_right = lastStableData.weight_kg - finalKg_left;
                        ICWeightCenterData finalCentreData = centerData;
                        finalCentreData.isStabilized = true;
                        finalCentreData.left_weight_g = leftGram;
                        finalCentreData.right_weight_g = rightGram;
                        finalCentreData.kg_scale_division = kgDivision;
                        finalCentreData.lb_scale_division = lbDivision;
                        finalCentreData.time = System.currentTimeMillis()/1000;
                        finalCentreData.leftPercent = leftPercent;
                        finalCentreData.rightPercent = rightPercent;

                        finalCentreData.left_weight_kg = finalKg_left;
                        finalCentreData.right_weight_kg = finalKg_right;
                        double lb_left_2 = CommonUtils.kilogramsToPounds(finalKg_left, precision);
                        double lb_right_2 = lastStableData.weight_lb - lb_left_2;
                        List tt_right = this.splitStonePounds(lb_right_2);
                        double r_st_lb_r = ((Double) tt_right.get(1)).doubleValue();
                        int r_st_r = (Integer) tt_right.get(0);
                        List tt_left = this.splitStonePounds(lb_left_2);
                        double r_st_lb_l = ((Double) tt_left.get(1)).doubleValue();
                        int r_st_l = (Integer) tt_left.get(0);
                        finalCentreData.left_weight_lb = lb_left_2;
                        finalCentreData.right_weight_lb = lb_right_2;
                        finalCentreData.left_weight_st = r_st_l;
                        finalCentreData.right_weight_st = r_st_r;
                        finalCentreData.left_weight_st_lb = r_st_lb_l;
                        finalCentreData.right_weight_st_lb = r_st_lb_r;
                        finalCentreData.precision_kg = precision;
                        finalCentreData.precision_lb = precision;
                        finalCentreData.precision_st_lb = precision;
                        ICWeightCenterData finalCenterData1 = this.centerData;
                        uploadEvent(UploadEventType.ICWUploadEventTypeUploadData, finalCenterData1.clone());
                        // With centerData null, later 160/164/192/196 records skip their reporting
                        // block until the next measurement is finalised.
                        this.centerData = null;
                    }
                } else if (packageType.intValue() == 174 || packageType.intValue() == 206) {
                    if (this.receiving) {
                        this.cancelTimeout();
                        // The pending timer is cancelled first so its older snapshot cannot be
                        // uploaded after this final record.
                        if (!this.measurementDone && this.weightData != null) {
                            this.weightData.isStabilized = true;
                            this.weightData.temperature = this.temperature;
                            this.weightData.time = System.currentTimeMillis() / 1000;
                            uploadEvent(UploadEventType.ICWUploadEventTypeUploadData,
                                    this.weightData.clone());
                        }
                        // Dropping weightData makes the new weigh-in start from a fresh record,
                        // created just below.
                        this.weightData = null;
                    }
                    // After this reset, the next 202/170 packet is treated as the first stable
                    // weight of a new weigh-in, and balance records are ignored until a
                    // measurement is finalised again.
                    this.measurementDone = false;
                    this.receiving = false;
                    this.centerData = null;
                    this.lastStableData = null;

                    if (this.weightData == null) {
                        this.weightData = new ICWeightData();
                        this.weightData.bfa_type = userInfo.bfaType;
                    }
                    double kg = (Double) dic.get("weight_kg");
                    double lb = (Double) dic.get("weight_lb");
                    int st = (Integer) dic.get("weight_st");
                    double st_lb = (Double) dic.get("weight_st_lb");
                    Integer precision = (Integer) dic.get("precision");
                    Integer weight_g = (Integer) dic.get("weight_g");
                    Integer kg_scale_division = (Integer) dic.get("kg_scale_division");
                    Integer lb_scale_division = (Integer) dic.get("lb_scale_division");
                    Integer hasTemp = (Integer) dic.get("has_temperature");
                    boolean diff = false;

                    // Only 206 carries temperature. Either type is uploaded only when the weight
                    // moved by more than 0.0001 kg, or, for 206, the temperature by more than
                    // 0.001, so repeated identical readings produce no events.
                    if (packageType.intValue() == 206) {
                        if (Math.abs(kg - this.weightData.weight_kg) > 1.0E-4f) {
                            diff = true;
                        }
                        if (hasTemp.intValue() == 1) {
                            double t = (Double) dic.get("temperature");
                            if (Math.abs(t - this.weightData.temperature) > 0.001f) {
                                diff = true;
                                this.temperature = t;
                                this.weightData.temperature = t;

                            }
                        }
                    } else if (Math.abs(kg - this.weightData.weight_kg) > 1.0E-4f) {
                        diff = true;
                    }
                    if (diff) {
                        this.weightData.weight_g = weight_g;
                        this.weightData.kg_scale_division = kg_scale_division;
                        this.weightData.lb_scale_division = lb_scale_division;
                        this.weightData.precision_kg = precision;
                        this.weightData.precision_lb = precision;
                        this.weightData.precision_st_lb = precision;
                        this.weightData.weight_kg = kg;
                        this.weightData.weight_lb = lb;
                        this.weightData.weight_st = st;
                        this.weightData.weight_st_lb = st_lb;
                        this.weightData.time = System.currentTimeMillis()/1000;
                        // These live readings are always sent as not stabilised. receiving stays
                        // false, so a later 202/170 packet is taken as the first stable weight.
                        this.weightData.isStabilized = false;
                        uploadEvent(UploadEventType.ICWUploadEventTypeUploadData,
                                this.weightData.clone());
                    }
                } else if (packageType.intValue() == 169) {
                    // Once the weigh-in is final this return skips this record and every record
                    // after it in the same packet.
                    if (this.measurementDone) {
                        return;
                    }
                    double t = (Double) dic.get("temperature");
                    double kg = (Double) dic.get("weight_kg");
                    double lb = (Double) dic.get("weight_lb");
                    int st = (Integer) dic.get("weight_st");
                    double st_lb = (Double) dic.get("weight_st_lb");
                    Integer weight_g = (Integer) dic.get("weight_g");
                    Integer kg_scale_division = (Integer) dic.get("kg_scale_division");
                    Integer lb_scale_division = (Integer) dic.get("lb_scale_division");
                    Integer precision = (Integer) dic.get("precision");
                    if (this.weightData == null) {
                        this.weightData = new ICWeightData();
                        this.weightData.bfa_type = userInfo.bfaType;
                    }
                    // The temperature is stored on every 169 record, but the weight fields are
                    // refreshed and uploaded only when the weight moved by more than 0.0001 kg.
                    this.temperature = t;
                    this.weightData.temperature = t;
                    if (Math.abs(kg - this.weightData.weight_kg) > 1.0E-4f) {
                        this.weightData.weight_g = weight_g;
                        this.weightData.kg_scale_division = kg_scale_division;
                        this.weightData.lb_scale_division = lb_scale_division;
                        this.weightData.precision_kg = precision;
                        this.weightData.precision_st_lb = precision;
                        this.weightData.precision_lb = precision;
                        this.weightData.weight_kg = kg;
                        this.weightData.weight_lb = lb;
                        this.weightData.weight_st = st;
                        this.weightData.weight_st_lb = st_lb;
                        this.weightData.isStabilized = false;
                        this.weightData.time = System.currentTimeMillis()/1000;
                        uploadEvent(UploadEventType.ICWUploadEventTypeUploadData,
                                this.weightData.clone());
                    }
                } else if (packageType.intValue() == 192) {
                    if (lastStableData != null && !this.measurementDone && this.receiving) {
                        this.uploadPending();
                    }
                    if (this.centerData != null && lastStableData != null) {
                        double kg_left = (Double) dic.get("weight_kg_l");
                        double lb_left = (Double) dic.get("weight_lb_l");
                        int st_left = (Integer) dic.get("weight_st_l");
                        double st_lb_left = (Double) dic.get("weight_st_lb_l");
                        double kg_right = (Double) dic.get("weight_kg_r");
                        double lb_right = (Double) dic.get("weight_lb_r");
                        int st_right = (Integer) dic.get("weight_st_r");
                        double st_lb_right = (Double) dic.get("weight_st_lb_r");
                        int precision = (Integer) dic.get("precision");
                        double leftPercent = (Double) dic.get("weight_percent_l");
                        double rightPercent = (Double) dic.get("weight_percent_r");
                        Integer leftGram = (Integer) dic.get("weight_g_l");
                        Integer rightGram = (Integer) dic.get("weight_g_r");
                        Integer kgDivision = (Integer) dic.get("kg_scale_division");
                        Integer lbDivision = (Integer) dic.get("lb_scale_division");

                        if (Math.abs(kg_left - this.centerData.left_weight_kg) < 0.001) {
                            continue;
                        }

                        double finalKg_left = kg_left;
                        double finalKg_right = lastStableData.weight_kg - finalKg_left;
                        ICWeightCenterData finalCentreData = centerData;
                        finalCentreData.isStabilized = false;
                        finalCentreData.left_weight_g = leftGram;
                        finalCentreData.right_weight_g = rightGram;
                        finalCentreData.kg_scale_division = kgDivision;
                        finalCentreData.lb_scale_division = lbDivision;
                        finalCentreData.time = System.currentTimeMillis()/1000;
                        finalCentreData.leftPercent = leftPercent;
                        finalCentreData.rightPercent = rightPercent;

                        finalCentreData.left_weight_kg = finalKg_left;
                        finalCentreData.right_weight_kg = finalKg_right;
                        double lb_left_2 = CommonUtils.kilogramsToPounds(finalKg_left, precision);
                        double lb_right_2 = lastStableData.weight_lb - lb_left_2;
                        List tt_right = this.splitStonePounds(lb_right_2);
                        double r_st_lb_r = ((Double) tt_right.get(1)).doubleValue();
                        int r_st_r = (Integer) tt_right.get(0);
                        List tt_left = this.splitStonePounds(lb_left_2);
                        double r_st_lb_l = ((Double) tt_left.get(1)).doubleValue();
                        int r_st_l = (Integer) tt_left.get(0);
                        finalCentreData.left_weight_lb = lb_left_2;
                        finalCentreData.right_weight_lb = lb_right_2;
                        finalCentreData.left_weight_st = r_st_l;
                        finalCentreData.right_weight_st = r_st_r;
                        finalCentreData.left_weight_st_lb = r_st_lb_l;
                        finalCentreData.right_weight_st_lb = r_st_lb_r;
                        finalCentreData.precision_kg = precision;
                        finalCentreData.precision_lb = precision;
                        finalCentreData.precision_st_lb = precision;
                        ICWeightCenterData finalCenterData1 = this.centerData;
                        uploadEvent(UploadEventType.ICWUploadEventTypeUploadData, finalCenterData1.clone());
                    }
                } else if (packageType.intValue() == 196) {
                    if (lastStableData != null && !this.measurementDone && this.receiving) {
                        this.uploadPending();
                    }
                    if (this.centerData != null && lastStableData != null) {

                        double kg_left = (Double) dic.get("weight_kg_l");
                        double lb_left = (Double) dic.get("weight_lb_l");
                        int st_left = (Integer) dic.get("weight_st_l");
                        double st_lb_left = (Double) dic.get("weight_st_lb_l");
                        double kg_right = (Double) dic.get("weight_kg_r");
                        double lb_right = (Double) dic.get("weight_lb_r");
                        int st_right = (Integer) dic.get("weight_st_r");
                        double st_lb_right = (Double) dic.get("weight_st_lb_r");
                        int precision = (Integer) dic.get("precision");
                        double leftPercent = (Double) dic.get("weight_percent_l");
                        double rightPercent = (Double) dic.get("weight_percent_r");
                        Integer leftGram = (Integer) dic.get("weight_g_l");
                        Integer rightGram = (Integer) dic.get("weight_g_r");
                        Integer kgDivision = (Integer) dic.get("kg_scale_division");
                        Integer lbDivision = (Integer) dic.get("lb_scale_division");

                        double finalKg_left = kg_left;
                        double finalKg_right = lastStableData.weight_kg - finalKg_left;
                        ICWeightCenterData finalCentreData = centerData;
                        finalCentreData.isStabilized = true;
                        finalCentreData.left_weight_g = leftGram;
                        finalCentreData.right_weight_g = rightGram;
                        finalCentreData.kg_scale_division = kgDivision;
                        finalCentreData.lb_scale_division = lbDivision;
                        finalCentreData.time = System.currentTimeMillis()/1000;
                        finalCentreData.leftPercent = leftPercent;
                        finalCentreData.rightPercent = rightPercent;

                        finalCentreData.left_weight_kg = finalKg_left;
                        finalCentreData.right_weight_kg = finalKg_right;
                        double lb_left_2 = CommonUtils.kilogramsToPounds(finalKg_left, precision);
                        double lb_right_2 = lastStableData.weight_lb - lb_left_2;
                        List tt_right = this.splitStonePounds(lb_right_2);
                        double r_st_lb_r = ((Double) tt_right.get(1)).doubleValue();
                        int r_st_r = (Integer) tt_right.get(0);
                        List tt_left = this.splitStonePounds(lb_left_2);
                        double r_st_lb_l = ((Double) tt_left.get(1)).doubleValue();
                        int r_st_l = (Integer) tt_left.get(0);
                        finalCentreData.left_weight_lb = lb_left_2;
                        finalCentreData.right_weight_lb = lb_right_2;
                        finalCentreData.left_weight_st = r_st_l;
                        finalCentreData.right_weight_st = r_st_r;
                        finalCentreData.left_weight_st_lb = r_st_lb_l;
                        finalCentreData.right_weight_st_lb = r_st_lb_r;
                        finalCentreData.precision_kg = precision;
                        finalCentreData.precision_lb = precision;
                        finalCentreData.precision_st_lb = precision;
                        ICWeightCenterData finalCenterData1 = this.centerData;
                        uploadEvent(UploadEventType.ICWUploadEventTypeUploadData, finalCenterData1.clone());
                        this.centerData = null;
                    }
                } else if (packageType.intValue() == 203 || packageType.intValue() == 171) {
                    if (this.measurementDone) {
                        continue;
                    }
                    Integer offset = (Integer) dic.get("type");
                    Map<String, Object> data = (Map<String, Object>) dic.get("data");
                    // Code 254 delivers body-composition values computed by the scale, one metric
                    // per record chosen by the inner type. It is used only when fatMode is off and
                    // a weight is in progress.
                    if (offset.intValue() == 254) {
                        if (this.fatMode || this.weightData == null) {
                            continue;
                        }
                        Integer fatType = (Integer) data.get("type");
                        Integer state = (Integer) data.get("state");
                        this.weightData.isStabilized = true;
                        this.weightData.temperature = this.temperature;
                        // An inner type outside 1 to 10 sets no metric, but the record has still
                        // been marked stabilised above.
                        if (fatType.intValue() == 1) {
                            this.weightData.bmi = (Double) data.get("bmi");
                        } else if (fatType.intValue() == 2) {
                            this.weightData.bodyFatPercent = (Double) data.get("fatRate");
                        } else if (fatType.intValue() == 3) {
                            this.weightData.subcutaneousFatPercent = (Double) data.get("subcutaneousFat");
                        } else if (fatType.intValue() == 4) {
                            this.weightData.visceralFat = (Integer) data.get("visceralFat");
                        } else if (fatType.intValue() == 5) {
                            this.weightData.musclePercent = (Double) data.get("muscle");
                        } else if (fatType.intValue() == 6) {
                            this.weightData.bmr = (Integer) data.get("bmr");
                        } else if (fatType.intValue() == 7) {
                            this.weightData.boneMass = (Double) data.get("boneMass");
                        } else if (fatType.intValue() == 8) {
                            this.weightData.moisturePercent = (Double) data.get("moisture");
                        } else if (fatType.intValue() == 9) {
                            this.weightData.physicalAge = (Integer) data.get("physicalAge");
                        } else if (fatType.intValue() == 10) {
                            this.weightData.proteinPercent = (Double) data.get("proteinRate");
                        }
                        // Until a record arrives with state 1 the values keep accumulating on
                        // weightData. State 1 stops the pending timer and uploads the collected
                        // values once as the final result.
                        if (state.intValue() != 1) {
                            continue;
                        }
                        if (this.timeout != null) {
                            this.timeout.stop();
                            this.timeout = null;
                        }
                        this.measurementDone = true;
                        this.weightData.time = System.currentTimeMillis()/1000;
                        uploadEvent(UploadEventType.ICWUploadEventTypeUploadData,
                                this.weightData.clone());
                        this.weightData = null;
                        // A fresh centerData lets the balance records that follow be reported
                        // against lastStableData.
                        this.centerData = new ICWeightCenterData();
                        continue;
                    }
                    // Codes 253 and 40961 deliver impedance: state 1 carries a value in "adc",
                    // while state 2 ends the weigh-in without one.
                    if (offset.intValue() == 253 || offset.intValue() == 40961) {
                        if (this.weightData == null) {
                            continue;
                        }
                        Integer state = (Integer) data.get("state");
                        if (state.intValue() == 1) {
                            double imp = (Double) data.get("adc");
                            int sex = userInfo.sex.ordinal();
                            Integer height = userInfo.height;
                            int age = userInfo.age;
                            float weight = (float) this.weightData.weight_kg;
                            // In fatMode the app computes the result itself. BMI comes from the
                            // weight and userInfo.height, and for a positive impedance only,
                            // calculateBodyComposition fills in the record, which is then uploaded
                            // as final. Zero or negative impedance only logs and leaves the
                            // weigh-in open.
                            if (this.fatMode) {
                                this.weightData.bmi = WeightCalculator.calculateBmi(weight, height);
                                if (imp > 0.0) {
                                    this.cancelTimeout();
                                    this.weightData.isStabilized = true;
                                    this.weightData.temperature = this.temperature;
                                    this.weightData.time = System.currentTimeMillis()/1000;
                                    this.weightData.imp = imp;
                                    WeightCalculator.calculateBodyComposition(userInfo, this.weightData);
                                    this.measurementDone = true;
                                    uploadEvent(UploadEventType.ICWUploadEventTypeUploadData,
                                            this.weightData.clone());
                                    this.weightData = null;
                                    this.centerData = new ICWeightCenterData();
                                } else {
                                    IcLog.info(device.getMacAddr(), "imp...");
                                }
                            } else {
                                // With fatMode off the impedance is only stored, so it appears in
                                // a later upload of weightData itself, such as the 254 or 251
                                // results.
                                this.weightData.imp = imp;
                            }

                        } else if (state.intValue() == 2) {
                            if (this.measurementDone) {
                                return;
                            }
                            this.cancelTimeout();
                            Integer height = userInfo.height;
                            float weight = (float) this.weightData.weight_kg;
                            this.weightData.isStabilized = true;
                            this.weightData.temperature = this.temperature;
                            this.weightData.time = System.currentTimeMillis()/1000;
                            this.weightData.bmi = WeightCalculator.calculateBmi(weight, height);
                            uploadEvent(UploadEventType.ICWUploadEventTypeUploadData,
                                    this.weightData.clone());
                            this.measurementDone = true;
                            this.weightData = null;
                            this.centerData = new ICWeightCenterData();
                        }
                    } else if (offset.intValue() == 251) {
                        if (this.measurementDone) {
                            return;
                        }
                        if (this.fatMode || this.weightData == null) {
                            continue;
                        }
                        if (this.timeout != null) {
                            this.timeout.stop();
                            this.timeout = null;
                        }
                        int height = userInfo.height;
                        float weight = (float) this.weightData.weight_kg;
                        this.weightData.isStabilized = true;
                        this.weightData.temperature = this.temperature;
                        this.weightData.time = System.currentTimeMillis()/1000;
                        uploadEvent(UploadEventType.ICWUploadEventTypeUploadData,
                                this.weightData.clone());
                        this.measurementDone = true;
                        this.weightData = null;
                        this.centerData = new ICWeightCenterData();
                    }
                } else if (packageType.intValue() == 16) {
                    this.fatMode = false;
                }
            }

            // A complete packet that decodes to no records is logged as hex.
            if (arr.size() == 0) {
                IcLog.warn(device.getMacAddr(), "decode failed:%s",
                        CommonUtils.toHexString(pkt.data));
            }
        } else if (pkt.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusVerifyError) {
            IcLog.warn(device.getMacAddr(), "verify data error");
        }
    }

    /**
     * Finalises the current weigh-in at once instead of waiting for the timer. It stops the timer,
     * uploads a stabilised clone of weightData with the handler's temperature, BMI and timestamp,
     * marks the weigh-in done, and creates the centerData that enables balance reporting. It does
     * nothing once measurementDone is set.
     */
    public void uploadPending() {

        if (this.measurementDone)
            return;
        cancelTimeout();
        ICWeightData data = this.weightData.clone();
        data.isStabilized = true;
        data.temperature = temperature;
        Integer height = userInfo.height;
        float weight = (float) weightData.weight_kg;
        // BMI is computed from the weight narrowed to float and userInfo.height, the same inputs
        // scheduleUpload uses.
        data.bmi = WeightCalculator.calculateBmi(weight, height);
        data.time = System.currentTimeMillis() / 1000;
        measurementDone = true;
        uploadEvent(UploadEventType.ICWUploadEventTypeUploadData, data);
        centerData = new ICWeightCenterData();
        weightData = null;
    }

    /**
     * Stops and forgets the pending delayed upload; with none pending it does nothing.
     */
    public void cancelTimeout() {
        if (timeout != null) {
            timeout.stop();
            timeout = null;
        }
    }

    /**
     * Returns [whole stones as Integer, leftover pounds as Double] at 14 lb per stone, and callers
     * cast the two elements in that order. The int cast truncates toward zero, so 150.5 lb gives
     * 10 st and 10.5 lb, while -3 lb gives 0 st and -3 lb.
     */
    public final List splitStonePounds(double pounds) {
        int stones = (int) (pounds / 14.0);
        double remainingPounds = pounds - (double) (stones * 14);
        ArrayList result = new ArrayList<>();
        result.add(stones);
        result.add(remainingPounds);
        return result;
    }

    /**
     * Returns false without arming anything once the weigh-in is final, otherwise true. The record
     * is cloned and completed now, so the timer uploads the reading as it stood at this call. Each
     * call cancels and replaces the previous timer, so repeated stable packets keep pushing the
     * upload back.
     */
    public boolean scheduleUpload() {
        if (this.measurementDone) return false;

        this.cancelTimeout();
        final ICWeightData wd = this.weightData.clone();
        wd.isStabilized = true;
        wd.temperature = this.temperature;

        Integer height = userInfo.height;
        float weight = (float) weightData.weight_kg;
        wd.bmi = WeightCalculator.calculateBmi(weight, height);
        wd.time = System.currentTimeMillis() / 1000;
        // The timer is created with 5000 as its interval. Its listener stops and clears the timer
        // held in timeout before uploading the snapshot, marks the weigh-in done and creates
        // centerData so balance records can follow; weightData itself is left in place.
        this.timeout = RepeatTimer.create(5000, new RepeatTimer.TickListener() {
            @Override
            public void onTick() {
                if (timeout != null) {
                    timeout.stop();
                    timeout = null;
                }
                measurementDone = true;
                uploadEvent(UploadEventType.ICWUploadEventTypeUploadData, wd);
                centerData = new ICWeightCenterData();
            }
        });
        this.timeout.start();
        return true;
    }

    /**
     * Stops any pending delayed upload before the base class closes, so the timer does not stay
     * armed.
     */
    @Override
    public void close() {
        if (this.timeout != null) {
            this.timeout.stop();
            this.timeout = null;
        }
        super.close();
    }

    /**
     * Starts a session with every per-measurement flag cleared and fatMode on. The decoder is
     * built before the connected event and before startScan, because onScanDevice feeds each
     * scanned advert to it.
     */
    @Override
    public void onReady() {
        ready               = false;
        measurementDone     = false;
        paused              = false;
        enabled             = false;
        temperature         = 0.0;
        pendingItems        = new ArrayList<>();
        index               = 0;
        initialized         = false;
        receiving               = false;
        fatMode             = true;
        protocol             = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerScale);
        uploadEvent(UploadEventType.ICWUploadEventTypeConnected, null);
        startScan();
    }

    /**
     * Any reported state change ends the work through finishWork; the state value itself is not
     * examined.
     */
    @Override
    public void onStateChanged(ICConstant.ICBleState state) {
        finishWork();
    }

    @Override
    public void onScanDevice(BleConnection device) {
        // Adverts whose manufacturer data is shorter than 20 bytes are ignored. Each qualifying
        // advert adds 8 bytes to the decoder, and handlePacket is called whatever status comes
        // back.
        if(device.manufacturerData != null && device.manufacturerData.length >= 12 + 8){
            // the protocol packet is carried in bytes 12..19 of the manufacturer data
            byte[] mfd = new byte[8];
            System.arraycopy(device.manufacturerData, 12, mfd, 0, 8);
            ICBleProtocolPacketData pkt = this.protocol.addData(mfd);
            handlePacket(pkt, "BM02");
        }
    }
}
