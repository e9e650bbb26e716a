/*
 * Checks a scale that only advertises. Its weighings arrive as manufacturer data, and the worker
 * uploads each advertised state. The scan first classes the device from an empty advert; the
 * worker is then started. A live advert, a stable one and one with impedance follow, and the
 * result must carry the impedance and body composition computed from the user.
 */
package device.scale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.ble.BleConnection;
import app.event.UploadEvents.UploadEventType;

import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.other.ICConstant;

import device.WorkerHarness;

import org.junit.Test;

import standin.BlePeripheral;

public class BroadcastScaleDeviceTest extends WorkerHarness {

    /** A BM15 advertisement: one frame with the header 0xBC, which the scan recognises. */
    static byte[] advert(int state, double kg, double adc) {
        byte[] frame = frame(map("package_type", 1, "state", state, "weight_kg", kg, "weight_lb", kg * 2.2046,
                "weight_st", 9, "weight_st_lb", 6.0, "temp", 23, "adc", adc, "precision", 1,
                "weight_g", (int) Math.round(kg * 1000), "kg_scale_division", 1, "lb_scale_division", 1), 0);
        // The header is overwritten after encoding, so the rest of the frame stays as the codec
        // built it.
        frame[0] = (byte) 0xBC;
        return frame;
    }

    @Test
    public void liveStableAndImpedanceAdvertsGiveTheWeighingWithBodyComposition() {
        BlePeripheral.Description bm15 = new BlePeripheral.Description("BM15", MAC);
        // A zero-weight advert is enough for the scan to class the scale as subtype 1 with
        // temperature.
        bm15.manufacturerData = advert(0, 0.0, 0.0);
        BleConnection found = scan(bm15);
        assertEquals(1, found.subType);
        assertEquals(ICConstant.ICDeviceType.ICDeviceTypeFatScaleWithTemperature, found.deviceType);
        start(BroadcastScaleDevice.class, found, user(160, 50, ICConstant.ICSexType.ICSexTypeFemal,
                ICConstant.ICWeightUnit.ICWeightUnitKg));
        awaitConnected();

        // State 0 is a live reading, so the upload is not stabilized.
        broadcast(advert(0, 58.8, 0.0));
        ICWeightData live = awaitUpload(UploadEventType.ICWUploadEventTypeUploadData, ICWeightData.class,
                d -> d.weight_kg == 58.8);
        assertFalse(live.isStabilized);
        assertEquals(23.0, live.temperature, 0.001);
        broadcast(advert(1, 58.9, 0.0));
        // State 2 brings the impedance (adc 560) that the stabilized result must carry.
        broadcast(advert(2, 58.9, 560.0));
        ICWeightData result = awaitUpload(UploadEventType.ICWUploadEventTypeUploadData, ICWeightData.class,
                d -> d.isStabilized);
        assertEquals(58.9, result.weight_kg, 0.001);
        assertEquals(560.0, result.imp, 0.001);
        // BMI is 58.9 / (1.60 × 1.60) = 58.9 / 2.56 ≈ 23.008, which is 23.01 to two places.
        assertEquals(23.01, result.bmi, 0.01);
        assertTrue(result.bodyFatPercent > 20 && result.bodyFatPercent < 45);
    }
}
