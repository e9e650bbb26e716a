/*
 * Drives a ruler over either BLE advertisements or a connection. In broadcast mode, onReady
 * reports the device as connected and scans, and each advertisement's manufacturer data goes to
 * the protocol and then to handlePacket. In connected mode, onReady connects, and the
 * device-information characteristics are read one at a time using the shared keys and index. After
 * that, notifications are enabled, settings are written, and the connected and device info events
 * are uploaded. handlePacket turns decoded packets into unit and mode events and into live, final
 * or history readings. Unit and mode changes from settings or user info are written to the device
 * through sendSettings.
 */
package app.ruler;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData;
import cn.galvilio.icdevicemanager.model.data.ICRulerData;
import cn.galvilio.icdevicemanager.model.device.ICDeviceInfo;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import app.ble.BleCharacteristic;
import app.ble.BleConnection;
import device.base.DeviceWorker;
import app.event.SettingCodes;
import app.ble.BleConstants;
import app.event.UploadEvents;
import app.print.support.CommonUtils;
import app.print.support.IcLog;
import app.print.support.RepeatTimer;

public class RulerGeneralDevice extends DeviceWorker {
    public boolean running;
    public RepeatTimer session;
    /**
     * Filled from characteristic reads; onServicesDiscovered sets it to null when the checked
     * service is missing, which stops the device info upload.
     */
    public ICDeviceInfo deviceInfo;
    /**
     * Characteristic UUIDs to read, in discovery order; index is the position of the next one to
     * read.
     */
    public ArrayList<String> keys;
    public int index;
    public ICBleProtocol protocol;
    /**
     * Live reading kept across 0xA0 packets and set to null after a 0xA1 packet uploads it.
     */
    public ICRulerData ruler;
    public boolean connected;

    public final void handlePacket(ICBleProtocolPacketData packetData, String characteristicUUID) {
        // Error and verify-error statuses are only logged; any other status except a perfect
        // packet does nothing here.
        if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusError) {
            IcLog.warn(device.getMacAddr(), "packet data error");
        } else if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect) {
            List<Map<String, Object>> decodeData = protocol.decodeData(packetData.data, 0);
            if (decodeData.size() > 0) {
                IcLog.info(device.getMacAddr(), "decode data:%s", CommonUtils.listToJson(decodeData));
                // Only the first decoded map is used, even when several are returned.
                Map<String, Object> res = decodeData.get(0);
                Integer packageType =  (Integer)res.get("package_type");
                int unit =  (int)res.get("unit");

                // Unit 3 gives inches; 1 and every other value give centimetres.
                ICConstant.ICRulerUnit u = ICConstant.ICRulerUnit.ICRulerUnitCM;
                if (unit == 1) {
                    u = ICConstant.ICRulerUnit.ICRulerUnitCM;
                } else if (unit == 3) {
                    u = ICConstant.ICRulerUnit.ICRulerUnitInch;
                }
                boolean update = false;
                // A unit change is stored in userInfo, uploaded as a type 2 map, and also forces
                // the next reading upload.
                if (u != userInfo.rulerUnit) {
                    userInfo.rulerUnit = u;
                    Map<String, Object> map = new HashMap<>();
                    map.put("type", 2);
                    map.put("unit", u);
                    uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, map);
                    update = true;
                }

                if (packageType == 0xA0 || packageType == 0xA1) {
                    Integer length_src = (Integer)res.get("length_src");
                    double length_cm = (double)res.get("length_cm");
                    double length_in = (double)res.get("length_in");
                    Integer point_in = (Integer)res.get("point_in");
                    Integer point_cm = (Integer)res.get("point_cm");
                    Integer type = (Integer)res.get("type");
                    Integer length_ft = (Integer)res.get("length_ft");
                    double length_ft_in = (double)res.get("length_ft_in");

                    ICConstant.ICRulerMeasureMode mode = ICConstant.ICRulerMeasureMode.ICRulerMeasureModeLength;
                    // Type 1 means girth and every other type means length; a change is stored,
                    // uploaded as a type 3 map, and forces a reading upload.
                    if (type == 1) mode = ICConstant.ICRulerMeasureMode.ICRulerMeasureModeGirth;
                    if (mode != userInfo.rulerMode) {
                        userInfo.rulerMode = mode;
                        Map<String, Object> map = new HashMap<>();
                        map.put("type", 3);
                        map.put("mode", mode);
                        uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, map);
                        update = true;
                    }

                    if (packageType == 0xA0) {
                        if (ruler == null) ruler = new ICRulerData();
                        // A live reading is uploaded only when its raw distance differs from the
                        // cached one or the unit or mode changed. For example, with 1500 cached
                        // and a new 1500 in the same unit and mode, the fields are refreshed but
                        // nothing is uploaded.
                        if (ruler.distance != length_src.intValue()) update = true;

                        ruler.unit = u;
                        ruler.isStabilized = false;
                        ruler.partsType = ICConstant.ICRulerBodyPartsType.ICRulerPartsTypeShoulder;
                        ruler.precision_cm = point_cm;
                        ruler.precision_in = point_in;
                        ruler.distance_cm = length_cm;
                        ruler.distance_in = length_in;
                        ruler.distance_ft = length_ft;
                        ruler.distance_ft_in = length_ft_in;
                        ruler.distance = length_src;
                        ruler.mode = mode;
                        ruler.time = System.currentTimeMillis() / 1000;
                        if (update) {
                            uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, ruler.clone());
                        }
                    } else if (packageType == 0xA1) {
                        // For sub type 3 a new record is created, so a final reading uploads even
                        // without an earlier 0xA0 packet; other sub types upload a final reading
                        // only after a live one.
                        if (deviceConfig.deviceSubType == 3) {
                            ruler = new ICRulerData();
                        }
                        // a final reading is uploaded once, then the record is dropped
                        if (ruler != null) {
                            ruler.unit = u;
                            ruler.isStabilized = true;
                            ruler.partsType = ICConstant.ICRulerBodyPartsType.ICRulerPartsTypeShoulder;
                            ruler.precision_cm = point_cm;
                            ruler.precision_in = point_in;
                            ruler.distance_cm = length_cm;
                            ruler.distance_in = length_in;
                            ruler.distance_ft = length_ft;
                            ruler.distance_ft_in = length_ft_in;
                            ruler.distance = length_src;
                            ruler.mode = mode;
                            ruler.time = System.currentTimeMillis() / 1000;
                            uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, ruler.clone());
                            ruler = null;
                        }
                    }
                } else if (packageType == 0xA2) {
                    // Every history entry uploads as its own history event, using the device's
                    // time field rather than the current time and the unit taken from the packet
                    // header.
                    List<Map> datas = (List<Map>)res.get("datas");
                    for (Map data : datas) {
                        int length_src = (int)data.get("length_src");
                        double length_cm = (double)data.get("length_cm");
                        double length_in = (double)data.get("length_in");
                        int point_in = (int)data.get("point_in");
                        int point_cm = (int)data.get("point_cm");
                        int type = (int)data.get("type");
                        int mode_time = (int)data.get("time");
                        int length_ft = (int)data.get("length_ft");
                        double length_ft_in = (double)data.get("length_ft_in");

                        ICConstant.ICRulerMeasureMode mode = ICConstant.ICRulerMeasureMode.ICRulerMeasureModeLength;
                        if (type == 1) mode = ICConstant.ICRulerMeasureMode.ICRulerMeasureModeGirth;

                        ICRulerData r = new ICRulerData();
                        r.unit = u;
                        r.isStabilized = true;
                        r.partsType = ICConstant.ICRulerBodyPartsType.ICRulerPartsTypeShoulder;
                        r.precision_cm = point_cm;
                        r.precision_in = point_in;
                        r.distance_cm = length_cm;
                        r.distance_in = length_in;
                        r.distance_ft = length_ft;
                        r.distance_ft_in = length_ft_in;
                        r.distance = length_src;
                        r.mode = mode;
                        r.time = mode_time;
                        uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadHistoryData, r.clone());
                    }
                }
            } else {
                IcLog.warn(device.getMacAddr(), "decode failed:%s", CommonUtils.toHexString(packetData.data));
            }
        } else if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusVerifyError) {
            IcLog.warn(device.getMacAddr(), "verify data error");
        }

    }

    @Override
    public void disconnect() {
        // Broadcast mode has no link to drop, so disconnecting means marking the worker
        // disconnected, stopping the scan and finishing.
        if (deviceConfig.communicationType == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            this.disconnected = true;
            stopScan();
            finishWork();
        } else {
            super.disconnect();
        }
    }

    @Override
    public void close() {
        if (session != null) {
            session.stop();
            session = null;
        }
        super.close();
    }

    public void sendSettings() {
        // The time is seconds since the epoch cast to int. The zone is the raw offset in seconds,
        // which excludes daylight saving; for example, UTC+8 gives 28800000 ms, so 28800.
        int timestamp = (int)(System.currentTimeMillis() / 1000);
        int offset = TimeZone.getDefault().getRawOffset();
        int zone = offset / 1000;

        Map<String, Object> map = new HashMap<>();
        map.put("unit", userInfo.rulerUnit.getValue());
        map.put("type", userInfo.rulerMode.getValue());
        map.put("time", timestamp);
        map.put("utc_offset", zone);
        IcLog.info(device.getMacAddr(), "update setting :%s", CommonUtils.mapToJson(map));
        // Only the first encoded packet is written, with a write that expects a response.
        byte[] data = protocol.encodeData(map, 0x01).get(0);
        writeValue(data, "", "", BleConstants.WriteType.ICBlePWriteDataTypeWriteWithResponse);
    }

    @Override
    public void onReady() {
        this.running = true;
        this.connected = false;
        // The read queue restarts from the first characteristic each time the worker becomes
        // ready.
        this.keys = new ArrayList<>();
        index = 0;

        this.deviceInfo = new ICDeviceInfo();
        this.deviceInfo.mac = device.macAddr;

        this.protocol = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerRulerGeneral);
        // Broadcast mode reports the device as connected at once, because readings arrive through
        // scanning and no connection is made.
        if (deviceConfig.communicationType == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeConnected, null);
            startScan();
        } else {
            connect();
        }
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
            if (session != null) {
                session.stop();
                session = null;
            }
            connected = false;
            finishWork();
            uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeDisConnected, null);
        }
    }

    @Override
    public void onServicesDiscovered(List<String> services, Exception error) {
        // The check accepts the UUID in either letter case; if it is absent, deviceInfo becomes
        // null.
        if (services.contains("") || services.contains(("".toLowerCase()))) {
            discoverCharacteristics("");
        } else {
            deviceInfo = null;
            discoverCharacteristics("");
        }
    }

    @Override
    public void onCharacteristicsDiscovered(String service, List<BleCharacteristic> characteristics, Exception error) {
        if (service.equalsIgnoreCase("")) {
            // Collects every characteristic, reads the first one and advances index; onDataRead
            // reads the rest in turn.
            for (BleCharacteristic characteristic : characteristics) {
                keys.add(characteristic.uuid);
            }
            readValue("", keys.get(index));
            index++;
        } else if (service.equalsIgnoreCase("")) {
            setNotify(true, "", "");
            // Blocks the calling thread for 300 ms after notifications are requested and before
            // the settings write.
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            sendSettings();
            uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeConnected, null);
            // Device info is uploaded only if onServicesDiscovered did not set it to null.
            if (deviceInfo != null) {
                uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadDeviceInfo, deviceInfo.clone());
            }
        }
    }

    @Override
    public void onScanDevice(BleConnection connection) {
        // Advertisements without manufacturer data are ignored.
        if (connection.manufacturerData != null) {
            ICBleProtocolPacketData packetData = protocol.addData(connection.manufacturerData);
            handlePacket(packetData, "");
        }
    }

    @Override
    public void onDataRead(byte[] data, String characteristicUUID, BleCharacteristic characteristic, Exception error) {
        if (characteristicUUID.equalsIgnoreCase("")) {
            if (characteristic.uuid.equalsIgnoreCase("")) {
                // The MAC address comes from the scanned device, not from the bytes read.
                deviceInfo.mac = device.macAddr;
            } else if (characteristic.uuid.equalsIgnoreCase("")) {
                deviceInfo.model = new String(data);
            } else if (characteristic.uuid.equalsIgnoreCase("")) {
                // A null or empty serial number is stored as an empty string.
                if (data != null && data.length != 0) {
                    deviceInfo.sn = new String(data);
                } else {
                    deviceInfo.sn = "";
                }
            } else if (characteristic.uuid.equalsIgnoreCase("")) {
                deviceInfo.firmwareVer = new String(data);
            } else if (characteristic.uuid.equalsIgnoreCase("")) {
                deviceInfo.hardwareVer = new String(data);
            } else if (characteristic.uuid.equalsIgnoreCase("")) {
                deviceInfo.softwareVer = new String(data);
            } else if (characteristic.uuid.equalsIgnoreCase("")) {
                deviceInfo.manufactureName = new String(data);
            }
            // all device information characteristics read: continue with the data service
            if (index >= keys.size()) {
                discoverCharacteristics("");
            } else {
                // Each read result starts the next read. For example, with three keys, discovery
                // reads key 0 and sets index to 1, and results read keys 1 and 2. The third result
                // finds index 3 ≥ 3 and moves on to the data service.
                readValue("", keys.get(index));
                index++;
            }
        } else if (characteristicUUID.equalsIgnoreCase("")) {
            // Notification bytes go to the protocol, which returns a packet with a status for
            // handlePacket.
            ICBleProtocolPacketData packetData = protocol.addData(data);
            handlePacket(packetData, characteristic.uuid);
        }
    }

    @Override
    public void handleUnsupportedSetting(Integer settingId, SettingCodes.SettingPublishCode code, Object value) {
        // Unit and mode settings are stored in userInfo, written to the device, and reported as
        // successful right after the write call; any other setting is reported as unsupported.
        if (code == SettingCodes.SettingPublishCode.ICSettingPublishCodeSetRulerUnit) {
            ICConstant.ICRulerUnit u = (ICConstant.ICRulerUnit) value;
            userInfo.rulerUnit = u;
            sendSettings();
            publishSettingResult(settingId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (code == SettingCodes.SettingPublishCode.ICSettingPublishCodeSetRulerMode) {
            ICConstant.ICRulerMeasureMode m = (ICConstant.ICRulerMeasureMode) value;
            userInfo.rulerMode = m;
            sendSettings();
            publishSettingResult(settingId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else {
            publishSettingResult(settingId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
        }
    }

    @Override
    public void onUserInfoChanged(ICUserInfo newInfo, ICUserInfo oldInfo) {
        // The base class handles the change first; settings are written only when the unit or the
        // mode differs.
        super.onUserInfoChanged(newInfo, oldInfo);
        boolean change = false;
        if (newInfo.rulerUnit != oldInfo.rulerUnit) {
            change = true;
        } else if (newInfo.rulerMode != oldInfo.rulerMode) {
            change = true;
        }
        if (change) {
            sendSettings();
        }
    }

}
