/*
 * Stand-in for a BLE device, played through Robolectric's Bluetooth shadows (no radio here).
 * A Description says what the device advertises (name, manufacturer data, service UUIDs) and which
 * GATT services and characteristics it offers; each device type is one short Description. The
 * device advertises to the running scans (not while connected: it takes one connection), accepts
 * connections (unless its description says otherwise), records every write, answers writes as its
 * description says, and sends notifications through the GATT callback once they are enabled. As on
 * a phone, every GATT callback reaches the app on another thread ("binder"), a few milliseconds
 * after the request.
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public class BlePeripheral {
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final String BASE_UUID_TAIL = "-0000-1000-8000-00805f9b34fb";
    /** Time a request takes over the air before its callback arrives. */
    public static final long AIR_MS = 10;
    public static final long ADV_INTERVAL_MS = 50;

    /** What a device answers to a write, e.g. by sending notifications. */
    public interface Answer {
        void onWrite(BlePeripheral device, String characteristicUuid, byte[] value);
    }

    /** One device type: its advertisement and its GATT table. */
    public static class Description {
        public final String name;
        public final String mac;
        public int rssi = -60;
        public byte[] manufacturerData;
        public final List<String> advertisedUuids = new ArrayList<>();
        /** service UUID to (characteristic UUID to BluetoothGattCharacteristic.PROPERTY_* bits) */
        public final Map<String, Map<String, Integer>> services = new LinkedHashMap<>();
        public boolean connectable = true;
        public Answer answer;
        /** characteristic UUID to the value a read gives */
        public final Map<String, byte[]> values = new LinkedHashMap<>();

        public Description(String name, String mac) {
            this.name = name;
            this.mac = mac;
        }

        public Description manufacturerData(int... bytes) {
            manufacturerData = new byte[bytes.length];
            for (int i = 0; i < bytes.length; i++) {
                manufacturerData[i] = (byte) bytes[i];
            }
            return this;
        }

        public Description advertise(String serviceUuid) {
            advertisedUuids.add(serviceUuid);
            return this;
        }

        public Description characteristic(String serviceUuid, String characteristicUuid, int properties) {
            services.computeIfAbsent(serviceUuid, k -> new LinkedHashMap<>()).put(characteristicUuid, properties);
            return this;
        }

        /** Connection attempts get no answer (the device keeps advertising). */
        public Description unreachable() {
            connectable = false;
            return this;
        }

        /** The characteristic (with PROPERTY_READ) reads as this text. */
        public Description value(String characteristicUuid, String text) {
            values.put(characteristicUuid, text.getBytes());
            return this;
        }

        public Description answer(Answer answer) {
            this.answer = answer;
            return this;
        }
    }

    /** A write the device received. */
    public static class Write {
        public final String characteristicUuid;
        public final byte[] value;

        Write(String characteristicUuid, byte[] value) {
            this.characteristicUuid = characteristicUuid;
            this.value = value;
        }
    }

    public final Description description;
    public final BluetoothDevice device;
    public final List<BluetoothGattService> gattServices = new ArrayList<>();
    public final List<Write> writes = new CopyOnWriteArrayList<>();
    public final Set<String> notifying = new HashSet<>();
    /** Once closed (switched off), the device drops what it is still asked to answer. */
    public final ScheduledExecutorService binder = new ScheduledThreadPoolExecutor(1, r -> {
        Thread thread = new Thread(r, "binder");
        thread.setDaemon(true);
        return thread;
    }, new ThreadPoolExecutor.DiscardPolicy());
    public volatile BluetoothGatt gatt;
    public volatile BluetoothGattCallback app;
    public ScheduledFuture<?> advertising;
    /** Advertising stopped for a connection, to start again when it ends. */
    volatile boolean advertisingPaused;

    public BlePeripheral(Description description) {
        this.description = description;
        this.device = adapter().getRemoteDevice(description.mac);
        shadowOf(device).setName(description.name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
    }

    public static BluetoothAdapter adapter() {
        Context context = RuntimeEnvironment.getApplication();
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Switches the phone's Bluetooth on or off, as the adapter reports it. */
    public static void setBluetoothOn(boolean on) {
        shadowOf(adapter()).setState(on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
    }

    /**
     * Starts advertising: every ADV_INTERVAL_MS the running scans whose filters match get the
     * advertisement, on the main thread as on a phone. A phone with Bluetooth off hears nothing.
     */
    public void advertise() {
        // Every result carries the timestamp 0, as does the one in advertiseOnce. A phone's scan
        // results carry the time the advertisement was received.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), description.rssi, 0L);
        Handler main = new Handler(Looper.getMainLooper());
        advertising = binder.scheduleAtFixedRate(() -> main.post(() -> deliver(result)), 0, ADV_INTERVAL_MS,
                TimeUnit.MILLISECONDS);
    }

    /** Sends the current advertisement once, as a broadcast scale sends each new frame. */
    public void advertiseOnce() {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), description.rssi, 0L);
        new Handler(Looper.getMainLooper()).post(() -> deliver(result));
    }

    public void stopAdvertising() {
        if (advertising != null) {
            advertising.cancel(false);
        }
    }

    void deliver(ScanResult result) {
        BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        List<ShadowBluetoothLeScanner.ScanParams> scans;
        try {
            scans = new ArrayList<>(shadowOf(scanner).getActiveScans());
        } catch (ConcurrentModificationException e) {
            return; // a scan was starting or stopping just then: this advertisement is missed
        }
        for (ShadowBluetoothLeScanner.ScanParams scan : scans) {
            if (scan.scanCallback() != null && matches(scan.scanFilters(), result)) {
                // Each match is reported as CALLBACK_TYPE_ALL_MATCHES, whatever callback type the
                // scan's settings ask for. Android's scanner honours that setting, but here
                // first-match and match-lost callbacks never come.
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }

    /** The raw advertising data: flags, complete local name, service UUIDs, manufacturer data. */
    public byte[] advertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        record(out, 0x01, new byte[] {0x06});
        record(out, 0x09, description.name.getBytes());
        ByteArrayOutputStream uuids16 = new ByteArrayOutputStream();
        ByteArrayOutputStream uuids128 = new ByteArrayOutputStream();
        for (String uuid : description.advertisedUuids) {
            UUID value = UUID.fromString(uuid);
            if (uuid.toLowerCase().startsWith("0000") && uuid.toLowerCase().endsWith(BASE_UUID_TAIL)) {
                int short16 = (int) (value.getMostSignificantBits() >>> 32);
                uuids16.write(short16 & 0xff);
                uuids16.write((short16 >> 8) & 0xff);
            } else {
                ByteBuffer buffer = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
                buffer.putLong(value.getLeastSignificantBits()).putLong(value.getMostSignificantBits());
                uuids128.write(buffer.array(), 0, 16);
            }
        }
        if (uuids16.size() > 0) {
            record(out, 0x03, uuids16.toByteArray());
        }
        if (uuids128.size() > 0) {
            record(out, 0x07, uuids128.toByteArray());
        }
        if (description.manufacturerData != null) {
            record(out, 0xFF, description.manufacturerData);
        }
        return out.toByteArray();
    }

    static void record(ByteArrayOutputStream out, int type, byte[] data) {
        out.write(data.length + 1);
        out.write(type);
        out.write(data, 0, data.length);
    }

    /** A phone opened a GATT client to this device. */
    void onConnect(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        this.gatt = gatt;
        this.app = shadow.getGattCallback();
        shadow.setGattCallback(new Binder());
        gattServices.clear();
        for (Map.Entry<String, Map<String, Integer>> entry : description.services.entrySet()) {
            BluetoothGattService service = new BluetoothGattService(UUID.fromString(entry.getKey()),
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (Map.Entry<String, Integer> chr : entry.getValue().entrySet()) {
                int properties = chr.getValue();
                BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                        UUID.fromString(chr.getKey()), properties,
                        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                characteristic.setValue(description.values.get(chr.getKey()));
                if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY
                        | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
                    characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                            BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                    shadow.allowCharacteristicNotification(characteristic);
                }
                service.addCharacteristic(characteristic);
            }
            shadow.addDiscoverableService(service);
            gattServices.add(service);
        }
        if (description.connectable) {
            if (advertising != null && !advertising.isCancelled()) {
                stopAdvertising();
                advertisingPaused = true;
            }
            gatt.connect();
        }
    }

    public BluetoothGattCharacteristic characteristic(String characteristicUuid) {
        for (BluetoothGattService service : gattServices) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(characteristicUuid));
            if (characteristic != null) {
                return characteristic;
            }
        }
        return null;
    }

    /** Sends a notification; false when the phone has not enabled notifications for it. */
    public boolean notify(String characteristicUuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = characteristic(characteristicUuid);
        synchronized (notifying) {
            if (characteristic == null || !notifying.contains(characteristic.getUuid().toString())) {
                return false;
            }
        }
        byte[] copy = Arrays.copyOf(value, value.length);
        BluetoothGatt current = gatt;
        later(() -> {
            characteristic.setValue(copy);
            app.onCharacteristicChanged(current, characteristic);
        });
        return true;
    }

    /** The device ends the connection (switched off, out of range). */
    public void dropConnection() {
        BluetoothGatt current = gatt;
        later(() -> app.onConnectionStateChange(current, 19, BluetoothGatt.STATE_DISCONNECTED));
        disconnected();
    }

    /** A connection ended: the device advertises again if the connection stopped it. */
    void disconnected() {
        if (advertisingPaused) {
            advertisingPaused = false;
            advertise();
        }
    }

    public void close() {
        binder.shutdownNow();
    }

    void later(Runnable callback) {
        binder.schedule(callback, AIR_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs the main looper (where BleHandler connects) until the condition holds or the time is
     * up; returns the condition.
     */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /** The callback the shadow GATT calls: records what the device received, answers later. */
    class Binder extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            later(() -> app.onConnectionStateChange(g, status, newState));
            if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                disconnected();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            later(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            later(() -> app.onCharacteristicRead(g, c, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            String uuid = c.getUuid().toString();
            byte[] value = Arrays.copyOf(c.getValue(), c.getValue().length);
            writes.add(new Write(uuid, value));
            later(() -> app.onCharacteristicWrite(g, c, status));
            if (description.answer != null) {
                later(() -> description.answer.onWrite(BlePeripheral.this, uuid, value));
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            String uuid = d.getCharacteristic().getUuid().toString();
            boolean on = !Arrays.equals(d.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            synchronized (notifying) {
                if (on) {
                    notifying.add(uuid);
                } else {
                    notifying.remove(uuid);
                }
            }
            later(() -> app.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            later(() -> app.onMtuChanged(g, mtu, status));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            // The rssi the shadow passes is ignored, so a read always gives the description's
            // fixed rssi. On a phone it gives the signal strength it measured.
            later(() -> app.onReadRemoteRssi(g, description.rssi, status));
        }
    }
}
