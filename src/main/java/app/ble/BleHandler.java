/*
 * Drives Android Bluetooth LE for the device SDK through one shared handler. Requests arrive as
 * BleEvent and GeneralPublishEvent messages on EventBus, and results and errors go back out as
 * BleUploadEvent messages. Scan callbacks hand each advertisement to the work thread, which
 * classifies it into device type, communication type and subtypes, keeps it in deviceCache under a
 * generated identifier and persists it through SettingsStore. Connect, discovery, read, write,
 * notify, RSSI and MTU requests look that identifier up and act on its BluetoothGatt, and the
 * shared gattCallback reports the outcomes after mapping the device back to its identifier by MAC.
 * getInstance() must have run init() before any other call, scanning is reference-counted across
 * callers, each identifier has at most one timeout timer, and release() tears the handler down so
 * the next getInstance() builds a new one.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.model.other.ICDeviceMangerMIDeviceMap;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.event.BaseEvent;
import app.event.BleEvent;
import app.event.BleUploadEvent;
import app.event.EventBus;
import app.event.GeneralPublishEvent;

import app.print.support.AdvDataParser;
import app.print.support.CommonUtils;
import app.print.support.DeviceManagerState;
import app.print.support.IcLog;
import app.print.support.RepeatTimer;
import app.print.support.SettingsStore;
import app.print.support.StreamBuffer;
import app.print.support.ThreadManager;

public class BleHandler implements EventBus.EventListener {
    /**
     * The single handler built by getInstance(). release() sets it back to null, so the next
     * getInstance() constructs and initialises a fresh handler instead of reusing this one.
     */
    public static BleHandler instance;
    /**
     * Lock for getInstance(). Because it is static and final, every caller synchronises on the
     * same boxed value.
     */
    public static final Integer SYNC_LOCK = 1;
    /**
     * Values of scanPhase. onScanIntervalTimeout() starts a scan when the phase is idle and stops
     * it when the phase is active, and flips the phase each time.
     */
    public static final Integer SCAN_PHASE_IDLE = 0;
    public static final Integer SCAN_PHASE_ACTIVE = 1;
    /**
     * Delay for every timer made by startTimeoutTimer(), not only for connect. Connect,
     * disconnect, service discovery, characteristic discovery, notify setup and the too-fast
     * connect retry all share this 7000 ms limit.
     */
    public static final Integer CONNECT_TIMEOUT_MS = 7000;
    public static final Integer SCAN_TIMEOUT_MS = 15000;
    /**
     * Created lazily in advertiseNextBroadcast() on Lollipop and later. release() stops it and
     * drops the reference.
     */
    public BluetoothLeAdvertiser advertiser;
    /**
     * Set to true when startAdvertising is called and back to false when stopAdvertising is
     * called. advertiseNextBroadcast() uses it to stop the running advertisement before it starts
     * the next one.
     */
    public boolean advertising;
    /**
     * Replaced by a new instance on every start in advertiseNextBroadcast(). stopAdvertising must
     * get the instance the current advertisement was started with, so every stop happens before
     * this field is reassigned.
     */
    public AdvertiseCallback advertiseCallback;
    /**
     * Maps a device's Bluetooth address, not its SDK identifier, to the waiter of a notify or
     * indicate descriptor write that is still in flight. setNotify() adds entries.
     * notifyIndicateResult, disconnect(), onConnectionStateChange and a later setNotify for the
     * same address remove them. onDescriptorWrite only calls cancel() on the entry.
     */
    public HashMap<String, IndicateWaiter> indicateMap;
    /**
     * Identifiers for which connect() was called, each stored with the value 1. An entry goes away
     * on a GATT_SUCCESS disconnected callback, on clearCache(identifier), on an adapter state
     * change or in release(). clearCache(null) keeps only the cached devices listed here.
     */
    public HashMap<String, Integer> connectStateMap;
    /**
     * Maps a MAC address to the number of its advertisements dropped so far.
     * clearCache(identifier) arms the filter at 0, and handleScanResult keeps dropping until the
     * count reaches otaMaxCount.
     */
    public HashMap<String, Integer> otaFilterCount;
    /**
     * The last adapter state reported. handlePublishEvent ignores every request, stop requests
     * included, unless this is PoweredOn.
     */
    public ICConstant.ICBleState bleState;
    /**
     * True while an LE scan is running. startScan() uses it to stop the old scan before it starts
     * one with a new filter set.
     */
    public boolean scanning;
    /**
     * Number of startScan() calls not yet matched by a stopScan() call. The LE scan is really
     * stopped only when this count drops to 0, and both methods clamp it back to 0 if it went
     * negative.
     */
    public Integer scanRefCount;
    /**
     * Number of outstanding scan requests that gave no UUIDs. While it is above 0, getScanUuids()
     * returns null, which turns UUID filtering off for every caller.
     */
    public Integer scanUuidRefCount;
    /**
     * UUID lists of the outstanding filtered scan requests, one list per startScan() call.
     * getScanUuids() merges them, and stopScan() removes one list per call.
     */
    public ArrayList<List<String>> scanUuidGroups;
    /**
     * Holds at most one pending timeout per identifier. startTimeoutTimer() cancels any timer
     * already there, and a timer that fires removes itself before it calls its listener.
     */
    public HashMap<String, RepeatTimer> timeoutTimers;
    /**
     * Every known device, keyed by the generated identifier the SDK hands out. addOrFindDevice()
     * and loadDeviceCache() fill it, and saveDeviceCache() writes it back to SettingsStore.
     */
    public HashMap<String, BleDevice> deviceCache;
    /**
     * MAC addresses requested through startSearch() that were not in the cache yet. A scan result
     * with a matching MAC removes its entry and posts the Search event.
     */
    public ArrayList<String> pendingSearch;
    public BluetoothManager bluetoothManager;
    public BluetoothAdapter bluetoothAdapter;
    public BluetoothLeScanner leScanner;
    public BluetoothAdapter.LeScanCallback leScanCallback;
    public ScanCallback scanCallback;
    public BluetoothGattCallback gattCallback;
    /**
     * Receiver for adapter STATE_CHANGED broadcasts, registered in registerReceivers() on the SDK
     * context and unregistered in release().
     */
    public StateReceiver stateReceiver;
    /**
     * Packet decoder used by handleScanResult. It receives manufacturer data whose first byte is
     * -68 when the advertisement lists no services, and a perfect decoded packet marks the device
     * as a bm15 broadcast scale.
     */
    public ICBleProtocol beaconProtocol;
    /**
     * 3000 ms timer that alternately starts and stops a scan through onScanIntervalTimeout().
     * startScan() arms it only when the SDK level is below N.
     */
    public RepeatTimer scanIntervalTimer;
    /**
     * Advertisements waiting to be sent. It holds at most one item, because addBroadcast() clears
     * the list before it adds one.
     */
    public List<BroadcastItem> broadcastQueue;
    /**
     * 50 ms timer that calls advertiseNextBroadcast() on each tick. That method stops the timer
     * and clears this field once the queue is empty.
     */
    public RepeatTimer broadcastTimer;
    public final String TAG = "BleHanlder";
    /**
     * SettingsStore key for the persisted device list. The version key below sits beside it, and
     * loadDeviceCache() ignores the stored list unless the stored version equals cacheVersion.
     * Raising cacheVersion therefore makes older lists invisible until saveDeviceCache()
     * overwrites them.
     */
    public String cacheKey = "ICBLE";
    public String cacheVersionKey = "ICBLE_VER";
    public Integer cacheVersion = 16;
    /**
     * Number of advertisements handleScanResult drops per MAC after clearCache(identifier) armed
     * the filter.
     */
    public Integer otaMaxCount = 3;
    public int scanPhase;
    /**
     * Wall-clock milliseconds of the last scan start or stop. onScanIntervalTimeout() skips its
     * toggle when less than 3000 ms have passed since then.
     */
    public long lastScanTime = 0L;

    /**
     * Only sets the scan phase. Every map and list is created in init(), so an instance cannot be
     * used until getInstance() has run init() on it.
     */
    public BleHandler() {
        this.scanPhase = SCAN_PHASE_IDLE.intValue();
    }

    /**
     * Runs on the work thread once the descriptor wait ends, and only while its waiter is still
     * the one in indicateMap: a disconnect that removed the key or a newer setNotify that replaced
     * it suppresses the result.
     */
    private void notifyIndicateResult(String indicateKey, String identifier, BleNotifyResult result, boolean enable,
            boolean success, BleDevice bleDevice) {
        if (this.indicateMap.containsKey(indicateKey)) {
            // The dedicated thread that setNotify() started for this address is no longer needed
            // once the result is known, so it is stopped under the same name.
            ThreadManager.getInstance().stopThread("ICIndicateMapHandler-" + indicateKey);
            this.indicateMap.remove(indicateKey);
            // Also cancels the setNotify timeout for this identifier, so that timer does not fire
            // after the result below.
            cancelTimer(identifier);
            result.enabled = enable;
            BleUploadEvent uploadEvent;
            if (success) {
                IcLog.info(bleDevice.macAddress, "set notify success");
                uploadEvent = BleUploadEvent.create(BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeSetNotify,
                        identifier, result, null);
            } else {
                IcLog.warn(bleDevice.macAddress, "set notify error");
                // The same fixed GATT error code is used when setNotify() fails without any
                // descriptor to write.
                Exception exception = ErrorFactory.gattException(-15663104, "GATT Exception:-15663104");
                uploadEvent = BleUploadEvent.create(BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeSetNotify,
                        identifier, null, exception);
            }
            EventBus.post(uploadEvent);
        }
    }

    /**
     * Reached through callPostSetNotify(). It builds the SetNotify result from the characteristic,
     * calls prepare() on the waiter, and then queues the upload on the work thread. The queued
     * task compares with == rather than containsKey, so a waiter stored later under the same
     * address never receives this result.
     */
    private void postNotifyIndicateResult(String characteristicUuid, BluetoothGattCharacteristic characteristic,
            String serviceUuid, boolean enable, IndicateWaiter indicateWaiter, String indicateKey, String identifier,
            boolean success, BleDevice bleDevice) {
        BleNotifyResult result = new BleNotifyResult();
        BleCharacteristic bleCharacteristic = new BleCharacteristic();
        result.characteristic = bleCharacteristic;
        bleCharacteristic.uuid = characteristicUuid;
        bleCharacteristic.properties = convertProperties(characteristic.getProperties());
        result.serviceUuid = serviceUuid;
        result.enabled = enable;
        indicateWaiter.prepare();
        ThreadManager.getInstance().postToWork(() -> {
            if (this.indicateMap.get(indicateKey) == indicateWaiter) {
                notifyIndicateResult(indicateKey, identifier, result, enable, success, bleDevice);
            }
        });
    }

    /**
     * Lazy singleton. The instance is created and init() is run inside the lock, so a second
     * caller of getInstance() blocks until init() has finished.
     */
    public static BleHandler getInstance() {
        synchronized (SYNC_LOCK) {
            if (instance == null) {
                (instance = new BleHandler()).init();
            }
        }
        return instance;
    }

    /**
     * Tears the handler down in this order: event bus, adapter receiver, scan, broadcast timer,
     * scan-interval timer, advertiser and timeout timers. It then clears the maps and nulls the
     * manager and the adapter. Work tasks and GATT callbacks queued earlier check bluetoothAdapter
     * for null and return, so they stop touching the released handler.
     */
    public void release() {
        EventBus.unregister(this);
        if (this.stateReceiver != null) {
            // Unregistering needs the context the receiver was registered on. Without that context
            // the receiver is only dropped from this object and the error is logged.
            if (DeviceManagerState.getInstance().getContext() != null) {
                DeviceManagerState.getInstance().getContext().unregisterReceiver(this.stateReceiver);
            } else {
                IcLog.error(TAG, "context is null, receiver can not unregister!!!!");
                Log.e("ICDeviceManagerSDK", "context is null, receiver can not unregister!!!!");
            }
            this.stateReceiver = null;
        }
        // Stop errors are swallowed, for example a null scanner when Bluetooth never came up, so
        // the rest of the teardown still runs.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this.leScanner.stopScan(this.scanCallback);
            } else {
                this.bluetoothAdapter.stopLeScan(this.leScanCallback);
            }
        } catch (Exception e) {
        }
        RepeatTimer repeatTimer = this.broadcastTimer;
        if (repeatTimer != null) {
            repeatTimer.stop();
            this.broadcastTimer = null;
        }
        RepeatTimer timer = this.scanIntervalTimer;
        if (timer != null) {
            timer.stop();
            this.scanIntervalTimer = null;
        }
        BluetoothLeAdvertiser leAdvertiser = this.advertiser;
        if (leAdvertiser != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                leAdvertiser.stopAdvertising(this.advertiseCallback);
            }
            this.advertiser = null;
        }
        // This loop only stops the timers; the map itself is cleared below.
        for (Map.Entry<String, RepeatTimer> entry : this.timeoutTimers.entrySet()) {
            if (entry.getValue() != null) {
                entry.getValue().stop();
            }
        }
        this.connectStateMap.clear();
        this.timeoutTimers.clear();
        this.bluetoothManager = null;
        this.bluetoothAdapter = null;
        // After this line, getInstance() builds a new handler. This object keeps its cached
        // devices but has no adapter.
        instance = null;
    }

    /**
     * Stops and forgets the identifier's pending timeout; it does nothing when no timer exists.
     * Success paths call it so the timeout listener cannot post a failure after the success.
     */
    public final void cancelTimer(String identifier) {
        RepeatTimer repeatTimer = this.timeoutTimers.get(identifier);
        if (repeatTimer != null) {
            repeatTimer.stop();
            this.timeoutTimers.remove(identifier);
        }
    }

    /**
     * Asks the GATT to disconnect. The final ConnectChanged event normally comes from
     * onConnectionStateChange, which also cancels the timeout started here. An unknown identifier
     * is answered at once with BLE_ERROR_CONNECT_IDENTIFIER_NIL.
     */
    public final void disconnect(final String identifier) {
        final BleDevice bleDevice = getConnectedDevice(identifier);
        if (bleDevice != null) {
            // If no disconnected callback cancels this timer within 7000 ms, a ConnectChanged
            // event carrying BLE_ERROR_DISCONNECT_TIMEOUT is posted.
            startTimeoutTimer(identifier, new RepeatTimer.TickListener() {
                @Override
                public void onTick() {
                    IcLog.warn(bleDevice.macAddress, "disconnect timeout");
                    Exception exception = ErrorFactory.exception(ErrorCode.BLE_ERROR_DISCONNECT_TIMEOUT);
                    EventBus.post(BleUploadEvent.create(
                            BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeConnectChanged, identifier, null,
                            exception));
                }
            });
            // A cached device that never got a gatt is reported with BLE_ERROR_NO_CONNECT, using a
            // DiscoverService upload event.
            if (bleDevice.gatt == null) {
                IcLog.warn(bleDevice.macAddress, "gatt is null");
                EventBus.post(BleUploadEvent.create(
                        BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeDiscoverService, identifier, null,
                        ErrorFactory.exception(ErrorCode.BLE_ERROR_NO_CONNECT)));
                return;
            }
            IcLog.info(bleDevice.macAddress, "disconnect...");
            BluetoothGatt bluetoothGatt = bleDevice.gatt;
            ICConstant.ICDeviceConnectState connectState = bleDevice.connectState;
            try {
                // Any notify setup still waiting for its descriptor write on this address is
                // removed and cancelled, so notifyIndicateResult will not report it after the link
                // is gone. Exceptions from the address lookup are only printed.
                String address = bluetoothGatt.getDevice().getAddress();
                if (this.indicateMap.containsKey(address)) {
                    IndicateWaiter indicateWaiter = this.indicateMap.get(address);
                    this.indicateMap.remove(address);
                    indicateWaiter.cancel();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // 30 ms pause on the calling thread before the GATT call; the same sleep precedes
                // several other GATT operations in this class.
                Thread.sleep(30L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            bluetoothGatt.disconnect();
            // A device not marked Connected gets its Disconnected report here, without waiting for
            // a callback. connectState was read before disconnect(), so the check uses the state
            // at the time of the request.
            if (connectState != ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
                BleConnectionState bleConnectionState = new BleConnectionState();
                bleConnectionState.state = ICConstant.ICDeviceConnectState.ICDeviceConnectStateDisconnected;
                EventBus.post(BleUploadEvent.create(
                        BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeConnectChanged, identifier,
                        bleConnectionState, null));
            }
            return;
        }
        IcLog.warn(TAG, " disconnect %s not found", identifier);
        EventBus.post(BleUploadEvent.create(BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeConnectChanged,
                identifier, null, ErrorFactory.exception(ErrorCode.BLE_ERROR_CONNECT_IDENTIFIER_NIL)));
    }

    /**
     * Answers from the service table the gatt already holds, with no further radio request. The
     * result is therefore posted synchronously, and the timeout started here is cancelled before
     * posting. discoverServices() has to finish first; otherwise getService returns null and
     * BLE_ERROR_NOT_FOUND_SERVICE is posted.
     */
    public final void discoverCharacteristics(final String identifier, String serviceUuid) {
        final BleDevice bleDevice = getConnectedDevice(identifier);
        if (bleDevice != null) {
            final BleDiscoveryResult discoveryResult = new BleDiscoveryResult();
            discoveryResult.serviceUuid = serviceUuid;
            // Posts the partly filled result with BLE_ERROR_DISCOVER_CHARACTERISTIC_TIMEOUT if the
            // timer is not cancelled within 7000 ms.
            startTimeoutTimer(identifier, new RepeatTimer.TickListener() {
                @Override
                public void onTick() {
                    IcLog.warn(bleDevice.macAddress, "discover characteristics timeout");
                    Exception exception = ErrorFactory.exception(ErrorCode.BLE_ERROR_DISCOVER_CHARACTERISTIC_TIMEOUT);
                    EventBus.post(BleUploadEvent.create(
                            BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeDiscoverCharacteristic, identifier,
                            discoveryResult, exception));
                }
            });
            try {
                Thread.sleep(30L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // parseUuid throws IllegalArgumentException when serviceUuid is not valid UUID text.
            BluetoothGattService service = bleDevice.gatt.getService(parseUuid(serviceUuid));
            if (service == null) {
                IcLog.warn(bleDevice.macAddress, "gatt is null");
                EventBus.post(BleUploadEvent.create(
                        BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeDiscoverCharacteristic, identifier,
                        discoveryResult, ErrorFactory.exception(ErrorCode.BLE_ERROR_NOT_FOUND_SERVICE)));
                return;
            }
            IcLog.info(bleDevice.macAddress, "discover characteristics");
            List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
            ArrayList<BleCharacteristic> characteristicList = new ArrayList<>();
            StringBuffer stringBuffer = new StringBuffer();
            // Each characteristic becomes a BleCharacteristic holding its UUID string and its
            // properties in SDK form from convertProperties(). The comma-joined UUIDs are used
            // only for the log line.
            for (BluetoothGattCharacteristic characteristic : characteristics) {
                BleCharacteristic bleCharacteristic = new BleCharacteristic();
                bleCharacteristic.uuid = uuidToString(characteristic.getUuid());
                bleCharacteristic.properties = convertProperties(characteristic.getProperties());
                characteristicList.add(bleCharacteristic);
                stringBuffer.append(bleCharacteristic.uuid + ",");
            }
            discoveryResult.characteristics = characteristicList;
            IcLog.info(bleDevice.macAddress, "upload characteristics:%s", stringBuffer.toString());
            // The timer is cancelled before posting so its listener cannot add a timeout error
            // after this success.
            cancelTimer(identifier);
            EventBus.post(BleUploadEvent.create(
                    BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeDiscoverCharacteristic, identifier,
                    discoveryResult, null));
            return;
        }
        IcLog.warn(TAG, "discover characteristics, %s not found", identifier);
        EventBus.post(BleUploadEvent.create(
                BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeDiscoverCharacteristic, identifier, null,
                ErrorFactory.exception(ErrorCode.BLE_ERROR_CONNECT_IDENTIFIER_NIL)));
    }

    /**
     * Starts GATT service discovery. The list itself arrives in onServicesDiscovered, which
     * cancels the timeout started here and posts the DiscoverService event.
     */
    public final void discoverServices(final String identifier) {
        final BleDevice bleDevice = getConnectedDevice(identifier);
        if (bleDevice != null) {
            // Posts BLE_ERROR_DISCOVER_SERVICE_TIMEOUT if onServicesDiscovered has not cancelled
            // the timer within 7000 ms.
            startTimeoutTimer(identifier, new RepeatTimer.TickListener() {
                @Override
                public void onTick() {
                    IcLog.warn(bleDevice.macAddress, "discover services timeout");
                    Exception exception = ErrorFactory.exception(ErrorCode.BLE_ERROR_DISCOVER_SERVICE_TIMEOUT);
                    EventBus.post(BleUploadEvent.create(
                            BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeDiscoverService, identifier, null,
                            exception));
                }
            });
            if (bleDevice.gatt == null) {
                IcLog.warn(bleDevice.macAddress, "gatt is null");
                EventBus.post(BleUploadEvent.create(
                        BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeDiscoverService, identifier, null,
                        ErrorFactory.exception(ErrorCode.BLE_ERROR_NO_CONNECT)));
                return;
            }
            IcLog.info(bleDevice.macAddress, "discover services");
            try {
                // Waits 50 ms, longer than the 30 ms used before other GATT calls, before
                // requesting discovery. If the platform refuses the request and no callback
                // follows, the timeout event is the only report.
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            bleDevice.gatt.discoverServices();
            return;
        }
        IcLog.warn(TAG, "discover services, %s not found", identifier);
        EventBus.post(BleUploadEvent.create(BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeDiscoverService,
                identifier, null, ErrorFactory.exception(ErrorCode.BLE_ERROR_CONNECT_IDENTIFIER_NIL)));
    }

    /**
     * Only BluetoothAdapter.STATE_ON maps to PoweredOn. Every other state, including turning on or
     * off, maps to PoweredOff.
     */
    public final ICConstant.ICBleState toBleState(int state) {
        return state == BluetoothAdapter.STATE_ON ? ICConstant.ICBleState.ICBleStatePoweredOn
                : ICConstant.ICBleState.ICBleStatePoweredOff;
    }

    /**
     * Returns null when the identifier is unknown, the device has no gatt yet, or the service is
     * missing. UUID.fromString throws IllegalArgumentException for malformed UUID text.
     */
    public final BluetoothGattCharacteristic findCharacteristic(String identifier, String serviceUuid,
            String characteristicUuid) {
        BluetoothGattService gattService = getGattService(identifier, serviceUuid);
        if (gattService == null) {
            return null;
        }
        return gattService.getCharacteristic(UUID.fromString(characteristicUuid));
    }

    /**
     * Translates Android's characteristic property bits into the SDK's property flags. It starts
     * from the UnSupport value and ORs in Read, Write, WriteWithoutResponse and Notify; notify and
     * indicate both map to the single Notify flag, and other bits are ignored. Example:
     * PROPERTY_READ | PROPERTY_INDICATE (0x02 | 0x20) yields UnSupport | Read | Notify.
     */
    public final int convertProperties(int properties) {
        int value = CharacteristicProperties.BleCharacteristicProperty.ICBleCharacteristicPropertyUnSupport.getValue();
        if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
            value |= CharacteristicProperties.BleCharacteristicProperty.ICBleCharacteristicPropertyRead.getValue();
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
            value |= CharacteristicProperties.BleCharacteristicProperty.ICBleCharacteristicPropertyWrite.getValue();
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
            value |= CharacteristicProperties.BleCharacteristicProperty.ICBleCharacteristicPropertyWriteWithoutResponse
                    .getValue();
        }
        return (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0
                || (properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0
                ? value | CharacteristicProperties.BleCharacteristicProperty.ICBleCharacteristicPropertyNotify.getValue()
                : value;
    }

    /**
     * Looks the identifier up in deviceCache and refreshes its BluetoothDevice from the adapter,
     * using the MAC as formatted by CommonUtils. It does not check the connection state, so it
     * returns any cached device, connected or not. A null or unknown identifier gives null.
     */
    public final BleDevice getConnectedDevice(String identifier) {
        if (identifier == null) {
            return null;
        }
        BleDevice bleDevice = this.deviceCache.get(identifier);
        if (bleDevice != null) {
            BluetoothDevice remoteDevice = this.bluetoothAdapter.getRemoteDevice(
                    CommonUtils.formatMacAddress(bleDevice.macAddress));
            if (remoteDevice != null) {
                bleDevice.device = remoteDevice;
                return bleDevice;
            }
        }
        return null;
    }

    /**
     * Walks deviceCache in HashMap order and stops at the first entry whose MAC matches by
     * CommonUtils.isSameMacAddress. bleDevice is left null only when the iterator runs out. A
     * match gets a fresh BluetoothDevice from the adapter, as in getConnectedDevice().
     */
    public final BleDevice findDeviceByMac(String macAddress) {
        if (macAddress == null) {
            return null;
        }
        Iterator<String> iterator = this.deviceCache.keySet().iterator();
        BleDevice bleDevice;
        do {
            if (!iterator.hasNext()) {
                bleDevice = null;
                break;
            }
            String key = iterator.next();
            bleDevice = this.deviceCache.get(key);
        } while (!CommonUtils.isSameMacAddress(bleDevice.macAddress, macAddress));
        if (bleDevice == null) {
            return null;
        }
        BluetoothDevice remoteDevice = this.bluetoothAdapter.getRemoteDevice(CommonUtils.formatMacAddress(macAddress));
        if (remoteDevice != null) {
            bleDevice.device = remoteDevice;
            return bleDevice;
        }
        return null;
    }

    /**
     * Maps a device seen in a GATT callback back to its SDK identifier by MAC. A null result means
     * the device is no longer cached, and the callback tasks that call this method then drop the
     * event.
     */
    public final String identifierOf(BluetoothDevice bluetoothDevice) {
        BleDevice bleDevice = findDeviceByMac(bluetoothDevice.getAddress());
        if (bleDevice != null) {
            return bleDevice.identifier;
        }
        return null;
    }

    /**
     * Builds the scan filter set. It returns null when any outstanding request asked for an
     * unfiltered scan; otherwise it returns the union of all UUID groups with duplicate strings
     * merged. Example: groups [A] and [A, B] give {A, B} in HashSet order, and no groups give an
     * empty array.
     */
    public final UUID[] getScanUuids() {
        if (this.scanUuidRefCount.intValue() > 0) {
            return null;
        }
        HashSet<String> uuidSet = new HashSet<>();
        for (List<String> group : this.scanUuidGroups) {
            uuidSet.addAll(group);
        }
        UUID[] uuids = new UUID[uuidSet.size()];
        int index = 0;
        for (Object uuidValue : uuidSet) {
            // UUID.fromString throws IllegalArgumentException for any group entry that is not
            // valid UUID text.
            UUID uuid = UUID.fromString(uuidValue.toString());
            if (uuid != null) {
                uuids[index] = uuid;
                index++;
            }
        }
        return uuids;
    }

    public final BluetoothGattService getGattService(String identifier, String serviceUuid) {
        BleDevice bleDevice = getConnectedDevice(identifier);
        if (bleDevice != null) {
            BluetoothGatt bluetoothGatt = bleDevice.gatt;
            if (bluetoothGatt != null) {
                return bluetoothGatt.getService(UUID.fromString(serviceUuid));
            }
        }
        return null;
    }

    /**
     * Subscribes to BleEvent and GeneralPublishEvent, both routed by onNotificationCallBack(). It
     * also registers stateReceiver for adapter state broadcasts on the SDK context from
     * DeviceManagerState.
     */
    public final void registerReceivers() {
        EventBus.register(BleEvent.class, this);
        EventBus.register(GeneralPublishEvent.class, this);
        this.stateReceiver = new StateReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        DeviceManagerState.getInstance().getContext().registerReceiver(this.stateReceiver, intentFilter);
    }

    /**
     * Must run before any other method. registerReceivers() needs the SDK context, the maps are
     * created here, and initScanCallbacks() needs the adapter. Without a BluetoothManager the
     * state is reported as Unsupported and the adapter stays null, so the scan and GATT callback
     * tasks return early.
     */
    public final void init() {
        registerReceivers();
        this.otaFilterCount = new HashMap<>();
        this.connectStateMap = new HashMap<>();
        this.indicateMap = new HashMap<>();
        Integer zero = 0;
        this.scanning = false;
        this.scanRefCount = zero;
        this.scanUuidRefCount = zero;
        this.scanUuidRefCount = zero;
        this.pendingSearch = new ArrayList<>();
        this.scanUuidGroups = new ArrayList<>();
        this.deviceCache = new HashMap<>();
        this.timeoutTimers = new HashMap<>();
        this.advertising = false;
        this.broadcastQueue = new ArrayList<>();
        this.beaconProtocol = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerBroadcastScaleBM15);
        BluetoothManager manager = (BluetoothManager) DeviceManagerState.getInstance().getContext()
                .getSystemService("bluetooth");
        this.bluetoothManager = manager;
        if (manager == null) {
            IcLog.warn(TAG, "ble not support");
            notifyStateChanged(this.bleState = ICConstant.ICBleState.ICBleStateUnsupported);
            return;
        }
        this.bluetoothAdapter = manager.getAdapter();
        initScanCallbacks();
        // The first state event reflects the adapter's current state; later changes are handled by
        // onBluetoothStateChanged().
        notifyStateChanged(this.bleState = toBleState(this.bluetoothAdapter.getState()));
        IcLog.info(TAG, "BleHandler Init");
        // Devices cached by an earlier run are loaded last, so their identifiers are valid from
        // the start.
        loadDeviceCache();
    }

    public final boolean hasTimer(String identifier) {
        return this.timeoutTimers.get(identifier) != null;
    }

    // Classifies an advertisement into a device model and publishes it as a scan result.
    public final void handleScanResult(final BluetoothDevice device, final String name, final List<String> services,
            final Integer rssi, final byte[] scanRecord) {
        // All classification runs on the work thread, so the scan callback returns at once. The
        // adapter check turns results queued before release() into no-ops.
        ThreadManager.getInstance().postToWork(new ThreadManager.Task() {
            @Override
            public void run() {
                if (bluetoothAdapter == null) {
                    return;
                }
                String deviceName = name;
                List<String> serviceList = services;
                // After clearCache(identifier) set the count to 0, advertisements from this
                // address are counted and dropped. Once the count reaches otaMaxCount, the entry
                // is removed and this advertisement is processed. Example with the limit 3: counts
                // 0, 1 and 2 are dropped, and the fourth advertisement passes.
                if (otaFilterCount.containsKey(device.getAddress())) {
                    int count = otaFilterCount.get(device.getAddress()).intValue();
                    if (count < otaMaxCount.intValue()) {
                        IcLog.info(TAG, "filter ota device ,count=" + count);
                        otaFilterCount.put(device.getAddress(), count + 1);
                        return;
                    }
                    otaFilterCount.remove(device.getAddress());
                }
                // The API 21 callback passes the advertised name. The legacy callback passes null,
                // so the name comes from BluetoothDevice.getName(), and any exception from it is
                // only logged.
                if (deviceName == null) {
                    try {
                        deviceName = device.getName();
                    } catch (Exception e) {
                        IcLog.error(TAG, "get name error, " + e.getMessage());
                    }
                }
                // Advertisements that end up with no name at all are never classified.
                if (deviceName == null || deviceName.length() == 0) {
                    IcLog.warn(TAG, "no local name ,filter, ", device.getAddress());
                    return;
                }
                String address = device.getAddress();
                String macAddress = address.toUpperCase();
                deviceName.startsWith("wliot.");
                AdvDataParser advData = AdvDataParser.parse(scanRecord);
                // With exactly two manufacturer-data entries, the second one is decoded from here
                // on, while the prefix check further down still looks at the first. The service
                // list is forced to the FFB0 UUID, which the classify block compares against the
                // list from DeviceManagerState.getNames().
                if (advData.manufacturerDataList.size() == 2) {
                    advData.manufacturerData = advData.manufacturerDataList.get(1);
                    serviceList = new ArrayList<>();
                    serviceList.add("0000FFB0-0000-1000-8000-00805F9B34FB");
                }
                byte[] otaData;
                int typeFlag;
                // One fixed OTA name with a 10-byte payload starting 4, 5 has its first two bytes
                // rewritten in place to -84, 96. The generic parser then reads type byte 96 as
                // category 6, model 0, and typeFlag 2 travels with the device.
                if (deviceName.equalsIgnoreCase("PPlusOTA") && (otaData = advData.manufacturerData) != null
                        && otaData.length == 10 && otaData[0] == 4 && otaData[1] == 5) {
                    otaData[0] = -84;
                    otaData[1] = 96;
                    serviceList = new ArrayList<>();
                    serviceList.add("0000FFB0-0000-1000-8000-00805F9B34FB");
                    typeFlag = 2;
                } else {
                    typeFlag = 0;
                }
                // selects how the advertisement payload is decoded further below
                Map<String, byte[]> serviceData;
                int parseMode;
                // Names with the "wliot." prefix that carry service data are accepted only when
                // that data has an FE95 entry, which parseMode 243 decodes below. Without that
                // entry the advertisement is dropped.
                if (deviceName.startsWith("wliot.") && (serviceData = advData.serviceData) != null
                        && serviceData.size() > 0) {
                    if (!advData.serviceData.containsKey("FE95")) {
                        return;
                    }
                    serviceList = new ArrayList<>();
                    serviceList.add("0000FFB0-0000-1000-8000-00805F9B34FB");
                    parseMode = 243;
                } else if (deviceName.startsWith("CMB")) {
                    byte[] data = advData.manufacturerData;
                    if (data == null || data.length <= 6) {
                        return;
                    }
                    StreamBuffer buffer = StreamBuffer.wrapBytes(data);
                    byte[] macBytes = new byte[6];
                    buffer.readBytes(macBytes, 6);
                    byte[] reversedMac = new byte[6];
                    for (int index = 0; index < 6; index++) {
                        reversedMac[index] = macBytes[5 - index];
                    }
                    serviceList = new ArrayList<>();
                    serviceList.add("0000FFB0-0000-1000-8000-00805F9B34FB");
                    advData.serviceUuids = serviceList;
                    // Model numbers are matched with contains(), so the model may appear anywhere
                    // in the name. A scale model writes type byte 40 (category 2, model 8), the
                    // reversed address and a zero int. A skip model writes type byte 96 (category
                    // 6, model 0) followed by the address.
                    Map<String, String> scaleModels = new HashMap<>();
                    Map<String, String> skipModels = new HashMap<>();
                    scaleModels.put("CMB589657", "ICWeightScaleV3Worker");
                    scaleModels.put("CMB589655", "ICWeightScaleV3Worker");
                    scaleModels.put("CMB590627", "ICWeightScaleV3Worker");
                    scaleModels.put("CMB590807", "ICWeightScaleV3Worker");
                    skipModels.put("CMB589658", "ICSkipWorker");
                    skipModels.put("CMB589659", "ICSkipWorker");
                    skipModels.put("CMB589855", "ICSkipWorker");
                    skipModels.put("CMB589926", "ICSkipWorker");
                    StreamBuffer output = StreamBuffer.allocate(40);
                    output.writeByte((byte) -84);
                    for (String model : scaleModels.keySet()) {
                        if (deviceName.contains(model)) {
                            output.writeByte((byte) 40);
                            output.writeBytes(reversedMac);
                            output.writeInt(0);
                            break;
                        }
                    }
                    for (String model : skipModels.keySet()) {
                        if (deviceName.contains(model)) {
                            output.writeByte((byte) 96);
                            output.writeBytes(reversedMac);
                            break;
                        }
                    }
                    // When the name matched neither table, only the leading -84 byte was written,
                    // and this check drops the advertisement.
                    if (output.getLimit() < 8) {
                        return;
                    }
                    advData.manufacturerData = output.toArray();
                    // parseMode stays 0, so the rebuilt payload goes through the generic header
                    // parser.
                    parseMode = 0;
                } else {
                    parseMode = 0;
                }
                // Two exact names with a 20-byte payload starting -3, -3 get the FFB0 UUID and
                // parseMode 6, which maps them to connectable fat scales.
                if (deviceName.equalsIgnoreCase("Shouba") || deviceName.equalsIgnoreCase("CLORIS-C23D")) {
                    byte[] data = advData.manufacturerData;
                    if (data != null && data.length == 20 && data[0] == -3 && data[1] == -3) {
                        serviceList = new ArrayList<>();
                        serviceList.add("0000FFB0-0000-1000-8000-00805F9B34FB");
                        parseMode = 6;
                    }
                }
                // Names with this prefix always get the FFB0 UUID. The classify block later forces
                // parseMode 100 and a match for names containing the same text.
                if (deviceName.startsWith("InBody")) {
                    serviceList = new ArrayList<>();
                    serviceList.add("0000FFB0-0000-1000-8000-00805F9B34FB");
                }
                // The advertised service list is used only when no earlier step forced a list, so
                // a forced list replaces the advertised one entirely.
                if (serviceList == null) {
                    serviceList = advData.serviceUuids;
                }
                // Two name prefixes get the standard Heart Rate service UUID 180D appended. The
                // service loop further down turns that UUID into parseMode 6157.
                if (deviceName.startsWith("Mi Smart Band") || deviceName.startsWith("Amazfit")) {
                    if (serviceList == null) {
                        serviceList = new ArrayList<>();
                    }
                    serviceList.add("0000180D-0000-1000-8000-00805F9B34FB");
                }
                // The fd7b service with a payload starting 76, 87 selects parseMode 7. The list is
                // copied before FFB0 is added, so the list it came from is not changed.
                if (serviceList != null && serviceList.contains("0000fd7b-0000-1000-8000-00805f9b34fb")) {
                    byte[] data = advData.manufacturerData;
                    if (data != null && data.length >= 2 && data[0] == 76 && data[1] == 87) {
                        serviceList = new ArrayList<>(serviceList);
                        serviceList.add("0000FFB0-0000-1000-8000-00805F9B34FB");
                        parseMode = 7;
                    }
                }
                // For a payload of at least 7 bytes, the first 7 bytes are compared as hex text.
                // With two manufacturer entries the first entry is compared instead, and a first
                // entry shorter than 7 bytes drops the advertisement.
                byte[] prefixSource = advData.manufacturerData;
                if (prefixSource != null && prefixSource.length >= 7) {
                    if (advData.manufacturerDataList.size() == 2) {
                        prefixSource = advData.manufacturerDataList.get(0);
                    }
                    if (prefixSource.length < 7) {
                        return;
                    }
                    byte[] prefix = new byte[7];
                    System.arraycopy(prefixSource, 0, prefix, 0, 7);
                    String prefixHex = CommonUtils.toHexString(prefix).replace(" ", "");
                    // Two fixed 7-byte prefixes select parseModes 241 and 242, which are decoded
                    // below together with name checks. An AC-prefixed payload next to the fd59
                    // service only gains the FFB0 UUID.
                    if (prefixHex.equalsIgnoreCase("7D02010500FFFF")) {
                        if (serviceList == null) {
                            serviceList = new ArrayList<>();
                        }
                        serviceList.add("0000FFB0-0000-1000-8000-00805F9B34FB");
                        parseMode = 241;
                    } else if (prefixHex.equalsIgnoreCase("7D0201040500FF")) {
                        if (serviceList == null) {
                            serviceList = new ArrayList<>();
                        }
                        serviceList.add("0000FFB0-0000-1000-8000-00805F9B34FB");
                        parseMode = 242;
                    } else if (prefixHex.startsWith("AC") && serviceList != null
                            && serviceList.contains("0000fd59-0000-1000-8000-00805f9b34fb")) {
                        serviceList.add("0000FFB0-0000-1000-8000-00805F9B34FB");
                    }
                }
                // The classify block sets all four flags on every path out of it. matched decides
                // whether the device is kept, connectScale and bm15 pick special branches below,
                // and withTemperature matters only for bm15 devices.
                boolean matched;
                boolean connectScale;
                boolean bm15;
                boolean withTemperature;
                classify:
                {
                    // With services, a device is matched when any of its services equals, ignoring
                    // case, an entry in the list from DeviceManagerState.getNames(); both loops
                    // stop at the first hit.
                    if (serviceList != null && serviceList.size() > 0) {
                        matched = false;
                        for (String supported : DeviceManagerState.getInstance().getNames()) {
                            for (String uuid : serviceList) {
                                if (!supported.equalsIgnoreCase(uuid)) {
                                    continue;
                                }
                                // For the FFB0 match, a 16-byte payload ending -84, 38 is rotated
                                // so that this header comes first: bytes 14-15, then bytes 8-13,
                                // then bytes 0-7. Example: [b0..b15] becomes [b14, b15, b8..b13,
                                // b0..b7].
                                if (supported.equalsIgnoreCase("0000FFB0-0000-1000-8000-00805F9B34FB")) {
                                    byte[] data = advData.manufacturerData;
                                    if (data != null && data.length == 16) {
                                        byte[] reordered = new byte[16];
                                        if (data[14] == -84 && data[15] == 38) {
                                            System.arraycopy(data, 14, reordered, 0, 2);
                                            System.arraycopy(advData.manufacturerData, 8, reordered, 2, 6);
                                            System.arraycopy(advData.manufacturerData, 0, reordered, 8, 8);
                                            advData.manufacturerData = reordered;
                                        }
                                    }
                                }
                                matched = true;
                                break;
                            }
                            if (matched) {
                                break;
                            }
                        }
                        // Names containing this text force parseMode 100 and a match even when no
                        // service matched.
                        if (deviceName.contains("InBody")) {
                            parseMode = 100;
                            matched = true;
                        }
                        connectScale = false;
                        bm15 = false;
                    } else {
                        // Without services, the manufacturer data alone decides. Payloads of 5
                        // bytes or fewer are never matched.
                        byte[] data = advData.manufacturerData;
                        checkHeader:
                        {
                            if (data != null && data.length > 5) {
                                // A first byte of -68 and a second byte of 1, together with either
                                // of two exact names, marks a connectable scale; it is mapped
                                // below with subType 3.
                                if (data[0] == -68 && data[1] == 1 && (deviceName.equalsIgnoreCase("MGV2060")
                                        || deviceName.equalsIgnoreCase("MGV2070"))) {
                                    bm15 = false;
                                    connectScale = true;
                                } else {
                                    // Any other payload starting with -68 is fed to
                                    // beaconProtocol. Only a perfect packet that decodes to at
                                    // least one record is matched, as a bm15 broadcast scale; the
                                    // scale counts as having temperature when the first record's
                                    // temp value is non-zero.
                                    if (advData.manufacturerData[0] == -68
                                            && (serviceList == null || serviceList.size() == 0)) {
                                        ICBleProtocolPacketData packet = beaconProtocol
                                                .addData(advData.manufacturerData);
                                        List<Map<String, Object>> decoded;
                                        if (packet.status
                                                == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect
                                                && (decoded = beaconProtocol.decodeData(packet.data,
                                                Integer.valueOf(0))) != null
                                                && decoded.size() > 0) {
                                            withTemperature = ((Integer) decoded.get(0).get("temp")).intValue() != 0;
                                            matched = true;
                                            bm15 = true;
                                        } else {
                                            matched = false;
                                            bm15 = false;
                                            withTemperature = true;
                                        }
                                        connectScale = false;
                                        break classify;
                                    }
                                    // Otherwise the payload must start with -84 or -54, and
                                    // CommonUtils.getBit must report bit 6 of its second byte as
                                    // 1; header[1] & ~0 leaves that byte unchanged. Example: a
                                    // second byte of 0x40 passes, 0x20 does not.
                                    byte[] header = advData.manufacturerData;
                                    if (header[0] != -84 && header[0] != -54 || CommonUtils.getBit(
                                            Integer.valueOf(header[1] & ~0), Integer.valueOf(6)).intValue() != 1) {
                                        break checkHeader;
                                    }
                                    connectScale = false;
                                    bm15 = false;
                                }
                                withTemperature = true;
                                matched = true;
                                break classify;
                            }
                        }
                        connectScale = false;
                        bm15 = false;
                        matched = false;
                    }
                    // Reached after the services branch or after an unmatched header;
                    // withTemperature is read only on the bm15 path.
                    withTemperature = true;
                }
                if (!matched) {
                    return;
                }
                BleConnection info = new BleConnection();
                info.name = deviceName;
                info.rssi = rssi;
                info.services = serviceList;
                info.manufacturerData = advData.manufacturerData;
                // A 1530 service sets typeFlag 1, and the 180D service sets parseMode 6157. Every
                // service is visited, so 180D replaces whatever mode was chosen earlier.
                for (String uuid : serviceList) {
                    if (uuid.equalsIgnoreCase("00001530-0000-1000-8000-00805f9b34fb")) {
                        typeFlag = 1;
                        continue;
                    }
                    if (uuid.equalsIgnoreCase("0000180D-0000-1000-8000-00805F9B34FB")) {
                        parseMode = 6157;
                    }
                }
                // bodyFlag 2 is the default. Only parseMode 7 overwrites it, and the value is
                // later copied onto the cached device.
                info.bodyFlag = 2;
                // Type, communication type and subtypes are filled from parseMode first, then from
                // connectScale and bm15. Any other advertisement goes to the generic header
                // parser.
                if (parseMode == 7) {
                    if (advData.manufacturerData == null || advData.manufacturerData.length < 11) {
                        return;
                    }
                    // Big-endian layout: 2, 1, 1 and 6 bytes are skipped, so byte 10 supplies bit
                    // 0 as bodyFlag. The length check above guarantees those 11 bytes.
                    StreamBuffer buffer = StreamBuffer.wrapBytes(advData.manufacturerData);
                    buffer.setBigEndian(true);
                    buffer.readShort();
                    buffer.readByte();
                    buffer.readByte();
                    buffer.skip(6);
                    int flag = buffer.readByte() & 1;
                    // For this mode the whole raw scan record, not the manufacturer entry, is
                    // reported as manufacturerData.
                    info.manufacturerData = scanRecord;
                    info.deviceType = ICConstant.ICDeviceType.ICDeviceTypeFatScale;
                    info.communicationType = ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect;
                    info.deviceSubType = 64891;
                    info.subType = ICConstant.ICDeviceSubType.ICDeviceSubTypeNewScale.ordinal();
                    info.bodyFlag = flag;
                } else if (parseMode == 243) {
                    byte[] miData = advData.serviceData.get("FE95");
                    if (miData == null || miData.length < 5) {
                        return;
                    }
                    // The FE95 data is read little-endian, and the 16-bit value at offset 2 is the
                    // product id looked up in the SDK's device map. An unknown id drops the
                    // device; a known one supplies all four type fields.
                    StreamBuffer buffer = StreamBuffer.wrapBytes(miData);
                    buffer.setBigEndian(false);
                    buffer.readShort();
                    int productId = buffer.readShort();
                    buffer.readByte();
                    info.manufacturerData = miData;
                    ICDeviceMangerMIDeviceMap deviceMap = DeviceManagerState.getInstance().getDeviceMapById(productId);
                    if (deviceMap == null) {
                        return;
                    }
                    info.deviceType = deviceMap.type;
                    info.communicationType = deviceMap.communicationType;
                    info.deviceSubType = deviceMap.subType;
                    info.subType = deviceMap.otherFlag;
                } else if (parseMode == 242) {
                    // The name must split on "-" into exactly three parts and start with
                    // "galviLio-S2P-".
                    if (deviceName.split("-").length != 3) {
                        return;
                    }
                    // subType is set before the prefix test. When the name passes, the device
                    // becomes a connectable skip device.
                    info.subType = -268435457;
                    if (!deviceName.startsWith("galviLio-S2P-")) {
                        return;
                    }
                    info.communicationType = ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect;
                    info.deviceType = ICConstant.ICDeviceType.ICDeviceTypeSkip;
                } else {
                    // defaultCode is the manufacturerCode used when no code byte applies.
                    int defaultCode = 65535;
                    // Same three-part name rule as mode 242. Names with the S2S prefix can also
                    // carry a node id and a manufacturer code.
                    if (parseMode == 241) {
                        if (deviceName.split("-").length != 3) {
                            return;
                        }
                        info.subType = -268435457;
                        if (deviceName.startsWith("galviLio-S2S-")) {
                            // Competitive SDK mode replaces the subType constant set just above.
                            ICConstant.ICSDKMode sdkMode = DeviceManagerState.getInstance().sdkMode;
                            ICConstant.ICSDKMode competitive = ICConstant.ICSDKMode.ICSDKModeCompetitive;
                            if (sdkMode == competitive) {
                                info.subType = -268435459;
                            }
                            byte[] first = advData.manufacturerDataList.get(0);
                            if (advData.manufacturerDataList.size() >= 2) {
                                byte[] second = advData.manufacturerDataList.get(1);
                                // A second manufacturer entry starting -84, 102 means the first
                                // entry holds a 24-bit big-endian node id in bytes 7-9 and a code
                                // in byte 10; a first entry of 10 bytes or fewer drops the device.
                                // Example: bytes 7-9 of 01 02 03 give nodeId 0x010203, which is
                                // 66051.
                                if (second != null && second.length >= 2 && second[0] == -84 && second[1] == 102) {
                                    if (first.length <= 10) {
                                        return;
                                    }
                                    info.nodeId = (first[7] & 0xff) << 16 | (first[8] & 0xff) << 8 | first[9] & 0xff;
                                    // The & 0xff keeps the code in the range 0 to 255.
                                    int code = first[10] & 0xff;
                                    info.manufacturerCode = code != -1 ? code : defaultCode;
                                    if (DeviceManagerState.getInstance().sdkMode == competitive) {
                                        info.deviceSubType = 6;
                                    }
                                } else {
                                    info.manufacturerCode = 65535;
                                }
                            } else {
                                info.manufacturerCode = 65535;
                            }
                        }
                        info.communicationType = ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect;
                        info.deviceType = ICConstant.ICDeviceType.ICDeviceTypeSkip;
                    } else if (parseMode == 6) {
                        info.subType = 6;
                        info.communicationType = ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect;
                        info.deviceType = ICConstant.ICDeviceType.ICDeviceTypeFatScale;
                    } else if (parseMode == 6157) {
                        info.subType = 6157;
                        info.communicationType = ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect;
                        info.deviceType = ICConstant.ICDeviceType.ICDeviceTypeHR;
                        info.deviceSubType = 6157;
                        info.macAddress = macAddress;
                    } else if (parseMode == 100) {
                        info.subType = 100;
                        info.communicationType = ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect;
                        info.deviceType = ICConstant.ICDeviceType.ICDeviceTypeFatScale;
                        info.deviceSubType = 4;
                    } else if (connectScale) {
                        info.subType = 3;
                        info.communicationType = ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect;
                        info.deviceType = ICConstant.ICDeviceType.ICDeviceTypeFatScale;
                    } else if (!bm15) {
                        // Generic layout: a header byte, a type byte, then type-specific fields.
                        // The device is dropped unless the header reads as 172 or 202.
                        byte[] data = advData.manufacturerData;
                        if (data == null || data.length == 0) {
                            return;
                        }
                        StreamBuffer buffer = StreamBuffer.wrapBytes(data);
                        int head = buffer.readByte();
                        if (head != 172 && head != 202) {
                            return;
                        }
                        // type byte: bit 7 broadcast, bits 4-6 category, bits 0-3 model
                        int typeByte = buffer.readByte() & 0xff;
                        // Example: type byte 0xA4 gives broadcastBit 1, category 2 and model 4.
                        int broadcastBit = CommonUtils.getBit(typeByte, 7);
                        int category = (typeByte & 0x70) >> 4;
                        int model = typeByte & 0xf;
                        // Category 0 is decoded from the whole type byte. Values 0 and 1 are
                        // broadcast with subType 2, and other values are connectable. 0 and 2 are
                        // fat scales, 1 and 3 fat scales with temperature, 4 a kitchen scale, and
                        // 10 a ruler whose 3 extra bytes are skipped. Any other value ends as
                        // UnKnown and is dropped below.
                        if (category == 0) {
                            info.subType = 0;
                            if (typeByte == 10) {
                                buffer.skip(3);
                            }
                            if (typeByte != 0 && typeByte != 1) {
                                if (typeByte != 2 && typeByte != 3) {
                                    info.communicationType =
                                            ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect;
                                } else {
                                    info.communicationType =
                                            ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect;
                                }
                            } else {
                                info.communicationType =
                                        ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast;
                                info.subType = 2;
                            }
                            if (typeByte != 0 && typeByte != 2) {
                                if (typeByte != 1 && typeByte != 3) {
                                    if (typeByte == 10) {
                                        info.deviceType = ICConstant.ICDeviceType.ICDeviceTypeRuler;
                                    } else if (typeByte == 4) {
                                        info.deviceType = ICConstant.ICDeviceType.ICDeviceTypeKitchenScale;
                                    } else {
                                        info.deviceType = ICConstant.ICDeviceType.ICDeviceTypeUnKnown;
                                    }
                                } else {
                                    info.deviceType = ICConstant.ICDeviceType.ICDeviceTypeFatScaleWithTemperature;
                                }
                            } else {
                                info.deviceType = ICConstant.ICDeviceType.ICDeviceTypeFatScale;
                            }
                        } else {
                            // Non-zero categories continue reading at offset 8. Bit 7 selects
                            // broadcast or connect, and the model becomes deviceSubType.
                            StreamBuffer.SeekOrigin begin = StreamBuffer.SeekOrigin.IC_STREAM_BUFFER_SEEK_BEGIN;
                            buffer.seek(begin, 8);
                            if (broadcastBit == 0) {
                                info.communicationType =
                                        ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect;
                            } else {
                                info.communicationType =
                                        ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast;
                            }
                            info.deviceSubType = model;
                            if (model == 0 && category == 2) {
                                info.subType = 4;
                            }
                            // Category 1 is a weight scale, 2 a fat scale, 3 a balance, 4 a
                            // kitchen scale, 5 a ruler and 6 a skip device. Any other category is
                            // UnKnown and dropped below.
                            switch (category) {
                                case 1:
                                    info.deviceType = ICConstant.ICDeviceType.ICDeviceTypeWeightScale;
                                    break;
                                case 2: {
                                    info.deviceType = ICConstant.ICDeviceType.ICDeviceTypeFatScale;
                                    // Model 1 is a fat scale with temperature. Models 7 and 9 take
                                    // protocolVer from byte 8 of a 9-byte payload and use 0
                                    // otherwise. Models 8, 11 and 12 read a 32-bit flag word.
                                    if (model == 1) {
                                        info.deviceType = ICConstant.ICDeviceType.ICDeviceTypeFatScaleWithTemperature;
                                        break;
                                    }
                                    if (model != 8 && (model != 11 && model != 12)) {
                                        if (model != 7 && model != 9) {
                                            break;
                                        }
                                        info.protocolVer = 0;
                                        byte[] versionData = advData.manufacturerData;
                                        if (versionData != null && versionData.length == 9) {
                                            StreamBuffer versionBuffer = StreamBuffer.wrapBytes(versionData);
                                            versionBuffer.setBigEndian(true);
                                            versionBuffer.seek(begin, 8);
                                            info.protocolVer = versionBuffer.readByte();
                                        }
                                        break;
                                    }
                                    // Payloads shorter than 12 bytes keep the plain fat-scale
                                    // fields.
                                    if (advData.manufacturerData.length < 12) {
                                        break;
                                    }
                                    StreamBuffer fatBuffer = StreamBuffer.wrapBytes(advData.manufacturerData);
                                    fatBuffer.setBigEndian(true);
                                    fatBuffer.seek(begin, 8);
                                    // The flag word is the big-endian int at bytes 8-11. For
                                    // models 11 and 12, a 19-byte payload also carries a function
                                    // mask in its last 4 bytes, and each set bit i adds
                                    // ICDeviceFunction.valueOf(i).
                                    int flags = fatBuffer.readInt();
                                    List<ICConstant.ICDeviceFunction> functions = new ArrayList<>();
                                    if ((model == 11 || model == 12) && advData.manufacturerData.length == 19) {
                                        fatBuffer.seek(StreamBuffer.SeekOrigin.IC_STREAM_BUFFER_SEEK_END, -4);
                                        int functionBits = fatBuffer.readInt();
                                        for (int bit = 0; bit < 32; bit++) {
                                            if (CommonUtils.getBit(Integer.valueOf(functionBits), Integer.valueOf(bit))
                                                    .intValue() == 1) {
                                                functions.add(ICConstant.ICDeviceFunction.valueOf(bit));
                                            }
                                        }
                                    }
                                    CommonUtils.getBit(flags, 6).intValue();
                                    CommonUtils.getBit(flags, 7).intValue();
                                    CommonUtils.getBit(flags, 8).intValue();
                                    CommonUtils.getBit(flags, 9).intValue();
                                    CommonUtils.getBit(flags, 10).intValue();
                                    CommonUtils.getBit(flags, 11).intValue();
                                    CommonUtils.getBit(flags, 12).intValue();
                                    CommonUtils.getBit(flags, 20).intValue();
                                    CommonUtils.getBit(flags, 21).intValue();
                                    CommonUtils.getBit(flags, 22).intValue();
                                    CommonUtils.getBit(flags, 23).intValue();
                                    // Bit 24 selects 4 or 8 electrodes, bits 25-27 hold the
                                    // algorithm type minus one, and bit 31 holds the protocol
                                    // version. Example: flags 0x83000000 give 8 electrodes,
                                    // algorithmType (0x02000000 >> 25) + 1 = 2 and protocolVer 1.
                                    int electrodeBit = CommonUtils.getBit(flags, 24);
                                    int algorithm = (0xe000000 & flags) >> 25;
                                    CommonUtils.getBit(flags, 28).intValue();
                                    CommonUtils.getBit(flags, 29).intValue();
                                    CommonUtils.getBit(flags, 30).intValue();
                                    int protocolBit = CommonUtils.getBit(flags, 31);
                                    int electrode;
                                    if (electrodeBit == 0) {
                                        electrode = 4;
                                    } else {
                                        electrode = 8;
                                    }
                                    info.electrode = electrode;
                                    if (electrode == 8) {
                                        functions.add(ICConstant.ICDeviceFunction.ICDeviceFunctionEightElectrode);
                                    }
                                    info.algorithmType = algorithm + 1;
                                    info.protocolVer = protocolBit;
                                    info.functions = functions;
                                    break;
                                }
                                case 3:
                                    info.deviceType = ICConstant.ICDeviceType.ICDeviceTypeBalance;
                                    break;
                                case 4:
                                    if (model == 0) {
                                        info.subType = 2;
                                    }
                                    info.deviceType = ICConstant.ICDeviceType.ICDeviceTypeKitchenScale;
                                    break;
                                case 5:
                                    info.deviceType = ICConstant.ICDeviceType.ICDeviceTypeRuler;
                                    break;
                                case 6: {
                                    info.deviceType = ICConstant.ICDeviceType.ICDeviceTypeSkip;
                                    // Models 5 and 6 need 11 bytes; bytes 8-10 form the node id.
                                    // The name must split on "_" into two parts, and the second
                                    // part must be 4 hex digits. FFFF gives subType -1 and any
                                    // other code -2; for example, a suffix of 00FF gives
                                    // manufacturerCode 255 and subType -2. A suffix that is not
                                    // hex makes parseInt throw NumberFormatException.
                                    if (model == 5 || model == 6) {
                                        if (data.length < 11) {
                                            return;
                                        }
                                        int high = buffer.readByte();
                                        int middle = buffer.readByte();
                                        info.nodeId = buffer.readByte() | (high << 16 | middle << 8);
                                        String[] nameParts = deviceName.split("_");
                                        if (nameParts.length != 2) {
                                            IcLog.warn(TAG, "base station rope broadcast name error, %s",
                                                    deviceName);
                                            return;
                                        }
                                        String codeText = nameParts[1];
                                        if (codeText.length() != 4) {
                                            return;
                                        }
                                        if ((info.manufacturerCode = Integer.parseInt(codeText, 16)) == 65535) {
                                            info.subType = -1;
                                        } else {
                                            info.subType = -2;
                                        }
                                    }
                                    // For model 6, competitive mode sets deviceSubType 6. Any
                                    // other mode overwrites the subType from the name check with
                                    // the constant.
                                    if (model == 6) {
                                        if (DeviceManagerState.getInstance().sdkMode
                                                == ICConstant.ICSDKMode.ICSDKModeCompetitive) {
                                            info.deviceSubType = 6;
                                        } else {
                                            info.subType = -268435457;
                                        }
                                    }
                                    // Skip devices get typeFlag 2 unless the OTA rewrite or a 1530
                                    // service already set a typeFlag.
                                    if (typeFlag == 0) {
                                        typeFlag = 2;
                                    }
                                    // A 12-byte payload carries a 32-bit big-endian deviceFlag at
                                    // offset 8.
                                    byte[] skipData = advData.manufacturerData;
                                    if (skipData.length == 12) {
                                        StreamBuffer skipBuffer = StreamBuffer.wrapBytes(skipData);
                                        skipBuffer.setBigEndian(true);
                                        skipBuffer.seek(begin, 8);
                                        info.deviceFlag = skipBuffer.readInt();
                                    }
                                    break;
                                }
                                default:
                                    info.deviceType = ICConstant.ICDeviceType.ICDeviceTypeUnKnown;
                                    break;
                            }
                        }
                    } else {
                        info.subType = 1;
                        info.communicationType = ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast;
                        if (withTemperature) {
                            info.deviceType = ICConstant.ICDeviceType.ICDeviceTypeFatScaleWithTemperature;
                        } else {
                            info.deviceType = ICConstant.ICDeviceType.ICDeviceTypeFatScale;
                        }
                    }
                }
                // Only devices of a known type are cached and reported. addOrFindDevice() reuses
                // the cached identifier when the classification is unchanged.
                ICConstant.ICDeviceType deviceType = info.deviceType;
                if (deviceType != null && deviceType != ICConstant.ICDeviceType.ICDeviceTypeUnKnown) {
                    info.macAddress = macAddress;
                    info.typeFlag = typeFlag;
                    IcLog.info(TAG,
                            "scan result, name=%s,mac=%s,type=%s,com_type=%s,rssi=%d, manfacture=%s, services=%s, bm15=%d",
                            deviceName, address, deviceType, info.communicationType, info.rssi,
                            CommonUtils.toHexString(scanRecord), CommonUtils.listToJson(serviceList), info.subType);
                    String identifier = info.identifier = addOrFindDevice(device, serviceList, address, deviceName,
                            info.deviceType, info.communicationType, info.subType, info.deviceSubType,
                            info.deviceFlag, info.protocolVer, info.manufacturerCode);
                    // bodyFlag is not a parameter of addOrFindDevice(), so it is copied onto the
                    // cached entry separately; startSearch() later reports it from there.
                    deviceCache.get(identifier).bodyFlag = info.bodyFlag;
                    // A pending search for this MAC is answered from this result: the entry is
                    // removed, one scan reference is released and a Search event is posted. The
                    // break right after the removal ends the loop over the list being modified.
                    for (String pending : pendingSearch) {
                        if (!CommonUtils.isSameMacAddress(macAddress, pending)) {
                            continue;
                        }
                        pendingSearch.remove(pending);
                        IcLog.info(TAG, "already search device:%s", address);
                        stopScan(DeviceManagerState.getInstance().getNames());
                        EventBus.post(BleUploadEvent.create(BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeSearch,
                                info.identifier, info, null));
                        break;
                    }
                    // The ScanDevice event is posted for every device that reaches this point,
                    // whether or not it was searched for.
                    EventBus.post(BleUploadEvent.create(BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeScanDevice,
                            identifier, info, null));
                    return;
                }
                IcLog.warn(TAG, "scan result[unknown], name=%s, manfacture=%s, services=%s", deviceName,
                        CommonUtils.toHexString(scanRecord), CommonUtils.listToJson(serviceList));
            }
        });
    }

    /**
     * Routes requests from EventBus to the matching method. Every request is ignored while the
     * adapter is not PoweredOn, so no error event is posted for it either.
     */
    public final void handlePublishEvent(BleEvent bleEvent) {
        if (this.bleState != ICConstant.ICBleState.ICBleStatePoweredOn) {
            return;
        }
        BaseParams baseParams = bleEvent.params;
        String identifier = bleEvent.identifier;
        List<String> characteristics = null;
        switch (bleEvent.type) {
            case ICBlePublishEventTypePostAdv:
                addBroadcast((byte[]) bleEvent.value);
                break;
            // A null ScanParams means an unfiltered scan, which counts toward scanUuidRefCount.
            case ICBlePublishEventTypeStartScan: {
                ScanParams scanParams = (ScanParams) baseParams;
                if (scanParams == null) {
                    startScan(new ArrayList<>());
                    break;
                }
                startScan(scanParams.getUuids());
                break;
            }
            case ICBlePublishEventTypeStopScan: {
                ScanParams scanParams = (ScanParams) baseParams;
                if (scanParams == null) {
                    stopScan(new ArrayList<>());
                    break;
                }
                stopScan(scanParams.getUuids());
                break;
            }
            // Search targets are MAC addresses carried in the identifier field and normalised by
            // CommonUtils.formatMacAddress before use.
            case ICBlePublishEventTypeSearch:
                startSearch(CommonUtils.formatMacAddress(((DeviceEvent) baseParams).identifier));
                break;
            case ICBlePublishEventTypeStopSearch:
                stopSearch(CommonUtils.formatMacAddress(((DeviceEvent) baseParams).identifier));
                break;
            case ICBlePublishEventTypeConnect:
                connect(identifier);
                break;
            case ICBlePublishEventTypeDisconnect:
                disconnect(identifier);
                break;
            // Both branches call discoverServices() with the identifier only.
            case ICBlePublishEventTypeDiscoverService:
                if ((ScanParams) baseParams == null) {
                    discoverServices(identifier);
                    break;
                }
                discoverServices(identifier);
                break;
            case ICBlePublishEventTypeDiscoverCharacteristic: {
                // Only the first service in the map's iteration order with a non-null
                // characteristic list is discovered, and the list itself is not passed on. When
                // every list is null, serviceUuid is the last key visited; with an empty map it
                // stays null.
                Map<String, List<String>> serviceMap = ((ScanParams) baseParams).getServiceMap();
                Iterator<String> iterator = serviceMap.keySet().iterator();
                String serviceUuid = null;
                while (iterator.hasNext()) {
                    serviceUuid = iterator.next();
                    if (serviceMap.get(serviceUuid) != null) {
                        characteristics = serviceMap.get(serviceUuid);
                        break;
                    }
                }
                if (characteristics != null) {
                    characteristics.size();
                }
                discoverCharacteristics(identifier, serviceUuid);
                break;
            }
            case ICBlePublishEventTypeReadValue: {
                ReadParams readParams = (ReadParams) baseParams;
                if (readParams == null) {
                    Exception exception = ErrorFactory.exception(ErrorCode.BLE_ERROR_READDATA_MODEL_NIL);
                    EventBus.post(BleUploadEvent.create(BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeReadData,
                            identifier, null, exception));
                    break;
                }
                readValue(identifier, readParams.serviceUuid, readParams.characteristicUuid);
                break;
            }
            case ICBlePublishEventTypeWriteValue: {
                BleConstants writeParams = (BleConstants) baseParams;
                if (writeParams == null) {
                    Exception exception = ErrorFactory.exception(ErrorCode.BLE_ERROR_READDATA_MODEL_NIL);
                    EventBus.post(BleUploadEvent.create(BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeWriteData,
                            identifier, null, exception));
                    break;
                }
                writeValue(writeParams.value, identifier, writeParams.serviceUuid, writeParams.characteristicUuid,
                        writeParams.writeType, writeParams.delayMs);
                break;
            }
            case ICBlePublishEventTypeSetNotify: {
                NotifyParams notifyParams = (NotifyParams) baseParams;
                if (notifyParams == null) {
                    Exception exception = ErrorFactory.exception(ErrorCode.BLE_ERROR_WRITEDATA_MODEL_NIL);
                    EventBus.post(BleUploadEvent.create(BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeWriteData,
                            identifier, null, exception));
                    break;
                }
                setNotify(notifyParams.enable, identifier, notifyParams.serviceUuid, notifyParams.characteristicUuid);
                break;
            }
            case ICBlePublishEventTypeReadRSSI:
                readRssi(identifier);
                break;
            case ICBlePublishEventTypeRequestMTU:
                // The requested MTU travels in bleEvent.value and is unboxed to an int.
                requestMtu(identifier, (Integer) bleEvent.value);
                break;
            default:
                break;
        }
    }

    /**
     * A memory warning calls onMemoryWarning(). A mode change drops every cached device not listed
     * in connectStateMap. ClearCache drops one device when its data map holds an identifier, and
     * every inactive device otherwise. Enable and disable events change nothing here.
     */
    public final void handleSdkEvent(GeneralPublishEvent generalPublishEvent) {
        GeneralPublishEvent.PublishEventType eventType = generalPublishEvent.type;
        if (eventType == GeneralPublishEvent.PublishEventType.ICGPublishEventTypeMemoryWaring) {
            onMemoryWarning();
        } else {
            GeneralPublishEvent.PublishEventType modeChanged =
                    GeneralPublishEvent.PublishEventType.ICGPublishEventTypeSDKModeChanged;
            String identifier = null;
            if (eventType == modeChanged) {
                clearCache(null);
            } else if (eventType == GeneralPublishEvent.PublishEventType.ICGPublishEventTypeClearCache) {
                Object value = generalPublishEvent.data;
                clearCache(value != null ? (String) ((HashMap) value).get("identifier") : identifier);
            } else if (eventType == GeneralPublishEvent.PublishEventType.ICGPublishEventTypeEnableBle) {
            } else {
                if (eventType == GeneralPublishEvent.PublishEventType.ICGPublishEventTypeDisableBle) {
                }
            }
        }
    }

    /**
     * Any state other than PoweredOn stops the scan-interval timer and the running scan each time
     * it is reported, even when the state is unchanged. A real change clears connectStateMap,
     * resets scan and timer bookkeeping, recreates the scanner and callbacks, and posts the new
     * state. Cached devices and their gatt objects are kept.
     */
    public void onBluetoothStateChanged(int state) {
        ICConstant.ICBleState newState = toBleState(state);
        IcLog.info(TAG, "ble state changed: old %s, new %d %s", this.bleState, state, newState);
        if (newState != ICConstant.ICBleState.ICBleStatePoweredOn) {
            stopScanIntervalTimer();
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    this.leScanner.stopScan(this.scanCallback);
                } else {
                    this.bluetoothAdapter.stopLeScan(this.leScanCallback);
                }
            } catch (Exception e) {
            }
        }
        if (newState == this.bleState) {
            return;
        }
        this.bleState = newState;
        this.connectStateMap.clear();
        reset();
        // initScanCallbacks() fetches the scanner again and creates new callback objects, so later
        // scans and connects use the new instances.
        initScanCallbacks();
        notifyStateChanged(newState);
    }

    /**
     * Posts a StateTurningOff upload event whose data carries PoweredOff as the state.
     */
    public void notifyStateTurningOff() {
        BleStateInfo bleStateInfo = new BleStateInfo();
        bleStateInfo.state = ICConstant.ICBleState.ICBleStatePoweredOff;
        BleUploadEvent bleUploadEvent = new BleUploadEvent();
        bleUploadEvent.type = BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeStateTurningOff;
        bleUploadEvent.data = bleStateInfo;
        EventBus.post(bleUploadEvent);
    }

    /**
     * Publishes the given state as a StateChanged upload event. It is called from init() and from
     * onBluetoothStateChanged().
     */
    public void notifyStateChanged(ICConstant.ICBleState state) {
        BleStateInfo bleStateInfo = new BleStateInfo();
        bleStateInfo.state = state;
        BleUploadEvent bleUploadEvent = new BleUploadEvent();
        bleUploadEvent.type = BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeStateChanged;
        bleUploadEvent.data = bleStateInfo;
        EventBus.post(bleUploadEvent);
    }

    /**
     * Returns the scan bookkeeping to its initial state and stops every timeout timer without
     * posting their errors. Pending searches are forgotten, while deviceCache, indicateMap and the
     * broadcast state are untouched. The LE scan itself is not stopped here.
     */
    public void reset() {
        Integer zero = 0;
        IcLog.info(TAG, "re-init");
        this.scanRefCount = zero;
        this.scanUuidRefCount = zero;
        this.scanning = false;
        stopScanIntervalTimer();
        this.pendingSearch = new ArrayList<>();
        this.scanUuidGroups = new ArrayList<>();
        for (RepeatTimer timer : this.timeoutTimers.values()) {
            timer.stop();
        }
        this.timeoutTimers.clear();
    }

    /**
     * Rebuilds deviceCache from SettingsStore. Enums are stored by ordinal, so reordering the
     * ICDeviceType or ICDeviceCommunicationType constants would remap saved devices. Fields
     * saveDeviceCache() does not write, such as manufacturerCode, connectState and bodyFlag, are
     * not set here.
     */
    public final void loadDeviceCache() {
        // A stored version that differs from cacheVersion skips loading entirely. The old list
        // then stays in the store until the next saveDeviceCache() overwrites it together with the
        // version.
        if (SettingsStore.getInstance().getInt(this.cacheVersionKey).intValue() != this.cacheVersion.intValue()) {
            IcLog.info(TAG, "refresh ble cache");
            return;
        }
        List<Object> list = SettingsStore.getInstance().getList(this.cacheKey);
        if (list == null) {
            return;
        }
        for (Object entry : list) {
            Map map = (Map) entry;
            // Numbers are parsed from their string form, so this works whatever numeric type the
            // store returns. A missing key throws NullPointerException from toString().
            int communicationIndex = Integer.parseInt(map.get("communicationType").toString());
            ICConstant.ICDeviceCommunicationType communicationType =
                    ICConstant.ICDeviceCommunicationType.values()[communicationIndex];
            int typeIndex = Integer.parseInt(map.get("deviceType").toString());
            BleDevice bleDevice = new BleDevice();
            bleDevice.name = map.get("name").toString();
            bleDevice.macAddress = map.get("macAddr").toString();
            bleDevice.identifier = map.get("identifier").toString();
            bleDevice.deviceType = ICConstant.ICDeviceType.values()[typeIndex];
            bleDevice.communicationType = communicationType;
            bleDevice.services = (List) map.get("services");
            bleDevice.subType = Integer.parseInt(map.get("subType").toString());
            bleDevice.deviceSubType = Integer.parseInt(map.get("deviceSubType").toString());
            bleDevice.deviceFlag = Integer.parseInt(map.get("deviceFlag").toString());
            bleDevice.protocolVer = Integer.parseInt(map.get("protocolVer").toString());
            this.deviceCache.put(bleDevice.identifier, bleDevice);
        }
    }

    /**
     * Only starts the read; the value arrives in onReadRemoteRssi. No timeout timer is started for
     * it.
     */
    public final void readRssi(String identifier) {
        BleDevice bleDevice = getConnectedDevice(identifier);
        if (bleDevice != null) {
            IcLog.info(bleDevice.macAddress, "read rssi");
            BluetoothGatt bluetoothGatt = bleDevice.gatt;
            if (bluetoothGatt != null) {
                bluetoothGatt.readRemoteRssi();
            } else {
                IcLog.info(bleDevice.macAddress, "read rssi error");
                EventBus.post(BleUploadEvent.create(BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeReadRSSI,
                        identifier, null, ErrorFactory.exception(ErrorCode.BLE_ERROR_NO_CONNECT)));
            }
        } else {
            IcLog.warn(TAG, "read rssi failed, %s not found", identifier);
            EventBus.post(BleUploadEvent.create(BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeReadRSSI,
                    identifier, null, ErrorFactory.exception(ErrorCode.BLE_ERROR_CONNECT_IDENTIFIER_NIL)));
        }
    }

    /**
     * Runs on every 50 ms broadcast tick. An empty queue stops the timer and the advertisement. An
     * unsent head item is advertised, and a sent one stays on air until intervalMs has passed,
     * then it is removed and stopped. Example: with lastSentTime 100 s and intervalMs 2000, now
     * 101 gives 1000 < 2000 and keeps it, while now 102 removes it, so whole-second times keep an
     * item on air for 1 to 2 seconds.
     */
    public void advertiseNextBroadcast() {
        if (this.broadcastQueue.size() == 0) {
            RepeatTimer repeatTimer = this.broadcastTimer;
            if (repeatTimer != null) {
                repeatTimer.stop();
                this.broadcastTimer = null;
            }
            BluetoothLeAdvertiser leAdvertiser = this.advertiser;
            if (leAdvertiser != null && this.advertising) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    leAdvertiser.stopAdvertising(this.advertiseCallback);
                }
                this.advertising = false;
            }
            return;
        }
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.LOLLIPOP && this.advertiser == null) {
            this.advertiser = this.bluetoothAdapter.getBluetoothLeAdvertiser();
        }
        BroadcastItem broadcastItem = this.broadcastQueue.get(0);
        // Whole seconds, not milliseconds, so the difference below is multiplied by 1000.
        int now = (int) (System.currentTimeMillis() / 1000L);
        int lastSentTime = broadcastItem.lastSentTime;
        // A lastSentTime that is not positive marks an item that has not been advertised yet.
        if (lastSentTime > 0) {
            if ((now - lastSentTime) * 1000 < broadcastItem.intervalMs) {
                return;
            }
            this.broadcastQueue.remove(0);
            if (this.advertising) {
                if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
                    this.advertiser.stopAdvertising(this.advertiseCallback);
                }
                this.advertising = false;
            }
        }
        if (this.broadcastQueue.size() == 0) {
            RepeatTimer repeatTimer = this.broadcastTimer;
            if (repeatTimer != null) {
                repeatTimer.stop();
                this.broadcastTimer = null;
            }
            return;
        }
        // Any running advertisement is stopped while advertiseCallback still refers to the
        // callback it was started with.
        if (this.advertising) {
            if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
                this.advertiser.stopAdvertising(this.advertiseCallback);
            }
            this.advertising = false;
        }
        if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
            AdvertiseSettings.Builder builder = new AdvertiseSettings.Builder();
            // Non-connectable advertising with no timeout runs until stopped here.
            builder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
            builder.setConnectable(false);
            builder.setTimeout(0);
            builder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);
            AdvertiseSettings settings = builder.build();
            // The payload is carried only as the 16-bit service UUIDs built in addBroadcast(); the
            // raw bytes are just logged. The device name is left out and the TX power level is
            // included.
            AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder();
            dataBuilder.setIncludeDeviceName(false);
            dataBuilder.setIncludeTxPowerLevel(true);
            for (ParcelUuid parcelUuid : broadcastItem.uuids) {
                dataBuilder.addServiceUuid(parcelUuid);
            }
            AdvertiseData advertiseData = dataBuilder.build();
            this.advertiseCallback = new AdvertiseCallback() {
                @Override
                public void onStartSuccess(AdvertiseSettings advertiseSettings) {
                    super.onStartSuccess(advertiseSettings);
                }

                @Override
                public void onStartFailure(int errorCode) {
                }
            };
            Log.e("Test", "change unit " + CommonUtils.toHexString(broadcastItem.payload));
            this.advertiser.startAdvertising(settings, advertiseData, this.advertiseCallback);
            // Recording the send time makes the next ticks wait out intervalMs instead of
            // restarting the advertisement.
            broadcastItem.lastSentTime = now;
            this.advertising = true;
        } else {
            IcLog.info(TAG, "not support broadcast change unit");
        }
    }

    /**
     * Starts a characteristic read; success arrives in onCharacteristicRead. An unknown
     * identifier, a missing characteristic or one without the read property is reported at once.
     * No timeout timer is started.
     */
    public final void readValue(String identifier, String serviceUuid, String characteristicUuid) {
        BleDevice bleDevice = getConnectedDevice(identifier);
        if (bleDevice != null) {
            IcLog.info(bleDevice.macAddress, "read value ,service=%s, characteristic=%s", serviceUuid,
                    characteristicUuid);
            BluetoothGattCharacteristic characteristic = findCharacteristic(identifier, serviceUuid,
                    characteristicUuid);
            if (characteristic != null) {
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
                    BluetoothGatt bluetoothGatt = bleDevice.gatt;
                    try {
                        Thread.sleep(30L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // A false return from readCharacteristic is reported at once as a ReadData
                    // error. The error still names the service and characteristic, with a null
                    // value.
                    if (!bluetoothGatt.readCharacteristic(characteristic)) {
                        IcLog.warn(bleDevice.macAddress, "read value error");
                        String uuid = uuidToString(characteristic.getUuid());
                        BleReadResult readResult = new BleReadResult();
                        BleCharacteristic bleCharacteristic = new BleCharacteristic();
                        bleCharacteristic.uuid = uuid;
                        bleCharacteristic.properties = convertProperties(characteristic.getProperties());
                        readResult.characteristic = bleCharacteristic;
                        readResult.serviceUuid = serviceUuid;
                        readResult.value = null;
                        Exception exception = ErrorFactory.operationException(-15663102, "Read Exception:-15663102");
                        EventBus.post(BleUploadEvent.create(
                                BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeReadData, identifier, readResult,
                                exception));
                    }
                } else {
                    IcLog.warn(bleDevice.macAddress, "read value error, not support read");
                    EventBus.post(BleUploadEvent.create(BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeReadData,
                            identifier, null,
                            ErrorFactory.exception(ErrorCode.BLE_ERROR_READDATA_CHARACTERISTIC_NOT_READ)));
                }
            } else {
                IcLog.warn(bleDevice.macAddress, "read value error, not found");
                EventBus.post(BleUploadEvent.create(BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeReadData,
                        identifier, null, ErrorFactory.exception(ErrorCode.BLE_ERROR_NOT_FOUND_CHARACTERISTIC)));
            }
        } else {
            IcLog.warn(TAG, "read value, %s not found", identifier);
            EventBus.post(BleUploadEvent.create(BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeReadData,
                    identifier, null, ErrorFactory.exception(ErrorCode.BLE_ERROR_CONNECT_IDENTIFIER_NIL)));
        }
    }

    /**
     * Writes every complete cache entry, meaning identifier, name, MAC and services are all
     * non-null, as a map of plain values, then stores the cache version. Skip-type devices with
     * deviceSubType 6 or one of four special subTypes are left out; onConnectionStateChange drops
     * the same devices from the cache on disconnect, so they do not survive a restart.
     */
    public final void saveDeviceCache() {
        ArrayList<Object> list = new ArrayList<>();
        for (BleDevice bleDevice : this.deviceCache.values()) {
            if (bleDevice.identifier != null && bleDevice.name != null && bleDevice.macAddress != null
                    && bleDevice.services != null) {
                if (bleDevice.deviceType == ICConstant.ICDeviceType.ICDeviceTypeSkip) {
                    if (bleDevice.deviceSubType == 6) {
                        continue;
                    }
                    int subType = bleDevice.subType;
                    if (subType == -268435459 || subType == -268435457 || subType == -1 || subType == -2) {
                        continue;
                    }
                }
                HashMap<String, Object> map = new HashMap<>();
                map.put("identifier", bleDevice.identifier);
                // Enums are stored by ordinal, and loadDeviceCache() indexes values() with these
                // numbers.
                map.put("deviceType", bleDevice.deviceType.ordinal());
                map.put("name", bleDevice.name);
                map.put("macAddr", bleDevice.macAddress);
                map.put("subType", bleDevice.subType);
                map.put("deviceSubType", bleDevice.deviceSubType);
                map.put("deviceFlag", bleDevice.deviceFlag);
                map.put("communicationType", bleDevice.communicationType.ordinal());
                map.put("services", bleDevice.services);
                map.put("protocolVer", bleDevice.protocolVer);
                list.add(map);
            }
        }
        SettingsStore.getInstance().putList(this.cacheKey, list);
        SettingsStore.getInstance().putInt(this.cacheVersionKey, this.cacheVersion);
    }

    /**
     * Creates the scan callback for the running API level and one gattCallback that every
     * connectGatt call shares. Each GATT callback except onDescriptorWrite moves to the work
     * thread, checks bluetoothAdapter before and after the hop, and maps the device back through
     * identifierOf().
     */
    public final void initScanCallbacks() {
        IcLog.info(TAG, "refresh bluetooth");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // getBluetoothLeScanner() returns null while Bluetooth is off. Stop and start calls on
            // a null scanner throw, and the callers in this class catch that.
            this.leScanner = this.bluetoothAdapter.getBluetoothLeScanner();
            this.scanCallback = new ScanCallback() {
                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    // Batch results are only passed to the superclass. The scan settings used here
                    // set no report delay, so results arrive one at a time through onScanResult.
                    super.onBatchScanResults(results);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    // Scan failures are only logged at debug level. scanning and scanRefCount stay
                    // as they were, and no event reaches the SDK.
                    IcLog.debug(TAG, "scan device failed " + errorCode);
                    super.onScanFailed(errorCode);
                }

                @Override
                public void onScanResult(int callbackType, ScanResult scanResult) {
                    BluetoothDevice device = scanResult.getDevice();
                    // The parsed name and service UUIDs from the scan record are passed along;
                    // parseUuidList turns an empty list into null.
                    String deviceName = scanResult.getScanRecord().getDeviceName();
                    List<ParcelUuid> serviceUuids = scanResult.getScanRecord().getServiceUuids();
                    List<String> uuids = parseUuidList(serviceUuids);
                    byte[] bytes = scanResult.getScanRecord().getBytes();
                    handleScanResult(device, deviceName, uuids, scanResult.getRssi(), bytes);
                }
            };
        } else {
            this.leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    // The legacy API gives no parsed name or services, so handleScanResult falls
                    // back to getName() and the raw record.
                    handleScanResult(device, null, null, rssi, scanRecord);
                }
            };
        }
        this.gattCallback = new BluetoothGattCallback() {
            @Override
            public void onCharacteristicChanged(final BluetoothGatt gatt,
                    final BluetoothGattCharacteristic characteristic) {
                if (bluetoothAdapter == null) {
                    return;
                }
                byte[] value = characteristic.getValue();
                // The value is copied on the callback thread, so the work task reports the bytes
                // of this notification and not whatever the shared characteristic holds when the
                // task runs.
                final byte[] copy = value != null ? Arrays.copyOf(value, value.length) : null;
                ThreadManager.getInstance().postToWork(new ThreadManager.Task() {
                    @Override
                    public void run() {
                        if (bluetoothAdapter == null) {
                            return;
                        }
                        String identifier = identifierOf(gatt.getDevice());
                        if (identifier == null) {
                            return;
                        }
                        String serviceUuid = uuidToString(characteristic.getService().getUuid());
                        String characteristicUuid = uuidToString(characteristic.getUuid());
                        BleReadResult readResult = new BleReadResult();
                        BleCharacteristic bleCharacteristic = new BleCharacteristic();
                        bleCharacteristic.uuid = characteristicUuid;
                        bleCharacteristic.properties = convertProperties(characteristic.getProperties());
                        readResult.characteristic = bleCharacteristic;
                        readResult.serviceUuid = serviceUuid;
                        readResult.value = copy;
                        // Notifications are posted as ReadData events without an error, the same
                        // event type that explicit reads use.
                        IcLog.info(getConnectedDevice(identifier).macAddress, "upload data2: %s, uuid:%s",
                                CommonUtils.toHexString(copy), bleCharacteristic.uuid);
                        EventBus.post(BleUploadEvent.create(BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeReadData,
                                identifier, readResult, null));
                    }
                });
            }

            @Override
            public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
                    final int status) {
                if (bluetoothAdapter == null) {
                    return;
                }
                byte[] value = characteristic.getValue();
                final byte[] copy = value != null ? Arrays.copyOf(value, value.length) : null;
                ThreadManager.getInstance().postToWork(new ThreadManager.Task() {
                    @Override
                    public void run() {
                        if (bluetoothAdapter == null) {
                            return;
                        }
                        String identifier = identifierOf(gatt.getDevice());
                        if (identifier == null) {
                            return;
                        }
                        BleDevice bleDevice = getConnectedDevice(identifier);
                        String serviceUuid = uuidToString(characteristic.getService().getUuid());
                        String characteristicUuid = uuidToString(characteristic.getUuid());
                        BleReadResult readResult = new BleReadResult();
                        BleCharacteristic bleCharacteristic = new BleCharacteristic();
                        bleCharacteristic.uuid = characteristicUuid;
                        bleCharacteristic.properties = convertProperties(characteristic.getProperties());
                        readResult.characteristic = bleCharacteristic;
                        readResult.serviceUuid = serviceUuid;
                        Exception exception = null;
                        // A non-success status still posts the result with its UUIDs, but with no
                        // value and a GATT exception carrying the status.
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            byte[] data = readResult.value = copy;
                            IcLog.info(bleDevice.macAddress, "upload data: %s", CommonUtils.toHexString(data));
                        } else {
                            IcLog.warn(bleDevice.macAddress, "upload data error: %d", status);
                            exception = ErrorFactory.gattException(status, "GATT Exception:" + status);
                        }
                        EventBus.post(BleUploadEvent.create(BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeReadData,
                                identifier, readResult, exception));
                    }
                });
            }

            @Override
            public void onCharacteristicWrite(final BluetoothGatt gatt,
                    final BluetoothGattCharacteristic characteristic, final int status) {
                if (bluetoothAdapter == null) {
                    return;
                }
                ThreadManager.getInstance().postToWork(new ThreadManager.Task() {
                    @Override
                    public void run() {
                        if (bluetoothAdapter == null) {
                            return;
                        }
                        String serviceUuid = uuidToString(characteristic.getService().getUuid());
                        BleWriteResult writeResult = new BleWriteResult();
                        BleCharacteristic bleCharacteristic = new BleCharacteristic();
                        bleCharacteristic.uuid = uuidToString(characteristic.getUuid());
                        bleCharacteristic.properties = convertProperties(characteristic.getProperties());
                        writeResult.characteristic = bleCharacteristic;
                        writeResult.serviceUuid = serviceUuid;
                        Exception exception = null;
                        String identifier = identifierOf(gatt.getDevice());
                        if (identifier == null) {
                            return;
                        }
                        BleDevice bleDevice = getConnectedDevice(identifier);
                        // The callback's gatt is stored back on the device, so later calls go
                        // through this connection object.
                        bleDevice.gatt = gatt;
                        if (status != BluetoothGatt.GATT_SUCCESS) {
                            IcLog.warn(bleDevice.macAddress, "write data error:%d, %d,%s", status,
                                    bleCharacteristic.properties, characteristic.getUuid().toString());
                            // After a failed write, a method named refresh is looked up by
                            // reflection and invoked. A missing method or a failed call is only
                            // printed, and the error event is posted either way.
                            try {
                                ((Boolean) gatt.getClass().getMethod("refresh").invoke(gatt)).booleanValue();
                            } catch (NoSuchMethodException e) {
                                e.printStackTrace();
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            } catch (InvocationTargetException e) {
                                e.printStackTrace();
                            }
                            exception = ErrorFactory.gattException(status, "GATT Exception:" + status);
                        } else {
                            IcLog.info(bleDevice.macAddress, "write data success");
                        }
                        EventBus.post(BleUploadEvent.create(BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeWriteData,
                                identifierOf(gatt.getDevice()), writeResult, exception));
                    }
                });
            }

            @Override
            public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
                if (bluetoothAdapter == null) {
                    return;
                }
                ThreadManager.getInstance().postToWork(new ThreadManager.Task() {
                    @Override
                    public void run() {
                        if (bluetoothAdapter == null) {
                            return;
                        }
                        String identifier = identifierOf(gatt.getDevice());
                        if (identifier == null) {
                            return;
                        }
                        BleDevice bleDevice = getConnectedDevice(identifier);
                        // lastState is captured before any update, so a successful disconnect
                        // closes the gatt only once: a second disconnected callback finds the
                        // state already Disconnected.
                        ICConstant.ICDeviceConnectState lastState = bleDevice.connectState;
                        // Connecting and disconnecting are only logged.
                        if (newState == BluetoothProfile.STATE_CONNECTED) {
                            IcLog.info(bleDevice.macAddress, "connected, gatt=%d, lastState=%s", status, lastState);
                        } else {
                            if (newState == BluetoothProfile.STATE_CONNECTING) {
                                IcLog.info(bleDevice.macAddress, "connecting, gatt=%d, lastState=%s", status,
                                        lastState);
                                return;
                            }
                            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                                IcLog.info(bleDevice.macAddress, "disconnected, gatt=%d, lastState=%s", status,
                                        lastState);
                                // Skip devices with deviceSubType 6 or one of the four special
                                // subTypes are removed from the cache on disconnect, so a later
                                // scan gives them a new identifier. The local bleDevice is still
                                // used below.
                                if (bleDevice.deviceType == ICConstant.ICDeviceType.ICDeviceTypeSkip) {
                                    if (bleDevice.deviceSubType != 6) {
                                        int subType = bleDevice.subType;
                                        if (subType == -268435459 || subType == -268435457 || subType == -1
                                                || subType == -2) {
                                            deviceCache.remove(identifier);
                                        }
                                    } else {
                                        deviceCache.remove(identifier);
                                    }
                                }
                            } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                                IcLog.info(bleDevice.macAddress, "disconnecting, gatt=%d, lastState=%s", status,
                                        lastState);
                                return;
                            }
                        }
                        // Connected and disconnected outcomes both end the pending connect or
                        // disconnect timeout.
                        cancelTimer(identifier);
                        // Any status other than GATT_SUCCESS closes the gatt and reports
                        // Disconnected, whatever newState says.
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            // A notify setup still waiting on this address is removed and
                            // cancelled on any successful state change.
                            try {
                                String address = gatt.getDevice().getAddress();
                                if (indicateMap.containsKey(address)) {
                                    IndicateWaiter indicateWaiter = indicateMap.get(address);
                                    indicateMap.remove(address);
                                    if (indicateWaiter != null) {
                                        indicateWaiter.cancel();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (newState == BluetoothProfile.STATE_CONNECTED) {
                                bleDevice.connectState = ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected;
                                bleDevice.gatt = gatt;
                            } else {
                                // Removal from connectStateMap makes clearCache(null) treat this
                                // device as inactive.
                                connectStateMap.remove(identifier);
                                if (lastState != (bleDevice.connectState =
                                        ICConstant.ICDeviceConnectState.ICDeviceConnectStateDisconnected)) {
                                    try {
                                        gatt.disconnect();
                                        gatt.close();
                                        IcLog.info(bleDevice.macAddress, "close gatt");
                                    } catch (Exception e) {
                                        IcLog.warn(bleDevice.macAddress, "close gatt error, " + e.getMessage());
                                    }
                                }
                            }
                        } else {
                            // A failed status closes the gatt whatever the previous state was, so
                            // the next connect() opens a new one.
                            try {
                                gatt.disconnect();
                                gatt.close();
                                IcLog.info(bleDevice.macAddress, "close gatt");
                            } catch (Exception e) {
                                IcLog.warn(bleDevice.macAddress, "close gatt error, " + e.getMessage());
                            }
                            bleDevice.connectState = ICConstant.ICDeviceConnectState.ICDeviceConnectStateDisconnected;
                        }
                        // The event carries Connected or Disconnected as set above; connecting and
                        // disconnecting states return earlier and never reach it.
                        BleConnectionState bleConnectionState = new BleConnectionState();
                        bleConnectionState.state = bleDevice.connectState;
                        EventBus.post(BleUploadEvent.create(
                                BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeConnectChanged, identifier,
                                bleConnectionState, null));
                    }
                });
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                // Runs on the GATT callback thread without the work-thread hop. It only calls
                // cancel() on the address's waiter and leaves the map entry for
                // notifyIndicateResult to remove.
                super.onDescriptorWrite(gatt, descriptor, status);
                String address = gatt.getDevice().getAddress();
                IcLog.info(address, "onDescriptorWrite " + status);
                IndicateWaiter indicateWaiter = indicateMap.get(address);
                if (indicateWaiter != null) {
                    indicateWaiter.cancel();
                }
                IcLog.info(address, "onDescriptorWriteEEE " + status);
            }

            @Override
            public void onMtuChanged(final BluetoothGatt gatt, final int mtu, final int status) {
                super.onMtuChanged(gatt, mtu, status);
                if (bluetoothAdapter == null) {
                    return;
                }
                ThreadManager.getInstance().postToWork(new ThreadManager.Task() {
                    @Override
                    public void run() {
                        if (bluetoothAdapter == null) {
                            return;
                        }
                        String identifier = identifierOf(gatt.getDevice());
                        if (identifier == null) {
                            return;
                        }
                        Exception exception = null;
                        // The MTU result reuses BleDiscoveryResult and fills only its mtu field.
                        BleDiscoveryResult mtuResult = new BleDiscoveryResult();
                        BleDevice bleDevice = getConnectedDevice(identifier);
                        // payload size without the 3-byte ATT header
                        int payloadSize = mtu - 3;
                        // A failed status posts an empty result with the GATT exception. Example
                        // for success: an MTU of 185 is reported as 182, and the default 23 as 20.
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            IcLog.info(bleDevice.macAddress, "upload mtu: %d", payloadSize);
                            mtuResult.mtu = payloadSize;
                        } else {
                            IcLog.warn(bleDevice.macAddress, "upload mtu error: %d", status);
                            exception = ErrorFactory.gattException(status, "GATT Exception:" + status);
                        }
                        EventBus.post(BleUploadEvent.create(
                                BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeMTUChanged, identifier,
                                mtuResult, exception));
                    }
                });
            }

            @Override
            public void onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, final int status) {
                if (bluetoothAdapter == null) {
                    return;
                }
                ThreadManager.getInstance().postToWork(new ThreadManager.Task() {
                    @Override
                    public void run() {
                        if (bluetoothAdapter == null) {
                            return;
                        }
                        String identifier = identifierOf(gatt.getDevice());
                        if (identifier == null) {
                            return;
                        }
                        Exception exception = null;
                        BleRssiResult rssiResult = new BleRssiResult();
                        BleDevice bleDevice = getConnectedDevice(identifier);
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            rssiResult.rssi = rssi;
                            IcLog.info(bleDevice.macAddress, "upload rssi: %d", rssi);
                        } else {
                            IcLog.warn(bleDevice.macAddress, "upload rssi error: %d", status);
                            exception = ErrorFactory.gattException(status, "GATT Exception:" + status);
                        }
                        EventBus.post(BleUploadEvent.create(BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeReadRSSI,
                                identifier, rssiResult, exception));
                    }
                });
            }

            @Override
            public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
                if (bluetoothAdapter == null) {
                    return;
                }
                ThreadManager.getInstance().postToWork(new ThreadManager.Task() {
                    @Override
                    public void run() {
                        if (bluetoothAdapter == null) {
                            return;
                        }
                        String identifier = identifierOf(gatt.getDevice());
                        if (identifier == null) {
                            return;
                        }
                        // Cancelling first stops the timeout from discoverServices() from posting
                        // after this result.
                        cancelTimer(identifier);
                        BleDevice bleDevice = getConnectedDevice(identifier);
                        BleUploadEvent uploadEvent;
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            ArrayList<String> serviceList = new ArrayList<>();
                            // The list covers the gatt's whole discovered service table, in the
                            // order getServices() returns it.
                            for (BluetoothGattService service : gatt.getServices()) {
                                serviceList.add(uuidToString(service.getUuid()));
                            }
                            IcLog.info(bleDevice.macAddress, "upload discover services, %s",
                                    CommonUtils.listToJson(serviceList));
                            BleServicesResult servicesResult = new BleServicesResult();
                            servicesResult.services = serviceList;
                            uploadEvent = BleUploadEvent.create(
                                    BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeDiscoverService, identifier,
                                    servicesResult, null);
                        } else {
                            IcLog.warn(bleDevice.macAddress, "upload discover services err=%d", status);
                            Exception exception = ErrorFactory.gattException(status, "GATT Exception:" + status);
                            uploadEvent = BleUploadEvent.create(
                                    BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeDiscoverService, identifier,
                                    null, exception);
                        }
                        EventBus.post(uploadEvent);
                    }
                });
            }
        };
    }

    /**
     * Starts an MTU exchange; onMtuChanged posts the result. No timeout timer is started, and a
     * missing gatt or unknown identifier is reported at once.
     */
    public final void requestMtu(String identifier, int mtu) {
        BleDevice bleDevice = getConnectedDevice(identifier);
        if (bleDevice != null) {
            IcLog.info(bleDevice.macAddress, "request mtu");
            BluetoothGatt bluetoothGatt = bleDevice.gatt;
            if (bluetoothGatt != null) {
                bluetoothGatt.requestMtu(mtu);
            } else {
                IcLog.info(bleDevice.macAddress, "request mtu error");
                EventBus.post(BleUploadEvent.create(BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeMTUChanged,
                        identifier, null, ErrorFactory.exception(ErrorCode.BLE_ERROR_NO_CONNECT)));
            }
        } else {
            IcLog.warn(TAG, "request mtu failed, %s not found", identifier);
            EventBus.post(BleUploadEvent.create(BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeMTUChanged,
                    identifier, null, ErrorFactory.exception(ErrorCode.BLE_ERROR_CONNECT_IDENTIFIER_NIL)));
        }
    }

    /**
     * Each tick re-arms the 3000 ms timer first, then alternates startScan(null) and
     * stopScan(null), so the scan restarts in a cycle. Each start adds one to scanRefCount and
     * scanUuidRefCount, and the following stop takes them away again. A tick less than 3000 ms
     * after the last start or stop changes nothing.
     */
    public final void onScanIntervalTimeout() {
        IcLog.info(TAG, "scan interval timeout");
        startScanIntervalTimer();
        if (System.currentTimeMillis() - this.lastScanTime < 3000L) {
            IcLog.info(TAG, "last scan interval is too short");
            return;
        }
        if (this.scanPhase == SCAN_PHASE_IDLE.intValue()) {
            this.scanPhase = SCAN_PHASE_ACTIVE.intValue();
            startScan(null);
        } else {
            this.scanPhase = SCAN_PHASE_IDLE.intValue();
            stopScan(null);
        }
    }

    /**
     * Answers a search for a MAC from deviceCache when it can, posting a Search event built from
     * the cached fields with rssi 0 and no manufacturer data. Otherwise it records the MAC in
     * pendingSearch and starts an unfiltered scan, and handleScanResult answers when that MAC is
     * seen. A MAC already pending is ignored, so repeated searches add no extra scan references.
     */
    public final void startSearch(String macAddress) {
        IcLog.info(TAG, "start search %s", macAddress);
        for (String pending : this.pendingSearch) {
            if (CommonUtils.isSameMacAddress(macAddress, pending)) {
                IcLog.warn(TAG, "%s already in cache", macAddress);
                return;
            }
        }
        BleDevice bleDevice = findDeviceByMac(macAddress);
        // A device cached with subType 6157 is never answered from the cache and always triggers a
        // scan.
        if (bleDevice != null && bleDevice.subType != 6157) {
            IcLog.info(TAG, "already search device:%s", macAddress);
            BleConnection connection = new BleConnection();
            connection.identifier = bleDevice.identifier;
            connection.services = bleDevice.services;
            connection.name = bleDevice.name;
            connection.macAddress = bleDevice.macAddress;
            connection.deviceType = bleDevice.deviceType;
            connection.communicationType = bleDevice.communicationType;
            connection.rssi = 0;
            connection.subType = bleDevice.subType;
            connection.deviceSubType = bleDevice.deviceSubType;
            connection.deviceFlag = bleDevice.deviceFlag;
            connection.manufacturerData = null;
            connection.protocolVer = bleDevice.protocolVer;
            connection.manufacturerCode = bleDevice.manufacturerCode;
            connection.bodyFlag = bleDevice.bodyFlag;
            EventBus.post(BleUploadEvent.create(BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeSearch,
                    bleDevice.identifier, connection, null));
        } else {
            IcLog.info(TAG, "cache no device:%s, start scan", macAddress);
            this.pendingSearch.add(macAddress);
            startScan(new ArrayList<>());
        }
    }

    /**
     * setCharacteristicNotification runs first, then a write to every descriptor of the
     * characteristic. When at least one descriptor was written, the result waits for
     * onDescriptorWrite on a dedicated thread through NotifyTask and IndicateWaiter, and
     * notifyIndicateResult posts it. When none was written, the result is posted here at once.
     */
    public final void setNotify(final boolean enable, final String identifier, String serviceUuid,
            final String characteristicUuid) {
        final BleDevice bleDevice = getConnectedDevice(identifier);
        if (bleDevice != null) {
            IcLog.info(bleDevice.macAddress, "set notify  " + enable + ", characteristic:%s", characteristicUuid);
            BluetoothGattCharacteristic characteristic = findCharacteristic(identifier, serviceUuid,
                    characteristicUuid);
            if (characteristic != null) {
                final BleNotifyResult notifyResult = new BleNotifyResult();
                BleCharacteristic bleCharacteristic = new BleCharacteristic();
                notifyResult.characteristic = bleCharacteristic;
                bleCharacteristic.uuid = characteristicUuid;
                bleCharacteristic.properties = convertProperties(characteristic.getProperties());
                notifyResult.serviceUuid = serviceUuid;
                notifyResult.enabled = enable;
                // A characteristic with neither notify nor indicate is rejected.
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) <= 0
                        && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) <= 0) {
                    IcLog.warn(bleDevice.macAddress, "set notify error, not support");
                    EventBus.post(BleUploadEvent.create(BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeSetNotify,
                            identifier, notifyResult,
                            ErrorFactory.exception(ErrorCode.BLE_ERROR_SETNOTIFY_CHARACTERISTIC_NOT_SUPPORT)));
                } else {
                    // Posts BLE_ERROR_SETNOTIFY_TIMEOUT with the prepared result if nothing
                    // cancels the timer within 7000 ms.
                    startTimeoutTimer(identifier, new RepeatTimer.TickListener() {
                        @Override
                        public void onTick() {
                            IcLog.info(bleDevice.macAddress, "set notify timeout, characteristic:%s",
                                    characteristicUuid);
                            Exception exception = ErrorFactory.exception(ErrorCode.BLE_ERROR_SETNOTIFY_TIMEOUT);
                            EventBus.post(BleUploadEvent.create(
                                    BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeSetNotify, identifier,
                                    notifyResult, exception));
                        }
                    });
                    BluetoothGatt bluetoothGatt = bleDevice.gatt;
                    try {
                        // 100 ms pause on the calling thread before the first GATT call of the
                        // setup.
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    boolean notificationSet = bluetoothGatt.setCharacteristicNotification(characteristic, enable);
                    List<BluetoothGattDescriptor> descriptors;
                    boolean descriptorWritten;
                    if (notificationSet && (descriptors = characteristic.getDescriptors()) != null
                            && descriptors.size() > 0) {
                        descriptorWritten = false;
                        for (BluetoothGattDescriptor descriptor : descriptors) {
                            // A notify-capable characteristic gets the notification enable or
                            // disable value. An indicate property overrides it with
                            // ENABLE_INDICATION_VALUE, or with DISABLE_NOTIFICATION_VALUE when
                            // disabling, which also turns indications off. Every descriptor of the
                            // characteristic gets this value, not only the client configuration
                            // descriptor.
                            byte[] value = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0
                                    ? enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE : null;
                            if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
                                value = enable ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                                        : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                            }
                            descriptor.setValue(value);
                            // descriptorWritten becomes true after the first descriptor, whatever
                            // writeDescriptor returns.
                            bluetoothGatt.writeDescriptor(descriptor);
                            descriptorWritten = true;
                        }
                    } else {
                        descriptorWritten = false;
                    }
                    // descriptorWritten can only be true when setCharacteristicNotification
                    // succeeded, so the notificationSet value handed to NotifyTask is true on this
                    // path.
                    if (descriptorWritten) {
                        String address = bluetoothGatt.getDevice().getAddress();
                        IndicateWaiter indicateWaiter = new IndicateWaiter();
                        // An earlier waiter for the same address is removed and cancelled before
                        // the new one is stored, so the earlier waiter's queued result fails the
                        // identity check in postNotifyIndicateResult.
                        if (this.indicateMap.containsKey(address)) {
                            IcLog.warn(bleDevice.macAddress, "already last indicate key");
                            IndicateWaiter lastWaiter = this.indicateMap.get(address);
                            this.indicateMap.remove(address);
                            if (lastWaiter != null) {
                                lastWaiter.cancel();
                            }
                        }
                        this.indicateMap.put(address, indicateWaiter);
                        // One named thread is started per address, and notifyIndicateResult stops
                        // it by the same name.
                        Handler handler = ThreadManager.getInstance().startThread("ICIndicateMapHandler-" + address);
                        ThreadManager.getInstance().postTo(handler,
                                new NotifyTask(this, characteristicUuid, characteristic, serviceUuid, enable,
                                        indicateWaiter, address, identifier, notificationSet, bleDevice));
                    } else {
                        // Without a descriptor write the outcome is already known. The timer is
                        // cancelled, and either success or the fixed GATT error is posted at once.
                        cancelTimer(identifier);
                        notifyResult.enabled = enable;
                        BleUploadEvent uploadEvent;
                        if (notificationSet) {
                            IcLog.info(bleDevice.macAddress, "set notify success");
                            uploadEvent = BleUploadEvent.create(
                                    BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeSetNotify, identifier,
                                    notifyResult, null);
                        } else {
                            IcLog.warn(bleDevice.macAddress, "set notify error");
                            Exception exception = ErrorFactory.gattException(-15663104, "GATT Exception:-15663104");
                            uploadEvent = BleUploadEvent.create(
                                    BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeSetNotify, identifier, null,
                                    exception);
                        }
                        EventBus.post(uploadEvent);
                    }
                }
            } else {
                IcLog.warn(bleDevice.macAddress, "set notify error, not found");
                EventBus.post(BleUploadEvent.create(BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeSetNotify,
                        identifier, null, ErrorFactory.exception(ErrorCode.BLE_ERROR_SETNOTIFY_CHARACTERISTIC_NIL)));
            }
        } else {
            IcLog.warn(TAG, "set notify failed, %s not found", identifier);
            EventBus.post(BleUploadEvent.create(BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeSetNotify,
                    identifier, null, ErrorFactory.exception(ErrorCode.BLE_ERROR_CONNECT_IDENTIFIER_NIL)));
        }
    }

    /**
     * Queues a payload for advertising as 16-bit service UUIDs, two payload bytes per UUID; an odd
     * final byte is not advertised. A payload equal to the queued one is ignored, any other
     * replaces the queue, and the 50 ms timer starts if it is idle. Example: a 5-byte payload
     * yields two UUIDs, from bytes 0-1 and bytes 2-3.
     */
    public final void addBroadcast(byte[] payload) {
        for (BroadcastItem item : this.broadcastQueue) {
            boolean same = true;
            // Compared byte by byte; only a payload of the same length can count as a duplicate.
            if (payload.length == item.payload.length) {
                for (int index = 0; index < payload.length; index++) {
                    if (payload[index] != item.payload[index]) {
                        same = false;
                    }
                }
                if (same) {
                    return;
                }
            }
        }
        BroadcastItem broadcastItem = new BroadcastItem();
        broadcastItem.payload = payload;
        // Each payload stays on air for about intervalMs, which advertiseNextBroadcast() checks in
        // whole seconds.
        broadcastItem.intervalMs = 2000;
        ArrayList<ParcelUuid> uuids = new ArrayList<>();
        // every two payload bytes are advertised as one 16-bit service UUID
        for (int index = 0; index != payload.length / 2; index++) {
            // The two bytes' hex text from CommonUtils.toHexString fills the 0000xxxx position of
            // the Bluetooth base UUID. ParcelUuid.fromString throws if the result is not valid
            // UUID text.
            byte[] pair = new byte[2];
            int offset = index * 2;
            pair[0] = payload[offset];
            pair[1] = payload[offset + 1];
            uuids.add(ParcelUuid.fromString(String.format("0000%s-0000-1000-8000-00805F9B34FB",
                    CommonUtils.toHexString(pair))));
        }
        broadcastItem.uuids = uuids;
        // Clearing drops any item still on air. advertiseNextBroadcast() then stops the running
        // advertisement before it starts this one.
        this.broadcastQueue.clear();
        this.broadcastQueue.add(broadcastItem);
        scheduleBroadcast();
    }

    /**
     * Registers one scan request and starts or restarts the LE scan with the merged filter.
     * Non-empty uuids add a group, while null or empty uuids count as an unfiltered request. Each
     * call adds one to scanRefCount and should be paired with one stopScan() call given an
     * equivalent argument.
     */
    public final void startScan(List<String> uuids) {
        int refCount = this.scanRefCount;
        Integer zero = 0;
        // Negative counters are clamped to 0 before they are used.
        if (refCount < 0) {
            this.scanRefCount = zero;
        }
        if (this.scanUuidRefCount.intValue() < 0) {
            this.scanUuidRefCount = zero;
        }
        if (uuids != null && uuids.size() > 0) {
            this.scanUuidGroups.add(uuids);
        } else {
            this.scanUuidRefCount = this.scanUuidRefCount.intValue() + 1;
        }
        // The merged filter is computed after this request is added, so it already includes its
        // UUIDs or its unfiltered request.
        UUID[] scanUuids = getScanUuids();
        // A running scan is stopped first so the restart applies the new filter set; a failure
        // while stopping is only logged.
        if (this.scanning) {
            try {
                Thread.sleep(30L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    this.leScanner.stopScan(this.scanCallback);
                } else {
                    this.bluetoothAdapter.stopLeScan(this.leScanCallback);
                }
            } catch (Exception e) {
                IcLog.info(TAG, "stop scan exception: " + e.getLocalizedMessage());
            }
        }
        this.scanRefCount = this.scanRefCount.intValue() + 1;
        this.scanning = true;
        try {
            Thread.sleep(30L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and later, filters are built only when this call gave UUIDs: one
            // ScanFilter per merged UUID, or none when getScanUuids() returned null. A call
            // without UUIDs restarts the scan with no filters even if other callers registered
            // groups.
            if (uuids != null && uuids.size() != 0) {
                ArrayList<ScanFilter> filters = new ArrayList<>();
                if (scanUuids != null) {
                    for (UUID uuid : scanUuids) {
                        filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(uuid.toString()))
                                .build());
                    }
                }
                ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                IcLog.info(TAG, "start scan2, refCount=%d", this.scanRefCount);
                this.lastScanTime = System.currentTimeMillis();
                // Below API level N, the start and stop cycle of onScanIntervalTimeout() is armed
                // as well.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    startScanIntervalTimer();
                }
                try {
                    this.leScanner.startScan(filters, settings, this.scanCallback);
                } catch (Exception e) {
                    IcLog.info(TAG, "start scan exception: " + e.getLocalizedMessage());
                }
            } else {
                IcLog.info(TAG, "start scan1, refCount=%d", this.scanRefCount);
                ArrayList<ScanFilter> filters = new ArrayList<>();
                ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                IcLog.info(TAG, "start scan2, refCount=%d", this.scanRefCount);
                this.lastScanTime = System.currentTimeMillis();
                if (sdkInt < Build.VERSION_CODES.N) {
                    startScanIntervalTimer();
                }
                try {
                    this.leScanner.startScan(filters, settings, this.scanCallback);
                } catch (Exception e) {
                    IcLog.info(TAG, "start scan exception: " + e.getLocalizedMessage());
                }
            }
        } else {
            IcLog.info(TAG, "start scan3, refCount=%d", this.scanRefCount);
            this.lastScanTime = System.currentTimeMillis();
            startScanIntervalTimer();
            // The legacy API filters by the merged array, and a null array scans for every device.
            this.bluetoothAdapter.startLeScan(scanUuids, this.leScanCallback);
        }
    }

    /**
     * Replaces any existing interval timer with a new 3000 ms one, so calling it again pushes the
     * next tick further out.
     */
    public final void startScanIntervalTimer() {
        RepeatTimer timer = this.scanIntervalTimer;
        if (timer != null) {
            timer.stop();
            this.scanIntervalTimer = null;
        }
        (this.scanIntervalTimer = RepeatTimer.create(3000, new RepeatTimer.TickListener() {
            @Override
            public void onTick() {
                onScanIntervalTimeout();
            }
        })).start();
        IcLog.info(TAG, "start scan interval timer");
    }

    /**
     * Releases one scan request; the LE scan stops only when the last reference is gone. A call
     * with no references left only clamps the counter, stops the interval timer and returns.
     */
    public void stopScan(List<String> uuids) {
        int refCount = this.scanRefCount;
        Integer zero = 0;
        if (refCount <= 0) {
            IcLog.info(TAG, "no start scan, so no stop scan");
            this.scanRefCount = zero;
            stopScanIntervalTimer();
            return;
        }
        // For a UUID list, the group to drop is searched by equal size and by case-insensitive
        // presence of every given UUID. index is the position where the search stopped, and it
        // stays -1 only when there are no groups.
        if (uuids != null && uuids.size() != 0) {
            int index = -1;
            for (List<String> group : this.scanUuidGroups) {
                index++;
                if (uuids.size() != group.size()) {
                    continue;
                }
                boolean allFound = true;
                for (String uuid : uuids) {
                    boolean found = false;
                    for (String groupUuid : group) {
                        if (uuid.equalsIgnoreCase(groupUuid.toString())) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        allFound = false;
                        break;
                    }
                }
                if (allFound) {
                    break;
                }
            }
            if (index >= 0) {
                this.scanUuidGroups.remove(index);
            }
        } else {
            // An unfiltered request gives back its count. Once scanUuidRefCount is back at 0,
            // getScanUuids() filters again on the next start.
            this.scanUuidRefCount = this.scanUuidRefCount.intValue() - 1;
        }
        IcLog.info(TAG, "stop scan, ref count = %d", this.scanRefCount = this.scanRefCount.intValue() - 1);
        if (this.scanUuidRefCount.intValue() <= 0) {
            this.scanUuidRefCount = zero;
        }
        // Last reference: all counters return to 0, and the scan and the interval timer stop.
        // lastScanTime is refreshed, so the 3000 ms guard in onScanIntervalTimeout() also applies
        // after stops.
        if (this.scanRefCount.intValue() <= 0) {
            stopScanIntervalTimer();
            this.scanRefCount = zero;
            this.scanUuidRefCount = zero;
            try {
                Thread.sleep(30L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            this.lastScanTime = System.currentTimeMillis();
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    this.leScanner.stopScan(this.scanCallback);
                } else {
                    this.bluetoothAdapter.stopLeScan(this.leScanCallback);
                }
            } catch (Exception e) {
            }
            this.scanning = false;
            IcLog.info(TAG, "no scan ref count , so stop scan");
        }
    }

    public final void stopScanIntervalTimer() {
        if (this.scanIntervalTimer != null) {
            IcLog.info(TAG, "stop scan interval timer");
            this.scanIntervalTimer.stop();
            this.scanIntervalTimer = null;
        }
    }

    /**
     * EventBus entry point for the two event types registered in registerReceivers().
     */
    @Override
    public void onNotificationCallBack(BaseEvent baseEvent) {
        if (baseEvent instanceof BleEvent) {
            handlePublishEvent((BleEvent) baseEvent);
        } else if (baseEvent instanceof GeneralPublishEvent) {
            handleSdkEvent((GeneralPublishEvent) baseEvent);
        }
    }

    /**
     * Cancels a pending search for the MAC and releases one scan reference by stopping with the
     * list from DeviceManagerState.getNames(). A MAC that is not pending changes nothing.
     */
    public final void stopSearch(String macAddress) {
        IcLog.info(TAG, "stop search %s", macAddress);
        for (String pending : this.pendingSearch) {
            if (CommonUtils.isSameMacAddress(macAddress, pending)) {
                this.pendingSearch.remove(pending);
                IcLog.info(TAG, "remove search %s", macAddress);
                stopScan(DeviceManagerState.getInstance().getNames());
                break;
            }
        }
    }

    /**
     * Throws IllegalArgumentException for text that is not a valid UUID.
     */
    public final UUID parseUuid(String uuid) {
        return UUID.fromString(uuid);
    }

    public final String parcelUuidToString(ParcelUuid parcelUuid) {
        return parcelUuid.toString();
    }

    public final String uuidToString(UUID uuid) {
        return uuid.toString();
    }

    /**
     * Writes value to a characteristic, after an optional delayMs sleep on the calling thread;
     * success arrives in onCharacteristicWrite. Null or empty data, an unknown identifier, a
     * missing characteristic, or one with neither write property is reported at once. No timeout
     * timer is started.
     */
    public final void writeValue(byte[] value, String identifier, String serviceUuid, String characteristicUuid,
            BleConstants.WriteType writeType, int delayMs) {
        if (value != null && value.length != 0) {
            if (delayMs != 0) {
                try {
                    Thread.sleep(delayMs);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            BleDevice bleDevice = getConnectedDevice(identifier);
            if (bleDevice != null) {
                BluetoothGattCharacteristic characteristic = findCharacteristic(identifier, serviceUuid,
                        characteristicUuid);
                if (characteristic != null) {
                    // Write or write without response; either one allows the write. The write type
                    // parameter is not applied to the characteristic.
                    if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) <= 0
                            && (characteristic.getProperties()
                                    & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) <= 0) {
                        IcLog.warn(bleDevice.macAddress, "write value error, not support write");
                        EventBus.post(BleUploadEvent.create(
                                BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeWriteData, identifier, null,
                                ErrorFactory.exception(ErrorCode.BLE_ERROR_WRITEDATA_CHARACTERISTIC_NOT_WRITE)));
                    } else {
                        final BluetoothGatt bluetoothGatt = bleDevice.gatt;
                        characteristic.setValue(value);
                        // A false return from writeCharacteristic is reported from the work
                        // thread, with the identifier looked up again from the gatt's device.
                        if (!bluetoothGatt.writeCharacteristic(characteristic)) {
                            IcLog.warn(bleDevice.macAddress, "write value fail");
                            final BleWriteResult writeResult = new BleWriteResult();
                            BleCharacteristic bleCharacteristic = new BleCharacteristic();
                            bleCharacteristic.uuid = uuidToString(characteristic.getUuid());
                            bleCharacteristic.properties = convertProperties(characteristic.getProperties());
                            writeResult.characteristic = bleCharacteristic;
                            writeResult.serviceUuid = serviceUuid;
                            ThreadManager.getInstance().postToWork(new ThreadManager.Task() {
                                @Override
                                public void run() {
                                    Exception exception = ErrorFactory.operationException(-15663103,
                                            "Write Exception:  0xFF110001");
                                    EventBus.post(BleUploadEvent.create(
                                            BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeWriteData,
                                            identifierOf(bluetoothGatt.getDevice()), writeResult, exception));
                                }
                            });
                        }
                    }
                } else {
                    IcLog.warn(bleDevice.macAddress, "write value error, not found");
                    EventBus.post(BleUploadEvent.create(BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeWriteData,
                            identifier, null, ErrorFactory.exception(ErrorCode.BLE_ERROR_NOT_FOUND_CHARACTERISTIC)));
                }
            } else {
                IcLog.warn(TAG, "write value, %s not found", identifier);
                EventBus.post(BleUploadEvent.create(BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeWriteData,
                        identifier, null, ErrorFactory.exception(ErrorCode.BLE_ERROR_CONNECT_IDENTIFIER_NIL)));
            }
            return;
        }
        EventBus.post(BleUploadEvent.create(BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeWriteData,
                identifier, null, ErrorFactory.exception(ErrorCode.BLE_ERROR_WRITEDATA_DATA_NIL)));
    }

    // Returns the cached identifier when the device is unchanged, otherwise caches it under a new identifier.
    public final String addOrFindDevice(BluetoothDevice device, List<String> services, String macAddress, String name,
            ICConstant.ICDeviceType deviceType, ICConstant.ICDeviceCommunicationType communicationType, int subType,
            int deviceSubType, int deviceFlag, int protocolVer, int manufacturerCode) {
        // The first cached entry with the same MAC is reused only when protocol version, device
        // flag, type, manufacturer code, subType and deviceSubType all match. Name and services
        // are not compared, so a renamed device keeps its identifier and its old name.
        Iterator<String> iterator = this.deviceCache.keySet().iterator();
        BleDevice cached;
        String cachedKey;
        do {
            boolean hasNext = iterator.hasNext();
            cached = null;
            if (!hasNext) {
                cachedKey = null;
                break;
            }
            cachedKey = iterator.next();
            cached = this.deviceCache.get(cachedKey);
        } while (!CommonUtils.isSameMacAddress(cached.macAddress, macAddress));
        if (cached != null && cached.protocolVer == protocolVer && cached.deviceFlag == deviceFlag
                && cached.deviceType == deviceType && cached.manufacturerCode == manufacturerCode
                && cached.subType == subType && cached.deviceSubType == deviceSubType) {
            return cachedKey;
        }
        // Any mismatch creates a fresh random identifier and a new entry; an older entry with the
        // same MAC stays in the cache.
        String identifier = CommonUtils.generateUuid();
        String deviceName = name == null ? device.getName() : name;
        BleDevice bleDevice = new BleDevice();
        bleDevice.name = deviceName;
        bleDevice.macAddress = macAddress;
        bleDevice.identifier = identifier;
        bleDevice.services = services;
        bleDevice.deviceType = deviceType;
        bleDevice.subType = subType;
        bleDevice.communicationType = communicationType;
        bleDevice.device = device;
        bleDevice.deviceSubType = deviceSubType;
        bleDevice.deviceFlag = deviceFlag;
        bleDevice.protocolVer = protocolVer;
        // New entries start as Disconnected, so disconnect() reports the Disconnected state itself
        // until a connected callback has arrived.
        bleDevice.connectState = ICConstant.ICDeviceConnectState.ICDeviceConnectStateDisconnected;
        bleDevice.manufacturerCode = manufacturerCode;
        this.deviceCache.put(identifier, bleDevice);
        // Every new entry is persisted immediately.
        saveDeviceCache();
        return identifier;
    }

    /**
     * Arms the single 7000 ms timeout for an identifier and replaces any earlier one, so only the
     * latest operation can time out. When it fires, the timer stops and removes itself before it
     * calls listener. The listener may therefore start a new timer for the same identifier, as the
     * connect() retry does.
     */
    public final void startTimeoutTimer(final String identifier, final RepeatTimer.TickListener listener) {
        if (hasTimer(identifier)) {
            cancelTimer(identifier);
        }
        RepeatTimer timer = RepeatTimer.create(CONNECT_TIMEOUT_MS, new RepeatTimer.TickListener() {
            @Override
            public void onTick() {
                timeoutTimers.get(identifier).stop();
                timeoutTimers.remove(identifier);
                RepeatTimer.TickListener tickListener = listener;
                if (tickListener != null) {
                    tickListener.onTick();
                }
            }
        });
        this.timeoutTimers.put(identifier, timer);
        timer.start();
    }

    /**
     * Starts the 50 ms broadcast timer unless one is already running; advertiseNextBroadcast()
     * stops and clears it once the queue is empty.
     */
    public void scheduleBroadcast() {
        if (this.broadcastTimer == null) {
            (this.broadcastTimer = RepeatTimer.create(50, new RepeatTimer.TickListener() {
                @Override
                public void onTick() {
                    advertiseNextBroadcast();
                }
            })).start();
        }
    }

    public final void clearCache(String identifier) {
        // With an identifier, that device is forgotten and the cache is saved. Its MAC gets an OTA
        // filter count of 0, so its next otaMaxCount advertisements are dropped. The device is
        // looked up before removal so its MAC is still known.
        if (identifier != null) {
            BleDevice bleDevice = getConnectedDevice(identifier);
            this.deviceCache.remove(identifier);
            this.connectStateMap.remove(identifier);
            if (bleDevice != null) {
                String macAddress = bleDevice.macAddress;
                if (macAddress != null) {
                    this.otaFilterCount.put(macAddress, 0);
                }
            }
            IcLog.info(TAG, "clear cache, " + identifier);
            saveDeviceCache();
            return;
        }
        // Without an identifier, an empty cache is left alone. Otherwise only entries listed in
        // connectStateMap stay in memory, and the stored list is replaced by an empty one without
        // rewriting the version.
        int size = this.deviceCache.size();
        if (size == 0) {
            return;
        }
        // keep only the devices that are currently connecting or connected
        Map<String, BleDevice> activeDevices = new HashMap<>();
        for (String key : this.connectStateMap.keySet()) {
            if (this.deviceCache.containsKey(key)) {
                activeDevices.put(key, this.deviceCache.get(key));
            }
        }
        IcLog.info(TAG, "already cache count=" + size);
        this.deviceCache.clear();
        this.deviceCache.putAll(activeDevices);
        SettingsStore.getInstance().putList(this.cacheKey, new ArrayList<>());
    }

    /**
     * Opens a GATT connection for a cached device; the outcome arrives in onConnectionStateChange.
     * An attempt less than 5 seconds after the previous one is not made now but retried when a
     * 7000 ms timer fires. Example: with the last attempt at second 100 and a call at 103, 3 < 5,
     * so connect() runs again about 7 s later.
     */
    public final void connect(final String identifier) {
        final BleDevice bleDevice = getConnectedDevice(identifier);
        if (bleDevice != null) {
            IcLog.info(bleDevice.macAddress, "start connect...");
            // Marking the identifier here keeps the device through clearCache(null) while it is
            // connecting or connected.
            this.connectStateMap.put(identifier, 1);
            int now = (int) (System.currentTimeMillis() / 1000L);
            if (now - bleDevice.lastConnectTime >= 5) {
                // On timeout, the current gatt is asked to disconnect, and a ConnectChanged event
                // carrying BLE_ERROR_CONNECT_TIMEOUT is posted.
                startTimeoutTimer(identifier, new RepeatTimer.TickListener() {
                    @Override
                    public void onTick() {
                        BleDevice timedOut = bleDevice;
                        if (timedOut != null && timedOut.gatt != null) {
                            try {
                                IcLog.info(timedOut.macAddress, "close gatt");
                                bleDevice.gatt.disconnect();
                            } catch (Exception e) {
                                IcLog.warn(bleDevice.macAddress, "close gatt error, " + e.getMessage());
                            }
                        }
                        IcLog.warn(bleDevice.macAddress, "connect timeout...");
                        Exception exception = ErrorFactory.exception(ErrorCode.BLE_ERROR_CONNECT_TIMEOUT);
                        EventBus.post(BleUploadEvent.create(
                                BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeConnectChanged, identifier, null,
                                exception));
                    }
                });
                final BluetoothDevice remoteDevice = bleDevice.device;
                bleDevice.lastConnectTime = now;
                BluetoothGatt bluetoothGatt = bleDevice.gatt;
                // Any earlier gatt is closed before a new one is opened, so each device holds one
                // connection object.
                if (bluetoothGatt != null) {
                    try {
                        bluetoothGatt.close();
                    } catch (Exception e) {
                        IcLog.info(TAG, "connect peripheral gatt close exception: " + e.getLocalizedMessage());
                    }
                }
                try {
                    Thread.sleep(30L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // connectGatt is called on the main thread with autoConnect false. bleDevice.gatt
                // is set only when that task runs, so a gatt-based call made before then still
                // sees the old, closed object or null.
                ThreadManager.getInstance().postToMain(new ThreadManager.Task() {
                    @Override
                    public void run() {
                        BluetoothGatt gatt = remoteDevice.connectGatt(DeviceManagerState.getInstance().getContext(),
                                false, gattCallback);
                        bleDevice.gatt = gatt;
                    }
                });
            } else {
                IcLog.info(bleDevice.macAddress, "connect speed too fast, wait connect...");
                startTimeoutTimer(identifier, new RepeatTimer.TickListener() {
                    @Override
                    public void onTick() {
                        connect(identifier);
                    }
                });
            }
        } else {
            IcLog.warn(TAG, "connect %s not found", identifier);
            EventBus.post(BleUploadEvent.create(BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeConnectChanged,
                    identifier, null, ErrorFactory.exception(ErrorCode.BLE_ERROR_CONNECT_IDENTIFIER_NIL)));
        }
    }

    /**
     * Converts advertised ParcelUuids to their string form. Null or empty input gives null, which
     * handleScanResult treats as no services.
     */
    public final List<String> parseUuidList(List<ParcelUuid> list) {
        if (list != null && list.size() != 0) {
            ArrayList<String> uuids = new ArrayList<>();
            for (ParcelUuid parcelUuid : list) {
                uuids.add(parcelUuidToString(parcelUuid));
            }
            return uuids;
        }
        return null;
    }

    /**
     * Static bridge that forwards every argument unchanged to the private
     * postNotifyIndicateResult(), so code outside the class can reach it.
     */
    public static void callPostSetNotify(BleHandler handler, String characteristicUuid,
            BluetoothGattCharacteristic characteristic, String serviceUuid, boolean enable,
            IndicateWaiter indicateWaiter, String indicateKey, String identifier, boolean success,
            BleDevice bleDevice) {
        handler.postNotifyIndicateResult(characteristicUuid, characteristic, serviceUuid, enable, indicateWaiter,
                indicateKey, identifier, success, bleDevice);
    }

    public void onMemoryWarning() {
    }
}
