package app.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;

import app.event.BaseEvent;
import app.event.BleEvent;
import app.event.BleUploadEvent;
import app.event.EventBus;
import app.event.UploadEvents;
import app.print.support.DeviceManagerState;
import app.print.support.ThreadManager;

import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;

import device.base.DeviceWorker;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BlePeripheral;

@RunWith(RobolectricTestRunner.class)
public class BleHandlerTest {
    static final String FFB0 = "0000FFB0-0000-1000-8000-00805F9B34FB";
    static final String FFB1 = "0000FFB1-0000-1000-8000-00805F9B34FB";
    static final String FFB2 = "0000FFB2-0000-1000-8000-00805F9B34FB";
    static final String MAC = "C8:47:8C:12:34:56";

    /**
     * A connectable body-fat scale, model 8: header AC, type byte 0x28 (category 2, model 8), its
     * MAC, and a flag word with eight electrodes (bit 24), algorithm 1 (bits 25-27) and protocol 1
     * (bit 31).
     */
    static BlePeripheral.Description scale() {
        return new BlePeripheral.Description("ICScale", MAC)
                .manufacturerData(0xAC, 0x28, 0x56, 0x34, 0x12, 0x8C, 0x47, 0xC8, 0x83, 0x00, 0x00, 0x00)
                .advertise(FFB0)
                .characteristic(FFB0, FFB1, BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)
                .characteristic(FFB0, FFB2, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    }

    final List<BaseEvent> events = new CopyOnWriteArrayList<>();
    final EventBus.EventListener recorder = events::add;
    BlePeripheral peripheral;

    @Before
    public void setUp() {
        BlePeripheral.setBluetoothOn(true);
        DeviceManagerState.getInstance().setContext(RuntimeEnvironment.getApplication());
        DeviceManagerState.getInstance().setNames(Arrays.asList(FFB0));
        EventBus.register(BleUploadEvent.class, recorder);
        EventBus.register(UploadEvents.class, recorder);
    }

    @After
    public void tearDown() {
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

    BleUploadEvent upload(BleUploadEvent.BleUploadEventType type) {
        for (BaseEvent e : events) {
            if (e instanceof BleUploadEvent && ((BleUploadEvent) e).type == type) {
                return (BleUploadEvent) e;
            }
        }
        return null;
    }

    UploadEvents workerUpload(UploadEvents.UploadEventType type) {
        for (BaseEvent e : events) {
            if (e instanceof UploadEvents && ((UploadEvents) e).type == type) {
                return (UploadEvents) e;
            }
        }
        return null;
    }

    /** The scale advertises and BleHandler, scanning, reports it. */
    BleConnection scan(BlePeripheral.Description description) {
        peripheral = new BlePeripheral(description);
        peripheral.advertise();
        BleHandler.getInstance();
        EventBus.post(BleEvent.create(BleEvent.BleEventType.ICBlePublishEventTypeStartScan, null, new ScanParams()));
        assertTrue(BlePeripheral.waitFor(
                () -> upload(BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeScanDevice) != null, 2000));
        return (BleConnection) upload(BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeScanDevice).data;
    }

    ProbeWorker startWorker(BleConnection found) {
        ICDevice device = new ICDevice();
        device.macAddr = MAC;
        ProbeWorker worker = new ProbeWorker();
        worker.init(found.identifier, device, found, new ICUserInfo(), null, 0);
        return worker;
    }

    @Test
    public void scanReportsTheAdvertisedDeviceAsWorkerManagerReadsIt() {
        BleConnection found = scan(scale());

        BleUploadEvent event = upload(BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeScanDevice);
        assertNotNull(found.identifier);
        assertEquals(event.identifier, found.identifier);
        assertEquals("ICScale", found.name);
        assertEquals(MAC, found.macAddress);
        assertTrue(found.services.contains(FFB0.toLowerCase()));
        assertArrayEquals(peripheral.description.manufacturerData, found.manufacturerData);
        assertEquals(ICConstant.ICDeviceType.ICDeviceTypeFatScale, found.deviceType);
        assertEquals(ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect, found.communicationType);
        assertEquals(0, found.subType);
        assertEquals(8, found.deviceSubType);
        assertEquals(8, found.electrode);
        assertTrue(found.functions.contains(ICConstant.ICDeviceFunction.ICDeviceFunctionEightElectrode));
        assertEquals(2, found.algorithmType);
        assertEquals(1, found.protocolVer);
        assertEquals(Integer.valueOf(-60), found.rssi);
    }

    @Test
    public void workerConnectsDiscoversEnablesNotifyWritesReceivesAndEndsOnDisconnect() {
        ProbeWorker worker = startWorker(scan(scale()));

        assertTrue(BlePeripheral.waitFor(() -> worker.mtuChanged, 3000));
        assertEquals(1, peripheral.writes.size());
        assertEquals(FFB1.toLowerCase(), peripheral.writes.get(0).characteristicUuid);
        assertArrayEquals(ProbeWorker.COMMAND, peripheral.writes.get(0).value);
        // the hooks get the service of the characteristic, which workers compare with their own
        assertEquals(FFB0.toLowerCase(), worker.notifyService.toLowerCase());
        assertEquals(FFB0.toLowerCase(), worker.writeService.toLowerCase());
        assertEquals(182, worker.mtu);

        byte[] frame = {0x10, 0x20, 0x30};
        assertTrue(peripheral.notify(FFB2, frame));
        assertTrue(BlePeripheral.waitFor(() -> worker.received != null, 2000));
        assertArrayEquals(frame, worker.received);
        assertEquals(FFB0.toLowerCase(), worker.receivedService.toLowerCase());
        assertEquals(FFB2.toLowerCase(), worker.receivedCharacteristic.uuid.toLowerCase());

        worker.disconnect();
        assertTrue(BlePeripheral.waitFor(
                () -> workerUpload(UploadEvents.UploadEventType.ICWUploadEventTypeWorkerOver) != null, 2000));
        assertSame(worker, workerUpload(UploadEvents.UploadEventType.ICWUploadEventTypeWorkerOver).data);
        assertNull(worker.connectError);
    }

    @Test
    public void connectToAnUnreachableDeviceTimesOutAndEndsTheWorker() {
        ProbeWorker worker = startWorker(scan(scale().unreachable()));

        assertTrue(BlePeripheral.waitFor(
                () -> workerUpload(UploadEvents.UploadEventType.ICWUploadEventTypeWorkerOver) != null, 10000));
        assertEquals(ErrorCode.BLE_ERROR_CONNECT_TIMEOUT.name(), worker.connectError.getMessage());
        assertTrue(peripheral.writes.isEmpty());
    }

    @Test
    public void bluetoothSwitchedOffIsReportedAndScansAreIgnored() {
        peripheral = new BlePeripheral(scale());
        peripheral.advertise();
        BleHandler.getInstance();

        BlePeripheral.setBluetoothOn(false);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertTrue(BlePeripheral.waitFor(() -> BleHandler.instance.bleState
                == ICConstant.ICBleState.ICBleStatePoweredOff, 2000));
        BleStateInfo reported = (BleStateInfo) events.stream()
                .filter(e -> e instanceof BleUploadEvent
                        && ((BleUploadEvent) e).type == BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeStateChanged)
                .reduce((first, last) -> last).map(e -> ((BleUploadEvent) e).data).orElse(null);
        assertEquals(ICConstant.ICBleState.ICBleStatePoweredOff, reported.state);

        EventBus.post(BleEvent.create(BleEvent.BleEventType.ICBlePublishEventTypeStartScan, null, new ScanParams()));
        BlePeripheral.waitFor(() -> false, 300);
        assertNull(upload(BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeScanDevice));
    }

    @Test
    public void aScannedDeviceIsFoundAgainFromTheStoredCacheUnderTheSameIdentifier() {
        BleConnection found = scan(scale());
        BleHandler.instance.release();
        events.clear();

        BleHandler.getInstance();
        DeviceEvent search = new DeviceEvent();
        search.identifier = MAC;
        EventBus.post(BleEvent.create(BleEvent.BleEventType.ICBlePublishEventTypeSearch, null, search));

        BleUploadEvent event = upload(BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeSearch);
        assertEquals(found.identifier, event.identifier);
        BleConnection cached = (BleConnection) event.data;
        assertEquals(8, cached.deviceSubType);
        assertEquals(ICConstant.ICDeviceType.ICDeviceTypeFatScale, cached.deviceType);
        assertTrue(cached.services.contains(FFB0.toLowerCase()));
    }

    /** Drives a connection the way the device workers do, one hook after the other. */
    public static class ProbeWorker extends DeviceWorker {
        static final byte[] COMMAND = {0x01, 0x02};
        volatile String notifyService;
        volatile String writeService;
        volatile boolean mtuChanged;
        volatile byte[] received;
        volatile String receivedService;
        volatile BleCharacteristic receivedCharacteristic;
        volatile Exception connectError;

        @Override
        public void onReady() {
            connect();
        }

        @Override
        public void onConnectChanged(ICConstant.ICDeviceConnectState state, Exception error) {
            if (state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
                discoverServices();
            } else {
                connectError = error;
                finishWork();
            }
        }

        @Override
        public void onServicesDiscovered(List<String> serviceUUIDs, Exception error) {
            discoverCharacteristics(FFB0);
        }

        @Override
        public void onCharacteristicsDiscovered(String serviceUUID, List<BleCharacteristic> characteristics,
                Exception error) {
            setNotify(true, FFB0, FFB2);
        }

        @Override
        public void onNotifyChanged(String serviceUuid, BleCharacteristic characteristic, Exception error) {
            notifyService = serviceUuid;
            writeValue(COMMAND, FFB0, FFB1, BleConstants.WriteType.ICBlePWriteDataTypeWriteWithResponse);
        }

        @Override
        public void onDataWritten(String serviceUuid, BleCharacteristic characteristic, Exception error) {
            writeService = serviceUuid;
            requestMtu(185);
        }

        @Override
        public void onMtuChanged(Integer value, Exception error) {
            mtuChanged = true;
        }

        @Override
        public void onDataRead(byte[] data, String serviceUuid, BleCharacteristic characteristic, Exception error) {
            received = data;
            receivedService = serviceUuid;
            receivedCharacteristic = characteristic;
        }
    }
}
