/*
 * Drives one weighing scale and turns its packets into upload events. It works over a Bluetooth LE
 * connection, or from advertisement data alone when the device config says broadcast. onReady
 * resets the session fields and then either starts a scan or connects. When connected, the code
 * discovers services, reads the device-information characteristics one after another into
 * deviceInfo, enables notifications on FFB2 and writes the user list and settings. Each
 * notification or scan payload passes through protocol.addData into handlePacket, which moves a
 * measurement through weight, balance, impedance and heart-rate steps using currentWeight,
 * pendingWeight, centerData, timer4 and the measure flags. Outgoing commands are encoded by
 * protocol.encodeData and written to FFB1, either one chunk per write acknowledgement through
 * writeQueue or at once without response.
 */
package device.scale;

import app.print.support.CommonUtils;
import app.print.support.IcLog;
import app.print.support.RepeatTimer;
import app.print.support.WeightCalculator;
import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData;
import cn.galvilio.icdevicemanager.model.data.ICScaleLightSettingData;
import cn.galvilio.icdevicemanager.model.data.ICWeightCenterData;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.data.ICWeightHistoryData;
import cn.galvilio.icdevicemanager.model.device.ICScaleDeviceInfo;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import device.base.DeviceWorker;
import app.ble.BleCharacteristic;
import app.ble.BleConnection;
import app.ble.CharacteristicProperties;
import app.event.UploadEvents;
import device.measure.MeasureStepEvent;
import app.event.SettingCodes;
import app.ble.BleConstants.WriteType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class WeightScaleDevice extends DeviceWorker {
    /**
     * UUIDs of the characteristics found in the 180a service, read strictly in list order;
     * charIndex is the position of the next one to read, so it equals the list size once every
     * read has been issued.
     */
    public ArrayList<String> characteristicUuids;
    public int charIndex;
    public ICScaleDeviceInfo deviceInfo;
    /**
     * Last calibration mode reported upward; -1 from onReady never matches a device value, so the
     * first nonzero mode always raises an event.
     */
    public int calibrationMode;
    /**
     * Last battery level reported upward; like calibrationMode it starts at -1, so the first real
     * level always raises an event and repeats of the same level do not.
     */
    public int battery;
    /**
     * Set only after the notify handshake in onNotifyChanged; until then handleUnsupportedSetting
     * answers every setting request with Failed.
     */
    public boolean ready;
    /**
     * Counts failed characteristic discoveries across all services; the second failure releases
     * the connection instead of retrying.
     */
    public int errorCount;
    public boolean deviceInfoSupported = true;
    /**
     * Guards a single device-info upload, triggered by the first 0xD5 item; onReady does not reset
     * it.
     */
    public boolean deviceInfoUploaded = false;
    /**
     * Chosen in onReady from the configured device name; when true, algorithm type 35 is remapped
     * to the body-fat type for 23.
     */
    public boolean algRemapDevice;
    /**
     * Payloads waiting to be written with response; the head entry is the one in flight, and
     * writeIndex is the chunk of it being written.
     */
    public ArrayList<Payload> writeQueue;
    /**
     * True while a with-response write is outstanding; enqueueWrite starts a write only when this
     * is false and the queue was empty.
     */
    public boolean writing;
    public Integer writeIndex;
    /**
     * Every incoming byte array goes through its addData, and the returned status decides whether
     * handlePacket decodes, waits or logs.
     */
    public ICBleProtocol protocol;
    /**
     * Starts true and is cleared during characteristic discovery, switching every send method to
     * immediate writes without response.
     */
    public boolean writeWithResponse;
    /**
     * Measurement waiting for balance (0xD0) data; it refers to the same object as currentWeight
     * when set, and 0xD0 items are ignored while it is null.
     */
    public ICWeightData pendingWeight;
    /**
     * Measurement being built from 0xD5, 0xD6 and 0xD7 items; null between measurements, and each
     * completed step hands out a clone of it.
     */
    public ICWeightData currentWeight;
    /**
     * Balance data being built; only a non-null value lets 0xD0 items update and upload it, and it
     * is cleared once a stable balance is reported.
     */
    public ICWeightCenterData centerData;
    public boolean supportPhase;
    public boolean supportHr;
    public boolean measuring;
    /**
     * Set by the first nonzero-state 0xD5 item so later stable items are ignored; a state-0 item
     * clears it and closes any open measurement.
     */
    public boolean measureStarted;
    /**
     * Marks that MeasureOver has already been sent, so later heart-rate items and the disconnect
     * path do not report the measurement again.
     */
    public boolean measureDone;
    /**
     * True after HrStart is sent and until a 0xD5 item or a final heart-rate item; a disconnect
     * while it is set closes the measurement with hr 0.
     */
    public boolean hrMeasuring;
    /**
     * Copied into stable results; onReady sets it to 0.0.
     */
    public double temperature;
    /**
     * Fallback timer armed when a stable weight arrives; any balance, impedance or heart-rate
     * item, a disconnect or close stops it before it can end the measurement.
     */
    public RepeatTimer timer4;

    @Override
    public void onReady() {
        // Every session field is reset here because the same instance is reused per connection;
        // calibrationMode and battery use -1 so the first device value counts as a change.
        calibrationMode = -1;
        battery = -1;
        ready = false;
        errorCount = 0;
        characteristicUuids = new ArrayList<>();
        // The exact, case-sensitive configured name decides the algorithm remap used later for
        // impedance and history data.
        algRemapDevice = "Wellue pro".equals(self.deviceConfig.name);
        charIndex = 0;
        deviceInfo = new ICScaleDeviceInfo();
        deviceInfo.mac = device.macAddr;
        measuring = false;
        measureStarted = false;
        measureDone = false;
        temperature = 0.0;
        supportPhase = false;
        supportHr = false;
        writeWithResponse = true;
        hrMeasuring = false;
        writing = false;
        writeQueue = new ArrayList<>();
        writeIndex = 0;
        // One protocol instance per session, so any bytes it holds between addData calls belong
        // only to this device.
        protocol = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerScaleNew2);
        // Broadcast scales are never connected: Connected is reported at once and all data comes
        // from advertisements through onScanDevice; otherwise Connected is reported only after the
        // notify handshake.
        if (self.deviceConfig.communicationType == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeConnected, null);
            startScan();
        } else {
            connect();
        }
    }

    @Override
    public void onStateChanged(ICConstant.ICBleState state) {
        // Any Bluetooth adapter state change ends this worker's job, whatever the new state is.
        finishWork();
    }

    @Override
    public void onConnectChanged(ICConstant.ICDeviceConnectState state, Exception error) {
        // Only the Connected state leads on to service discovery; every other state is handled as
        // a disconnect.
        if (state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
            discoverServices();
            return;
        }
        // The timer is stopped first so it cannot report a MeasureOver for a session that has
        // already gone.
        if (timer4 != null) {
            timer4.stop();
            timer4 = null;
        }
        measureStarted = false;
        // A measurement left in the heart-rate step is closed with hr 0, giving listeners the same
        // HrResult then MeasureOver pair that a real result would produce.
        if (hrMeasuring && !measureDone) {
            measureDone = true;
            currentWeight.hr = 0;
            uploadMeasureEvent(ICConstant.ICMeasureStep.ICMeasureStepHrResult, currentWeight.clone());
            uploadMeasureEvent(ICConstant.ICMeasureStep.ICMeasureStepMeasureOver, currentWeight.clone());
            currentWeight = null;
        }
        // Work is finished before Disconnected is uploaded, so listeners see the event after the
        // worker has stopped.
        finishWork();
        uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeDisConnected, null);
    }

    @Override
    public void onServicesDiscovered(List<String> uuids, Exception error) {
        // A failed discovery or a null list drops the connection; otherwise the 180a service is
        // read first when present, matched as written or lowercased, and FFB0 follows after its
        // reads.
        if (error == null && uuids != null) {
            if (uuids.contains("0000180a-0000-1000-8000-00805f9b34fb") || uuids.contains("0000180a-0000-1000-8000-00805f9b34fb".toLowerCase())) {
                deviceInfoSupported = false;
                discoverCharacteristics("0000180a-0000-1000-8000-00805f9b34fb");
            } else {
                discoverCharacteristics("0000FFB0-0000-1000-8000-00805F9B34FB");
            }
        } else {
            releaseConnection();
        }
    }

    @Override
    public void onCharacteristicsDiscovered(String serviceUuid, List<BleCharacteristic> characteristics, Exception error) {
        // The first error retries discovery of the same service; the second error overall
        // (errorCount reaching 2) releases the connection.
        if (error != null) {
            errorCount++;
            if (errorCount >= 2) {
                releaseConnection();
                return;
            }

            if (serviceUuid.equals("0000180a-0000-1000-8000-00805f9b34fb") || serviceUuid.equals("0000180a-0000-1000-8000-00805f9b34fb".toLowerCase())) {
                deviceInfoSupported = false;
            }

            discoverCharacteristics(serviceUuid);
            return;
        }

        // Starts the chain of one-at-a-time reads: index 0 is read here and charIndex becomes 1,
        // and each onDataRead issues the next read until the list is used up.
        if (serviceUuid.equalsIgnoreCase("0000180a-0000-1000-8000-00805f9b34fb")) {
            for (BleCharacteristic item : characteristics) {
                characteristicUuids.add(item.uuid);
            }
            readValue("0000180a-0000-1000-8000-00805f9b34fb", characteristicUuids.get(charIndex));
            charIndex++;
            return;
        }

        // The FFB1 characteristic's property bits, masked with the write-without-response value,
        // must equal 1 to switch writes to without response; notifications on FFB2 are enabled in
        // either case.
        if (serviceUuid.equalsIgnoreCase("0000FFB0-0000-1000-8000-00805F9B34FB")) {
            for (BleCharacteristic item : characteristics) {
                if (item.uuid.equalsIgnoreCase("0000FFB1-0000-1000-8000-00805F9B34FB")
                        && (item.properties & CharacteristicProperties.BleCharacteristicProperty.ICBleCharacteristicPropertyWriteWithoutResponse.getValue()) == 1) {
                    writeWithResponse = false;
                    break;
                }
            }
            setNotify(true, "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB2-0000-1000-8000-00805F9B34FB");
        }
    }

    @Override
    public void onNotifyChanged(String serviceUuid, BleCharacteristic characteristic, Exception error) {
        // Any notify error drops the connection; after a success the handshake runs on the calling
        // thread, blocking it for about 200 ms in total.
        super.onNotifyChanged(serviceUuid, characteristic, error);
        if (error != null) {
            releaseConnection();
            return;
        }
        // Each 50 ms sleep spaces the writes apart; in with-response mode the packets only join
        // writeQueue, while without response they go out at once.
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        sendUserList();

        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        sendDeviceSettings();

        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The user list and settings pair is sent a second time, so the scale receives the whole
        // pair twice per connection.
        sendUserList();

        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        sendDeviceSettings();

        // ready is set only after the handshake writes have been requested, so setting requests
        // that come earlier are answered with Failed.
        ready = true;
        uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeConnected, null);
    }

    @Override
    public void onUserInfoChanged(ICUserInfo newUserInfo, ICUserInfo oldUserInfo) {
        // Settings carry the current user's height, age, sex, unit and function switches, so they
        // are resent whenever that user changes.
        super.onUserInfoChanged(newUserInfo, oldUserInfo);
        sendDeviceSettings();
    }

    @Override
    public void onUserInfoListChanged(List<ICUserInfo> users) {
        // The full list is re-encoded and resent on every change.
        sendUserList();
    }

    @Override
    public void onDataRead(byte[] data, String serviceUuid, BleCharacteristic characteristic, Exception error) {
        // Handles one 180a read at a time. Each known characteristic fills one deviceInfo field; a
        // null, empty or zero-first-byte value stores an empty string, and a label text found in
        // the decoded string is removed.
        if (serviceUuid.equalsIgnoreCase("0000180a-0000-1000-8000-00805f9b34fb")) {
            if (characteristic.uuid.equalsIgnoreCase("00002a23-0000-1000-8000-00805f9b34fb")) {
                // This characteristic's data is not used; the MAC already known for the device is
                // stored again.
                deviceInfo.mac = device.macAddr;
            } else if (characteristic.uuid.equalsIgnoreCase("00002a24-0000-1000-8000-00805f9b34fb")) {
                if (data != null && data.length != 0 && data[0] != 0) {
                    deviceInfo.model = CommonUtils.bytesToCString(data);
                    if (deviceInfo.model != null) {
                        deviceInfo.model = deviceInfo.model.replace("Model Number", "");
                    }
                } else {
                    deviceInfo.model = "";
                }
            } else if (characteristic.uuid.equalsIgnoreCase("00002a25-0000-1000-8000-00805f9b34fb")) {
                if (data != null && data.length != 0 && data[0] != 0) {
                    deviceInfo.sn = CommonUtils.bytesToCString(data);
                } else {
                    deviceInfo.sn = "";
                }
            } else if (characteristic.uuid.equalsIgnoreCase("00002a26-0000-1000-8000-00805f9b34fb")) {
                if (data != null && data.length != 0 && data[0] != 0) {
                    deviceInfo.firmwareVer = CommonUtils.bytesToCString(data);
                    if (deviceInfo.firmwareVer != null) {
                        deviceInfo.firmwareVer = deviceInfo.firmwareVer.replace("Firmware Revision", "");
                    }
                } else {
                    deviceInfo.firmwareVer = "";
                }
            } else if (characteristic.uuid.equalsIgnoreCase("00002a28-0000-1000-8000-00805f9b34fb")) {
                if (data != null && data.length != 0 && data[0] != 0) {
                    deviceInfo.softwareVer = CommonUtils.bytesToCString(data);
                    if (deviceInfo.softwareVer != null) {
                        deviceInfo.softwareVer = deviceInfo.softwareVer.replace("Software Revision", "");
                    }
                } else {
                    deviceInfo.softwareVer = "";
                }
            } else if (characteristic.uuid.equalsIgnoreCase("00002a27-0000-1000-8000-00805f9b34fb")) {
                if (data != null && data.length != 0 && data[0] != 0) {
                    deviceInfo.hardwareVer = CommonUtils.bytesToCString(data);
                    if (deviceInfo.hardwareVer != null) {
                        deviceInfo.hardwareVer = deviceInfo.hardwareVer.replace("Hardware Revision", "");
                    }
                } else {
                    deviceInfo.hardwareVer = "";
                }
            } else if (characteristic.uuid.equalsIgnoreCase("00002a29-0000-1000-8000-00805f9b34fb")) {
                if (data != null && data.length != 0 && data[0] != 0) {
                    deviceInfo.manufactureName = CommonUtils.bytesToCString(data);
                    if (deviceInfo.manufactureName != null) {
                        deviceInfo.manufactureName = deviceInfo.manufactureName.replace("Manufacturer Name", "");
                    }
                } else {
                    deviceInfo.manufactureName = "";
                }
            }

            // Worked example with three characteristics: reads go out at index 0, 1 and 2 while
            // charIndex climbs to 3, and the third onDataRead finds 3 == 3 and moves on to FFB0
            // discovery.
            if (charIndex == characteristicUuids.size()) {
                discoverCharacteristics("0000FFB0-0000-1000-8000-00805F9B34FB");
                return;
            }

            readValue("0000180a-0000-1000-8000-00805f9b34fb", characteristicUuids.get(charIndex));
            charIndex++;
            return;
        }

        // Notification data from FFB0 is appended to the protocol buffer, and the resulting packet
        // status decides what handlePacket does.
        if (serviceUuid.equalsIgnoreCase("0000FFB0-0000-1000-8000-00805F9B34FB")) {
            handlePacket(protocol.addData(data), characteristic.uuid);
        }
    }

    @Override
    public void onDataWritten(String serviceUuid, BleCharacteristic characteristic, Exception error) {
        // Every write completion advances the write queue, whether or not it reports an error, so
        // a failed chunk is not retried.
        writeNextQueued();
    }

    @Override
    public void onScanDevice(BleConnection connection) {
        // Advertisements matter only in broadcast mode and only when they carry manufacturer data,
        // which goes through the same protocol and packet path as notifications.
        if (connection.manufacturerData != null && self.deviceConfig.communicationType == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            ICBleProtocolPacketData packet = protocol.addData(connection.manufacturerData);
            handlePacket(packet, "A");
        }
    }

    public final void handlePacket(ICBleProtocolPacketData packet, String characteristicUuid) {
        // Error packets are logged and dropped; Perfect packets are decoded; Imperfect packets
        // return quietly; VerifyError packets are only logged.
        if (packet.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusError) {
            IcLog.warn(device.getMacAddr(), "packet data error");
            return;
        }

        if (packet.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect) {
            // One packet can decode into several items, each a map keyed by field name with
            // package_type selecting the branch; items are handled in order, and some branches
            // return, which skips the remaining items.
            List<Map<String, Object>> items = protocol.decodeData(packet.data, 0);
            for (Map<String, Object> item : items) {
                Integer packageType = (Integer) item.get("package_type");
                IcLog.info(device.getMacAddr(), "decode data:%s", CommonUtils.listToJson(items));

                // Weight items. State 0 keeps a live reading and closes any started measurement;
                // any other state starts a measurement once, which then goes to MeasureOver, a
                // balance step or an impedance request.
                if (packageType == 0xD5) {
                    int state = (Integer) item.get("state");
                    int dianji = (Integer) item.get("dianji");
                    int supportZx = ((Integer) item.get("supportZx"));
                    int supportPh = (Integer) item.get("supportPh");
                    int supportHr2 = (Integer) item.get("supportHr");
                    int unitValue = (Integer) item.get("unit");
                    int precisionLb = (Integer) item.get("precision_lb");
                    int precisionKg = (Integer) item.get("precision_kg");
                    double weightStLb = (Double) item.get("weight_st_lb");
                    int weightSt = (Integer) item.get("weight_st");
                    double weightLb = (Double) item.get("weight_lb");
                    int weightG = (Integer) item.get("weight_g");
                    double weightKg = (Double) item.get("weight_kg");
                    int kgScaleDivision = (Integer) item.get("kg_scale_division");
                    int lbScaleDivision = (Integer) item.get("lb_scale_division");
                    int hasTemperature = (Integer) item.get("has_temperature");
                    // The heart-rate capability is refreshed from every weight item and later
                    // decides whether an impedance result leads to HrStart or to MeasureOver.
                    supportHr = supportHr2 == 1;

                    // A missing mode counts as 0. Mode 1 carries calibration, battery and
                    // over-weight status; mode 2 carries the list of supported functions.
                    int mode = item.containsKey("mode") ? (Integer) item.get("mode") : 0;
                    if (mode == 1) {
                        int calibrationMode2 = item.containsKey("calibrationMode") ? (Integer) item.get("calibrationMode") : 0;
                        // 0xFF is the default used when no battery field is present, and it
                        // suppresses the battery event.
                        int battery2 = item.containsKey("battery") ? (Integer) item.get("battery") : 0xFF;
                        int overWeight = item.containsKey("over_weight") ? (Integer) item.get("over_weight") : 0;

                        // Calibration (type 6) and battery (type 7) events fire only on change;
                        // battery 80 followed by 80 gives one event, and 80 then 75 gives two.
                        if (calibrationMode2 != 0 && calibrationMode != calibrationMode2) {
                            Map<String, Object> event = new HashMap<>();
                            event.put("calibrationMode", calibrationMode2);
                            event.put("type", 6);
                            uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, event);
                            calibrationMode = calibrationMode2;
                        }

                        if (battery2 != 0xFF && battery != battery2) {
                            Map<String, Object> event = new HashMap<>();
                            event.put("battery", battery2);
                            event.put("type", 7);
                            uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, event);
                            battery = battery2;
                        }

                        // The over-weight event (type 8) has no change check, so it is raised for
                        // every mode-1 item with the flag set.
                        if (overWeight == 1) {
                            Map<String, Object> event = new HashMap<>();
                            event.put("type", 8);
                            uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, event);
                        }
                    } else if (mode == 2) {
                        // Function codes are mapped to enum values and stored on deviceInfo; since
                        // deviceInfo is uploaded only once, functions arriving after that upload
                        // are stored but not sent again.
                        ArrayList<Integer> supportFunsArray = (ArrayList<Integer>) item.get("support_funs");
                        ArrayList<ICConstant.ICDeviceFunction> supportFuns = new ArrayList<>();
                        for (Integer support : supportFunsArray) {
                            supportFuns.add(ICConstant.ICDeviceFunction.valueOf(support));
                        }
                        deviceInfo.supportFuns = supportFuns;
                    }

                    // Uploaded from the first weight item of the instance, with whatever fields
                    // the 180a reads and any mode-2 item had filled in by then.
                    if (!deviceInfoUploaded) {
                        deviceInfoUploaded = true;
                        uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadDeviceInfo, deviceInfo.clone());
                    }
                    // Any weight item ends the heart-rate step as far as the disconnect path is
                    // concerned.
                    hrMeasuring = false;

                    if (state == 0) {
                        // A state-0 item after a started measurement closes it: the timer is
                        // stopped and any measurement still open is reported as stable with its
                        // BMI.
                        if (measureStarted) {
                            if (timer4 != null) {
                                timer4.stop();
                                timer4 = null;
                            }
                            if (currentWeight != null) {
                                currentWeight.isStabilized = true;
                                currentWeight.bmi = WeightCalculator.calcBmi((float) currentWeight.weight_kg, self.userInfo.height);
                                uploadMeasureEvent(ICConstant.ICMeasureStep.ICMeasureStepMeasureOver, currentWeight.clone());
                                currentWeight = null;
                            }
                        }

                        // All step state is reset so the next stable item starts a new
                        // measurement.
                        measureDone = false;
                        measureStarted = false;
                        centerData = null;
                        pendingWeight = null;

                        // The live reading is built on a fresh object that takes the user's
                        // body-fat type.
                        if (currentWeight == null) {
                            currentWeight = new ICWeightData();
                            currentWeight.bfa_type = userInfo.bfaType;
                        }

                        // A unit change on the scale is copied into the user's settings and
                        // reported as a type-1 event carrying the raw unit value; an unchanged
                        // unit raises nothing.
                        ICConstant.ICWeightUnit unit = ICConstant.ICWeightUnit.valueOf(unitValue);
                        if (unit != self.userInfo.weightUnit) {
                            self.userInfo.weightUnit = unit;
                            Map<String, Object> event2 = new HashMap<>();
                            event2.put("unit", unitValue);
                            event2.put("type", 1);
                            uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, event2);
                        }

                        // The threshold is about 0.0001 kg: 70.00 followed by 70.00005 raises no
                        // event, while 70.00 followed by 70.10 copies every field and uploads a
                        // live weight with isStabilized false.
                        boolean weightChanged = Math.abs(weightKg - currentWeight.weight_kg) > 9.999999747378752e-05;
                        currentWeight.isSupportHR = supportHr2 == 1;
                        if (weightChanged) {
                            currentWeight.kg_scale_division = kgScaleDivision;
                            currentWeight.lb_scale_division = lbScaleDivision;
                            currentWeight.electrode = dianji == 1 ? 8 : 4;
                            currentWeight.precision_kg = precisionKg;
                            currentWeight.precision_st_lb = precisionLb;
                            currentWeight.precision_lb = precisionLb;
                            currentWeight.weight_g = weightG;
                            currentWeight.weight_kg = weightKg;
                            currentWeight.weight_lb = weightLb;
                            currentWeight.weight_st = weightSt;
                            currentWeight.weight_st_lb = weightStLb;
                            currentWeight.time = System.currentTimeMillis() / 1000L;
                            currentWeight.isStabilized = false;
                            uploadMeasureEvent(ICConstant.ICMeasureStep.ICMeasureStepMeasureWeightData, currentWeight.clone());
                        }
                        // A live reading never reaches the stable handling below.
                        continue;
                    }

                    // Same unit sync as for live readings, done before the started check so a
                    // stable item can still change the unit.
                    ICConstant.ICWeightUnit unit2 = ICConstant.ICWeightUnit.valueOf(unitValue);
                    if (unit2 != self.userInfo.weightUnit) {
                        self.userInfo.weightUnit = unit2;
                        Map<String, Object> event3 = new HashMap<>();
                        event3.put("unit", unitValue);
                        event3.put("type", 1);
                        uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, event3);
                    }

                    // Once a measurement has started, a repeated stable item returns from
                    // handlePacket, so any later items in the same packet are not handled.
                    if (measureStarted) {
                        return;
                    }
                    if (currentWeight == null) {
                        currentWeight = new ICWeightData();
                        currentWeight.bfa_type = userInfo.bfaType;
                    }

                    boolean changed = !measureStarted;
                    // Marks the measurement as started; only a state-0 item clears it again.
                    measureStarted = true;
                    if (Math.abs(weightKg - currentWeight.weight_kg) > 9.999999747378752e-05) {
                        changed = true;
                    }

                    currentWeight.isSupportHR = supportHr2 == 1;
                    // Taken from this item, it decides whether the balance step or an impedance
                    // request follows.
                    supportPhase = supportPh == 1;

                    if (!changed) {
                        continue;
                    }

                    currentWeight.kg_scale_division = kgScaleDivision;
                    currentWeight.lb_scale_division = lbScaleDivision;
                    currentWeight.electrode = dianji == 1 ? 8 : 4;
                    currentWeight.precision_kg = precisionKg;
                    currentWeight.precision_st_lb = precisionLb;
                    currentWeight.precision_lb = precisionLb;
                    currentWeight.weight_g = weightG;
                    currentWeight.weight_kg = weightKg;
                    currentWeight.weight_lb = weightLb;
                    currentWeight.weight_st = weightSt;
                    currentWeight.weight_st_lb = weightStLb;
                    currentWeight.time = System.currentTimeMillis() / 1000L;

                    // A plain weight-scale device type finishes here: MeasureOver with BMI, an
                    // empty centerData, measureDone set and currentWeight cleared, with no timer
                    // armed.
                    if (self.deviceConfig.deviceType == ICConstant.ICDeviceType.ICDeviceTypeWeightScale) {
                        currentWeight.isStabilized = true;
                        currentWeight.bmi = WeightCalculator.calcBmi((float) currentWeight.weight_kg, self.userInfo.height);
                        uploadMeasureEvent(ICConstant.ICMeasureStep.ICMeasureStepMeasureOver, currentWeight.clone());
                        centerData = new ICWeightCenterData();
                        measureDone = true;
                        currentWeight = null;
                        continue;
                    }

                    // A snapshot taken now; if the timer fires it reports this snapshot, not any
                    // later changes to currentWeight.
                    final ICWeightData stableWeight = currentWeight.clone();
                    stableWeight.isStabilized = true;
                    stableWeight.time = System.currentTimeMillis() / 1000L;
                    stableWeight.temperature = temperature;
                    // BMI from the weight in kg and the user's height is stored on both the
                    // snapshot and the live object, so later steps keep it.
                    stableWeight.bmi = WeightCalculator.calcBmi((float) currentWeight.weight_kg, self.userInfo.height);
                    currentWeight.bmi = stableWeight.bmi;

                    // Ends the measurement with the stable weight if no further data arrives in time.
                    timer4 = RepeatTimer.create(7000, new RepeatTimer.TickListener() {
                        @Override
                        public void onTick() {
                            // On firing, the timer clears all step state and reports the snapshot;
                            // AdcResult comes before MeasureOver only when no balance step was
                            // expected.
                            if (timer4 != null) {
                                timer4.stop();
                                timer4 = null;
                            }
                            measureDone = true;
                            pendingWeight = null;
                            centerData = null;
                            currentWeight = null;
                            if (!supportPhase) {
                                uploadMeasureEvent(ICConstant.ICMeasureStep.ICMeasureStepAdcResult, stableWeight);
                            }
                            uploadMeasureEvent(ICConstant.ICMeasureStep.ICMeasureStepMeasureOver, stableWeight);
                        }
                    });
                    timer4.start();

                    // Listeners get the stable weight now, before any balance or impedance data.
                    uploadMeasureEvent(ICConstant.ICMeasureStep.ICMeasureStepMeasureWeightData, currentWeight.clone());

                    // The same object, not a copy, so the balance and impedance steps update what
                    // pendingWeight refers to.
                    pendingWeight = currentWeight;
                    // With balance support, a fresh centerData opens the 0xD0 path; otherwise
                    // AdcStart asks for impedance at once.
                    if (supportPhase) {
                        centerData = new ICWeightCenterData();
                    } else {
                        uploadMeasureEvent(ICConstant.ICMeasureStep.ICMeasureStepAdcStart, pendingWeight.clone());
                    }
                    continue;
                }

                // Balance items. They stop the timer even when they are then ignored, and without
                // pendingWeight the rest of the packet is dropped.
                if (packageType == 0xD0) {
                    if (timer4 != null) {
                        timer4.stop();
                        timer4 = null;
                    }
                    if (pendingWeight == null) {
                        return;
                    }

                    int state = (Integer) item.get("state");
                    double weightKgL = (Double) item.get("weight_kg_l");
                    int weightGL = (Integer) item.get("weight_g_l");
                    double percentL = (Double) item.get("weight_percent_l");
                    // Right grams are the total minus the left, for example 70000 g with 35500 g
                    // on the left gives 34500 g.
                    int weightGR = pendingWeight.weight_g - weightGL;
                    CommonUtils.kilogramsToPounds(weightKgL, 2);
                    int precision = (Integer) item.get("precision");
                    float percentLFloat = (float) percentL;
                    // A reported percentage below 0.1 with more than 10 g on the left is
                    // recomputed from grams: 35500 / 70000 * 10000 = 5071.4, and dividing by 100
                    // gives about 50.714.
                    if (percentLFloat < 0.1 && weightGL > 10) {
                        percentLFloat = (float) ((float) (weightGL / (pendingWeight.weight_g * 1.0) * 10000.0) / 100.0);
                    }
                    float percentRFloat = 100.0f - percentLFloat;
                    int kgScaleDivision = (Integer) item.get("kg_scale_division");
                    int lbScaleDivision = (Integer) item.get("lb_scale_division");
                    boolean isStabilized = state == 1;

                    // No open balance step (a plain weight scale, or a stable balance already
                    // sent) means the item is skipped.
                    if (centerData == null || pendingWeight == null) {
                        continue;
                    }
                    // An unstable reading within 0.001 kg of the last left weight returns early
                    // and drops the rest of the packet; stable readings always pass.
                    if (!isStabilized && Math.abs(weightKgL - centerData.left_weight_kg) < 0.001) {
                        return;
                    }

                    // Right kg is the total minus the left, so the two sides always sum to the
                    // measured weight.
                    double weightKgR2 = pendingWeight.weight_kg - weightKgL;
                    centerData.left_weight_g = weightGL;
                    centerData.right_weight_g = weightGR;
                    centerData.kg_scale_division = kgScaleDivision;
                    centerData.lb_scale_division = lbScaleDivision;
                    centerData.isStabilized = state == 1;
                    centerData.time = System.currentTimeMillis() / 1000L;
                    centerData.leftPercent = percentLFloat;
                    centerData.rightPercent = percentRFloat;
                    centerData.left_weight_kg = weightKgL;
                    centerData.right_weight_kg = weightKgR2;

                    // Pounds use the item's precision, and stones are whole pounds divided by 14
                    // with the remainder in st_lb; a left side of 78.26 lb gives 5 st and 8.26 lb.
                    double leftPounds = CommonUtils.kilogramsToPounds(weightKgL, precision);
                    double rightPounds = pendingWeight.weight_lb - leftPounds;
                    int leftStones = ((int) leftPounds) / 14;
                    int rightStones = ((int) rightPounds) / 14;

                    centerData.left_weight_lb = leftPounds;
                    centerData.right_weight_lb = rightPounds;
                    centerData.left_weight_st = leftStones;
                    centerData.right_weight_st = rightStones;
                    centerData.left_weight_st_lb = leftPounds - leftStones * 14;
                    centerData.right_weight_st_lb = rightPounds - rightStones * 14;
                    centerData.precision_kg = precision;
                    centerData.precision_lb = precision;
                    centerData.precision_st_lb = precision;

                    uploadMeasureEvent(ICConstant.ICMeasureStep.ICMeasureStepMeasureCenterData, centerData.clone());
                    // A stable balance ends the step: centerData is cleared so later balance items
                    // are skipped, and AdcStart requests impedance.
                    if (centerData.isStabilized) {
                        centerData = null;
                        uploadMeasureEvent(ICConstant.ICMeasureStep.ICMeasureStepAdcStart, currentWeight.clone());
                    }
                } else if (packageType == 0xD6) {
                    if (timer4 != null) {
                        timer4.stop();
                        timer4 = null;
                    }

                    // With no open measurement, a mode-1 item carries its own weight fields, and a
                    // new measurement is built from them so impedance can still be computed.
                    if (currentWeight == null && (item.containsKey("mode") ? (Integer) item.get("mode") : 0) == 1) {
                        currentWeight = new ICWeightData();
                        currentWeight.bfa_type = userInfo.bfaType;

                        int state = (Integer) item.get("state");
                        int dianji = (Integer) item.get("dianji");
                        int supportZx = ((Integer) item.get("supportZx"));
                        int supportPh = (Integer) item.get("supportPh");
                        int supportHr2 = (Integer) item.get("supportHr");
                        int unitValue = (Integer) item.get("unit");
                        int precisionLb = (Integer) item.get("precision_lb");
                        int precisionKg = (Integer) item.get("precision_kg");
                        double weightStLb = (Double) item.get("weight_st_lb");
                        int weightSt = (Integer) item.get("weight_st");
                        double weightLb = (Double) item.get("weight_lb");
                        int weightG = (Integer) item.get("weight_g");
                        double weightKg = (Double) item.get("weight_kg");
                        int kgScaleDivision = (Integer) item.get("kg_scale_division");
                        int lbScaleDivision = (Integer) item.get("lb_scale_division");
                        int hasTemperature = (Integer) item.get("has_temperature");

                        currentWeight.kg_scale_division = kgScaleDivision;
                        currentWeight.lb_scale_division = lbScaleDivision;
                        currentWeight.electrode = dianji == 1 ? 8 : 4;
                        currentWeight.precision_kg = precisionKg;
                        currentWeight.precision_st_lb = precisionLb;
                        currentWeight.precision_lb = precisionLb;
                        currentWeight.weight_g = weightG;
                        currentWeight.weight_kg = weightKg;
                        currentWeight.weight_lb = weightLb;
                        currentWeight.weight_st = weightSt;
                        currentWeight.weight_st_lb = weightStLb;
                        currentWeight.isSupportHR = supportHr2 == 1;
                        supportHr = supportHr2 == 1;
                        supportPhase = supportPh == 1;
                    }

                    // Only the first impedance item per measurement is used, because the code
                    // below sets isStabilized true.
                    if (currentWeight == null || currentWeight.isStabilized) {
                        return;
                    }
                    List<Double> adcs = (List<Double>) item.get("adcs");
                    int deviceType = (Integer) item.get("device_type");
                    int algType = (Integer) item.get("alg_type");
                    // The user's body-fat type applies unless the item names a nonzero algorithm
                    // type.
                    ICConstant.ICBFAType bfaType = self.userInfo.bfaType;
                    if (algType != 0) {
                        bfaType = CommonUtils.getBfaType(algType);
                    }

                    // Raw values of 1500 and above are converted to impedance using the weight.
                    if (currentWeight != null) {
                        // With five values, the fifth becomes imp and the first four become imp2
                        // to imp5, unconverted and without an impendences list.
                        if (adcs.size() == 5) {
                            currentWeight.imp = adcs.get(4);
                            currentWeight.imp2 = adcs.get(0);
                            currentWeight.imp3 = adcs.get(1);
                            currentWeight.imp4 = adcs.get(2);
                            currentWeight.imp5 = adcs.get(3);
                        } else if (adcs.size() == 4) {
                            currentWeight.imp = adcs.get(0);
                            currentWeight.imp2 = adcs.get(1);
                            currentWeight.imp3 = adcs.get(2);
                            currentWeight.imp4 = adcs.get(3);
                            currentWeight.impendences = adcs;
                            if (currentWeight.imp >= 1500.0) {
                                // Example at 70 kg with raw 1700: 70 * 10 * -0.4 = -280, then
                                // -1000 + 1700 - 280 = 420, 420 / 0.6 = 700, and 700 / 10 = 70.0;
                                // raw values below 1500 pass through unchanged.
                                currentWeight.imp = (-1000.0 + currentWeight.imp + currentWeight.weight_kg * 10.0 * -0.4) / 0.6 / 10.0;
                            }
                            if (currentWeight.imp2 >= 1500.0) {
                                currentWeight.imp2 = (-1000.0 + currentWeight.imp2 + currentWeight.weight_kg * 10.0 * -0.4) / 0.6 / 10.0;
                            }
                            if (currentWeight.imp3 >= 1500.0) {
                                currentWeight.imp3 = (-1000.0 + currentWeight.imp3 + currentWeight.weight_kg * 10.0 * -0.4) / 0.6 / 10.0;
                            }
                            if (currentWeight.imp4 >= 1500.0) {
                                currentWeight.imp4 = (-1000.0 + currentWeight.imp4 + currentWeight.weight_kg * 10.0 * -0.4) / 0.6 / 10.0;
                            }
                            ArrayList<Double> impArray = new ArrayList<>();
                            impArray.add(currentWeight.imp);
                            impArray.add(currentWeight.imp2);
                            impArray.add(currentWeight.imp3);
                            impArray.add(currentWeight.imp4);
                            currentWeight.impendences = impArray;
                        } else if (adcs.size() == 3) {
                            currentWeight.imp = adcs.get(0);
                            currentWeight.imp2 = adcs.get(1);
                            currentWeight.imp3 = adcs.get(2);
                            currentWeight.impendences = adcs;
                            if (currentWeight.imp >= 1500.0) {
                                currentWeight.imp = (-1000.0 + currentWeight.imp + currentWeight.weight_kg * 10.0 * -0.4) / 0.6 / 10.0;
                            }
                            if (currentWeight.imp2 >= 1500.0) {
                                currentWeight.imp2 = (-1000.0 + currentWeight.imp2 + currentWeight.weight_kg * 10.0 * -0.4) / 0.6 / 10.0;
                            }
                            if (currentWeight.imp3 >= 1500.0) {
                                currentWeight.imp3 = (-1000.0 + currentWeight.imp3 + currentWeight.weight_kg * 10.0 * -0.4) / 0.6 / 10.0;
                            }
                            ArrayList<Double> impArray = new ArrayList<>();
                            impArray.add(currentWeight.imp);
                            impArray.add(currentWeight.imp2);
                            impArray.add(currentWeight.imp3);
                            currentWeight.impendences = impArray;
                        } else if (adcs.size() == 2) {
                            currentWeight.imp = adcs.get(0);
                            currentWeight.imp2 = adcs.get(1);
                            currentWeight.impendences = adcs;
                            if (currentWeight.imp >= 1500.0) {
                                currentWeight.imp = (-1000.0 + currentWeight.imp + currentWeight.weight_kg * 10.0 * -0.4) / 0.6 / 10.0;
                            }
                            if (currentWeight.imp2 >= 1500.0) {
                                currentWeight.imp2 = (-1000.0 + currentWeight.imp2 + currentWeight.weight_kg * 10.0 * -0.4) / 0.6 / 10.0;
                            }
                            ArrayList<Double> impArray = new ArrayList<>();
                            impArray.add(currentWeight.imp);
                            impArray.add(currentWeight.imp2);
                            currentWeight.impendences = impArray;
                        } else if (adcs.size() == 1) {
                            currentWeight.imp = adcs.get(0);
                            if (currentWeight.imp >= 1500.0) {
                                currentWeight.imp = (-1000.0 + currentWeight.imp + currentWeight.weight_kg * 10.0 * -0.4) / 0.6 / 10.0;
                                // For a single value, the remap from type 35 to type 23 happens
                                // only when the raw value was converted.
                                if (algRemapDevice && algType == 35) {
                                    bfaType = CommonUtils.getBfaType(23);
                                }
                            }
                            ArrayList<Double> impArray = new ArrayList<>();
                            impArray.add(currentWeight.imp);
                            currentWeight.impendences = impArray;
                        }
                    }

                    // The result is marked stable and stamped, and calcBodyComposition then fills
                    // the composition fields from the user profile and these impedances.
                    currentWeight.isStabilized = true;
                    currentWeight.temperature = temperature;
                    currentWeight.time = System.currentTimeMillis() / 1000L;
                    currentWeight.data_calc_type = 0;
                    currentWeight.bfa_type = bfaType;
                    WeightCalculator.calcBodyComposition(userInfo, currentWeight);

                    uploadMeasureEvent(ICConstant.ICMeasureStep.ICMeasureStepAdcResult, currentWeight.clone());
                    // Heart-rate-capable scales keep currentWeight open for a heart-rate item;
                    // others finish the measurement here.
                    if (supportHr) {
                        hrMeasuring = true;
                        uploadMeasureEvent(ICConstant.ICMeasureStep.ICMeasureStepHrStart, currentWeight.clone());
                    } else {
                        measureDone = true;
                        uploadMeasureEvent(ICConstant.ICMeasureStep.ICMeasureStepMeasureOver, currentWeight.clone());
                        currentWeight = null;
                    }
                } else if (packageType == 0xD7) {
                    if (timer4 != null) {
                        timer4.stop();
                        timer4 = null;
                    }
                    // After MeasureOver, or with no open measurement, heart-rate items return and
                    // skip the rest of the packet.
                    if (measureDone || currentWeight == null) {
                        return;
                    }

                    int dataType = (Integer) item.get("data_type");
                    if (dataType == 0) {
                        measureDone = true;
                        int hr = (Integer) item.get("hr");
                        hrMeasuring = false;
                        currentWeight.hr = hr;
                        uploadMeasureEvent(ICConstant.ICMeasureStep.ICMeasureStepHrResult, currentWeight.clone());
                        uploadMeasureEvent(ICConstant.ICMeasureStep.ICMeasureStepMeasureOver, currentWeight.clone());
                        currentWeight = null;
                    } else if (dataType == 1) {
                        int state = (Integer) item.get("state");
                        Map<String, Object> event = new HashMap<>();
                        event.put("state", state);
                        event.put("type", 10);
                        uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, event);
                    }
                } else if (packageType == 0xD8) {
                    Map<String, Object> weightMap = (Map<String, Object>) item.get("weight");
                    Map<String, Object> coordMap = (Map<String, Object>) item.get("coord");
                    List<Double> adcs = (List<Double>) item.get("adcs");
                    int hr = (Integer) item.get("hr");
                    int time = (Integer) item.get("time");
                    int unit = (Integer) item.get("uint");
                    int algType = (Integer) item.get("alg_type");
                    int deviceType = (Integer) item.get("device_type");

                    ICWeightHistoryData weightData = new ICWeightHistoryData();
                    weightData.bfa_type = self.userInfo.bfaType;

                    int dianji = (Integer) weightMap.get("dianji");
                    int supportZx = (Integer) weightMap.get("supportZx");
                    int supportPh = (Integer) weightMap.get("supportPh");
                    int supportHr2 = (Integer) weightMap.get("supportHr");
                    int precisionLb = (Integer) weightMap.get("precision_lb");
                    int precisionKg = (Integer) weightMap.get("precision_kg");
                    double weightStLb = (Double) weightMap.get("weight_st_lb");
                    int weightSt = (Integer) weightMap.get("weight_st");
                    double weightLb = (Double) weightMap.get("weight_lb");
                    int weightG = (Integer) weightMap.get("weight_g");
                    double weightKg = (Double) weightMap.get("weight_kg");
                    int kgScaleDivision = (Integer) weightMap.get("kg_scale_division");
                    int lbScaleDivision = (Integer) weightMap.get("lb_scale_division");
                    int hasTemperature = (Integer) weightMap.get("has_temperature");

                    weightData.kg_scale_division = kgScaleDivision;
                    weightData.lb_scale_division = lbScaleDivision;
                    weightData.electrode = dianji == 1 ? 8 : 4;
                    weightData.precision_kg = precisionKg;
                    weightData.precision_st_lb = precisionLb;
                    weightData.precision_lb = precisionLb;
                    weightData.weight_g = weightG;
                    weightData.weight_kg = weightKg;
                    weightData.weight_lb = weightLb;
                    weightData.weight_st = weightSt;
                    weightData.weight_st_lb = weightStLb;
                    weightData.time = time;

                    ICConstant.ICBFAType bfaType = self.userInfo.bfaType;
                    if (algType != 0) {
                        bfaType = CommonUtils.getBfaType(algType);
                    }
                    // Unlike live data, the type-35 remap here applies whether or not any
                    // impedance is converted.
                    if (algRemapDevice && algType == 35) {
                        bfaType = CommonUtils.getBfaType(23);
                    }

                    // The impedance layout and 1500 conversion match the live path, so a change to
                    // one should be mirrored in the other.
                    if (adcs.size() == 5) {
                        weightData.imp = adcs.get(4);
                        weightData.imp2 = adcs.get(0);
                        weightData.imp3 = adcs.get(1);
                        weightData.imp4 = adcs.get(2);
                        weightData.imp5 = adcs.get(3);
                    } else if (adcs.size() == 4) {
                        weightData.imp = adcs.get(0);
                        weightData.imp2 = adcs.get(1);
                        weightData.imp3 = adcs.get(2);
                        weightData.imp4 = adcs.get(3);
                        weightData.impendences = adcs;
                        if (weightData.imp >= 1500.0) {
                            weightData.imp = (-1000.0 + weightData.imp + weightData.weight_kg * 10.0 * -0.4) / 0.6 / 10.0;
                        }
                        if (weightData.imp2 >= 1500.0) {
                            weightData.imp2 = (-1000.0 + weightData.imp2 + weightData.weight_kg * 10.0 * -0.4) / 0.6 / 10.0;
                        }
                        if (weightData.imp3 >= 1500.0) {
                            weightData.imp3 = (-1000.0 + weightData.imp3 + weightData.weight_kg * 10.0 * -0.4) / 0.6 / 10.0;
                        }
                        if (weightData.imp4 >= 1500.0) {
                            weightData.imp4 = (-1000.0 + weightData.imp4 + weightData.weight_kg * 10.0 * -0.4) / 0.6 / 10.0;
                        }
                        ArrayList<Double> imp = new ArrayList<>();
                        imp.add(weightData.imp);
                        imp.add(weightData.imp2);
                        imp.add(weightData.imp3);
                        imp.add(weightData.imp4);
                        weightData.impendences = imp;
                    } else if (adcs.size() == 3) {
                        weightData.imp = adcs.get(0);
                        weightData.imp2 = adcs.get(1);
                        weightData.imp3 = adcs.get(2);
                        weightData.impendences = adcs;
                        if (weightData.imp >= 1500.0) {
                            weightData.imp = (-1000.0 + weightData.imp + weightData.weight_kg * 10.0 * -0.4) / 0.6 / 10.0;
                        }
                        if (weightData.imp2 >= 1500.0) {
                            weightData.imp2 = (-1000.0 + weightData.imp2 + weightData.weight_kg * 10.0 * -0.4) / 0.6 / 10.0;
                        }
                        if (weightData.imp3 >= 1500.0) {
                            weightData.imp3 = (-1000.0 + weightData.imp3 + weightData.weight_kg * 10.0 * -0.4) / 0.6 / 10.0;
                        }
                        ArrayList<Double> imp = new ArrayList<>();
                        imp.add(weightData.imp);
                        imp.add(weightData.imp2);
                        imp.add(weightData.imp3);
                        weightData.impendences = imp;
                    } else if (adcs.size() == 2) {
                        weightData.imp = adcs.get(0);
                        weightData.imp2 = adcs.get(1);
                        weightData.impendences = adcs;
                        if (weightData.imp >= 1500.0) {
                            weightData.imp = (-1000.0 + weightData.imp + weightData.weight_kg * 10.0 * -0.4) / 0.6 / 10.0;
                        }
                        if (weightData.imp2 >= 1500.0) {
                            weightData.imp2 = (-1000.0 + weightData.imp2 + weightData.weight_kg * 10.0 * -0.4) / 0.6 / 10.0;
                        }
                        ArrayList<Double> imp = new ArrayList<>();
                        imp.add(weightData.imp);
                        imp.add(weightData.imp2);
                        weightData.impendences = imp;
                    } else if (adcs.size() == 1) {
                        weightData.imp = adcs.get(0);
                        // For a single value, the conversion uses the whole-number part of the raw
                        // value: 1700.6 at 70 kg is computed from 1700 and gives 70.0.
                        int truncatedImp = (int) weightData.imp;
                        if (weightData.imp >= 1500.0) {
                            weightData.imp = (-1000.0 + truncatedImp + weightData.weight_kg * 10.0 * -0.4) / 0.6 / 10.0;
                        }
                        ArrayList<Double> imp = new ArrayList<>();
                        imp.add(weightData.imp);
                        weightData.impendences = imp;
                    }

                    weightData.hr = hr;
                    // Balance for a record comes from the coord map; left pounds use a fixed
                    // precision of 2, and the right side and stones are derived as in the live
                    // path.
                    if (supportPh == 1) {
                        weightData.centerData = new ICWeightCenterData();
                        double weightKgL = (Double) coordMap.get("weight_kg_l");
                        int weightGL = (Integer) coordMap.get("weight_g_l");
                        int weightGR = weightData.weight_g - weightGL;
                        double weightLbL = CommonUtils.kilogramsToPounds(weightKgL, 2);
                        double weightLbR = weightData.weight_lb - weightLbL;
                        int weightStL = ((int) weightLbL / 14);
                        double weightStLbL = weightLbL - weightStL * 14;
                        int weightStR = ((int) weightLbR / 14);
                        double weightStLbR = weightLbR - weightStR * 14;
                        int precision = (Integer) coordMap.get("precision");
                        // The left percentage is always computed from grams here, for example
                        // 35500 of 70000 g gives about 50.714 and a right side of about 49.286.
                        float leftPercent = (float) ((float) (weightGL / (weightData.weight_g * 1.0) * 10000.0) / 100.0);
                        int kgScaleDivision2 = (Integer) coordMap.get("kg_scale_division");
                        int lbScaleDivision2 = (Integer) coordMap.get("lb_scale_division");

                        weightData.centerData.left_weight_g = weightGL;
                        weightData.centerData.right_weight_g = weightGR;
                        weightData.centerData.kg_scale_division = kgScaleDivision2;
                        weightData.centerData.lb_scale_division = lbScaleDivision2;
                        weightData.centerData.isStabilized = true;
                        weightData.centerData.time = time;
                        weightData.centerData.leftPercent = leftPercent;
                        weightData.centerData.rightPercent = 100.0f - leftPercent;
                        weightData.centerData.left_weight_kg = weightKgL;
                        weightData.centerData.right_weight_kg = weightData.weight_kg - weightKgL;
                        weightData.centerData.left_weight_lb = weightLbL;
                        weightData.centerData.right_weight_lb = weightLbR;
                        weightData.centerData.left_weight_st = weightStL;
                        weightData.centerData.right_weight_st = weightStR;
                        weightData.centerData.left_weight_st_lb = weightStLbL;
                        weightData.centerData.right_weight_st_lb = weightStLbR;
                        weightData.centerData.precision_kg = precision;
                        weightData.centerData.precision_lb = precision;
                        weightData.centerData.precision_st_lb = precision;
                    }

                    // Calculation type 0 and the resolved body-fat type go onto the record, which
                    // is uploaded as the event payload itself.
                    weightData.data_calc_type = 0;
                    weightData.bfa_type = bfaType;
                    uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, weightData);
                } else if (packageType == 0xDD) {
                    String sid = (String) item.get("sid");
                    Map<String, Object> event = new HashMap<>();
                    event.put("data", sid);
                    event.put("type", 1048576);
                    uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, event);
                } else if (packageType == 0xDF) {
                    ICScaleLightSettingData lightData = new ICScaleLightSettingData();
                    lightData.operateType = (Integer) item.get("operate_type");
                    lightData.lightNum = (Integer) item.get("num");
                    lightData.lightOn = (Integer) item.get("light_switch");
                    lightData.brightness = (Integer) item.get("brightness");
                    lightData.r = (Integer) item.get("r");
                    lightData.g = (Integer) item.get("g");
                    lightData.b = (Integer) item.get("b");
                    Map<String, Object> event = new HashMap<>();
                    event.put("type", 223);
                    event.put("lightSettingData", lightData);
                    uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, event);
                }
            }

            // A complete packet that decodes to nothing is logged in hex.
            if (items.size() == 0) {
                IcLog.warn(device.getMacAddr(), "decode failed:%s", CommonUtils.toHexString(packet.data));
            }
            return;
        }

        // Imperfect means more data is needed; nothing is logged.
        if (packet.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusImperfect) {
            return;
        }
        if (packet.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusVerifyError) {
            IcLog.warn(device.getMacAddr(), "verify data error");
        }
    }

    /**
     * Every measurement step goes out as a MeasureStepEvent under UploadDataEx; callers pass
     * clones or the timer snapshot rather than the live currentWeight.
     */
    public final void uploadMeasureEvent(ICConstant.ICMeasureStep step, Object measureData) {
        MeasureStepEvent event = new MeasureStepEvent();
        event.step = step;
        event.data = measureData;
        uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadDataEx, event);
    }

    /**
     * The connection type sets the high bits and deviceSubType fills the low bits. For example,
     * deviceSubType 9 gives 0x29 when connected and 0xA9 for broadcast.
     */
    public final int getDeviceType() {
        if (self.deviceConfig.communicationType == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect) {
            return 0x20 | self.deviceConfig.deviceSubType;
        }
        return 0xA0 | self.deviceConfig.deviceSubType;
    }

    public final void sendDeviceSettings() {
        // Time is sent in whole seconds as an int; the offset is the zone's raw offset in seconds,
        // which leaves out daylight saving.
        int unixTimestamp = (int) (System.currentTimeMillis() / 1000);
        int utcOffset = TimeZone.getDefault().getRawOffset() / 1000;

        HashMap<String, Object> settings = new HashMap<>();
        settings.put("device_type", getDeviceType());
        settings.put("time", unixTimestamp);
        settings.put("utc_offset", utcOffset);
        settings.put("unit", self.userInfo.weightUnit.getValue());
        // user_index is sent as 0 for user index 0 and as 1 for any other index.
        settings.put("user_index", self.userInfo.userIndex == 0 ? 0 : 1);
        settings.put("height", self.userInfo.height);
        settings.put("weight", self.userInfo.weight);
        settings.put("ver", self.deviceConfig.protocolVer);
        settings.put("peopleType", self.userInfo.peopleType.ordinal());
        settings.put("target_weight", self.userInfo.targetWeight);
        settings.put("weight_type", self.userInfo.weightDirection);
        // sex is 1 when the enum ordinal is 1 and 2 otherwise, unlike sendUserList, which sends
        // the ordinal as it is.
        settings.put("sex", self.userInfo.sex.ordinal() == 1 ? 1 : 2);
        settings.put("age", self.userInfo.age);
        settings.put("fun_open_imp", self.userInfo.enableMeasureImpendence ? 1 : 0);
        settings.put("fun_open_littleweight", self.userInfo.enableSmallThing ? 1 : 0);
        settings.put("fun_open_banlance", self.userInfo.enableMeasureBalance ? 1 : 0);
        settings.put("fun_open_hr", self.userInfo.enableMeasureHr ? 1 : 0);
        settings.put("fun_open_gravity", self.userInfo.enableMeasureGravity ? 1 : 0);

        // Subtypes 9 and 10 use settings command 3; all others use command 1.
        int command = self.deviceConfig.deviceSubType == 9 || self.deviceConfig.deviceSubType == 10 ? 3 : 1;
        List<byte[]> packets = protocol.encodeData(settings, command);
        if (packets != null && packets.size() > 0) {
            // With response, all packets are queued; without response, only the first packet is
            // written.
            if (writeWithResponse) {
                enqueuePackets(packets);
            } else {
                writeValue(packets.get(0), "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB1-0000-1000-8000-00805F9B34FB", WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
            }
        }
    }

    public void sendUserList() {
        // Every user in userInfoList is encoded into one message; an empty list still sends the
        // message with no users.
        List<ICUserInfo> users = userInfoList;
        ArrayList<Map<String, Object>> userList = new ArrayList<>();

        for (ICUserInfo user : users) {
            HashMap<String, Object> userMap = new HashMap<>();
            userMap.put("user_index", user.userIndex);
            userMap.put("height", user.height);
            userMap.put("weight", user.weight);
            userMap.put("sex", user.sex.ordinal());
            userMap.put("age", user.age);
            userMap.put("target_weight", user.targetWeight);
            userMap.put("weight_type", user.weightDirection);
            userMap.put("peopleType", user.peopleType.ordinal());
            userList.add(userMap);
        }

        HashMap<String, Object> data = new HashMap<>();
        data.put("device_type", getDeviceType());
        data.put("users", userList);
        data.put("ver", self.deviceConfig.protocolVer);

        // Subtypes 9 and 10 use user-list command 4; all others use command 2.
        int command = self.deviceConfig.deviceSubType == 9 || self.deviceConfig.deviceSubType == 10 ? 4 : 2;
        List<byte[]> packets = protocol.encodeData(data, command);
        if (packets != null && packets.size() > 0) {
            if (writeWithResponse) {
                enqueuePackets(packets);
            } else {
                // Without response, every packet is written back to back with no pacing.
                for (byte[] packet : packets) {
                    writeValue(packet, "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB1-0000-1000-8000-00805F9B34FB", WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
                }
            }
        }
    }

    /**
     * Sends a sid string with its type under command 0xDD, the same package type that handlePacket
     * reports sids from.
     */
    public final void sendSid(int type, String sid) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("device_type", getDeviceType());
        data.put("type", type);
        data.put("sid", sid);

        List<byte[]> packets = protocol.encodeData(data, 0xDD);
        if (packets != null && packets.size() > 0) {
            if (writeWithResponse) {
                enqueuePackets(packets);
            } else {
                for (byte[] packet : packets) {
                    writeValue(packet, "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB1-0000-1000-8000-00805F9B34FB", WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
                }
            }
        }
    }

    /**
     * Encodes the network name and password under command 0xDB; handleUnsupportedSetting calls
     * this only for subtype 0xA.
     */
    public final void sendWifiConfig(String ssid, String password) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("device_type", getDeviceType());
        data.put("ssid", ssid);
        data.put("password", password);

        List<byte[]> packets = protocol.encodeData(data, 0xDB);
        if (packets != null && packets.size() > 0) {
            if (writeWithResponse) {
                enqueuePackets(packets);
            } else {
                for (byte[] packet : packets) {
                    writeValue(packet, "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB1-0000-1000-8000-00805F9B34FB", WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
                }
            }
        }
    }

    /**
     * Encodes a server URL under command 0xDC; it serves both the server-URL setting and command
     * 7.
     */
    public final void sendServerUrl(String url) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("device_type", getDeviceType());
        data.put("url", url);

        List<byte[]> packets = protocol.encodeData(data, 0xDC);
        if (packets != null && packets.size() > 0) {
            if (writeWithResponse) {
                enqueuePackets(packets);
            } else {
                for (byte[] packet : packets) {
                    writeValue(packet, "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB1-0000-1000-8000-00805F9B34FB", WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
                }
            }
        }
    }

    /**
     * Encodes every light field under command 0xDF; handleUnsupportedSetting sends this for any
     * subtype once ready.
     */
    public final void sendLightSetting(ICScaleLightSettingData lightData) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("device_type", getDeviceType());
        data.put("operate_type", lightData.operateType);
        data.put("num", lightData.lightNum);
        data.put("light_switch", lightData.lightOn);
        data.put("brightness", lightData.brightness);
        data.put("r", lightData.r);
        data.put("g", lightData.g);
        data.put("b", lightData.b);

        List<byte[]> packets = protocol.encodeData(data, 0xDF);
        if (packets != null && packets.size() > 0) {
            if (writeWithResponse) {
                enqueuePackets(packets);
            } else {
                for (byte[] packet : packets) {
                    writeValue(packet, "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB1-0000-1000-8000-00805F9B34FB", WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
                }
            }
        }
    }

    @Override
    public void disconnect() {
        // A broadcast session only stops scanning and finishes; a connected session first turns
        // off FFB2 notifications, then runs the base disconnect.
        if (deviceConfig.communicationType == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            disconnected = true;
            stopScan();
            finishWork();
        } else {
            if (connectState == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
                setNotify(false, "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB2-0000-1000-8000-00805F9B34FB");
            }
            super.disconnect();
        }
    }

    @Override
    public void close() {
        // Stops the stable-weight timer so it cannot fire after the worker is closed.
        if (timer4 != null) {
            timer4.stop();
            timer4 = null;
        }
        super.close();
    }

    @Override
    public void handleUnsupportedSetting(Integer type, SettingCodes.SettingPublishCode code, Object extra) {
        // Broadcast scales cannot take writes, so every request is answered NotSupport; before the
        // handshake completes, every request fails.
        if (self.deviceConfig.communicationType == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            self.publishSettingResult(type, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
            return;
        }
        if (!ready) {
            self.publishSettingResult(type, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
            return;
        }

        // A unit change is stored on the user and sent with the full settings; Success means the
        // write was requested, not that the scale confirmed it.
        if (code == SettingCodes.SettingPublishCode.ICSettingPublishCodeSetScaleUnit) {
            ICConstant.ICWeightUnit unit = (ICConstant.ICWeightUnit) extra;
            self.userInfo.weightUnit = unit;
            sendDeviceSettings();
            self.publishSettingResult(type, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            return;
        }

        // Network, server URL, command and other-parameter requests are supported only for device
        // subtype 0xA.
        if (code == SettingCodes.SettingPublishCode.ICSettingPublishCodeSetScaleConfigWifi) {
            if (self.deviceConfig.deviceSubType != 0xA) {
                self.publishSettingResult(type, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
                return;
            }
            HashMap<String, Object> map = (HashMap<String, Object>) extra;
            String ssid = map.get("ssid").toString();
            String password = map.get("password").toString();
            sendWifiConfig(ssid, password);
            self.publishSettingResult(type, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            return;
        }

        if (code == SettingCodes.SettingPublishCode.ICSettingPublishCodeSetScaleServerUrl) {
            if (self.deviceConfig.deviceSubType != 0xA) {
                self.publishSettingResult(type, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
                return;
            }
            HashMap<String, Object> map = (HashMap<String, Object>) extra;
            String server = map.get("server").toString();
            sendServerUrl(server);
            self.publishSettingResult(type, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            return;
        }

        // Only cmd 7 is handled, and its param is sent as a server URL.
        if (code == SettingCodes.SettingPublishCode.ICSettingPublishCodeCommand) {
            if (self.deviceConfig.deviceSubType != 0xA) {
                self.publishSettingResult(type, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
                return;
            }
            Map<String, Object> commandData = (Map<String, Object>) extra;
            int cmd = (Integer) commandData.get("cmd");
            if (cmd != 7) {
                publishSettingResult(type, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
                return;
            }
            String param = (String) commandData.get("param");
            sendServerUrl(param);
            self.publishSettingResult(type, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            return;
        }

        // Only main type 0 is supported; it sends param as a sid with subType as its type.
        if (code == SettingCodes.SettingPublishCode.ICSettingPublishCodeSetScaleOtherParam) {
            if (self.deviceConfig.deviceSubType != 0xA) {
                self.publishSettingResult(type, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
                return;
            }
            HashMap<String, Object> map = (HashMap<String, Object>) extra;
            int mainType = (Integer) map.get("type");
            int subType = (Integer) map.get("subType");
            if (mainType == 0) {
                String param = (String) map.get("param");
                sendSid(subType, param);
                self.publishSettingResult(type, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
                return;
            }
            self.publishSettingResult(type, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
            return;
        }

        if (code == SettingCodes.SettingPublishCode.ICSettingPublishCodeSetScaleLightSetting) {
            ICScaleLightSettingData lightData = (ICScaleLightSettingData) extra;
            sendLightSetting(lightData);
            self.publishSettingResult(type, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            return;
        }

        // Every other setting code is answered NotSupport.
        self.publishSettingResult(type, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
    }

    /**
     * Wraps all encoded packets of one message into one Payload with status 0, so its chunks are
     * written back to back before the next message.
     */
    public final void enqueuePackets(List<byte[]> packets) {
        Payload payload = new Payload();
        payload.status = 0;
        payload.chunks = packets;
        enqueueWrite(payload);
    }

    // With write-with-response, chunks go out one at a time; the next one follows in onDataWritten.
    public final void enqueueWrite(Payload payload) {
        // A null or empty payload is logged and never queued.
        if (payload == null || payload.chunks.size() == 0) {
            IcLog.warn(device.macAddr, "write data is empty");
            return;
        }

        // Holds the queue length before the add; 0 means nothing was pending.
        Integer wasEmpty = writeQueue.size();
        writeQueue.add(payload);

        // A write starts here only when the queue was empty and idle; otherwise onDataWritten
        // reaches this payload after the ones ahead of it.
        if (writeWithResponse && !writing && wasEmpty == 0) {
            writeIndex = 0;
            List<byte[]> chunks = writeQueue.get(0).chunks;
            byte[] chunk = chunks.get(writeIndex);
            writing = true;
            writeValue(chunk, "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB1-0000-1000-8000-00805F9B34FB", WriteType.ICBlePWriteDataTypeWriteWithResponse);
            return;
        }

        // Without response, the first chunk of the queue's head payload is written, and the
        // payload stays in the queue.
        if (!writeWithResponse) {
            byte[] firstChunk = writeQueue.get(0).chunks.get(0);
            writeValue(firstChunk, "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB1-0000-1000-8000-00805F9B34FB", WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    public final void writeNextQueued() {
        Integer zero = 0;
        // An empty queue resets the index and marks the writer idle.
        if (writeQueue.size() == 0) {
            writeIndex = zero;
            writing = false;
            return;
        }

        // Moves to the next chunk; a head of three chunks is written at indexes 0, 1 and 2, and
        // index 3 removes it and starts the next payload at chunk 0.
        writeIndex = writeIndex + 1;
        writing = false;

        List<byte[]> currentChunks = writeQueue.get(0).chunks;
        List<byte[]> nextChunks = null;
        if (writeIndex >= currentChunks.size()) {
            writeIndex = zero;
            writeQueue.remove(0);
            nextChunks = writeQueue.size() != 0 ? writeQueue.get(0).chunks : null;
        } else {
            nextChunks = currentChunks;
        }

        // With nothing left, writing stays false, so the next enqueueWrite starts a new write at
        // once.
        if (nextChunks != null) {
            writing = true;
            writeValue(nextChunks.get(writeIndex), "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB1-0000-1000-8000-00805F9B34FB", WriteType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }
}
