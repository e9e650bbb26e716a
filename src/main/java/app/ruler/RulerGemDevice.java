/*
 * Reads a ruler that sends its readings as text lines, each ending in a carriage return. onReady
 * sets up a 64-byte line buffer and the protocol decoder, then connects. The connection callbacks
 * discover services and characteristics, enable notifications and report the device as connected.
 * Each notification is added to the buffer, and only whole lines reach processDecodedData; any
 * partial tail is kept for the next notification. processDecodedData updates the cached reading
 * and uploads unit changes and changed readings. A disconnect stops the session timer, finishes
 * the work and uploads a disconnected event.
 */
package app.ruler;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icdevicemanager.model.data.ICRulerData;
import cn.galvilio.icdevicemanager.model.other.ICConstant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.ble.BleCharacteristic;
import device.base.DeviceWorker;
import app.event.SettingCodes;
import app.event.UploadEvents;
import app.print.support.CommonUtils;
import app.print.support.IcLog;
import app.print.support.RepeatTimer;
import app.print.support.StreamBuffer;

public class RulerGemDevice extends DeviceWorker {
    public boolean running;
    public ICBleProtocol protocol;
    public boolean connected;
    /**
     * Last reading uploaded; processDecodedData compares new values with it to skip duplicate
     * uploads.
     */
    public ICRulerData ruler;
    /**
     * Holds bytes not yet split into lines, including an unterminated tail left by the previous
     * notification.
     */
    public StreamBuffer buffer;
    public RepeatTimer session;

    @Override
    public void close() {
        // Stops and drops the session timer before the base close runs; the disconnect branch of
        // onConnectChanged does the same.
        if (session != null) {
            session.stop();
            session = null;
        }
        super.close();
    }

    @Override
    public void onReady() {
        this.running = true;
        this.connected = false;
        this.buffer = StreamBuffer.allocate(64);
        this.protocol = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerRulerGem);
        connect();
    }

    @Override
    public void onStateChanged(ICConstant.ICBleState state) {
        // Any Bluetooth adapter state change ends this worker's work.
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
        discoverCharacteristics("");
    }

    @Override
    public void onCharacteristicsDiscovered(String service, List<BleCharacteristic> characteristics, Exception error) {
        if (service.equalsIgnoreCase("")) {
            setNotify(true, "", "");
            uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeConnected, null);
        }
    }

    @Override
    public void handleUnsupportedSetting(Integer settingId, SettingCodes.SettingPublishCode code, Object value) {
        publishSettingResult(settingId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
    }

    @Override
    public void onDataRead(byte[] data, String characteristicUUID, BleCharacteristic characteristic, Exception error) {
        if (characteristicUUID.equalsIgnoreCase("")) {
            // Example: if the buffer holds "12.3\r45", split gives "12.3" and "45"; "12.3\r" goes
            // to tmp, and since the frame does not end in '\r', "45" is written back to the
            // buffer.
            buffer.writeBytes(data);
            String frame = new String(buffer.toArray());
            ArrayList<String> temps = new ArrayList<>();
            String[] rs = frame.split("\r");
            // A frame of only carriage returns splits into an empty array, because split drops
            // trailing empty strings, so nothing is decoded and the buffer keeps those bytes.
            if (rs.length == 0) return;
            for (String r : rs) {
                if (r.length() > 0) temps.add(r);
            }
            StreamBuffer tmp = StreamBuffer.allocate(64);
            // Every piece except the last is complete, so each is copied to tmp with its '\r'
            // restored.
            for (int i = 0; i < temps.size() - 1; i++) {
                String t = temps.get(i);
                tmp.writeBytes(t.getBytes());
                tmp.writeByte((byte) '\r');
            }
            // Clearing comes after the copy into tmp, so the buffer can then take just the
            // unterminated tail.
            buffer.clear();
            // an unterminated last line stays buffered for the next notification
            String t = temps.get(temps.size() - 1);
            if (frame.charAt(frame.length() - 1) != '\r') {
                buffer.writeBytes(t.getBytes());
            } else {
                // When the frame ends in '\r', the last piece is also complete and is decoded now.
                tmp.writeBytes(t.getBytes());
                tmp.writeByte((byte)'\r');
            }
            processDecodedData(tmp.toArray(), characteristic.uuid);
        }
    }

    public final void processDecodedData(byte[] data, String characteristicUUID) {
        List<Map<String, Object>> decodeData = protocol.decodeData(data, 0);
        for (Map<String, Object> res : decodeData) {
            IcLog.info(device.getMacAddr(),"decode data:%s", CommonUtils.mapToJson(res));
            int type = (int)res.get("type");
            // Only results of type 0 are handled; other result types are logged and ignored.
            if (type == 0) {
                int state = (int)res.get("state");
                Double inch = (Double)res.get("inch");
                Double cm = (Double)res.get("");
                Integer mm = (Integer)res.get("mm");
                Integer unit = (Integer)res.get("unit");
                Integer mode = (Integer)res.get("mode");
                if (ruler == null) ruler = new ICRulerData();

                // State 1 marks a stable reading; any other state counts as unstable.
                boolean stable = state == 1;
                boolean update = false;
                ICConstant.ICRulerUnit u = ICConstant.ICRulerUnit.ICRulerUnitInch;
                // Unit 0 maps to centimetres and every other value to inches; a change is stored
                // in userInfo and uploaded as a type 2 map before the reading is checked.
                if (unit == 0) u = ICConstant.ICRulerUnit.ICRulerUnitCM;
                if (userInfo.rulerUnit != u) {
                    userInfo.rulerUnit = u;
                    Map<String, Object> map = new HashMap<>();
                    map.put("type", 2);
                    map.put("unit", u);
                    uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, map);
                }
                // an unchanged stable reading ends processing of this batch
                if (ruler.isStabilized && Math.abs(cm - ruler.distance_cm) < 0.001f) return;

                // An upload happens when stability flips or the centimetre value moves by more
                // than 0.001. For example, a cached unstable 12.3 followed by a stable 12.3
                // uploads because of the stability flip.
                if (ruler.isStabilized != stable) update = true;
                if (Math.abs(cm - ruler.distance_cm) > 0.001f) update = true;

                if (update) {
                    ruler.isStabilized = stable;
                    ruler.distance_in = inch;
                    ruler.distance_cm = cm;
                    // Distance keeps hundredths of a centimetre as an int, truncated. For example,
                    // 12.5 cm gives 1250.
                    ruler.distance = (int)(cm * 100);
                    ruler.unit = userInfo.rulerUnit;
                    ruler.mode = ICConstant.ICRulerMeasureMode.ICRulerMeasureModeLength;
                    ruler.precision_in = 2;
                    ruler.precision_cm = 1;
                    ruler.partsType = ICConstant.ICRulerBodyPartsType.ICRulerPartsTypeShoulder;
                    // Time is in whole seconds since the epoch.
                    ruler.time = System.currentTimeMillis() / 1000;
                    if (update) uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, ruler.clone());
                }
            }
        }
        // An empty decode result logs the input in hex.
        if (decodeData.size() == 0) {
            IcLog.warn(device.getMacAddr(), "decode failed:%s", CommonUtils.toHexString(data));
        }
    }


}
