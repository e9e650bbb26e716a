package device.scale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.ble.BleConnection;
import app.event.BaseEvent;
import app.event.BleEvent;
import app.event.SettingCodes.SettingPublishCode;
import app.event.UploadEvents.UploadEventType;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.other.ICConstant;

import device.WorkerHarness;

import java.util.HashMap;

import org.junit.Test;

import standin.BlePeripheral;

public class WeightScaleDevice3Test extends WorkerHarness {
    /** Type byte: broadcast, category 1 (weight scale), model 0. */
    static final int BROADCAST_SCALE = 0x90;

    static byte[] weight(int packageType, double kg, int unit) {
        return frame(map("package_type", packageType, "device_type", BROADCAST_SCALE, "weight_kg", kg,
                "weight_lb", kg * 2.2046, "weight_st", 10, "weight_st_lb", 4.0, "weight_g", (int) Math.round(kg * 1000),
                "kg_scale_division", 1, "lb_scale_division", 1, "precision", 1, "has_temperature", 0, "unit", unit), 0);
    }

    /** What the app advertises to the scale: the start of its AppBroadcast frame with the unit. */
    static byte[] unitAdvert(int unit) {
        HashMap<String, Object> params = map("mac", MAC.replace(":", ""), "type", 1, "unit", unit);
        return ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerAppBoradcast).encodeData(params, 1).get(0);
    }

    boolean advertised(byte[] payload) {
        for (BaseEvent e : events) {
            if (e instanceof BleEvent && ((BleEvent) e).type == BleEvent.BleEventType.ICBlePublishEventTypePostAdv
                    && java.util.Arrays.equals(payload, (byte[]) ((BleEvent) e).value)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void advertisedWeighingWithImpedanceAndTheUnitAdvertisedBackToTheScale() {
        BlePeripheral.Description scale = new BlePeripheral.Description("Scale", MAC).advertise(FFB0);
        scale.manufacturerData = weight(206, 0.0, 0);
        BleConnection found = scan(scale);
        assertEquals(ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast, found.communicationType);
        assertEquals(ICConstant.ICDeviceType.ICDeviceTypeWeightScale, found.deviceType);
        start(WeightScaleDevice3.class, found, user(170, 25, ICConstant.ICSexType.ICSexTypeMale,
                ICConstant.ICWeightUnit.ICWeightUnitKg));
        // the first advertisement the worker hears connects it
        broadcast(weight(206, 66.6, 0));
        awaitConnected();
        ICWeightData live = awaitUpload(UploadEventType.ICWUploadEventTypeUploadData, ICWeightData.class,
                d -> d.weight_kg == 66.6);
        assertFalse(live.isStabilized);
        broadcast(weight(202, 66.7, 0));
        broadcast(frame(map("package_type", 203, "device_type", BROADCAST_SCALE, "data",
                map("unit", 0, "adc", 470.0)), 0));
        ICWeightData result = awaitUpload(UploadEventType.ICWUploadEventTypeUploadData, ICWeightData.class,
                d -> d.isStabilized);
        assertEquals(66.7, result.weight_kg, 0.001);
        assertEquals(470.0, result.imp, 0.001);
        assertTrue(result.bodyFatPercent > 5 && result.bodyFatPercent < 35);

        // the scale shows pounds: the app advertises the user's unit back to it
        broadcast(weight(206, 66.5, 1));
        assertTrue(BlePeripheral.waitFor(() -> advertised(unitAdvert(0)), 3000));
        assertEquals(ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess,
                setting(SettingPublishCode.ICSettingPublishCodeSetScaleUnit, ICConstant.ICWeightUnit.ICWeightUnitLb));
        assertTrue(advertised(unitAdvert(1)));
        assertEquals(ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess,
                setting(SettingPublishCode.ICSettingPublishCodeSetScaleKey, "k"));
    }
}
