/*
 * Tests BleHandler against a simulated peripheral, using WorkerHarness fields and helpers such as
 * peripheral, events, scan and uploads. The tests cover decoding an advertisement into a
 * BleConnection, a full connection driven by ProbeWorker through to a notification and a
 * disconnect, and a connect timeout. They also cover Bluetooth switched off and finding a device
 * again from the stored cache. Asynchronous steps are awaited with BlePeripheral.waitFor and a
 * time limit.
 */
package app.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import app.event.BleEvent;
import app.event.BleUploadEvent;
import app.event.EventBus;
import app.event.UploadEvents;
import app.print.support.DeviceManagerState;

import cn.galvilio.icdevicemanager.ICDeviceManager;
import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;

import device.WorkerHarness;
import device.base.DeviceWorker;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.BlePeripheral;

public class BleHandlerTest extends WorkerHarness {

    /** BleHandler alone: the probe below is no worker WorkerManager would start. */
    @Override
    protected void startSdk() {
        // The context and service names are set before getInstance creates the handler. No
        // WorkerManager is made, so workers start only through probe below.
        DeviceManagerState.getInstance().setContext(RuntimeEnvironment.getApplication());
        DeviceManagerState.getInstance().setNames(ICDeviceManager.SERVICES);
        BleHandler.getInstance();
    }

    /** Starts the probe with the scanned device, as WorkerManager starts a worker. */
    ProbeWorker probe(BleConnection found) {
        ProbeWorker probe = new ProbeWorker();
        // The worker and device are stored in the harness fields so the harness and the assertions
        // can reach them.
        worker = probe;
        device = new ICDevice();
        device.macAddr = found.macAddress;
        probe.init(found.identifier, device, found, new ICUserInfo(), new ArrayList<>(), 0);
        return probe;
    }

    /**
     * A connectable body-fat scale, model 8: header AC, type byte 0x28 (category 2, model 8), its
     * MAC, and a flag word with eight electrodes (bit 24), algorithm 1 (bits 25-27) and protocol 1
     * (bit 31).
     */
    static BlePeripheral.Description scale() {
        return new BlePeripheral.Description("ICScale", MAC)
                .manufacturerData(0xAC, 0x28, 0x56, 0x34, 0x12, 0x8C, 0x47, 0xC8, 0x83, 0x00, 0x00, 0x00)
                .advertise(FFB0)
                .characteristic(FFB0, FFB1, WRITE | WRITE_NO_RESPONSE)
                .characteristic(FFB0, FFB2, NOTIFY);
    }

    @Test
    public void scanReportsTheAdvertisedDeviceAsWorkerManagerReadsIt() {
        BleConnection found = scan(scale());

        BleUploadEvent event = bleUpload(BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeScanDevice);
        assertNotNull(found.identifier);
        assertEquals(event.identifier, found.identifier);
        assertEquals("ICScale", found.name);
        assertEquals(MAC, found.macAddress);
        // Service UUIDs are stored in lower case, so FFB0 is lowercased for the comparison.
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
        ProbeWorker worker = probe(scan(scale()));

        // mtuChanged is set in the last step of ProbeWorker's chain. Once it is true, notify, the
        // write and the MTU request have all finished, and exactly one write reached the
        // peripheral.
        assertTrue(BlePeripheral.waitFor(() -> worker.mtuChanged, 3000));
        assertEquals(1, peripheral.writes.size());
        assertEquals(FFB1.toLowerCase(), peripheral.writes.get(0).characteristicUuid);
        assertArrayEquals(ProbeWorker.COMMAND, peripheral.writes.get(0).value);
        // the hooks get the service of the characteristic, which workers compare with their own
        assertEquals(FFB0.toLowerCase(), worker.notifyService.toLowerCase());
        assertEquals(FFB0.toLowerCase(), worker.writeService.toLowerCase());
        assertEquals(182, worker.mtu);

        byte[] frame = {0x10, 0x20, 0x30};
        // The notification is sent only after the chain finished, so notify is already enabled on
        // FFB2.
        assertTrue(peripheral.notify(FFB2, frame));
        assertTrue(BlePeripheral.waitFor(() -> worker.received != null, 2000));
        assertArrayEquals(frame, worker.received);
        assertEquals(FFB0.toLowerCase(), worker.receivedService.toLowerCase());
        assertEquals(FFB2.toLowerCase(), worker.receivedCharacteristic.uuid.toLowerCase());

        // The probe finishes work on any state other than connected, so this disconnect ends the
        // worker instead of reconnecting, as the WorkerOver upload shows.
        worker.disconnect();
        assertTrue(BlePeripheral.waitFor(
                () -> !uploads(UploadEvents.UploadEventType.ICWUploadEventTypeWorkerOver).isEmpty(), 2000));
        assertSame(worker, uploads(UploadEvents.UploadEventType.ICWUploadEventTypeWorkerOver).get(0));
        // A requested disconnect reaches onConnectChanged without an error, unlike the timeout
        // below.
        assertNull(worker.connectError);
    }

    @Test
    public void connectToAnUnreachableDeviceTimesOutAndEndsTheWorker() {
        ProbeWorker worker = probe(scan(scale().unreachable()));

        assertTrue(BlePeripheral.waitFor(
                () -> !uploads(UploadEvents.UploadEventType.ICWUploadEventTypeWorkerOver).isEmpty(), 10000));
        // The timeout reaches onConnectChanged as an exception whose message is the ErrorCode
        // name.
        assertEquals(ErrorCode.BLE_ERROR_CONNECT_TIMEOUT.name(), worker.connectError.getMessage());
        // Nothing was written, because the probe writes only after notify is enabled on a
        // connected device.
        assertTrue(peripheral.writes.isEmpty());
    }

    @Test
    public void bluetoothSwitchedOffIsReportedAndScansAreIgnored() {
        peripheral = new BlePeripheral(scale());
        // The peripheral advertises before Bluetooth is switched off, so a scan that ignored the
        // off state would find it.
        peripheral.advertise();
        BleHandler.getInstance();

        BlePeripheral.setBluetoothOn(false);
        // The simulated adapter is switched off and the state-change broadcast is sent by hand,
        // the way the system would send it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertTrue(BlePeripheral.waitFor(() -> BleHandler.instance.bleState
                == ICConstant.ICBleState.ICBleStatePoweredOff, 2000));
        // Several StateChanged events may be in the list; reduce keeps the last one, which must be
        // PoweredOff.
        BleStateInfo reported = (BleStateInfo) events.stream()
                .filter(e -> e instanceof BleUploadEvent
                        && ((BleUploadEvent) e).type == BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeStateChanged)
                .reduce((first, last) -> last).map(e -> ((BleUploadEvent) e).data).orElse(null);
        assertEquals(ICConstant.ICBleState.ICBleStatePoweredOff, reported.state);

        EventBus.post(BleEvent.create(BleEvent.BleEventType.ICBlePublishEventTypeStartScan, null, new ScanParams()));
        // A condition that is never true makes waitFor just wait 300 ms, leaving time for any scan
        // result to be uploaded.
        BlePeripheral.waitFor(() -> false, 300);
        assertNull(bleUpload(BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeScanDevice));
    }

    @Test
    public void aScannedDeviceIsFoundAgainFromTheStoredCacheUnderTheSameIdentifier() {
        BleConnection found = scan(scale());
        // Releasing the handler and clearing events means the search answer below can only come
        // from a new instance.
        BleHandler.instance.release();
        events.clear();

        BleHandler.getInstance();
        DeviceEvent search = new DeviceEvent();
        // The search is made by MAC, yet the answer carries the scan's identifier, and the cached
        // connection keeps the decoded type, subtype and services.
        search.identifier = MAC;
        EventBus.post(BleEvent.create(BleEvent.BleEventType.ICBlePublishEventTypeSearch, null, search));

        BleUploadEvent event = bleUpload(BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeSearch);
        assertEquals(found.identifier, event.identifier);
        BleConnection cached = (BleConnection) event.data;
        assertEquals(8, cached.deviceSubType);
        assertEquals(ICConstant.ICDeviceType.ICDeviceTypeFatScale, cached.deviceType);
        assertTrue(cached.services.contains(FFB0.toLowerCase()));
    }

    /** Drives a connection the way the device workers do, one hook after the other. */
    public static class ProbeWorker extends DeviceWorker {
        /**
         * These bytes are written to FFB1 once notify is enabled, and the test compares the
         * peripheral's only write with them.
         */
        static final byte[] COMMAND = {0x01, 0x02};
        /**
         * The fields are volatile so values set by the hooks are visible to the test thread
         * polling them through waitFor.
         */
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
            // Any other state, whether a timeout or a requested disconnect, records the error and
            // ends the worker, so the probe never reconnects.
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
            // The write starts only from this hook, so it always follows enabling notify on FFB2.
            writeValue(COMMAND, FFB0, FFB1, BleConstants.WriteType.ICBlePWriteDataTypeWriteWithResponse);
        }

        @Override
        public void onDataWritten(String serviceUuid, BleCharacteristic characteristic, Exception error) {
            writeService = serviceUuid;
            // The MTU request comes after the write's answer, so onMtuChanged marks the end of the
            // chain.
            requestMtu(185);
        }

        @Override
        public void onMtuChanged(Integer value, Exception error) {
            mtuChanged = true;
        }

        @Override
        public void onDataRead(byte[] data, String serviceUuid, BleCharacteristic characteristic, Exception error) {
            // Only the latest notification is kept; a later frame overwrites all three fields.
            received = data;
            receivedService = serviceUuid;
            receivedCharacteristic = characteristic;
        }
    }
}
