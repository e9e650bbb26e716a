/*
 * Turns the app's calls into bus events and the bus's reports into delegate calls. Outbound, each
 * request is wrapped in a BleEvent, WorkerPublishEvent or GeneralPublishEvent and posted through
 * post. Inbound, onNotificationCallBack splits Bluetooth reports from worker reports, and onData
 * and onDataMap pick a delegate method by the payload's class or its map type. Two collections
 * join the paths: deviceTypes, filled from search and scan reports and read to tell a heart rate
 * from a kitchen-scale unit, and connected, which lets a power-off report every still-connected
 * device as disconnected. No report reaches the delegate until initMgrWithConfig's posted task has
 * registered for the upload events.
 */
package cn.galvilio.icdevicemanager;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.ble.BleConnection;
import app.ble.BleHandler;
import app.ble.BleStateInfo;
import app.ble.ScanParams;
import app.event.BaseEvent;
import app.event.BleEvent;
import app.event.BleUploadEvent;
import app.event.CallBackHolder;
import app.event.EventBus;
import app.event.GeneralPublishEvent;
import app.event.UploadEvents;
import app.event.WorkerCommand;
import app.event.WorkerPublishEvent;
import app.print.support.DeviceManagerState;
import app.print.support.IcLog;
import app.print.support.ThreadManager;
import app.worker.WorkerManager;
import cn.galvilio.icdevicemanager.model.data.ICCoordData;
import cn.galvilio.icdevicemanager.model.data.ICKitchenScaleData;
import cn.galvilio.icdevicemanager.model.data.ICRulerData;
import cn.galvilio.icdevicemanager.model.data.ICSkipData;
import cn.galvilio.icdevicemanager.model.data.ICWeightCenterData;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.data.ICWeightHistoryData;
import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.model.device.ICDeviceInfo;
import cn.galvilio.icdevicemanager.model.device.ICScanDeviceInfo;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.model.other.ICDeviceManagerConfig;
import device.measure.MeasureStepEvent;

/**
 * The SDK's front. Its calls become requests on the event bus, which WorkerManager, BleHandler and
 * the device workers handle; what they report comes back here and goes to the delegate, the scan
 * delegate or the callback of the request. Requests are posted on the SDK's work thread, where
 * BleHandler and the workers run.
 */
public class ICDeviceManager implements EventBus.EventListener
{
    /**
     * The services of the devices the SDK drives, as full 128-bit UUIDs: BleHandler keeps a
     * device that advertises services only if one of them is here.
     */
    public static final List<String> SERVICES = Collections.unmodifiableList(Arrays.asList(
            "0000FFB0-0000-1000-8000-00805F9B34FB",
            "0000FFC0-0000-1000-8000-00805F9B34FB",
            "0000FFF0-0000-1000-8000-00805F9B34FB",
            "0000181B-0000-1000-8000-00805F9B34FB",
            "0000FD7B-0000-1000-8000-00805F9B34FB",
            "0000180D-0000-1000-8000-00805F9B34FB",
            "00001530-1212-EFDE-1523-785FEABCD123"));

    /**
     * The single instance, created on the first call to shared.
     */
    public static ICDeviceManager instance;

    /**
     * Both managers are created with the instance, so their getters never return null, even before
     * initialisation.
     */
    private final ICDeviceManagerSettingManager settingManager = new ICDeviceManagerSettingManager();
    private final ICBodyFatAlgorithmsManager bodyFatAlgorithmsManager = new ICBodyFatAlgorithmsManager();
    /**
     * Volatile, because setDelegate and scanDevice run on the caller's thread while the reports
     * read these fields on the work thread; readers copy the field to a local, so one null check
     * covers the call that follows.
     */
    private volatile ICDeviceManagerDelegate delegate;
    private volatile ICScanDeviceDelegate scanDelegate;
    /** The type of each device BleHandler found, by its identifier (the workers' identifier). */
    private final Map<String, ICConstant.ICDeviceType> deviceTypes = new HashMap<>();
    /** The devices whose worker reported them connected and not since disconnected. */
    private final Set<ICDevice> connected = new HashSet<>();

    /**
     * Synchronized, so two threads calling this for the first time at once still get one instance.
     */
    public static synchronized ICDeviceManager shared()
    {
        if (instance == null)
            instance = new ICDeviceManager();
        return instance;
    }

    /** Posts a request on the work thread, so the bus carries one thread's events. */
    static void post(final BaseEvent event)
    {
        // The event is captured and posted later, so the caller does not wait for the handlers.
        ThreadManager.getInstance().postToWork(() -> EventBus.post(event));
    }

    /**
     * The delegate can be set before or after initialisation; reports that arrive while it is null
     * are dropped.
     */
    public void setDelegate(ICDeviceManagerDelegate delegate)
    {
        this.delegate = delegate;
    }

    /**
     * Starts the SDK on the work thread: the context and the services to keep, the log and the
     * settings store, then WorkerManager before BleHandler (which reports the Bluetooth state
     * once, when it starts), and ends with onInitFinish.
     */
    public void initMgrWithConfig(ICDeviceManagerConfig config)
    {
        // The application context is taken before posting, so the task keeps it rather than the
        // possibly shorter-lived context the config holds.
        final Context context = config.context.getApplicationContext();
        ThreadManager.getInstance().postToWork(() -> {
            DeviceManagerState state = DeviceManagerState.getInstance();
            state.setContext(context);
            state.setNames(SERVICES);
            IcLog.initLogger(context);
            settingManager.init();
            // Registration comes before WorkerManager and BleHandler are created, so the Bluetooth
            // state BleHandler reports at start is already heard here.
            EventBus.register(BleUploadEvent.class, this);
            EventBus.register(UploadEvents.class, this);
            WorkerManager.getInstance();
            BleHandler.getInstance();
            IcLog.info("ICDeviceManager", "init, log path %s", IcLog.getLogPath());
            // If no delegate is set yet, onInitFinish is not called at all, and nothing calls it
            // later.
            ICDeviceManagerDelegate d = delegate;
            if (d != null)
                d.onInitFinish(true);
        });
    }

    /** Scans for every device until stopScan; each one found goes to the scan delegate. */
    public void scanDevice(ICScanDeviceDelegate scanDelegate)
    {
        // A scan runs exactly while a scan delegate is set: a second call while scanning only
        // swaps the delegate and posts no second start.
        boolean scanning = this.scanDelegate != null;
        this.scanDelegate = scanDelegate;
        if (!scanning)
            post(BleEvent.create(BleEvent.BleEventType.ICBlePublishEventTypeStartScan, null, new ScanParams()));
    }

    public void stopScan()
    {
        // Without a running scan nothing is posted.
        if (scanDelegate == null)
            return;
        // The delegate is cleared before the stop is posted, so scan results that arrive before
        // the stop takes effect are dropped at the null check in onBleUpload.
        scanDelegate = null;
        post(BleEvent.create(BleEvent.BleEventType.ICBlePublishEventTypeStopScan, null, new ScanParams()));
    }

    /** The device is connected whenever it is found, until it is removed. */
    public void addDevice(ICDevice device, ICConstant.ICAddDeviceCallBack callBack)
    {
        // The callback travels inside the command and comes back in a CallBackHolder with a
        // DeviceOperate report, which onWorkerUpload answers.
        WorkerCommand command = new WorkerCommand();
        command.devices = Collections.singletonList(device);
        command.addCallBack = callBack;
        postCommand(WorkerPublishEvent.PublishEventType.ICWPublishEventTypeAddDevices, command);
    }

    public void removeDevice(ICDevice device, ICConstant.ICRemoveDeviceCallBack callBack)
    {
        // Same path as addDevice, with the remove callback in the holder instead.
        WorkerCommand command = new WorkerCommand();
        command.devices = Collections.singletonList(device);
        command.removeCallBack = callBack;
        postCommand(WorkerPublishEvent.PublishEventType.ICWPublishEventTypeDeleteDevices, command);
    }

    private void postCommand(WorkerPublishEvent.PublishEventType type, WorkerCommand command)
    {
        WorkerPublishEvent event = new WorkerPublishEvent();
        event.type = type;
        event.data = command;
        post(event);
    }

    /** The user whose body composition the devices compute. */
    public void updateUserInfo(ICUserInfo userInfo)
    {
        // The user info goes out as the event's data; the workers that handle it do the computing.
        post(GeneralPublishEvent.create(GeneralPublishEvent.PublishEventType.ICGPublishEventTypeUpdateUserInfo, userInfo));
    }

    public void setUserList(List<ICUserInfo> userList)
    {
        // The whole list goes in one event, carried as its data.
        post(GeneralPublishEvent.create(GeneralPublishEvent.PublishEventType.ICGPublishEventTypeUpdateUserInfoList, userList));
    }

    /** A null mode (none chosen) keeps the current one. */
    public void setSDKMode(ICConstant.ICSDKMode mode)
    {
        if (mode == null)
            return;
        // The mode is written straight to the shared state on the caller's thread; the event
        // carries no data and only signals that the mode changed.
        DeviceManagerState.getInstance().sdkMode = mode;
        post(GeneralPublishEvent.create(GeneralPublishEvent.PublishEventType.ICGPublishEventTypeSDKModeChanged, null));
    }

    public String getLogPath()
    {
        return IcLog.getLogPath();
    }

    public ICDeviceManagerSettingManager getSettingManager()
    {
        return settingManager;
    }

    public ICBodyFatAlgorithmsManager getBodyFatAlgorithmsManager()
    {
        return bodyFatAlgorithmsManager;
    }

    @Override
    public void onNotificationCallBack(BaseEvent e)
    {
        // Only the two event classes registered in initMgrWithConfig arrive here; anything else is
        // ignored.
        if (e instanceof BleUploadEvent)
            onBleUpload((BleUploadEvent) e);
        else if (e instanceof UploadEvents)
            onWorkerUpload((UploadEvents) e);
    }

    /**
     * When Bluetooth goes off, the workers end without a word; the devices they had connected are
     * reported disconnected here.
     */
    private void onBleUpload(BleUploadEvent event)
    {
        // The delegate is read once, so all calls for this event go to the same one.
        ICDeviceManagerDelegate d = delegate;
        if (event.type == BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeStateChanged)
        {
            ICConstant.ICBleState state = ((BleStateInfo) event.data).state;
            // Without a delegate nothing is reported and connected is left unchanged.
            if (d == null)
                return;
            d.onBleState(state);
            if (state != ICConstant.ICBleState.ICBleStatePoweredOn)
            {
                // A copy is iterated, so connected can change during the delegate calls without
                // breaking the loop; it is emptied once all have been told.
                for (ICDevice device : new ArrayList<>(connected))
                    d.onDeviceConnectionChanged(device, ICConstant.ICDeviceConnectState.ICDeviceConnectStateDisconnected);
                connected.clear();
            }
        }
        else if (event.type == BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeSearch)
        {
            // A search report only records the type, and it does so with or without a scan
            // running, so onData can still recognise heart-rate devices.
            deviceTypes.put(event.identifier, ((BleConnection) event.data).deviceType);
        }
        else if (event.type == BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeScanDevice)
        {
            BleConnection connection = (BleConnection) event.data;
            // The type is recorded before the scan-delegate check, so it is kept even after
            // stopScan.
            deviceTypes.put(event.identifier, connection.deviceType);
            ICScanDeviceDelegate scan = scanDelegate;
            if (scan == null)
                return;
            ICScanDeviceInfo info = new ICScanDeviceInfo();
            info.name = connection.name;
            info.macAddr = connection.macAddress;
            info.type = connection.deviceType;
            info.deviceFunctions = connection.functions;
            scan.onScanResult(info);
        }
    }

    /**
     * Device operations are handled before the delegate check, so the add and remove callbacks
     * still fire when no delegate is set.
     */
    private void onWorkerUpload(UploadEvents event)
    {
        ICDevice device = event.device;
        Object data = event.data;
        if (event.type == UploadEvents.UploadEventType.ICWUploadEventTypeDeviceOperate)
        {
            CallBackHolder holder = (CallBackHolder) data;
            // A holder may carry either callback, so each one is checked on its own, and each gets
            // its own code.
            if (holder.addCallBack != null)
                holder.addCallBack.onCallBack(holder.device, holder.addCode);
            if (holder.removeCallBack != null)
                holder.removeCallBack.onCallBack(holder.device, holder.removeCode);
            return;
        }
        ICDeviceManagerDelegate d = delegate;
        if (d == null)
            return;
        switch (event.type)
        {
            case ICWUploadEventTypeConnected:
            case ICWUploadEventTypeDisConnected:
            {
                ICConstant.ICDeviceConnectState state = event.type == UploadEvents.UploadEventType.ICWUploadEventTypeConnected
                        ? ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected
                        : ICConstant.ICDeviceConnectState.ICDeviceConnectStateDisconnected;
                // Map data marks a node of the device, identified by nodeId, not the device
                // itself, so the connected set is not touched.
                if (data instanceof Map)
                {
                    d.onNodeConnectionChanged(device, intOf(((Map<?, ?>) data).get("nodeId")), state);
                    break;
                }
                // The set is updated before the delegate hears of it, so a later power-off sees
                // the same view the delegate was given.
                if (state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected)
                    connected.add(device);
                else
                    connected.remove(device);
                d.onDeviceConnectionChanged(device, state);
                break;
            }
            // The identifier is passed along so onData can look up the device type recorded from
            // scan reports.
            case ICWUploadEventTypeUploadData:
                onData(d, device, event.identifier, data);
                break;
            case ICWUploadEventTypeUploadDataEx:
            {
                // The payload must be a MeasureStepEvent; any other object throws
                // ClassCastException here.
                MeasureStepEvent step = (MeasureStepEvent) data;
                d.onReceiveMeasureStepData(device, step.step, step.data);
                break;
            }
            case ICWUploadEventTypeUploadDeviceInfo:
                d.onReceiveDeviceInfo(device, (ICDeviceInfo) data);
                break;
            case ICWUploadEventTypeUploadHistoryData:
                // Unlike onData, history of any other class is dropped without a call.
                if (data instanceof ICWeightHistoryData)
                    d.onReceiveWeightHistoryData(device, (ICWeightHistoryData) data);
                else if (data instanceof ICSkipData)
                    d.onReceiveHistorySkipData(device, (ICSkipData) data);
                else if (data instanceof ICRulerData)
                    d.onReceiveRulerHistoryData(device, (ICRulerData) data);
                break;
            case ICWUploadEventTypeUploadRSSI:
                // A missing RSSI is reported as 0.
                d.onReceiveRSSI(device, intOf(data));
                break;
            default:
                break;
        }
    }

    /**
     * A worker's data, told apart by its class or, for a map, by its "type"; a bare number is a
     * heart rate from a heart-rate device, else a kitchen scale's unit.
     */
    private void onData(ICDeviceManagerDelegate d, ICDevice device, String identifier, Object data)
    {
        // the history type first: it is a weight too
        if (data instanceof ICWeightHistoryData)
            d.onReceiveWeightHistoryData(device, (ICWeightHistoryData) data);
        else if (data instanceof ICWeightData)
            d.onReceiveWeightData(device, (ICWeightData) data);
        else if (data instanceof ICWeightCenterData)
            d.onReceiveWeightCenterData(device, (ICWeightCenterData) data);
        else if (data instanceof ICCoordData)
            d.onReceiveCoordData(device, (ICCoordData) data);
        else if (data instanceof ICSkipData)
            d.onReceiveSkipData(device, (ICSkipData) data);
        else if (data instanceof ICKitchenScaleData)
            d.onReceiveKitchenScaleData(device, (ICKitchenScaleData) data);
        else if (data instanceof ICRulerData)
            d.onReceiveRulerData(device, (ICRulerData) data);
        else if (data instanceof Integer && deviceTypes.get(identifier) == ICConstant.ICDeviceType.ICDeviceTypeHR)
            d.onReceiveHR(device, (Integer) data);
        else if (data instanceof Integer)
            d.onReceiveKitchenScaleUnitChanged(device, ICConstant.ICKitchenScaleUnit.value((Integer) data));
        else if (data instanceof Map)
            onDataMap(d, device, (Map<?, ?>) data);
    }

    /**
     * Maps carry their kind in "type"; a missing type reads as 0 and matches no case, so the map
     * is ignored.
     */
    private void onDataMap(ICDeviceManagerDelegate d, ICDevice device, Map<?, ?> map)
    {
        int type = intOf(map.get("type"));
        switch (type)
        {
            case 1:
                // Here the unit comes as a number and is converted, while cases 2 and 3 expect the
                // enum object itself in the map.
                d.onReceiveWeightUnitChanged(device, ICConstant.ICWeightUnit.valueOf(intOf(map.get("unit"))));
                break;
            case 2:
                d.onReceiveRulerUnitChanged(device, (ICConstant.ICRulerUnit) map.get("unit"));
                break;
            case 3:
                d.onReceiveRulerMeasureModeChanged(device, (ICConstant.ICRulerMeasureMode) map.get("mode"));
                break;
            case 4:
            // Several report types share the battery call; the whole map is passed as ext, so any
            // keys beyond "battery" reach the delegate.
            case 7:
            case 11:
            case 0xFF2F:
                d.onReceiveBattery(device, intOf(map.get("battery")), map);
                break;
            case 5:
                d.onReceiveUpgradePercent(device, (ICConstant.ICUpgradeStatus) map.get("status"), intOf(map.get("percent")));
                break;
            case 223:
                d.onReceiveDeviceLightSetting(device, map.get("lightSettingData"));
                break;
            case 249:
            {
                // Missing numeric keys become 0 through intOf, and a missing nickname stays null.
                ICUserInfo user = new ICUserInfo();
                user.nodeId = intOf(map.get("nodeId"));
                user.headType = intOf(map.get("headType"));
                user.nickName = (String) map.get("nickName");
                user.sclass = intOf(map.get("class"));
                user.grade = intOf(map.get("grade"));
                user.studentNo = intOf(map.get("student_no"));
                d.onReceiveUserInfo(device, user);
                break;
            }
            case 250:
                // The delegate gets its own copy of the list; a map without "users" throws
                // NullPointerException from the ArrayList constructor.
                d.onReceiveUserInfoList(device, new ArrayList<>((List<ICUserInfo>) map.get("users")));
                break;
            case 43020:
                d.onReceiveBindState_W(device, intOf(map.get("state")));
                break;
            case 0x100000:
            case 0x100001:
                // The raw type is forwarded, so the delegate can tell the two debug kinds apart.
                d.onReceiveDebugData(device, type, map.get("data"));
                break;
            default:
                break;
        }
    }

    /**
     * Null gives 0 and any Number is truncated by intValue: a Double 3.7 becomes 3. A non-Number
     * throws ClassCastException.
     */
    private static int intOf(Object value)
    {
        return value == null ? 0 : ((Number) value).intValue();
    }
}
