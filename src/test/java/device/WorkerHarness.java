package device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.HandlerThread;
import android.os.Looper;

import app.ble.BleConnection;
import app.ble.BleHandler;
import app.event.BaseEvent;
import app.event.BleEvent;
import app.event.BleUploadEvent;
import app.event.EventBus;
import app.event.GeneralPublishEvent;
import app.event.SettingCallBackEvent;
import app.event.SettingCodes;
import app.event.UploadEvents;
import app.event.WorkerCommand;
import app.event.WorkerPublishEvent;
import app.print.support.DeviceManagerState;
import app.print.support.ThreadManager;
import app.worker.WorkerManager;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData;
import cn.galvilio.icdevicemanager.ICDeviceManager;
import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.model.other.ICDeviceManagerConfig;

import device.base.DeviceWorker;
import device.measure.MeasureStepEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import scale.bridge.ScaleManager;

import standin.BlePeripheral;

/**
 * Runs a device worker against a device stand-in: the SDK is started as the app starts it
 * (ICDeviceManager.initMgrWithConfig), its scan finds the device, the device is added through
 * ICDeviceManager (or, for an upgrade, by the add-OTA-devices command), WorkerManager starts the
 * worker it picks for the device, and the test reads what the worker uploads, answers and writes.
 * Frames are those of the codec stand-in (its encodeData). stopSdk() is the one teardown of every
 * test that starts the SDK's threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WorkerHarness {
    /**
     * Full 128-bit forms of 16-bit Bluetooth UUIDs. Matching is case-insensitive (see received()
     * and replies()), so the lower-case DFU UUID still matches.
     */
    public static final String FFB0 = "0000FFB0-0000-1000-8000-00805F9B34FB";
    public static final String FFB1 = "0000FFB1-0000-1000-8000-00805F9B34FB";
    public static final String FFB2 = "0000FFB2-0000-1000-8000-00805F9B34FB";
    public static final String MAC = "C8:47:8C:12:34:56";
    public static final String DIS = "0000180A-0000-1000-8000-00805F9B34FB";
    public static final String MODEL = "00002A24-0000-1000-8000-00805F9B34FB";
    public static final String FIRMWARE = "00002A26-0000-1000-8000-00805F9B34FB";
    /** The service of a scale in its DFU bootloader. */
    public static final String DFU = "00001530-1212-efde-1523-785feabcd123";
    /**
     * Characteristic property bits. They can be OR'd, as in WRITE | WRITE_NO_RESPONSE.
     */
    public static final int READ = android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
    public static final int NOTIFY = android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    public static final int WRITE = android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
    public static final int WRITE_NO_RESPONSE = android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;

    /**
     * Listeners add to this list on the work thread while the test thread reads it. Copy-on-write
     * lets each loop read a snapshot, so no loop throws ConcurrentModificationException.
     */
    public final List<BaseEvent> events = new CopyOnWriteArrayList<>();
    final EventBus.EventListener recorder = events::add;
    public BlePeripheral peripheral;
    public DeviceWorker worker;
    /** Each worker WorkerManager starts, as it adds it to its active workers. */
    final List<DeviceWorker> startedWorkers = new CopyOnWriteArrayList<>();
    public ICDevice device;
    /**
     * Counts from 1 within one test instance, so each request gets its own id for result() to
     * match.
     */
    int settingId;

    /** The recorder listens first, so it gets each event before the SDK's parts act on it. */
    @Before
    public void setUpBle() throws InterruptedException {
        BlePeripheral.setBluetoothOn(true);
        EventBus.register(UploadEvents.class, recorder);
        EventBus.register(SettingCallBackEvent.class, recorder);
        EventBus.register(BleUploadEvent.class, recorder);
        EventBus.register(BleEvent.class, recorder);
        EventBus.register(GeneralPublishEvent.class, recorder);
        // Lets the work posted while the SDK starts finish before WorkerManager's list is
        // replaced.
        startSdk();
        drainWork();
        // Without a WorkerManager nothing is recorded, and started() then fails with "no worker".
        if (WorkerManager.instance != null) {
            // Any worker already in the old list is dropped and never recorded. The list is
            // replaced here, before any device is added.
            WorkerManager.instance.activeWorkers = new ArrayList<DeviceWorker>() {
                @Override
                public boolean add(DeviceWorker started) {
                    startedWorkers.add(started);
                    return super.add(started);
                }
            };
        }
    }

    /** Starts the SDK as the app does: its services, WorkerManager and BleHandler. */
    protected void startSdk() {
        ICDeviceManagerConfig config = new ICDeviceManagerConfig();
        config.context = RuntimeEnvironment.getApplication();
        ICDeviceManager.shared().initMgrWithConfig(config);
    }

    @After
    public void tearDownBle() throws InterruptedException {
        // Set by started(). It stays null in a test that never got a worker.
        if (worker != null) {
            worker.close();
        }
        // May be null when scan() never ran. stopSdk skips null entries.
        stopSdk(peripheral);
    }

    /** Waits until the SDK's work thread has handled what was posted to it so far. */
    public static void drainWork() throws InterruptedException {
        // Returns at once when there is no SDK or its thread has ended.
        ThreadManager threads = ThreadManager.instance;
        if (threads != null && threads.workThread.isAlive()) {
            CountDownLatch done = new CountDownLatch(1);
            // The work thread runs posts in order, so this latch counts down only after everything
            // posted before it.
            threads.postToWork(done::countDown);
            // The result is ignored. A stuck thread makes this return after 5 s instead of
            // hanging.
            done.await(5, TimeUnit.SECONDS);
        }
    }

    /**
     * Stops what a test started, so the next test (in the same JVM, with the same static
     * singletons) starts from nothing and gets no work of this one: the devices are switched off,
     * the work thread finishes what they sent, the SDK's parts are let go, and the work thread is
     * stopped and waited for before the shared state is cleared.
     */
    public static void stopSdk(BlePeripheral... peripherals) throws InterruptedException {
        for (BlePeripheral stopped : peripherals) {
            if (stopped != null) {
                stopped.close();
                // Waits up to 1 s for the peripheral's binder, so none of its callbacks reach the
                // next test.
                stopped.binder.awaitTermination(1, TimeUnit.SECONDS);
            }
        }
        // what the work thread handles may post more work: wait until none is due
        ThreadManager threads = ThreadManager.instance;
        // At most 100 rounds, so a thread that keeps posting cannot hang the teardown.
        for (int round = 0; round < 100 && threads != null && threads.workThread.isAlive(); round++) {
            drainWork();
            Looper looper = threads.workThread.getLooper();
            // getLooper() gives null once the thread has ended. An idle queue means no more work
            // is due.
            if (looper == null || looper.getQueue().isIdle()) {
                break;
            }
        }
        // Workers are closed before the instance is cleared, so none is left running into the next
        // test.
        if (WorkerManager.instance != null) {
            for (DeviceWorker worker : WorkerManager.instance.activeWorkers) {
                worker.close();
            }
            WorkerManager.instance = null;
        }
        if (BleHandler.instance != null) {
            BleHandler.instance.release();
        }
        synchronized (EventBus.listeners) {
            // This also drops the recorder. setUpBle() registers it again for the next test.
            EventBus.listeners.clear();
        }
        // Cleared so that the next startSdk() builds new singletons.
        ICDeviceManager.instance = null;
        ScaleManager.instance = null;
        if (threads != null) {
            // Read before shutdown() so the thread can still be joined, for up to 5 s.
            HandlerThread work = threads.workThread;
            threads.shutdown();
            work.join(5000);
        }
        DeviceManagerState.clearInstance();
    }

    /**
     * Waits for the condition, then for the work thread to end the task in which it came true: an
     * event the test waits for may come before others of the same task, and WorkerManager acts on
     * each one before the next is posted.
     */
    public static boolean waitFor(BooleanSupplier condition) {
        // The result is kept even if draining is interrupted. The interrupt flag is set again.
        boolean met = BlePeripheral.waitFor(condition, 5000);
        try {
            drainWork();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return met;
    }

    /** The device advertises until BleHandler, scanning for ICDeviceManager.scanDevice, reports it. */
    public BleConnection scan(BlePeripheral.Description description) {
        peripheral = new BlePeripheral(description);
        peripheral.advertise();
        // The callback is unused. The device is read from the BleUploadEvent that the recorder
        // keeps.
        ICDeviceManager.shared().scanDevice(info -> { });
        assertTrue("BleHandler reported no device", BlePeripheral.waitFor(
                () -> bleUpload(BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeScanDevice) != null, 3000));
        // start() and startOta() advertise again where a scan must find the device.
        peripheral.stopAdvertising();
        // The first scan report wins. Its data is the BleConnection.
        return (BleConnection) bleUpload(BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeScanDevice).data;
    }

    /** The first BleHandler upload of this type, or null. */
    public BleUploadEvent bleUpload(BleUploadEvent.BleUploadEventType type) {
        // Goes in recording order, so a repeated upload never replaces the first one.
        for (BaseEvent e : events) {
            if (e instanceof BleUploadEvent && ((BleUploadEvent) e).type == type) {
                return (BleUploadEvent) e;
            }
        }
        return null;
    }

    /**
     * The app's way to a worker: the user, then the scanned device added through ICDeviceManager;
     * returns the worker WorkerManager started for it, which must be of the class the test names.
     */
    public <T extends DeviceWorker> T start(Class<T> workerClass, BleConnection found, ICUserInfo user) {
        if (found.communicationType == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect) {
            peripheral.advertise(); // until it is connected: a heart-rate band is searched for by a scan
        }
        // Set before addDevice. The balance test reads this user's 165 and 28 from the first
        // profile frame.
        ICDeviceManager.shared().updateUserInfo(user);
        ICDeviceManager.shared().addDevice(device(found), null);
        return started(workerClass);
    }

    /**
     * An upgrade, started by the add-OTA-devices command that WorkerManager handles: its scan must
     * find the device again, so the device advertises.
     */
    public <T extends DeviceWorker> T startOta(Class<T> workerClass, BleConnection found, String path,
            ICConstant.ICOTAMode mode) {
        WorkerCommand command = new WorkerCommand();
        command.devices = Collections.singletonList(device(found));
        command.otaFilePath = path;
        command.otaMode = mode;
        WorkerPublishEvent event = new WorkerPublishEvent();
        event.type = WorkerPublishEvent.PublishEventType.ICWPublishEventTypeAddOTADevices;
        event.data = command;
        peripheral.advertise();
        // Posted on the work thread, where WorkerManager handles its other events.
        ThreadManager.getInstance().postToWork(() -> EventBus.post(event));
        return started(workerClass);
    }

    /**
     * Also sets the device field, which post() and started() use. Only the MAC is filled in.
     */
    ICDevice device(BleConnection found) {
        device = new ICDevice();
        device.macAddr = found.macAddress;
        return device;
    }

    /** The worker WorkerManager started, once it did; a worker of another class fails the test. */
    <T extends DeviceWorker> T started(Class<T> workerClass) {
        assertTrue("WorkerManager started no worker for " + device.macAddr, waitFor(() -> !startedWorkers.isEmpty()));
        // Only the first started worker is checked. Any later ones are ignored.
        worker = startedWorkers.get(0);
        assertEquals("the worker WorkerManager started for " + device.macAddr, workerClass, worker.getClass());
        return workerClass.cast(worker);
    }

    public static ICUserInfo user(int height, int age, ICConstant.ICSexType sex, ICConstant.ICWeightUnit unit) {
        ICUserInfo user = new ICUserInfo();
        user.height = height;
        user.age = age;
        user.sex = sex;
        user.weightUnit = unit;
        return user;
    }

    /**
     * Keys sit at even positions and values at odd ones, so map("a", 1, "b", 2) gives {a=1, b=2}.
     * An odd count throws ArrayIndexOutOfBoundsException, a key that is not a String throws
     * ClassCastException, and a repeated key keeps its last value.
     */
    public static HashMap<String, Object> map(Object... keysAndValues) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** One whole frame of the codec stand-in carrying the map. */
    public static byte[] frame(Map<String, Object> map, int cmd) {
        ICBleProtocol codec = ICBleProtocol.create(null);
        // An MTU this large keeps any test map in one chunk, so get(0) is the whole frame.
        // send(String, Map, int) uses the default codec and splits the frame.
        codec.mtu = 4096;
        return codec.encodeData(map, cmd).get(0);
    }

    /** A broadcast scale sends the frame as its manufacturer data, once. */
    public void broadcast(byte[] manufacturerData) {
        // Replaces the data, so this advert and later ones carry the new frame.
        peripheral.description.manufacturerData = manufacturerData;
        peripheral.advertiseOnce();
    }

    /** A connected device notifies the frame. */
    public void send(String characteristic, byte[] value) {
        // notify fails while it cannot be delivered, for example before notifications are enabled.
        // It is retried for up to 3 s.
        assertTrue(BlePeripheral.waitFor(() -> peripheral.notify(characteristic, value), 3000));
    }

    /** A connected device notifies the map as one frame, in the codec's notifications of 20 bytes. */
    public void send(String characteristic, Map<String, Object> map, int cmd) {
        // Chunks go out in order, and each waits until it is delivered.
        for (byte[] chunk : ICBleProtocol.create(null).encodeData(map, cmd)) {
            send(characteristic, chunk);
        }
    }

    /** The data of every upload of this type, in order. */
    public List<Object> uploads(UploadEvents.UploadEventType type) {
        List<Object> data = new ArrayList<>();
        for (BaseEvent e : events) {
            if (e instanceof UploadEvents && ((UploadEvents) e).type == type) {
                data.add(((UploadEvents) e).data);
            }
        }
        return data;
    }

    /** The data of the UploadData events of this class, in order. */
    public <T> List<T> uploaded(Class<T> cls) {
        List<T> data = new ArrayList<>();
        for (Object o : uploads(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData)) {
            if (cls.isInstance(o)) {
                data.add(cls.cast(o));
            }
        }
        return data;
    }

    /** The maps among the UploadData events whose "type" is this one. */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> uploadedMaps(int type) {
        List<Map<String, Object>> maps = new ArrayList<>();
        for (Map<?, ?> map : uploaded(Map.class)) {
            // Only an Integer equal to type matches. A missing "type" or a Long never does.
            if (Integer.valueOf(type).equals(map.get("type"))) {
                maps.add((Map<String, Object>) map);
            }
        }
        return maps;
    }

    /** Waits for an upload of this type whose data is of the class and passes the test. */
    @SuppressWarnings("unchecked")
    public <T> T awaitUpload(UploadEvents.UploadEventType type, Class<T> cls, Predicate<T> test) {
        // An array, because the lambda can only capture effectively final locals. It holds the
        // first match in upload order.
        Object[] hit = new Object[1];
        assertTrue("no " + type + " " + cls.getSimpleName(), BlePeripheral.waitFor(() -> {
            for (Object data : uploads(type)) {
                if (cls.isInstance(data) && test.test((T) data)) {
                    hit[0] = data;
                    return true;
                }
            }
            return false;
        }, 5000));
        return (T) hit[0];
    }

    /** The data of the first measure step of this kind whose data is of the class and passes the test. */
    public <T> T step(ICConstant.ICMeasureStep step, Class<T> cls, Predicate<T> test) {
        MeasureStepEvent event = awaitUpload(UploadEvents.UploadEventType.ICWUploadEventTypeUploadDataEx,
                MeasureStepEvent.class, e -> e.step == step && cls.isInstance(e.data) && test.test(cls.cast(e.data)));
        return cls.cast(event.data);
    }

    public void awaitConnected() {
        assertTrue("not connected", BlePeripheral.waitFor(
                () -> !uploads(UploadEvents.UploadEventType.ICWUploadEventTypeConnected).isEmpty(), 5000));
    }

    /**
     * Posts a setting request for this device, on the work thread where the worker gets all its
     * BLE events; returns its id.
     */
    public int post(SettingCodes.SettingPublishCode code, Object data) {
        SettingCodes request = new SettingCodes();
        request.device = device;
        request.code = code;
        request.data = data;
        // Pre-increment: the first request gets id 1.
        request.id = ++settingId;
        ThreadManager.getInstance().postToWork(() -> EventBus.post(request));
        return request.id;
    }

    /** The worker's answer to the request with this id, or null. */
    public ICConstant.ICSettingCallBackCode result(int id) {
        for (BaseEvent e : events) {
            // The first answer with this id. A later one is not read.
            if (e instanceof SettingCallBackEvent && Integer.valueOf(id).equals(((SettingCallBackEvent) e).id)) {
                return ((SettingCallBackEvent) e).code;
            }
        }
        return null;
    }

    /** Posts a setting request for this device and waits for the worker's answer. */
    public ICConstant.ICSettingCallBackCode setting(SettingCodes.SettingPublishCode code, Object data) {
        int id = post(code, data);
        assertTrue("no answer to " + code, waitFor(() -> result(id) != null));
        return result(id);
    }

    /** A frame the device received: its command and its map. */
    public static class Received {
        public final int cmd;
        public final Map<String, Object> map;

        Received(int cmd, Map<String, Object> map) {
            this.cmd = cmd;
            this.map = map;
        }
    }

    /**
     * Bytes 5 and 6 are the command, big-endian. For example 0x00 0xA1 gives 161, and 0xFF 0xA0
     * gives 0xFFA0. A frame shorter than 7 bytes throws.
     */
    public static int cmd(byte[] frame) {
        return (frame[5] & 0xFF) << 8 | frame[6] & 0xFF;
    }

    /**
     * A device that answers each whole frame written to one characteristic with notifications of
     * the frames the reply gives (none for null).
     */
    public static BlePeripheral.Answer replies(String writeChr, String notifyChr,
            Function<Received, List<Map<String, Object>>> reply) {
        // One codec for all writes to this answer, because addData joins chunks across calls. A
        // second codec would never see a whole frame.
        ICBleProtocol codec = ICBleProtocol.create(null);
        return (device, chr, value) -> {
            if (!chr.equalsIgnoreCase(writeChr)) {
                return;
            }
            ICBleProtocolPacketData packet = codec.addData(value);
            // Only a complete frame is answered. Partial chunks are just buffered.
            if (packet.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect) {
                List<Map<String, Object>> answers = reply.apply(new Received(cmd(packet.data),
                        codec.decodeData(packet.data, 0).get(0)));
                // Each answer is encoded with command 0.
                for (Map<String, Object> answer : answers == null ? new ArrayList<Map<String, Object>>() : answers) {
                    // a worker may write before its request to enable notifications went out
                    for (int wait = 0; !device.notify(notifyChr, frame(answer, 0)) && wait < 200; wait++) {
                        sleep(5);
                    }
                }
            }
        };
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again, so the caller's loop still sees it.
            Thread.currentThread().interrupt();
        }
    }

    /** The frames written to the characteristic, joined from its writes in order. */
    public List<Received> received(String characteristic) {
        // A fresh codec on each call, so reading all the writes again rebuilds the same frames.
        // Writes to other characteristics are never fed in, and a trailing partial frame is not
        // returned.
        ICBleProtocol codec = ICBleProtocol.create(null);
        List<Received> frames = new ArrayList<>();
        for (BlePeripheral.Write write : peripheral.writes) {
            if (!write.characteristicUuid.equalsIgnoreCase(characteristic)) {
                continue;
            }
            ICBleProtocolPacketData packet = codec.addData(write.value);
            if (packet.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect) {
                frames.add(new Received(cmd(packet.data), codec.decodeData(packet.data, 0).get(0)));
            }
        }
        return frames;
    }

    /** Waits until the device has received a frame with this command; returns the last one. */
    public Map<String, Object> awaitFrame(String characteristic, int cmd) {
        Object[] hit = new Object[1];
        assertTrue("no frame " + cmd, BlePeripheral.waitFor(() -> {
            for (Received frame : received(characteristic)) {
                if (frame.cmd == cmd) {
                    // Keeps overwriting, so the map of the last matching frame is returned.
                    hit[0] = frame.map;
                }
            }
            return hit[0] != null;
        }, 5000));
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) hit[0];
        return map;
    }
}
