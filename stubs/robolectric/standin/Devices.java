/*
 * Stand-ins for BLE devices, as descriptions that BlePeripheral plays, one static method a device
 * type; the launcher plays a device by its method's name. Their frames are the codec stand-in's
 * (cn.galvilio.icbleprotocol), keyed and boxed as the workers read them.
 */
package standin;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData;

public final class Devices {
    public static final String DEVICE_INFO = "0000180A-0000-1000-8000-00805F9B34FB";
    public static final String SYSTEM_ID = "00002A23-0000-1000-8000-00805F9B34FB";
    public static final String MODEL = "00002A24-0000-1000-8000-00805F9B34FB";
    public static final String FIRMWARE = "00002A26-0000-1000-8000-00805F9B34FB";
    public static final String FFB0 = "0000FFB0-0000-1000-8000-00805F9B34FB";
    public static final String FFB1 = "0000FFB1-0000-1000-8000-00805F9B34FB";
    public static final String FFB2 = "0000FFB2-0000-1000-8000-00805F9B34FB";
    public static final String FFB3 = "0000FFB3-0000-1000-8000-00805F9B34FB";
    public static final String SCALE_MAC = "C8:47:8C:12:34:56";
    public static final String SCALE_FIRMWARE = "2.1.0";
    /** What the scale weighs, and the impedance it measures (ohms). */
    public static final double SCALE_WEIGHT_KG = 70.5;
    public static final double SCALE_IMPEDANCE = 500.0;

    /**
     * A connectable body-fat scale, model 11 (manufacturer data: header AC, type byte 0x2B for
     * category 2 and model 11, its MAC reversed, a flag word for 4 electrodes), with the device
     * information service and the weight service FFB0 (commands written to FFB1, frames sent on
     * FFB2). When the app first sends its user (184), it tells its settings (0xA1); once the app has
     * acknowledged them (176), someone steps on it: a live weight and the stable weight (0xA2,
     * states 1 and 2), then the result with the impedance (0xA3). It acknowledges each command
     * (0xBD) with a setting reply (0xA0).
     */
    public static BlePeripheral.Description scale() {
        return new BlePeripheral.Description("ICScale", SCALE_MAC)
                .manufacturerData(0xAC, 0x2B, 0x56, 0x34, 0x12, 0x8C, 0x47, 0xC8, 0x00, 0x00, 0x00, 0x00)
                .advertise(FFB0)
                .characteristic(DEVICE_INFO, SYSTEM_ID, BluetoothGattCharacteristic.PROPERTY_READ)
                .value(SYSTEM_ID, "C8478C123456")
                .characteristic(DEVICE_INFO, MODEL, BluetoothGattCharacteristic.PROPERTY_READ)
                .value(MODEL, "ICScale")
                .characteristic(DEVICE_INFO, FIRMWARE, BluetoothGattCharacteristic.PROPERTY_READ)
                .value(FIRMWARE, SCALE_FIRMWARE)
                .characteristic(FFB0, FFB1, BluetoothGattCharacteristic.PROPERTY_WRITE)
                .characteristic(FFB0, FFB2, BluetoothGattCharacteristic.PROPERTY_NOTIFY)
                .characteristic(FFB0, FFB3, BluetoothGattCharacteristic.PROPERTY_NOTIFY)
                .answer(new Scale());
    }

    /** The scale's side of the weight protocol. */
    static final class Scale implements BlePeripheral.Answer {
        final ICBleProtocol in = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerWeightGeneral);
        final ICBleProtocol out = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerWeightGeneral);
        int packageIndex;
        Integer settingsIndex;
        boolean weighed;

        @Override
        public void onWrite(BlePeripheral device, String characteristicUuid, byte[] value) {
            if (!FFB1.equalsIgnoreCase(characteristicUuid)) {
                return;
            }
            ICBleProtocolPacketData packet = in.addData(value);
            if (packet.status != ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect) {
                return;
            }
            int cmd = (packet.data[5] & 0xFF) << 8 | packet.data[6] & 0xFF;
            Map<String, Object> request = in.decodeData(packet.data, 0).get(0);
            if (cmd == 184 && settingsIndex == null) {
                settingsIndex = packageIndex;
                send(device, 0xA1, settings());
            } else if (cmd == 176 && !weighed && settingsIndex.equals(request.get("reply_package_index"))) {
                weighed = true;
                send(device, 0xA2, weight(SCALE_WEIGHT_KG - 0.2, 1));
                send(device, 0xA2, weight(SCALE_WEIGHT_KG, 2));
                Map<String, Object> result = weight(SCALE_WEIGHT_KG, 0);
                result.put("bfaType", 36);
                result.put("imps", new ArrayList<>(Arrays.asList(SCALE_IMPEDANCE)));
                send(device, 0xA3, result);
            } else if (cmd == 0xBD) {
                Map<String, Object> reply = new HashMap<>();
                reply.put("reply_package_index", request.get("package_index"));
                reply.put("state", 0);
                send(device, 0xA0, reply);
            }
        }

        /** A frame on FFB2, in chunks of the default MTU. */
        void send(BlePeripheral device, int cmd, Map<String, Object> frame) {
            frame.put("cmd", cmd);
            frame.put("package_index", packageIndex++);
            frame.put("unit", 0);
            frame.put("device_type", 0x2B);
            for (byte[] chunk : out.encodeData(frame, cmd)) {
                device.notify(FFB2, chunk);
            }
        }

        /** 4 electrodes, algorithm 36, kg and lb, a battery at 80 %, a talking scale at volume 5. */
        static Map<String, Object> settings() {
            Map<String, Object> settings = new HashMap<>();
            for (String zero : new String[] {"supportHr", "supportGravity", "supportBanlance", "supportOTA",
                    "supportOffline", "calc_type", "supportUserInfo", "userCount_max", "unit_support_st",
                    "unit_support_jin", "pole", "fun_open_banlance", "fun_open_hr", "fun_open_gravity",
                    "imp_property", "alg_type2", "pole_support", "protocol_ver2", "wifi_test_state",
                    "sound_language_code"}) {
                settings.put(zero, 0);
            }
            settings.put("kg_division", 1);
            settings.put("lb_division", 2);
            settings.put("unit_support_kg", 1);
            settings.put("unit_support_lb", 1);
            settings.put("freq_count", 1);
            settings.put("fun_open_imp", 1);
            settings.put("batter_type", 1);
            settings.put("battery", 80);
            settings.put("alg_type", 36);
            settings.put("imp_precision", 1);
            settings.put("imp_count", 1);
            settings.put("sound_volume", 5);
            settings.put("sound_broadcast_enable", 1);
            settings.put("sound_effects_enable", 1);
            settings.put("sound_support_sound_language_list", new ArrayList<>(Arrays.asList(0, 1)));
            return settings;
        }

        /** state 1: still changing, 2: stable (the impedance is measured next), 0 in a result. */
        static Map<String, Object> weight(double kg, int state) {
            Map<String, Object> weight = new HashMap<>();
            weight.put("weight_kg", kg);
            weight.put("weight_lb", kg * 2.2046);
            weight.put("weight_st_lb", kg * 2.2046);
            weight.put("weight_st", 0);
            weight.put("weight_g", (int) Math.round(kg * 1000));
            weight.put("precision_kg", 1);
            weight.put("precision_lb", 1);
            weight.put("kg_division", 1);
            weight.put("lb_division", 2);
            weight.put("hr", 0);
            weight.put("state", state);
            return weight;
        }
    }
}
