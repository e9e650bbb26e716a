/*
 * Drives WeightScaleDevice4 through a test BlePeripheral with FFF1 notifications and FFF2 writes.
 * After the scan classifies the advertisement, the worker must write the user frame and further
 * frames. Each frame then sent on FFF1 is matched against the upload it produces. Live, stable,
 * history and notice frames go out in that order, and each upload is awaited before the next
 * frame, so every assertion reads the result of the frame just sent.
 */
package device.scale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.ble.BleConnection;
import app.event.UploadEvents.UploadEventType;

import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.data.ICWeightHistoryData;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;

import device.WorkerHarness;

import java.util.Map;

import org.junit.Test;

import standin.BlePeripheral;

public class WeightScaleDevice4Test extends WorkerHarness {
    static final String FFF0 = "0000FFF0-0000-1000-8000-00805F9B34FB";
    static final String FFF1 = "0000FFF1-0000-1000-8000-00805F9B34FB";
    static final String FFF2 = "0000FFF2-0000-1000-8000-00805F9B34FB";

    /** A weight frame: DB, one byte, cmd, weight in 10 g, adc, unix time, flag; little-endian. */
    static byte[] weighing(int cmd, int weight10g, int adc, int time, int flag) {
        // Multi-byte fields are split low byte first: weight 6543 (0x198F) becomes 0x8F, 0x19, and
        // the time takes four bytes the same way.
        return new byte[] {(byte) 0xDB, 0x00, (byte) cmd, (byte) weight10g, (byte) (weight10g >> 8), (byte) adc,
                (byte) (adc >> 8), (byte) time, (byte) (time >> 8), (byte) (time >> 16), (byte) (time >> 24),
                (byte) flag};
    }

    @Test
    public void userAndTimeGoOutAndLiveStableHistoryAndNoticeFramesAreUploaded() {
        BleConnection found = scan(new BlePeripheral.Description("MGV2060", MAC)
                .manufacturerData(0xBC, 0x01, 0x00, 0x00, 0x00, 0x00)
                .characteristic(FFF0, FFF1, NOTIFY)
                .characteristic(FFF0, FFF2, WRITE));
        // The scan must classify this advertisement as sub type 3 before the worker is started
        // with it.
        assertEquals(3, found.subType);
        ICUserInfo user = user(175, 30, ICConstant.ICSexType.ICSexTypeFemal, ICConstant.ICWeightUnit.ICWeightUnitKg);
        // 65.5 kg goes out as 6550 tens of grams, which is 0x1996, hence the bytes 0x96, 0x19 in
        // the expected frame.
        user.weight = 65.5;
        start(WeightScaleDevice4.class, found, user);
        awaitConnected();
        // user frame BD 09 00, height, age, sex (female 1), weight in 10 g, then XOR of all bytes
        assertTrue(BlePeripheral.waitFor(() -> peripheral.writes.size() >= 4, 5000));
        byte[] userFrame = {(byte) 0xBD, 0x09, 0x00, (byte) 175, 30, 1, (byte) 0x96, 0x19, 0, 0, 0, 0};
        byte check = 0;
        for (byte b : userFrame) {
            check ^= b;
        }
        // The checksum slot is still 0 while XOR-ing, so including it leaves the result unchanged.
        userFrame[11] = check;
        assertArrayEquals(userFrame, peripheral.writes.get(0).value);
        // The third write must carry 0x05 in its second byte.
        assertEquals(0x05, peripheral.writes.get(2).value[1]);

        // Flag 0x01 gives an unstabilized reading, and 6543 tens of grams give 65.43 kg.
        send(FFF1, weighing(0x01, 6543, 0, 1700000000, 0x01));
        ICWeightData live = awaitUpload(UploadEventType.ICWUploadEventTypeUploadData, ICWeightData.class,
                d -> !d.isStabilized);
        assertEquals(65.43, live.weight_kg, 0.001);
        assertEquals(65430, live.weight_g);
        // 10 st is 140 lb, so 144.2 lb leaves 4.2 lb for weight_st_lb.
        assertEquals(144.2, live.weight_lb, 0.001);
        assertEquals(10, live.weight_st);
        assertEquals(4.2, live.weight_st_lb, 0.001);
        assertEquals(1700000000, live.time);

        // Flag 0x02 marks the reading stable; its adc of 520 is reported unchanged as imp.
        send(FFF1, weighing(0x01, 6550, 520, 1700000005, 0x02));
        ICWeightData stable = awaitUpload(UploadEventType.ICWUploadEventTypeUploadData, ICWeightData.class,
                d -> d.isStabilized);
        assertEquals(65.5, stable.weight_kg, 0.001);
        assertEquals(520, stable.imp, 0.001);
        // Body fat is computed from the user profile, so only a loose range is checked.
        assertTrue(stable.bodyFatPercent > 10 && stable.bodyFatPercent < 50);

        send(FFF1, weighing(0x02, 6400, 1800, 1690000000, 0x00));
        ICWeightHistoryData history = awaitUpload(UploadEventType.ICWUploadEventTypeUploadData,
                ICWeightHistoryData.class, d -> true);
        assertEquals(64.0, history.weight_kg, 0.001);
        assertEquals(1690000000, history.time);
        // a raw impedance of 1500 or more is converted with the weight: (1800 - 1000 - 256) / 0.6 / 10
        assertEquals(90.67, history.imp, 0.01);

        // A four-byte frame with command 0x03 is uploaded as a map rather than a weight object,
        // with state 1.
        send(FFF1, new byte[] {(byte) 0xDB, 0x00, 0x03, 0x03});
        Map<?, ?> notice = awaitUpload(UploadEventType.ICWUploadEventTypeUploadData, Map.class, m -> true);
        assertEquals(1, notice.get("state"));
    }
}
