package device.base;

import static org.junit.Assert.assertTrue;

import app.ble.BleConnection;
import app.ble.BleHandler;
import app.ble.ScanParams;
import app.event.BaseEvent;
import app.event.BleEvent;
import app.event.BleUploadEvent;
import app.event.EventBus;
import app.event.GeneralPublishEvent;
import app.event.SettingCallBackEvent;
import app.event.SettingCodes;
import app.event.UploadEvents;
import app.print.support.DeviceManagerState;
import app.print.support.ThreadManager;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData;
import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import standin.BlePeripheral;

/**
 * One device stand-in, BleHandler scanning for it, and the workers started for it the way
 * WorkerManager starts them: everything they post on the bus is recorded, frames go both ways in
 * the codec stand-in's format.
 */
public class WorkerRig {
    public final List<BaseEvent> events = new CopyOnWriteArrayList<>();
    final EventBus.EventListener recorder = events::add;
    final List<DeviceWorker> workers = new ArrayList<>();
    public BlePeripheral peripheral;
    int settingId;

    /** A frame the device received: the characteristic, the command and the map. */
    public static class Frame {
        public final String characteristic;
        public final int cmd;
        public final Map<String, Object> map;

        Frame(String characteristic, int cmd, Map<String, Object> map) {
            this.characteristic = characteristic;
            this.cmd = cmd;
            this.map = map;
        }
    }

    /** names: the service UUIDs the SDK looks for (DeviceManagerState.names). */
    public WorkerRig(String... names) {
        BlePeripheral.setBluetoothOn(true);
        DeviceManagerState.getInstance().setContext(RuntimeEnvironment.getApplication());
        DeviceManagerState.getInstance().setNames(new ArrayList<>(Arrays.asList(names)));
        EventBus.register(UploadEvents.class, recorder);
        EventBus.register(SettingCallBackEvent.class, recorder);
        EventBus.register(BleUploadEvent.class, recorder);
        EventBus.register(BleEvent.class, recorder);
        EventBus.register(GeneralPublishEvent.class, recorder);
    }

    public void release() {
        for (DeviceWorker worker : workers) {
            worker.close();
        }
        EventBus.unregister(recorder);
        if (BleHandler.instance != null) {
            BleHandler.instance.release();
        }
        if (peripheral != null) {
            peripheral.close();
        }
        ThreadManager.getInstance().shutdown();
        DeviceManagerState.clearInstance();
    }

    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    public static boolean waitFor(BooleanSupplier condition) {
        return BlePeripheral.waitFor(condition, 5000);
    }

    /** The device advertises; BleHandler, asked to scan, reports it. */
    public BleConnection scan(BlePeripheral.Description description) {
        peripheral = new BlePeripheral(description);
        peripheral.advertise();
        BleHandler.getInstance();
        EventBus.post(BleEvent.create(BleEvent.BleEventType.ICBlePublishEventTypeStartScan, null, new ScanParams()));
        assertTrue(waitFor(() -> bleUpload(BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeScanDevice) != null));
        BleConnection found = (BleConnection) bleUpload(BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeScanDevice).data;
        EventBus.post(BleEvent.create(BleEvent.BleEventType.ICBlePublishEventTypeStopScan, null, new ScanParams()));
        return found;
    }

    BleUploadEvent bleUpload(BleUploadEvent.BleUploadEventType type) {
        for (BaseEvent e : events) {
            if (e instanceof BleUploadEvent && ((BleUploadEvent) e).type == type) {
                return (BleUploadEvent) e;
            }
        }
        return null;
    }

    static ICDevice device(BleConnection found) {
        ICDevice device = new ICDevice();
        device.macAddr = found.macAddress;
        return device;
    }

    /** As WorkerManager.startNormalWorker: the default user, no user synced. */
    public <T extends DeviceWorker> T start(T worker, BleConnection found) {
        workers.add(worker);
        worker.init(found.identifier, device(found), found, new ICUserInfo(), new ArrayList<>(), 0);
        return worker;
    }

    /** As WorkerManager.startOTAWorker: the file and the mode in the options. */
    public <T extends DeviceWorker> T startOta(T worker, BleConnection found, String path, ICConstant.ICOTAMode mode) {
        workers.add(worker);
        Map<String, Object> opts = new HashMap<>();
        opts.put("ota_file_path", path);
        opts.put("ota_mode", mode);
        worker.initWithOta(found.identifier, device(found), found, new ICUserInfo(), new ArrayList<>(), opts);
        return worker;
    }

    public List<Object> uploads(UploadEvents.UploadEventType type) {
        List<Object> data = new ArrayList<>();
        for (BaseEvent e : events) {
            if (e instanceof UploadEvents && ((UploadEvents) e).type == type) {
                data.add(((UploadEvents) e).data);
            }
        }
        return data;
    }

    /** The data of UploadData events of this class, and of maps with this "type". */
    public <T> List<T> uploaded(Class<T> cls) {
        List<T> data = new ArrayList<>();
        for (Object o : uploads(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData)) {
            if (cls.isInstance(o)) {
                data.add(cls.cast(o));
            }
        }
        return data;
    }

    public List<Map<String, Object>> uploadedMaps(int type) {
        List<Map<String, Object>> maps = new ArrayList<>();
        for (Map<?, ?> map : uploaded(Map.class)) {
            if (Integer.valueOf(type).equals(map.get("type"))) {
                maps.add((Map<String, Object>) map);
            }
        }
        return maps;
    }

    /** Posts a setting request for the worker's device; returns its id. */
    public int post(DeviceWorker worker, SettingCodes.SettingPublishCode code, Object data) {
        SettingCodes event = new SettingCodes();
        event.device = worker.device;
        event.code = code;
        event.data = data;
        event.id = ++settingId;
        EventBus.post(event);
        return event.id;
    }

    public ICConstant.ICSettingCallBackCode result(int id) {
        for (BaseEvent e : events) {
            if (e instanceof SettingCallBackEvent && ((SettingCallBackEvent) e).id == id) {
                return ((SettingCallBackEvent) e).code;
            }
        }
        return null;
    }

    /** Posts a setting request and waits for its answer. */
    public ICConstant.ICSettingCallBackCode set(DeviceWorker worker, SettingCodes.SettingPublishCode code, Object data) {
        int id = post(worker, code, data);
        waitFor(() -> result(id) != null);
        return result(id);
    }

    /** The device sends the map as one frame, in notifications of at most 20 bytes. */
    public void send(String characteristic, int cmd, Map<String, Object> map) {
        for (byte[] chunk : ICBleProtocol.create(null).encodeData(map, cmd)) {
            assertTrue(peripheral.notify(characteristic, chunk));
        }
    }

    /** The map as one whole frame, as an advert carries it. */
    public static byte[] frame(int cmd, Map<String, Object> map) {
        ICBleProtocol codec = ICBleProtocol.create(null);
        codec.mtu = 512;
        return codec.encodeData(map, cmd).get(0);
    }

    /** The device sends the map as one frame in one notification, for workers that do not join them. */
    public void reply(String characteristic, int cmd, Map<String, Object> map) {
        assertTrue(peripheral.notify(characteristic, frame(cmd, map)));
    }

    /** The frames the device received, joined per characteristic. */
    public List<Frame> received() {
        Map<String, ICBleProtocol> codecs = new HashMap<>();
        List<Frame> frames = new ArrayList<>();
        for (BlePeripheral.Write write : peripheral.writes) {
            ICBleProtocol codec = codecs.computeIfAbsent(write.characteristicUuid, k -> ICBleProtocol.create(null));
            ICBleProtocolPacketData packet = codec.addData(write.value);
            if (packet.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect) {
                frames.add(new Frame(write.characteristicUuid, cmd(packet.data), codec.decodeData(packet.data, 0).get(0)));
            }
        }
        return frames;
    }

    /** The last frame with this command the device received, or null. */
    public Frame received(int cmd) {
        Frame last = null;
        for (Frame frame : received()) {
            if (frame.cmd == cmd) {
                last = frame;
            }
        }
        return last;
    }

    public boolean receives(int cmd) {
        return waitFor(() -> received(cmd) != null);
    }

    public static int cmd(byte[] frame) {
        return (frame[5] & 0xFF) << 8 | frame[6] & 0xFF;
    }
}
