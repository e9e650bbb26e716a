package bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.ParcelUuid;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanRecordTest {

    static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    static ParcelUuid uuid(String text) {
        return ParcelUuid.fromString(text);
    }

    // Flags, then a manufacturer record of id 0x5678 right before the name, then one of id 0x1234
    static final byte[] ADVERTISEMENT = bytes(
            0x02, 0x01, 0x06,
            0x05, 0x03, 0x0D, 0x18, 0x0F, 0x18,
            0x05, 0x05, 0x78, 0x56, 0x34, 0x12,
            0x11, 0x07, 0x9E, 0xCA, 0xDC, 0x24, 0x0E, 0xE5, 0xA9, 0xE0, 0x93, 0xF3, 0xA3, 0xB5, 0x01, 0x00, 0x40, 0x6E,
            0x04, 0xFF, 0x78, 0x56, 0xCC,
            0x06, 0x09, 'S', 'c', 'a', 'l', 'e',
            0x05, 0xFF, 0x34, 0x12, 0xAA, 0xBB,
            0x05, 0x16, 0x0D, 0x18, 0x01, 0x02,
            0x00, 0x00);

    @Test
    public void parsesEveryRecordOfAnAdvertisement() {
        ScanRecord record = new ScanRecord(ADVERTISEMENT);

        assertEquals(6, record.flags);
        assertEquals(Arrays.asList(uuid("0000180d-0000-1000-8000-00805f9b34fb"),
                uuid("0000180f-0000-1000-8000-00805f9b34fb"),
                uuid("12345678-0000-1000-8000-00805f9b34fb"),
                uuid("6e400001-b5a3-f393-e0a9-e50e24dcca9e")), record.getServiceUuids());
        assertEquals("Scale", record.deviceName);
        assertEquals(2, record.getManufacturerData().size());
        assertArrayEquals(bytes(0x78, 0x56, 0xCC), record.getManufacturerData().get(0));
        assertArrayEquals(bytes(0x34, 0x12, 0xAA, 0xBB), record.getManufacturerData().get(1));
        assertEquals(1, record.serviceData.size());
        assertArrayEquals(bytes(0x01, 0x02), record.serviceData.get(uuid("0000180d-0000-1000-8000-00805f9b34fb")));
    }

    @Test
    public void manufacturerFilterKeepsOnlyThatIdAndSkipsNoOtherRecord() {
        ScanRecord record = new ScanRecord(ADVERTISEMENT, 0x1234);

        assertEquals(1, record.getManufacturerData().size());
        assertArrayEquals(bytes(0x34, 0x12, 0xAA, 0xBB), record.getManufacturerData().get(0));
        assertEquals("Scale", record.deviceName);
        assertEquals(4, record.getServiceUuids().size());
        assertEquals(1, record.serviceData.size());
    }
}
