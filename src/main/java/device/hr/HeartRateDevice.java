package device.hr;

import cn.galvilio.icdevicemanager.model.other.ICConstant;
import app.print.support.StreamBuffer;
import device.base.DeviceWorker;
import app.ble.BleCharacteristic;
import app.event.UploadEvents;

import java.util.List;

/**
 * Heart-rate device with the standard Bluetooth Heart Rate service: each notification of its Heart
 * Rate Measurement characteristic carries one heart rate, which is uploaded as an Integer (beats a
 * minute).
 */
public class HeartRateDevice extends DeviceWorker {
    public static final String SERVICE = "0000180D-0000-1000-8000-00805F9B34FB";
    public static final String MEASUREMENT = "00002A37-0000-1000-8000-00805F9B34FB";

    @Override
    public void onReady() {
        connect();
    }

    @Override
    public void onStateChanged(ICConstant.ICBleState state) {
        // Any Bluetooth state change ends the worker, whether it is power on or off.
        finishWork();
    }

    @Override
    public void onConnectChanged(ICConstant.ICDeviceConnectState state, Exception error) {
        // Connected leads to service discovery. Any other state ends the worker and reports a
        // disconnect.
        if (state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
            discoverServices();
        } else {
            finishWork();
            uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeDisConnected, null);
        }
    }

    @Override
    public void onServicesDiscovered(List<String> serviceList, Exception e) {
        // Only the heart-rate service is asked for, whatever was discovered.
        discoverCharacteristics(SERVICE);
    }

    @Override
    public void onCharacteristicsDiscovered(String serviceUuid, List<BleCharacteristic> chrs, Exception error) {
        // Characteristic lists of other services are ignored.
        if (serviceUuid.equalsIgnoreCase(SERVICE)) {
            setNotify(true, SERVICE, MEASUREMENT);
        }
    }

    @Override
    public void onNotifyChanged(String serviceUuid, BleCharacteristic chr, Exception e) {
        // Connected is reported only once notifications are on, so data can follow it.
        if (e == null) {
            uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeConnected, null);
        }
    }

    /**
     * Heart Rate Measurement: a flags byte, whose bit 0 says whether the rate that follows is one
     * byte or two (little-endian); the fields after it (energy, RR intervals) are not read.
     */
    @Override
    public void onDataRead(byte[] data, String serviceUuid, BleCharacteristic chr, Exception e) {
        // Two bytes is the shortest measurement: flags and an 8-bit rate.
        if (data == null || data.length < 2 || !serviceUuid.equalsIgnoreCase(SERVICE)) {
            return;
        }
        StreamBuffer reader = StreamBuffer.wrapBytes(data);
        // The 16-bit rate is little-endian per the Heart Rate standard.
        reader.setBigEndian(false);
        int flags = reader.readByte();
        // Example: 00 48 gives 72, and 01 48 00 gives 0x0048 = 72 as well.
        int hr = (flags & 0x01) == 0 ? reader.readByte() : reader.readShort();
        uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, hr);
    }
}
