/*
 * Checks a scale that sends live weights on its own characteristic FFF1 and the result on the
 * standard Body Composition characteristic. The scan identifies it only from manufacturer data
 * that starts FD FD. Both notifications use the frame built by body(). The test then sends a unit
 * setting and compares the two bytes the worker writes.
 */
package device.scale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.ble.BleConnection;
import app.event.SettingCodes.SettingPublishCode;
import app.event.UploadEvents.UploadEventType;

import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.other.ICConstant;

import device.WorkerHarness;

import org.junit.Test;

import standin.BlePeripheral;

public class CompositionScaleDeviceTest extends WorkerHarness {
    static final String FFF0 = "0000FFF0-0000-1000-8000-00805F9B34FB";
    static final String FFF1 = "0000FFF1-0000-1000-8000-00805F9B34FB";
    static final String FFF2 = "0000FFF2-0000-1000-8000-00805F9B34FB";
    static final String BCS = "0000181B-0000-1000-8000-00805F9B34FB";
    static final String BODY = "00002A9C-0000-1000-8000-00805F9B34FB";

    /** 06 03, seven bytes, impedance and weight in tenths (little-endian), two bytes, unit in bits 3-4. */
    static byte[] body(int imp10, int weight10, int unit) {
        // For example, body(5000, 1543, 1) puts 0x88 0x13 at bytes 9–10, 0x07 0x06 at bytes 11–12,
        // and 0x08 in the last byte.
        return new byte[] {0x06, 0x03, 0, 0, 0, 0, 0, 0, 0, (byte) imp10, (byte) (imp10 >> 8), (byte) weight10,
                (byte) (weight10 >> 8), 0, 0, (byte) (unit << 3)};
    }

    @Test
    public void liveWeightInKgAndResultInLbWithBodyCompositionAndUnitSetting() {
        // The advert is 20 bytes: FD FD, then zeros.
        int[] advert = new int[20];
        advert[0] = 0xFD;
        advert[1] = 0xFD;
        BleConnection found = scan(new BlePeripheral.Description("Shouba", MAC)
                .manufacturerData(advert)
                .characteristic(FFF0, FFF1, NOTIFY)
                .characteristic(FFF0, FFF2, WRITE | WRITE_NO_RESPONSE)
                .characteristic(BCS, BODY, NOTIFY));
        assertEquals(6, found.subType);
        start(CompositionScaleDevice.class, found, user(180, 40, ICConstant.ICSexType.ICSexTypeMale,
                ICConstant.ICWeightUnit.ICWeightUnitKg));
        awaitConnected();

        // A weight of 700 tenths in unit 0 reads as 70.0 kg. 70 × 2.2046 ≈ 154.32 gives 154.3 lb,
        // and 154.3 − 11 × 14 gives 11 st 0.3 lb.
        send(FFF1, body(0, 700, 0));
        ICWeightData live = awaitUpload(UploadEventType.ICWUploadEventTypeUploadData, ICWeightData.class,
                d -> true);
        assertEquals(false, live.isStabilized);
        assertEquals(70.0, live.weight_kg, 0.001);
        assertEquals(154.3, live.weight_lb, 0.001);
        assertEquals(11, live.weight_st);
        assertEquals(0.3, live.weight_st_lb, 0.001);

        // Unit 1 makes the 1543 tenths read as 154.3 lb. The kilograms (69.9) are derived from
        // that, and 5000 tenths of impedance become 500.0.
        send(BODY, body(5000, 1543, 1));
        ICWeightData result = awaitUpload(UploadEventType.ICWUploadEventTypeUploadData, ICWeightData.class,
                d -> d.isStabilized);
        assertEquals(69.9, result.weight_kg, 0.001);
        assertEquals(154.3, result.weight_lb, 0.001);
        assertEquals(500.0, result.imp, 0.001);
        assertTrue(result.bodyFatPercent > 5 && result.bodyFatPercent < 40);

        // the scale's unit codes swap the app's stone (2) and jin (3)
        assertEquals(ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess,
                setting(SettingPublishCode.ICSettingPublishCodeSetScaleUnit, ICConstant.ICWeightUnit.ICWeightUnitSt));
        // The test takes the first write the scale receives as the unit command, so nothing else
        // may be written to it before.
        assertTrue(BlePeripheral.waitFor(() -> !peripheral.writes.isEmpty(), 3000));
        assertArrayEquals(new byte[] {0x01, 0x03}, peripheral.writes.get(0).value);
    }
}
