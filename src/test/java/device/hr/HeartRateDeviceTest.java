/*
 * Checks that a band advertising the Heart Rate service is classed as a heart-rate device and gets
 * a HeartRateDevice worker. It also checks that each Heart Rate Measurement notification is
 * uploaded as an Integer rate, in both the one-byte and the two-byte rate form.
 */
package device.hr;

import static org.junit.Assert.assertEquals;

import app.ble.BleConnection;
import app.event.UploadEvents.UploadEventType;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

import device.WorkerHarness;

import org.junit.Test;

import standin.BlePeripheral;

public class HeartRateDeviceTest extends WorkerHarness {
    static final String HRS = "0000180D-0000-1000-8000-00805F9B34FB";
    static final String HRM = "00002A37-0000-1000-8000-00805F9B34FB";

    @Test
    public void eachHeartRateMeasurementIsUploadedInBothValueFormats() {
        BleConnection found = scan(new BlePeripheral.Description("HRM Pro", MAC)
                .advertise(HRS)
                .characteristic(HRS, HRM, NOTIFY));
        assertEquals(ICConstant.ICDeviceType.ICDeviceTypeHR, found.deviceType);
        // A connect-type device is kept advertising by start until the worker's scan finds it.
        start(HeartRateDevice.class, found, user(170, 30, ICConstant.ICSexType.ICSexTypeMale,
                ICConstant.ICWeightUnit.ICWeightUnitKg));
        awaitConnected();

        // Flags 0x00 clear bit 0, so the next single byte, 72, is the rate.
        send(HRM, new byte[] {0x00, 72});
        awaitUpload(UploadEventType.ICWUploadEventTypeUploadData, Integer.class, hr -> hr == 72);
        // flags bit 0: a two-byte rate, little-endian, then an RR interval that is not read
        send(HRM, new byte[] {0x11, 0x2C, 0x01, 0x10, 0x04});
        // 0x2C + (0x01 << 8) = 44 + 256 = 300, a rate no single byte holds.
        awaitUpload(UploadEventType.ICWUploadEventTypeUploadData, Integer.class, hr -> hr == 300);
    }
}
