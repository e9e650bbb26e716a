/*
 * Drives one BLE device by posting requests such as connect, scan, read, write, notify, MTU and
 * RSSI as BleEvents tagged with this worker's identifier. Results come back on the same bus as
 * BleUploadEvents, which handleUploadEvent routes to empty on... hooks for subclasses to override.
 * init or initWithOta must run first: they copy the user data, register for upload, setting and
 * global events, optionally start an RSSI polling timer, and then call onReady. Setting requests
 * addressed to the device's MAC update the cached user info or user list and are answered with a
 * SettingCallBackEvent. close, reconnect and finishWork unregister the worker.
 */
package device.base;

import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICBleState;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICDeviceCommunicationType;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICDeviceConnectState;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICSettingCallBackCode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.event.BaseEvent;
import app.event.EventBus;
import app.event.BleEvent;
import app.event.BleEvent.BleEventType;
import app.event.BleUploadEvent;
import app.ble.BleConstants;
import app.ble.BleConstants.WriteType;
import app.ble.BaseParams;
import app.ble.NotifyParams;
import app.ble.ReadParams;
import app.ble.ScanParams;
import app.ble.BleCharacteristic;
import app.ble.BleConnection;
import app.ble.BleStateInfo;
import app.ble.BleDiscoveryResult;
import app.ble.BleConnectionState;
import app.ble.BleNotifyResult;
import app.ble.BleReadResult;
import app.ble.BleRssiResult;
import app.ble.BleServicesResult;
import app.ble.BleWriteResult;
import app.event.GeneralPublishEvent;
import app.event.SettingCallBackEvent;
import app.event.SettingCodes;
import app.event.SettingCodes.SettingPublishCode;
import app.event.UploadEvents;
import app.event.UploadEvents.UploadEventType;
import app.print.support.CommonUtils;
import app.print.support.DeviceManagerState;
import app.print.support.IcLog;
import app.print.support.RepeatTimer;

/**
 * Once init has registered it, the worker receives BleUploadEvent, SettingCodes and
 * GeneralPublishEvent instances, and onNotificationCallBack dispatches each one by its runtime
 * class.
 */
public class DeviceWorker implements EventBus.EventListener {
    public ICDevice device;
    /**
     * Its communicationType decides in init whether the RSSI polling timer is created.
     */
    public BleConnection deviceConfig;
    public ICUserInfo userInfo;
    /**
     * Holds clones, never the caller's objects, and is refilled in place when a changed list
     * arrives through a setting or global event.
     */
    public List<ICUserInfo> userInfoList;
    public int workerType;
    /**
     * Tags every outgoing BleEvent, and is compared case-insensitively with the identifier of each
     * incoming upload event to tell device-specific results from adapter-wide ones.
     */
    public String identifier;
    /**
     * Starts at 20 in both init methods and changes only when an MTUChanged event arrives with no
     * exception and a non-null result.
     */
    public int mtu;
    public ICBleState bleState;
    public ICDeviceConnectState connectState;
    /**
     * Set to true by init, so scan results are filtered to this device's MAC address until
     * setScanning(false) is called.
     */
    public boolean scanning;
    public String otaFilePath;
    /**
     * Set to this in both init methods; the setting handlers call publishSettingResult through it.
     */
    public DeviceWorker self;
    /**
     * True only after a ConnectChanged event reports Connected. Any other connect state, any
     * reported error and any adapter state change reset it to false.
     */
    public boolean connected = false;

    /**
     * The RSSI timer tick checks this flag, so polling sends nothing while the device is not
     * connected.
     */
    public static boolean isConnected(DeviceWorker worker) {
        return worker.connected;
    }

    public void sendAdvData(byte[] data) {
        publish(BleEventType.ICBlePublishEventTypePostAdv, data);
    }

    /**
     * Set to true only by disconnect and reset to false by both init methods; releaseConnection
     * leaves it unchanged.
     */
    public boolean disconnected;
    /**
     * Posts a raw data object; publishBle instead posts a typed parameter object. Both attach this
     * worker's identifier.
     */
    public final void publish(final BleEventType type, final Object data) {
        BleEvent event = BleEvent.create(type, identifier, data);
        EventBus.post(event);
    }

    public void publishBle(final BleEventType type, final BaseParams params) {
        BleEvent event = BleEvent.createWithParams(type, identifier, params);
        EventBus.post(event);
    }

    /**
     * Echoes the request id from the SettingCodes event so the caller can match this answer to its
     * request, and attaches the current device.
     */
    public void publishSettingResult(final Integer id, final ICSettingCallBackCode result) {
        SettingCallBackEvent event1 = new SettingCallBackEvent();
        event1.id = id;
        event1.code = result;
        event1.device = device;
        EventBus.post(event1);
    }


    public void publishGlobalEvent(final GeneralPublishEvent.PublishEventType type, final Object data) {
        GeneralPublishEvent event = GeneralPublishEvent.create(type, data);
        event.data = data;
        EventBus.post(event);
    }

    /**
     * Forwards the RSSI value as an upload event before onRssiRead runs, whether or not the RSSI
     * event also carried an exception.
     */
    public void uploadRssi(final int rssi) {
        uploadEvent(UploadEventType.ICWUploadEventTypeUploadRSSI, rssi);
    }

    /**
     * Unregisters first, so this worker stops handling bus events, then posts itself as the
     * payload of a ReConnect upload event. Unlike close, it leaves the timer running.
     */
    public void reconnect() {
        EventBus.unregister(this);
        uploadEvent(UploadEventType.ICWUploadEventTypeReConnect, this);
    }

    public void uploadEvent(final UploadEventType type, final Object data) {
        EventBus.post(UploadEvents.create(type, device, identifier, data, null));
    }

    /**
     * close runs first, so the worker is unregistered and its timer stopped before the WorkerOver
     * event carrying it is posted.
     */
    public void finishWork() {
        close();
        IcLog.info(device.getMacAddr(), "worker over");
        uploadEvent(UploadEventType.ICWUploadEventTypeWorkerOver, this);
    }

    public void readValue(String serviceUUID, String characteristicUUID) {
        ReadParams params = new ReadParams();
        params.serviceUuid = serviceUUID;
        params.characteristicUuid = characteristicUUID;
        publishBle(BleEventType.ICBlePublishEventTypeReadValue, params);
    }

    public void readRssi() {
        publishBle(BleEventType.ICBlePublishEventTypeReadRSSI, null);
    }

    /**
     * The negotiated value comes back as an MTUChanged upload event, which updates the mtu field
     * when it succeeds.
     */
    public void requestMtu(final int mtu) {
        publish(BleEventType.ICBlePublishEventTypeRequestMTU, mtu);
    }

    public void setNotify(final boolean isOn, final String serviceUUID, final String characteristicUUID) {
        NotifyParams params = new NotifyParams();
        params.serviceUuid = serviceUUID;
        params.characteristicUuid = characteristicUUID;
        params.enable = isOn;
        publishBle(BleEventType.ICBlePublishEventTypeSetNotify, params);
    }

    public void startScan() {
        setScanning(true);
    }

    /**
     * The flag only changes how ScanDevice results are filtered in handleUploadEvent. The request
     * posted is StartScan with an empty UUID list whichever value is passed.
     */
    public void setScanning(boolean flag) {
        scanning = flag;
        ScanParams params = new ScanParams();
        params.scanType = ScanParams.ScanType.ICBlePScanTypeScanDevice;
        final List<String> names = new ArrayList<>();
        params.setUuids(names);
        publishBle(BleEventType.ICBlePublishEventTypeStartScan, params);
    }

    /**
     * Stops RSSI polling before posting Disconnect, so no further ReadRSSI requests follow. It
     * also marks the worker as disconnected, which releaseConnection does not.
     */
    public void disconnect() {
        disconnected = true;
        if (timer != null) {
            timer.stop();
            timer = null;
        }
        publishBle(BleEventType.ICBlePublishEventTypeDisconnect, null);
    }

    /**
     * Unlike setScanning, which sends an empty list, this passes the name list held by
     * DeviceManagerState in the UUID slot of the scan parameters.
     */
    public void stopScan() {
        ScanParams params = new ScanParams();
        params.scanType = ScanParams.ScanType.ICBlePScanTypeScanDevice;
        final List<String> names = DeviceManagerState.getInstance().getNames();
        params.setUuids(names);
        publishBle(BleEventType.ICBlePublishEventTypeStopScan, params);
    }

    /**
     * Same as the five-argument overload with a delay of 0 ms.
     */
    public void writeValue(final byte[] data, final String serviceUUID, final String characteristicUUID, final WriteType writeType) {
        writeValue(data, serviceUUID, characteristicUUID, writeType, 0);
    }

    /**
     * The payload is logged in hex before it is posted, so the log shows every write request even
     * if the write then fails. BleHandler waits delayMs milliseconds before it writes.
     */
    public void writeValue(final byte[] data, final String serviceUUID, final String characteristicUUID, final WriteType writeType, final int delayMs) {
        IcLog.info(this.device.getMacAddr(), "write data:%s,characteristic=%s,type=%s",
                CommonUtils.toHexString(data), characteristicUUID, writeType);

        // The BleConstants instance serves as the parameter object for the write; it carries the
        // payload, target characteristic, write type and delay.
        BleConstants params = new BleConstants();
        params.serviceUuid = serviceUUID;
        params.characteristicUuid = characteristicUUID;
        params.value = data;
        params.writeType = writeType;
        params.delayMs = delayMs;
        publishBle(BleEventType.ICBlePublishEventTypeWriteValue, params);
    }

    /**
     * Same as disconnect except that the disconnected flag is left as it is.
     */
    public void releaseConnection() {
        if (timer != null) {
            timer.stop();
            timer = null;
        }
        publishBle(BleEventType.ICBlePublishEventTypeDisconnect, null);
    }

    /**
     * The outcome arrives as a ConnectChanged upload event, which sets connectState and connected
     * before onConnectChanged runs.
     */
    public void connect() {
        publishBle(BleEventType.ICBlePublishEventTypeConnect, null);
    }

    /**
     * Only stops event delivery and polling; it posts no Disconnect request, so the link itself is
     * left to the other methods.
     */
    public void close() {
        EventBus.unregister(this);
        if (timer != null) {
            timer.stop();
            timer = null;
        }
    }

    /**
     * Sends the service UUID with an empty characteristic UUID list; results come back as a
     * DiscoverCharacteristic upload event.
     */
    public void discoverCharacteristics(final String serviceUUID) {
        ScanParams params = new ScanParams();
        List<String> uuids = new ArrayList<>();
        params.setDiscoverParams(serviceUUID, uuids);
        publishBle(BleEventType.ICBlePublishEventTypeDiscoverCharacteristic, params);
    }

    public void discoverServices() {
        ScanParams params = new ScanParams();
        publishBle(BleEventType.ICBlePublishEventTypeDiscoverService, params);

    }



    /**
     * The 5000 default applies only before init, which overwrites it with DeviceManagerState's
     * timeoutMs whether or not a timer is started.
     */
    public int heartbeatInterval = 5000;

    public RepeatTimer timer;
    /**
     * When true, user info updates arriving as global events are ignored. Setting requests are
     * still applied.
     */
    public boolean updatesPaused = false;
    /**
     * When false, SetUserInfo and SetUserList requests are answered with DeviceNotFound and
     * nothing is stored. Both init methods set it to true.
     */
    public boolean online = true;
    /**
     * userInfo must be non-null because it is cloned; a null userInfoList leaves an empty list.
     * The steps set state first, then register on the bus, then start the timer, and onReady comes
     * last, so an override of onReady sees a fully set up, registered worker.
     */
    public void init(
            final String identifier,
            final ICDevice device,
            final BleConnection deviceConfig,
            final ICUserInfo userInfo,
            final List<ICUserInfo> userInfoList, int workerType) {
        IcLog.info(device.getMacAddr(), "create %s worker, userInfo:%s", getClass().getSimpleName(), userInfo);
        this.self = this;
        this.scanning = true;
        this.identifier = identifier;
        this.device = device;
        this.userInfo = userInfo.clone();
        this.deviceConfig = deviceConfig;
        this.workerType = workerType;
        this.mtu = 20;
        this.userInfoList = new ArrayList<>();
        if (userInfoList != null) {
            for (ICUserInfo user : userInfoList) {
                this.userInfoList.add(user.clone());
            }
        }
        this.disconnected = false;
        this.bleState = ICBleState.ICBleStatePoweredOn;
        this.updatesPaused = false;
        this.online = true;
        // Registration happens before onReady, so any result that a request made in onReady
        // produces finds this worker already listening.
        EventBus.register(BleUploadEvent.class, this);
        EventBus.register(SettingCodes.class, this);
        EventBus.register(GeneralPublishEvent.class, this);
        final int timeoutMs = DeviceManagerState.getInstance().timeoutMs;
        this.heartbeatInterval = timeoutMs;
        // periodic RSSI polling only for connect-type devices
        if (timeoutMs >= 1000 && this.self.deviceConfig.communicationType == ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect) {
            // For example, timeoutMs 5000 on a connect-type device gives a tick every 5000 ms,
            // while timeoutMs 800 or a device of another type gets no timer and timer stays null.
            this.timer = RepeatTimer.create(timeoutMs, new RepeatTimer.TickListener() {
                @Override
                public void onTick() {
                    // The check runs on every tick, so the timer keeps running across disconnects
                    // and simply skips the request while connected is false.
                    if (DeviceWorker.isConnected(DeviceWorker.this)) {
                        readRssi();
                    }
                }
            });
            this.timer.start();
        }
        onReady();
    }

    /**
     * Performs the same setup as init but also reads otaFilePath from config. workerType is not
     * assigned here and keeps its current value.
     */
    public void initWithOta(final String identifier, final ICDevice device,
                                final BleConnection deviceConfig,
                                final ICUserInfo userInfo,
                                final List<ICUserInfo> userInfoList,
                                final Map<String, Object> config) {
        IcLog.info(device.getMacAddr(), "create %s worker, userInfo:%s", getClass().getSimpleName(), userInfo);
        this.self = this;
        this.scanning = true;
        this.identifier = identifier;
        this.device = device;
        this.deviceConfig = deviceConfig;
        this.userInfo = userInfo.clone();
        this.userInfoList = new ArrayList<>();
        if (userInfoList != null) {
            for (ICUserInfo user : userInfoList) {
                this.userInfoList.add(user.clone());
            }
        }
        // config must be non-null; if the key is missing, otaFilePath becomes null. A value that
        // is not a String throws ClassCastException.
        this.otaFilePath = (String) config.get("ota_file_path");
        this.mtu = 20;
        this.disconnected = false;
        this.bleState = ICBleState.ICBleStatePoweredOn;
        this.updatesPaused = false;
        this.online = true;
        EventBus.register(BleUploadEvent.class, this);
        EventBus.register(SettingCodes.class, this);
        EventBus.register(GeneralPublishEvent.class, this);
        final int timeoutMs = DeviceManagerState.getInstance().timeoutMs;
        this.heartbeatInterval = timeoutMs;
        // periodic RSSI polling only for connect-type devices
        if (timeoutMs >= 1000 && this.self.deviceConfig.communicationType == ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect) {
            this.timer = RepeatTimer.create(timeoutMs, new RepeatTimer.TickListener() {
                @Override
                public void onTick() {
                    if (DeviceWorker.isConnected(DeviceWorker.this)) {
                        readRssi();
                    }
                }
            });
            this.timer.start();
        }
        onReady();
    }

    /**
     * Events whose identifier is null or belongs to another worker are treated as adapter-wide,
     * and only the two state types are handled from them. Events with this worker's identifier
     * carry device-specific results. Each case unpacks event.data, defaulting to null or an empty
     * string where the data is missing, and calls the matching hook.
     */
    public final void handleUploadEvent(BleUploadEvent event) {
        if (event.identifier == null || !event.identifier.equalsIgnoreCase(this.identifier)) {
            switch (event.type) {
                case ICBleUploadEventTypeStateChanged: {
                    BleStateInfo info = (BleStateInfo) event.data;
                    this.bleState = info.state;
                    // Any adapter state change, including one to powered on, clears connected, so
                    // RSSI polling pauses until a new ConnectChanged reports Connected.
                    this.connected = false;
                    onStateChanged(info.state);
                    break;
                }
                case ICBleUploadEventTypeStateTurningOff: {
                    BleStateInfo info = (BleStateInfo) event.data;
                    onStateTurningOff(info.state);
                    break;
                }
                default:
                    break;
            }
        } else {
            switch (event.type) {
                case ICBleUploadEventTypeConnectChanged: {
                    BleConnectionState connectInfo = (BleConnectionState) event.data;
                    Exception error = event.exception;
                    // A reported error always counts as Disconnected, whatever state the
                    // BleConnectionState carries.
                    if (error != null) {
                        this.connectState = ICDeviceConnectState.ICDeviceConnectStateDisconnected;
                    } else {
                        this.connectState = connectInfo.state;
                    }
                    // connectState and connected are both updated before the hook runs, so an
                    // override that calls isConnected sees the new state.
                    final ICDeviceConnectState connectState = this.connectState;
                    if (connectState == ICDeviceConnectState.ICDeviceConnectStateConnected) {
                        this.connected = true;
                    } else {
                        this.connected = false;
                    }
                    onConnectChanged(connectState, error);
                    break;
                }
                case ICBleUploadEventTypeScanDevice: {
                    BleConnection info = (BleConnection) event.data;
                    // while scanning for this device, only its own address is reported
                    if (scanning) {
                        if (CommonUtils.isSameMacAddress(this.device.getMacAddr(), info.macAddress)) {
                            onScanDevice(info);
                        }
                    } else {
                        onScanDevice(info);
                    }
                    break;
                }
                case ICBleUploadEventTypeDiscoverService: {
                    BleServicesResult service = (BleServicesResult) event.data;
                    // With no service result the hook gets a null list together with any
                    // exception.
                    List<String> serviceUUIDs = service != null ? service.services : null;
                    Exception error = event.exception;
                    onServicesDiscovered(serviceUUIDs, error);
                    break;
                }
                case ICBleUploadEventTypeDiscoverCharacteristic: {
                    BleDiscoveryResult info = (BleDiscoveryResult) event.data;
                    // A missing discovery result becomes an empty service UUID and a null
                    // characteristic list, so the hook is still called.
                    String serviceUUID = info != null ? info.serviceUuid : "";
                    List<BleCharacteristic> characteristics = info != null ? info.characteristics : null;
                    Exception error = event.exception;
                    onCharacteristicsDiscovered(serviceUUID, characteristics, error);
                    break;
                }
                case ICBleUploadEventTypeSetNotify: {
                    BleNotifyResult info = (BleNotifyResult) event.data;
                    onNotifyChanged(info != null ? info.serviceUuid : "",
                            info != null ? info.characteristic : null, event.exception);
                    break;
                }
                case ICBleUploadEventTypeWriteData: {
                    BleWriteResult info = (BleWriteResult) event.data;
                    onDataWritten(info != null ? info.serviceUuid : null,
                            info != null ? info.characteristic : null, event.exception);
                    break;
                }
                case ICBleUploadEventTypeReadData: {
                    BleReadResult info = (BleReadResult) event.data;
                    onDataRead(info != null ? info.value : null,
                            info != null ? info.serviceUuid : null,
                            info != null ? info.characteristic : null, event.exception);
                    break;
                }
                case ICBleUploadEventTypeReadRSSI: {
                    BleRssiResult rssiInfo = (BleRssiResult) event.data;
                    // A null result is dropped completely: nothing is uploaded and onRssiRead is
                    // not called, even when the event carries an exception.
                    if (rssiInfo != null) {
                        uploadRssi(rssiInfo.rssi);
                        onRssiRead(rssiInfo.rssi, event.exception);
                    }
                    break;
                }
                case ICBleUploadEventTypeMTUChanged: {
                    BleDiscoveryResult info = (BleDiscoveryResult) event.data;
                    if (event.exception == null && info != null) {
                        this.mtu = info.mtu;
                    }
                    // The hook also runs on failure, receiving the reported value, or null when
                    // there is no result, while the mtu field keeps its previous value.
                    onMtuChanged(info != null ? info.mtu : null, event.exception);
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public void onNotificationCallBack(BaseEvent e) {
        if (e instanceof BleUploadEvent) {
            BleUploadEvent event = (BleUploadEvent) e;
            handleUploadEvent(event);
        } else if (e instanceof SettingCodes) {
            SettingCodes code = (SettingCodes) e;
            handleSettingEvent(code);

        } else if (e instanceof GeneralPublishEvent) {
            GeneralPublishEvent code = (GeneralPublishEvent) e;
            handleGlobalEvent(code);
        }
    }

    /**
     * Global events reach every registered worker, with no MAC check. They update cached user data
     * silently, unlike handleSettingEvent, which always answers with a result.
     */
    public final void handleGlobalEvent(GeneralPublishEvent code) {
        if (code.type == GeneralPublishEvent.PublishEventType.ICGPublishEventTypeMemoryWaring) {
            onMemoryWarning();
        } else if (code.type == GeneralPublishEvent.PublishEventType.ICGPublishEventTypeUpdateUserInfo) {
            if (this.updatesPaused) {
                return;
            }
            ICUserInfo userInfo = (ICUserInfo) code.data;
            // code.data must be a non-null ICUserInfo, since equals is called on it; an equal
            // value causes no change and no hook call.
            if (userInfo.equals(this.userInfo)) {
                return;
            }
            // The old value is cloned before it is replaced, so the hook gets two separate objects
            // to compare.
            ICUserInfo oldUserInfo = this.userInfo.clone();
            this.userInfo = userInfo.clone();
            IcLog.info(this.device.getMacAddr(), "update user info:%s", userInfo);
            onUserInfoChanged(this.userInfo, oldUserInfo);
        } else if (code.type == GeneralPublishEvent.PublishEventType.ICGPublishEventTypeUpdateUserInfoList) {
            if (this.updatesPaused) {
                return;
            }
            List<ICUserInfo> userInfoList = (List<ICUserInfo>) code.data;
            // same size with every entry already present counts as unchanged
            boolean match = true;
            // Only sizes and membership are compared and duplicates are not counted, so incoming
            // [A, A] against stored [A, B] counts as unchanged, and so does the same entries in a
            // different order.
            if (userInfoList.size() != this.userInfoList.size()) {
                match = false;
            } else {
                for (ICUserInfo u : userInfoList) {
                    boolean found = false;
                    for (ICUserInfo u2 : this.userInfoList) {
                        if (!u.equals(u2)) {
                            continue;
                        }
                        found = true;
                        break;
                    }
                    if (!found) {
                        match = false;
                        break;
                    }
                }
            }
            // The stored list is cleared and refilled with clones of the new entries, so the same
            // list object is handed to the hook each time.
            if (!match) {
                this.userInfoList.clear();
                for (ICUserInfo u : userInfoList) {
                    this.userInfoList.add(u.clone());
                }

                onUserInfoListChanged(this.userInfoList);
            }
        }
    }

    /**
     * Requests for other MAC addresses are ignored without a reply; another worker is expected to
     * answer them. code.device must be non-null.
     */
    public final void handleSettingEvent(SettingCodes code) {
        if (CommonUtils.isSameMacAddress(this.device.getMacAddr(), code.device.getMacAddr())) {
            if (code.code == SettingPublishCode.ICSettingPublishCodeSetUserInfo) {
                // Checked before anything is stored, so a request made while offline leaves the
                // cached user info unchanged.
                if (!online) {
                    IcLog.info(this.device.getMacAddr(), "update user info disconnect");
                    this.self.publishSettingResult(code.id, ICSettingCallBackCode.ICSettingCallBackCodeDeviceNotFound);
                    return;
                }
                ICUserInfo userInfo = (ICUserInfo) code.data;
                // An unchanged value is reported as Success without calling the hook.
                if (userInfo.equals(this.userInfo)) {
                    this.self.publishSettingResult(code.id, ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
                    return;
                }
                // The new value is stored and the hook runs before Success is published, so the
                // reply follows any work done in onUserInfoChanged.
                ICUserInfo oldUserInfo = this.userInfo.clone();
                this.userInfo = userInfo.clone();
                IcLog.info(this.device.getMacAddr(), "update user info:%s", userInfo);
                onUserInfoChanged(this.userInfo, oldUserInfo);
                this.self.publishSettingResult(code.id, ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            } else if (code.code == SettingPublishCode.ICSettingPublishCodeSetUserList) {
                if (!online) {
                    IcLog.info(this.device.getMacAddr(), "update user list disconnect");
                    this.self.publishSettingResult(code.id, ICSettingCallBackCode.ICSettingCallBackCodeDeviceNotFound);
                    return;
                }
                List<ICUserInfo> userInfoList = (List<ICUserInfo>) code.data;
                // same size with every entry already present counts as unchanged
                boolean match = true;
                if (userInfoList.size() != this.userInfoList.size()) {
                    match = false;
                } else {
                    for (ICUserInfo u : userInfoList) {
                        boolean found = false;
                        for (ICUserInfo u2 : this.userInfoList) {
                            if (!u.equals(u2)) {
                                continue;
                            }
                            found = true;
                            break;
                        }
                        if (!found) {
                            match = false;
                            break;
                        }
                    }
                }
                if (!match) {
                    this.userInfoList.clear();
                    for (ICUserInfo u : userInfoList) {
                        this.userInfoList.add(u.clone());
                    }

                    IcLog.info(this.device.getMacAddr(), "update user list");
                    onUserInfoListChanged(this.userInfoList);
                    this.self.publishSettingResult(code.id, ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
                } else {
                    // An unchanged list also gets Success, but onUserInfoListChanged is not
                    // called.
                    this.self.publishSettingResult(code.id, ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
                }
            } else {
                // Any other setting code is passed to handleUnsupportedSetting along with its id
                // and data.
                handleUnsupportedSetting(code.id, code.code, code.data);
            }
        }
    }

    /**
     * Subclasses override this to handle more setting codes; the default answers
     * FunctionIsNotSupport for the given request id.
     */
    public void handleUnsupportedSetting(final Integer id, final SettingPublishCode code, final Object data) {
        this.self.publishSettingResult(id, ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
    }

    /**
     * Called last in init and initWithOta, after registration and timer setup; empty here.
     */
    public void onReady() {

    }

    public void onNotifyChanged(final String serviceUuid, final BleCharacteristic characteristic, final Exception error) {

    }

    public void onDataRead(final byte[] data, final String serviceUuid, final BleCharacteristic characteristic, final Exception error) {

    }

    public void onRssiRead(final Integer value, final Exception error) {

    }

    public void onDataWritten(final String serviceUuid, final BleCharacteristic characteristic, final Exception error) {

    }

    public void onStateChanged(final ICBleState state) {

    }

    /**
     * Runs after connectState and connected are updated. error is non-null whenever the state was
     * forced to Disconnected by a reported exception.
     */
    public void onConnectChanged(final ICDeviceConnectState state, Exception error) {

    }

    public void onServicesDiscovered(final List<String> serviceUUIDs, final Exception error) {


    }

    public void onCharacteristicsDiscovered(final String serviceUUID, final List<BleCharacteristic> characteristics, final Exception error) {
    }

    public void onMtuChanged(Integer value, Exception error) {
    }

    public void onMemoryWarning() {


    }

    public void onStateTurningOff(final ICBleState state) {

    }


    /**
     * While scanning is true, this is only called for results whose MAC address matches the
     * device; otherwise every scan result reaches it.
     */
    public void onScanDevice(final BleConnection deviceConfig) {

    }

    /**
     * newUserInfo is the worker's stored clone and oldUserInfo a separate copy of the previous
     * value. It is called from both the global and the setting path, and only when the value
     * changed.
     */
    public void onUserInfoChanged(final ICUserInfo newUserInfo, final ICUserInfo oldUserInfo) {
    }


    public void onUserInfoListChanged(final List<ICUserInfo> userInfoList) {
    }


    /**
     * Declared as a non-static inner class, so each instance has to be created through an
     * enclosing DeviceWorker.
     */
    public class Payload {
        public Integer status;
        public String name;
        public List<byte[]> chunks;
    }
}
