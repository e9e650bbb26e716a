package app.ruler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.ble.BleConnection;
import app.event.UploadEvents.UploadEventType;

import cn.galvilio.icdevicemanager.model.data.ICRulerData;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;

import device.WorkerHarness;

import java.util.Map;

import org.junit.Test;

import standin.BlePeripheral;

public class RulerGeneralDeviceTest extends WorkerHarness {

    /** A broadcasting ruler (type byte 0xD2: broadcast, category 5, model 2) advertises one frame. */
    static byte[] advert(int packageType, int unit, int lengthSrc, double cm, double inch) {
        Map<String, Object> frame = map("device_type", 0xD2, "package_type", packageType, "unit", unit,
                "length_src", lengthSrc, "length_cm", cm, "length_in", inch, "point_in", 1, "point_cm", 1,
                "type", 0, "length_ft", (int) (inch / 12), "length_ft_in", inch % 12);
        return frame(frame, packageType);
    }

    @Test
    public void broadcastRulerReportsItsLengthLiveAndFinalAndItsUnitChange() {
        BlePeripheral.Description ruler = new BlePeripheral.Description("ICRuler", "C8:47:8C:00:00:05");
        ruler.manufacturerData = advert(0xA0, 1, 1234, 123.4, 48.58);
        BleConnection found = scan(ruler);
        // model 2: WorkerManager starts RulerGeneralDevice
        assertEquals(ICConstant.ICDeviceType.ICDeviceTypeRuler, found.deviceType);
        assertEquals(ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast, found.communicationType);
        assertEquals(2, found.deviceSubType);
        start(RulerGeneralDevice.class, found, new ICUserInfo());
        // the ruler goes on advertising its reading
        peripheral.advertise();

        assertTrue(waitFor(() -> uploaded(ICRulerData.class).size() == 1));
        assertEquals(1, uploads(UploadEventType.ICWUploadEventTypeConnected).size());
        ICRulerData live = uploaded(ICRulerData.class).get(0);
        assertFalse(live.isStabilized);
        assertEquals(123.4, live.distance_cm, 0.001);
        assertEquals(1234, live.distance);
        assertEquals(ICConstant.ICRulerUnit.ICRulerUnitCM, live.unit);

        // the final reading, now in inch, is reported once however often it is advertised
        peripheral.stopAdvertising();
        ruler.manufacturerData = advert(0xA1, 3, 1250, 125.0, 49.21);
        peripheral.advertise();
        assertTrue(waitFor(() -> uploaded(ICRulerData.class).size() == 2));
        BlePeripheral.waitFor(() -> false, 300);
        assertEquals(2, uploaded(ICRulerData.class).size());
        ICRulerData result = uploaded(ICRulerData.class).get(1);
        assertTrue(result.isStabilized);
        assertEquals(49.21, result.distance_in, 0.001);
        assertEquals(4, result.distance_ft);
        assertEquals(ICConstant.ICRulerUnit.ICRulerUnitInch, result.unit);
        assertEquals(ICConstant.ICRulerUnit.ICRulerUnitInch, uploadedMaps(2).get(0).get("unit"));
    }
}
