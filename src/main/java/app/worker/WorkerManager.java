package app.worker;

import app.ble.BleConnection;
import app.ble.BleStateInfo;

import app.event.BleEvent;
import app.event.BleUploadEvent;
import app.event.CallBackHolder;
import app.event.BaseEvent;
import app.event.EventBus;
import app.ble.DeviceEvent;
import app.ble.BaseParams;
import app.ble.ScanParams;
import app.event.GeneralPublishEvent;
import app.event.SettingCallBackEvent;
import app.event.SettingCodes;
import app.event.WorkerCommand;
import app.event.UploadEvents;
import app.event.WorkerPublishEvent;

import app.valrivel.ValriVelDevice;
import app.valrivel.ValriVelDevice3;
import app.valrivel.SkipDevice2;
import app.valrivel.SkipRopeDevice;

import app.ota.ValriVelOtaUpgrader;
import app.ota.OtaUpgradeTask;
import app.ota.OtaUpgradeTask2;

import app.print.support.CommonUtils;
import app.print.support.IcLog;

import app.ruler.RulerGemDevice;
import app.ruler.RulerGeneralDevice;

import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.model.device.ICScanDeviceInfo;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;

import device.base.BaseDeviceTask;
import device.base.DeviceWorker;

import device.hr.HeartRateDevice;

import device.scale.BalanceScaleDevice;
import device.scale.BodyCompScale;
import device.scale.BroadcastScaleDevice;
import device.scale.CompositionScaleDevice;
import device.scale.WyzeScaleDevice;
import device.scale.ScaleBleDevice;
import device.scale.ScaleDataHandler;
import device.scale.ScaleDevice;
import device.scale.WeightScaleDevice;
import device.scale.WeightScaleDevice2;
import device.scale.WeightScaleDevice3;
import device.scale.WeightScaleDevice4;
import device.scale.WeightScaleHandler;

import kitchen.ble.KitchenScaleDevice;
import kitchen.ble.KitchenScaleHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WorkerManager {

  public enum FlowType { ICDeviceFlowTypeUnknown, ICDeviceFlowTypeNormal, ICDeviceFlowTypeOTA }
  public static final Integer lock = 1;
  public static WorkerManager instance = null;
  /**
   * Creates and initialises the single manager under the lock, so event listeners are registered
   * only once for each instance.
   */
  public static WorkerManager getInstance(){
    synchronized(lock) {
      if (instance == null) {
        instance = new WorkerManager();
        instance.init();
      }
    }
    return instance;
  }
  /**
   * Queue entry for one device and flow. busy means work has been started, pendingRemove means
   * removal waits for the worker to end, and autoRestart is cleared after the first search.
   */
  public static class WorkerInfo {
    public boolean busy = false;
    public boolean pendingRemove = false;
    public boolean autoRestart = true;
    public FlowType flowType = FlowType.ICDeviceFlowTypeUnknown;
    public ICDevice device;
    public ICConstant.ICOTAMode otaMode;
    public String otaFilePath;
    public ICConstant.ICRemoveDeviceCallBack removeCallBack;

    public BleConnection deviceInfo;

    WorkerInfo() {

    }

    public static FlowType getFlowType(WorkerInfo info) { return info.flowType; }
    public static FlowType setFlowType(WorkerInfo info, FlowType deviceFlowType) { info.flowType = deviceFlowType; return deviceFlowType; }

    public static ICDevice getDevice(WorkerInfo info) { return info.device; }
    public static ICDevice setDevice(WorkerInfo info,  ICDevice device) { info.device = device; return device; }

    public static boolean isBusy(WorkerInfo info) { return info.busy; }
    public static boolean setBusy(WorkerInfo info, boolean busy) { info.busy = busy; return busy; }

    public static boolean isPendingRemove(WorkerInfo info) { return info.pendingRemove; }
    public static boolean setPendingRemove(WorkerInfo info, boolean pendingRemove) { info.pendingRemove = pendingRemove; return pendingRemove; }

    public static boolean isAutoRestart(WorkerInfo info) { return info.autoRestart; }
    public static boolean setAutoRestart(WorkerInfo info, boolean autoRestart) { info.autoRestart = autoRestart; return autoRestart; }

    public static BleConnection setDeviceInfo(WorkerInfo info, BleConnection deviceInfo) { info.deviceInfo = deviceInfo; return deviceInfo; }

    public static ICConstant.ICRemoveDeviceCallBack getRemoveCallBack(WorkerInfo info) { return info.removeCallBack; }
    public static ICConstant.ICRemoveDeviceCallBack setRemoveCallBack(WorkerInfo info, ICConstant.ICRemoveDeviceCallBack callBack) { info.removeCallBack = callBack; return callBack; }

  }

  public ICConstant.ICBleState bleState;
  public boolean inBackground;
  public ArrayList<ICScanDeviceInfo> scanDevices;
  public String bleInfoTag;
  public List<ICUserInfo> userInfoList;
  public ICUserInfo defaultUserInfo;
  public HashMap<String, ICUserInfo> userInfoMap;
  public ArrayList<DeviceWorker> activeWorkers;
  public ArrayList<WorkerInfo> workerInfos;

  /** 初始化 */
  public final void init() {

    userInfoMap = new HashMap<String, ICUserInfo>();

    // Each bus event type is routed to one handler; deinit does not unregister these.
    EventBus.register(BleUploadEvent.class, new EventBus.EventListener() {
      @Override
      public void onNotificationCallBack(BaseEvent event) {
        onBleUpload((BleUploadEvent) event);
      }
    });

    EventBus.register(UploadEvents.class, new EventBus.EventListener() {
      @Override
      public void onNotificationCallBack(BaseEvent event) {
        onWorkerUpload((UploadEvents) event);
      }
    });

    EventBus.register(WorkerPublishEvent.class, new EventBus.EventListener() {
      @Override
      public void onNotificationCallBack(BaseEvent event) {
        onWorkerCommand((WorkerPublishEvent) event);
      }
    });

    EventBus.register(GeneralPublishEvent.class, new EventBus.EventListener() {
      @Override
      public void onNotificationCallBack(BaseEvent event) {
        onGeneralPublish((GeneralPublishEvent) event);
      }
    });

    EventBus.register(SettingCodes.class, new EventBus.EventListener() {
      @Override
      public void onNotificationCallBack(BaseEvent event) {
        onSettingPublish((SettingCodes) event);
      }
    });

    bleState = ICConstant.ICBleState.ICBleStateUnknown;
    inBackground = false;
    bleInfoTag = "ICBLEINFO";

    defaultUserInfo = new ICUserInfo();

    activeWorkers = new ArrayList<>();
    workerInfos = new ArrayList<WorkerInfo>();
    scanDevices = new ArrayList<ICScanDeviceInfo>();
  }

  /**
   * Returns true when the two addresses match as written, byte-reversed, or differ by one in the
   * last byte, either in the same order or reversed. Colons are stripped first, so
   * "AA:BB:CC:DD:EE:FF" and "aabbccddeeff" both become twelve hex digits.
   */
  public final boolean isSameMac(String mac1, String mac2) {
    mac1 = mac1.replace(":", "");
    mac2 = mac2.replace(":", "");

    // Anything shorter than twelve hex digits after stripping colons cannot hold six bytes and
    // never matches.
    if (mac1 == null || mac2 == null || mac1.length() < 12 || mac2.length() < 12) {
      return false;
    }

    if (mac1.toLowerCase().equalsIgnoreCase(mac2)) {
      return true;
    }

    {
      boolean same = true;
      for (int i = 0; i < 6; i++) {
        String m1 = mac1.substring(i * 2, i * 2 + 2);
        String m2 = mac2.substring((5 - i) * 2, (5-i) * 2 + 2);
        int byte1 = Integer.parseInt(m1, 16);
        int byte2 = Integer.parseInt(m2, 16);
        if (byte1 != byte2) {
          same = false;
        }
      }
      if (same) {
        return true;
      }
    }

    {
      boolean same = true;
      for (int i = 0; i < 6; i++) {
        String m1 = mac1.substring(i * 2, i * 2 + 2);
        String m2 = mac2.substring(i * 2, i * 2 + 2);
        int byte1 = Integer.parseInt(m1, 16);
        int byte2 = Integer.parseInt(m2, 16);
        // The i == 5 branch only narrows "same"; a mismatch in bytes 0 to 4 has already cleared it
        // and is never restored.
        if (i == 5) {
          if (same) {
            if (byte1 - 1 != byte2 && byte1 + 1 != byte2) {
              same = false;
            }
          }
        }
        else {
          if (byte1 != byte2) {
            same = false;
          }
        }
      }
      if (same) {
        return true;
      }
    }

    {
      boolean same1 = true;
      for (int i = 0; i < 6; i++) {
        String m1 = mac1.substring(i * 2, i * 2 + 2);
        String m2 = mac2.substring((5-i) * 2, (5-i) * 2 + 2);
        int byte1 = Integer.parseInt(m1, 16);
        int byte2 = Integer.parseInt(m2, 16);
        if (i == 5) {
          if (same1) {
            if (byte1 - 1 != byte2 && byte1 + 1 != byte2) {
              same1 = false;
            }
          }
        }
        else {
          if (byte1 != byte2) {
            same1 = false;
          }
        }
      }
      if (same1) {
        return true;
      }
    }

    return false;
  }

  public boolean hasWorker(ICDevice device, FlowType flowType) {
    // get device
    WorkerInfo info = findWorkerByDevice(device, flowType);
    return info != null;
  }

  /** 移除设备 */
  public void removeWorker(ICDevice device, FlowType flowType) {
    WorkerInfo workerInfo = findWorkerByDevice(device, flowType);
    if (workerInfo != null) {
      workerInfos.remove(workerInfo);
    }
  }

  /** 处理来自ble的消息 */
  public void onBleUpload(BleUploadEvent event) {

    // Handles Bluetooth power changes, search results for normal devices and scan results for OTA
    // devices.
    switch (event.type) {
      case ICBleUploadEventTypeStateChanged: {
        BleStateInfo bleState = (BleStateInfo)event.data;
        this.bleState = bleState.state;

        // Only power-on triggers dispatch. Any other state frees every Normal and OTA entry by
        // clearing busy, so they are picked up again on the next power-on.
        if (this.bleState == ICConstant.ICBleState.ICBleStatePoweredOn) {
          dispatchWorkers();
        }
        else {

          // 清理worker
          ArrayList<WorkerInfo> removeItems = new ArrayList<WorkerInfo>();
          for (WorkerInfo info : workerInfos) {
            if (WorkerInfo.getFlowType(info) == FlowType.ICDeviceFlowTypeNormal) {
              WorkerInfo.setBusy(info, false);
            }
            if (WorkerInfo.getFlowType(info) == FlowType.ICDeviceFlowTypeOTA) {
              WorkerInfo.setBusy(info, false);
            }
          }
          if (removeItems.size() > 0) {
            workerInfos.remove(removeItems);
          }
        }
      }
        break;
      case ICBleUploadEventTypeSearch: {
        BleConnection bleDeviceInfo = (BleConnection) event.data;
        onScanResult(event.identifier, bleDeviceInfo);
      }
        break;
      case ICBleUploadEventTypeScanDevice: {
        BleConnection deviceInfo = (BleConnection) event.data;
        startOTAWorker(deviceInfo);
        break;
      }
    }
  }

  /** 处理来自worker的消息 */
  public void onWorkerUpload(UploadEvents event) {
    ICDevice device = event.device;
    Object worker = event.data;

    switch (event.type) {
      case ICWUploadEventTypeWorkerOver: {
        FlowType flowType = FlowType.ICDeviceFlowTypeUnknown;
        // BaseDeviceTask workers are OTA flows and their entry is removed outright; any other
        // DeviceWorker is a normal flow, which is removed only if a removal was requested and
        // otherwise is freed for the next dispatch.
        if (worker instanceof DeviceWorker) {
          // 普通 worker 或者 ota worker
          flowType = FlowType.ICDeviceFlowTypeNormal;
          WorkerInfo info = findWorkerByDevice(device, flowType);
          if (worker instanceof BaseDeviceTask) {
            flowType = FlowType.ICDeviceFlowTypeOTA;
            removeWorker(device, flowType);
          }
          else {
            if (WorkerInfo.isPendingRemove(info)) {
              removeWorker(device, flowType);
              // The remove callback is reported once and then cleared, so a later worker-over for
              // the same device does not report success again.
              if (WorkerInfo.getRemoveCallBack(info) != null) {
                notifyRemoveResult(device, WorkerInfo.getRemoveCallBack(info), ICConstant.ICRemoveDeviceCallBackCode.ICRemoveDeviceCallBackCodeSuccess);
                WorkerInfo.setRemoveCallBack(info, null);
              }
            }
            else {
              setWorkerBusy(device, flowType, false);
            }
          }
        }

        IcLog.info(device.macAddr, "worker over " + flowType);
        // The active worker is removed before dispatching so that findWorkerByName and
        // findWorkerEntry no longer see it when the device is started again.
        removeWorkersOfDevice(device, flowType);
        dispatchWorkers();
      }
        break;
      case ICWUploadEventTypeReConnect: {
        FlowType flowType = FlowType.ICDeviceFlowTypeUnknown;
        // BaseDeviceTask is tested first because it counts as a DeviceWorker too; in the reverse
        // order every OTA worker would be treated as Normal.
        if (worker instanceof BaseDeviceTask) {
          flowType = FlowType.ICDeviceFlowTypeOTA;
        } else if (worker instanceof DeviceWorker) {
          flowType = FlowType.ICDeviceFlowTypeNormal;
        }
        setWorkerBusy(device, flowType, false);
        removeWorkersOfDevice(device, flowType);
        dispatchWorkers();
      }
        break;
      default:
        break;
    }
  }

  /** 处理广播包 */
  public void onScanResult(String mac, BleConnection bleDevice) {
    // A search result starts a normal worker for each queued entry whose address matches;
    // startNormalWorker returns early when a worker with the same identifier already runs.
    for (WorkerInfo info : workerInfos) {
      ICDevice device = WorkerInfo.getDevice(info);
      if (CommonUtils.isSameMacAddress(device.getMacAddr(), bleDevice.macAddress)) {
        startNormalWorker(bleDevice);
      }
    }
  }

  public void removeWorkersOfDevice(ICDevice device, FlowType flowType) {
    removeWorkerByMac(device.getMacAddr(), flowType);
  }

  /**
   * Removes at most one active worker for the address. OTA lookups use the lenient isSameMac
   * rules, while Normal lookups use CommonUtils.isSameMacAddress. Under OTA only BaseDeviceTask
   * instances are taken; under Normal any matching worker is taken.
   */
  public final void removeWorkerByMac(String mac, FlowType flowType) {
    DeviceWorker worker = null;
    for (DeviceWorker item : activeWorkers) {
      boolean isSame = false;
      if (flowType == FlowType.ICDeviceFlowTypeOTA) {
        isSame = isSameMac(item.device.getMacAddr(), mac);
        if (!isSame) continue;
        if (flowType == FlowType.ICDeviceFlowTypeOTA && item instanceof BaseDeviceTask) {
          worker =  item;
        }
        else if (flowType == FlowType.ICDeviceFlowTypeNormal) {
          worker =  item;
        }

      }
      else {
        isSame = CommonUtils.isSameMacAddress(item.device.getMacAddr(), mac);
        if (!isSame) continue;
        if (flowType == FlowType.ICDeviceFlowTypeOTA && item instanceof BaseDeviceTask) {
          worker =  item;
        }
        else if (flowType == FlowType.ICDeviceFlowTypeNormal) {
          worker =  item;
        }
      }

      if (worker != null) break;
    }

    if (worker != null) activeWorkers.remove(worker);
  }

  /** 搜索设备, 尝试连接 */
  public final void publishSearch(ICDevice device) {
    DeviceEvent deviceEvent = new DeviceEvent();
    deviceEvent.identifier = device.getMacAddr();

    BleEvent publishEvent = BleEvent.create(BleEvent.BleEventType.ICBlePublishEventTypeSearch, null, deviceEvent);
    EventBus.post(publishEvent);
  }

  /** 扫描所有外设 */
  public void startScan(ICDevice device) {
    ScanParams params = new ScanParams();
    params.setUuids(new ArrayList<String>());
    EventBus.post(BleEvent.create(BleEvent.BleEventType.ICBlePublishEventTypeStartScan, null, params));
  }

  public void updateWorkerInfo(String mac, BleConnection info, FlowType flowType) {
    WorkerInfo workerInfo = findWorkerByMac(mac, flowType);
    if (workerInfo == null) {
      return;
    }
    WorkerInfo.setDeviceInfo(workerInfo, info);
  }

  /** 根据mac查找worker */
  public WorkerInfo findWorkerByMac(String mac, FlowType flowType) {
    for (WorkerInfo info : workerInfos) {
      if (CommonUtils.isSameMacAddress(mac, WorkerInfo.getDevice(info).getMacAddr())) {
        if (flowType == WorkerInfo.getFlowType(info)) {
          return info;
        }
      }
    }
    return null;
  }

  public void setWorkerBusy(ICDevice device, FlowType flowType, boolean busy) {
    WorkerInfo workerInfo = findWorkerByDevice(device, flowType);
    if (workerInfo != null) {
      WorkerInfo.setBusy(workerInfo, busy);
    }
  }

  /**
   * Stores a fresh ICDevice that carries only the MAC address, so later lookups compare against
   * this copy rather than the caller's object.
   */
  public void addWorker(ICDevice device, FlowType flowType, String otaFilePath, ICConstant.ICOTAMode otaMode) {

    ICDevice d = new ICDevice();
    d.macAddr = device.macAddr;

    WorkerInfo workerInfo = new WorkerInfo();
    WorkerInfo.setFlowType(workerInfo, flowType);
    WorkerInfo.setDevice(workerInfo, d);
    workerInfo.otaFilePath = otaFilePath;
    workerInfo.otaMode = otaMode;

    workerInfos.add(workerInfo);
  }

  /**
   * Matching relies on ICDevice.equals, so lookups work only as far as equals compares the MAC
   * address of the stored copy.
   */
  public WorkerInfo findWorkerByDevice(ICDevice device, FlowType flowType) {
    for (WorkerInfo info : workerInfos) {
      if (WorkerInfo.getDevice(info).equals(device)) {
        if (flowType == WorkerInfo.getFlowType(info)) {
          return info;
        }
      }
    }

    return null;
  }

  /**
   * Each null or already-queued device gets a FailedAndExist callback. New devices get Success
   * before they are queued, and one dispatch runs after the whole list.
   */
  public void addDevices(List<ICDevice> devices, ICConstant.ICAddDeviceCallBack callBack) {

    if (devices == null) {
      return;
    }

    for (ICDevice device : devices) {
      if (device == null || hasWorker(device, FlowType.ICDeviceFlowTypeNormal)) {
        notifyAddResult(device, callBack, ICConstant.ICAddDeviceCallBackCode.ICAddDeviceCallBackCodeFailedAndExist);
        continue;
      }

      notifyAddResult(device, callBack, ICConstant.ICAddDeviceCallBackCode.ICAddDeviceCallBackCodeSuccess);
      addWorker(device, FlowType.ICDeviceFlowTypeNormal, "", ICConstant.ICOTAMode.ICOTAModeAuto);
    }

    dispatchWorkers();
  }

  /**
   * Mirrors addDevices for the OTA flow, but gives no callback and silently skips duplicates and
   * nulls.
   */
  public void addOTADevices(List<ICDevice> devices, String otaFilePath, ICConstant.ICOTAMode otaMode) {

    if (devices == null) {
      return;
    }

    for (ICDevice device : devices) {
      if (device == null || hasWorker(device, FlowType.ICDeviceFlowTypeOTA)) {
        continue;
      }
      addWorker(device, FlowType.ICDeviceFlowTypeOTA, otaFilePath, otaMode);
    }

    dispatchWorkers();
  }

  /**
   * Starts work for every queued device that is not already busy or being removed. Does nothing
   * unless Bluetooth is powered on; the state-change handler calls this again once power comes on.
   */
  public final void dispatchWorkers() {

    // 只有在正常蓝牙下才会分配 worker
    if (bleState != ICConstant.ICBleState.ICBleStatePoweredOn) return;

    // normal 和 ota 同时存在时丢弃 normal
    ArrayList<WorkerInfo> workerCache = new ArrayList<WorkerInfo>();
    // Keeps one entry per device. Flow order is Unknown < Normal < OTA, so when an entry with a
    // higher ordinal arrives, the earlier one is dropped from the cache and the higher one is
    // added; a lower or equal later entry is skipped. Only the local cache changes, and
    // workerInfos keeps both entries.
    for (WorkerInfo info : workerInfos) {
      boolean add = true;
      for (WorkerInfo info2 : workerCache) {
        if (!WorkerInfo.getDevice(info).equals(WorkerInfo.getDevice(info2))) continue;
        if (WorkerInfo.getFlowType(info).ordinal() > WorkerInfo.getFlowType(info2).ordinal()) {
          workerCache.remove(info2);
          break;
        }
        add = false;
        break;
      }
      if (add) {
        workerCache.add(info);
      }
    }

    // 如果是 busy 的就不处理
    ArrayList<WorkerInfo> pendingRemoveWorker = new ArrayList<WorkerInfo>();
    // Busy and pending-remove entries are collected first and removed afterwards, because removing
    // from workerCache while iterating it would throw ConcurrentModificationException.
    for (WorkerInfo info : workerCache) {
      if (WorkerInfo.isBusy(info) || WorkerInfo.isPendingRemove(info)) {
        pendingRemoveWorker.add(info);
      }
    }
    if (pendingRemoveWorker.size() > 0) {
      workerCache.removeAll(pendingRemoveWorker);
    }

    // 分配 worker
    for (WorkerInfo info : workerCache) {
      if (WorkerInfo.getFlowType(info) == FlowType.ICDeviceFlowTypeOTA) {

        // ota 需要先拿到 ble device 信息
        boolean find = false;

        // An OTA entry that already has a running worker is disconnected and not rescheduled here;
        // the worker-over or reconnect event dispatches again once that worker ends.
        DeviceWorker worker = findWorkerEntry(WorkerInfo.getDevice(info), FlowType.ICDeviceFlowTypeOTA);
        if (worker != null) {
          if (!worker.disconnected) {
            worker.disconnect();
          }
          find = false;
        }
        else {
          DeviceWorker normalDeviceWorker = findWorkerEntry(WorkerInfo.getDevice(info), FlowType.ICDeviceFlowTypeOTA);
          if (normalDeviceWorker == null) {
            find = true;
          } else {
            if (!normalDeviceWorker.disconnected) {
              normalDeviceWorker.disconnect();
            }
            find = false;
          }
        }

        // Marks the entry busy before scanning so a second dispatch does not start another scan
        // for the same device; the scan result arrives as a ScanDevice event and leads to
        // startOTAWorker.
        if (find == true) {
          WorkerInfo.setBusy(info, true);
          startScan(WorkerInfo.getDevice(info));
        }
      }
      else {
        if (WorkerInfo.getFlowType(info) == FlowType.ICDeviceFlowTypeNormal) {
          // Normal entries are marked busy and searched for whether autoRestart is set or not; the
          // flag is only cleared after the first search.
          WorkerInfo.setBusy(info, true);
          if (WorkerInfo.isAutoRestart(info)) {
            WorkerInfo.setAutoRestart(info, false);
            publishSearch(WorkerInfo.getDevice(info));
          }
          else {
            publishSearch(WorkerInfo.getDevice(info));
          }
        }
      }
    }
  }

  /**
   * Asks every queued device to be removed through the usual paths, then clears the list and the
   * singleton so the next getInstance builds and registers a new manager.
   */
  public void deinit() {
    IcLog.info("ICWorkerManager", "deinit!");

    ArrayList<ICDevice> deviceList = new ArrayList<ICDevice>();
    ArrayList<ICDevice> otaDevices = new ArrayList<ICDevice>();
    for (WorkerInfo info : workerInfos) {
      if (WorkerInfo.getFlowType(info) == FlowType.ICDeviceFlowTypeNormal) {
        deviceList.add(WorkerInfo.getDevice(info));
      }
      else if (WorkerInfo.getFlowType(info) == FlowType.ICDeviceFlowTypeOTA) {
        otaDevices.add(WorkerInfo.getDevice(info));
      }
    }
    if (deviceList.size() > 0) {
      removeDevices(deviceList, new ICConstant.ICRemoveDeviceCallBack() {
        @Override
        public void onCallBack(ICDevice device, ICConstant.ICRemoveDeviceCallBackCode code) {
          IcLog.info("ICWorkerManager", "remove device:" + device + ", code=" + code);
        }
      });
    }
    if (otaDevices.size() > 0) {
      removeOTADevices(otaDevices);
    }

    workerInfos.clear();

    instance = null;
  }

  public ICDevice findDevice(String mac, FlowType flowType) {

    for (WorkerInfo info : workerInfos) {
      if (flowType == FlowType.ICDeviceFlowTypeOTA) {
        if (isSameMac(mac, WorkerInfo.getDevice(info).getMacAddr())) {
          if (flowType == WorkerInfo.getFlowType(info)) {
            return WorkerInfo.getDevice(info);
          }
        }
      }
      else {
        if (CommonUtils.isSameMacAddress(mac, WorkerInfo.getDevice(info).getMacAddr())) {
          if (flowType == WorkerInfo.getFlowType(info)) {
            return WorkerInfo.getDevice(info);
          }
        }
      }
    }

    return null;
  }
  /**
   * Maps the device type, communication type, model and sub-type to a worker class name. Checks
   * run in order, so model tests placed before sub-type tests win. Returns null for unlisted
   * device types, and startNormalWorker then starts nothing.
   */
  public final String getWorkerClassName(BleConnection device) {
    String workerClassName = null;
    if (device.deviceType == ICConstant.ICDeviceType.ICDeviceTypeHR) {
      workerClassName = HeartRateDevice.class.getName();
    }
    else if (device.deviceType == ICConstant.ICDeviceType.ICDeviceTypeSkip) {
      if (device.deviceSubType == 0x06) {
        workerClassName = ValriVelDevice.class.getName();
      }
      else if (device.subType == -1) {
        workerClassName = SkipDevice2.class.getName();
      } else if (device.subType == -2) {
        workerClassName = SkipDevice2.class.getName();
      } else if (device.subType == -268435457) {
        workerClassName = SkipRopeDevice.class.getName();
      } else if (device.subType == -268435459) {
        workerClassName = ValriVelDevice.class.getName();
      } else {
        workerClassName = ValriVelDevice3.class.getName();
      }
    }
    else if (device.deviceType == ICConstant.ICDeviceType.ICDeviceTypeWeightScale
        || device.deviceType == ICConstant.ICDeviceType.ICDeviceTypeFatScale
        || device.deviceType == ICConstant.ICDeviceType.ICDeviceTypeFatScaleWithTemperature) {

      if (device.communicationType == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
        if (device.deviceSubType == 0x03 || device.deviceSubType == 0x04 || device.deviceSubType == 0x05 || device.deviceSubType == 0x06) {
          workerClassName = WeightScaleDevice2.class.getName();
        }
        else if (device.subType == 1) {
          workerClassName = BroadcastScaleDevice.class.getName();
        }
        else if (device.subType == 2) {
          workerClassName = ScaleDataHandler.class.getName();
        }
        else {
          workerClassName = WeightScaleDevice3.class.getName();
        }
      }
      else if (device.communicationType == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect) {
        if (device.subType == 0) {
          if (device.deviceSubType == 0x03 || device.deviceSubType == 0x04 || device.deviceSubType == 0x05 || device.deviceSubType == 0x06) {
            workerClassName = WeightScaleDevice2.class.getName();
          }
          else if (device.deviceSubType == 0x07 || device.deviceSubType == 0x09 || device.deviceSubType == 0x0a) {
            workerClassName = WeightScaleDevice.class.getName();
          }
          else if (device.deviceSubType == 0x08 || device.deviceSubType == 0x0b || device.deviceSubType == 0x0c) {
            workerClassName = ScaleBleDevice.class.getName();
          }
          else {
            workerClassName = WeightScaleHandler.class.getName();
          }
        }
        else if (device.subType == 6) {
          workerClassName = CompositionScaleDevice.class.getName();
        }
        else if (device.subType == 3) {
          workerClassName = WeightScaleDevice4.class.getName();
        }
        else if (device.subType == 4) {
          workerClassName = ScaleDevice.class.getName();
        }
        else if (device.subType == ICConstant.ICDeviceSubType.ICDeviceSubTypeNewScale.ordinal() && device.deviceSubType == 0xFD7B) {
          workerClassName = WyzeScaleDevice.class.getName();
        }
        else if (device.subType == 100) {
          workerClassName = BodyCompScale.class.getName();
        }
        else {
          workerClassName = WeightScaleHandler.class.getName();
        }

      }
    }
    else if (device.deviceType == ICConstant.ICDeviceType.ICDeviceTypeRuler) {

      if (device.deviceSubType == 1) {
        workerClassName = RulerGemDevice.class.getName();
      }
      else if (device.deviceSubType == 2 || device.deviceSubType == 3) {
        workerClassName = RulerGeneralDevice.class.getName();
      }
      else {
        workerClassName = RulerGeneralDevice.class.getName();
      }

    }
    else if (device.deviceType == ICConstant.ICDeviceType.ICDeviceTypeBalance) {

      if (device.communicationType == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
        workerClassName = WeightScaleDevice3.class.getName();
      }
      else {
        workerClassName = BalanceScaleDevice.class.getName();
      }
    }
    else if (device.deviceType == ICConstant.ICDeviceType.ICDeviceTypeKitchenScale) {

      if (device.subType == 2) {
        workerClassName = KitchenScaleHandler.class.getName();
      }
      else {
        workerClassName = KitchenScaleDevice.class.getName();
      }

    }

    return workerClassName;
  }

  /**
   * Auto OTA mode uses ValriVelOtaUpgrader when typeFlag is 2 and OtaUpgradeTask otherwise.
   */
  public String getOTAClassName(BleConnection bleDeviceInfo) {
    if (bleDeviceInfo.typeFlag == 2) {
      return ValriVelOtaUpgrader.class.getName();
    }
    else {
      return OtaUpgradeTask.class.getName();
    }
  }

  /**
   * Returns null unless a queued entry of the given flow exists. It then returns the first active
   * worker with a matching address, whatever its flow.
   */
  public DeviceWorker findWorkerEntry(ICDevice device, FlowType flowType) {

    WorkerInfo info = findWorkerByDevice(device, flowType);
    if (info == null) {
      return null;
    }

    for (DeviceWorker worker : activeWorkers) {
      if (CommonUtils.isSameMacAddress(worker.device.getMacAddr(), device.getMacAddr())) {
        return worker;
      }
    }

    return null;
  }

  /**
   * Matches on the identifier, ignoring case. Both flow branches return the same worker, so the
   * flow does not narrow the match.
   */
  public final DeviceWorker findWorkerByName(String identifier, FlowType flowType) {

    for (DeviceWorker info : activeWorkers) {
      if (info.identifier.equalsIgnoreCase(identifier)) {
        if (flowType == FlowType.ICDeviceFlowTypeOTA) {
          return info;
        }
        else if (flowType == FlowType.ICDeviceFlowTypeNormal) {
          return info;
        }
      }
    }

    return null;
  }

  /**
   * Starts a worker for a searched device unless Bluetooth is off, a worker with this identifier
   * already runs, or no class maps to the device.
   */
  public final void startNormalWorker(BleConnection deviceInfo) {

    if (bleState != ICConstant.ICBleState.ICBleStatePoweredOn) return;

    DeviceWorker element = findWorkerByName(deviceInfo.identifier, FlowType.ICDeviceFlowTypeNormal);
    if (element != null) return;
    String workerClassName = getWorkerClassName(deviceInfo);

    ICUserInfo currentUserInfo = null;
    if (workerClassName == null) return;

    Class workerClass = null;
    try {
      workerClass = Class.forName(workerClassName);
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    }

    // The connection info is stored on the queue entry before the worker is built, so the entry
    // and the worker see the same BleConnection.
    updateWorkerInfo(deviceInfo.macAddress, deviceInfo, FlowType.ICDeviceFlowTypeNormal);
    ICDevice device = findDevice(deviceInfo.macAddress, FlowType.ICDeviceFlowTypeNormal);

    DeviceWorker worker = null;
    try {

      worker = (DeviceWorker) workerClass.newInstance();
    } catch (InstantiationException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    }

    // Per-device user info set through SetUserInfo takes priority; without it the default user is
    // passed and shouldSyn is 0.
    currentUserInfo = userInfoMap.get(device.macAddr);
    int shouldSyn = 1;
    if (currentUserInfo == null) {
      currentUserInfo = defaultUserInfo;
      shouldSyn = 0;
    }

    if (worker != null) {
      worker.init(deviceInfo.identifier, device, deviceInfo, currentUserInfo, userInfoList, shouldSyn);
      activeWorkers.add(worker);
    }
  }

  /**
   * Starts the OTA worker for the first queued OTA entry that matches the scanned address and then
   * stops scanning. Only one entry is handled for each scan result.
   */
  public final void startOTAWorker(BleConnection deviceInfo) {

    if (bleState != ICConstant.ICBleState.ICBleStatePoweredOn) return;

    DeviceWorker elementOTA = findWorkerByName(deviceInfo.identifier, FlowType.ICDeviceFlowTypeOTA);
    if (elementOTA != null) return;

    boolean stopScan = false;
    for (WorkerInfo info : workerInfos) {

      ICDevice device = WorkerInfo.getDevice(info);
      if (WorkerInfo.getFlowType(info) == FlowType.ICDeviceFlowTypeOTA) {
        if (isSameMac(device.macAddr, deviceInfo.macAddress)) {

          stopScan = true;

          String otaFilePath = info.otaFilePath;
          ICConstant.ICOTAMode otaMode = info.otaMode;

          String workerClassName = null;
          if (otaMode == ICConstant.ICOTAMode.ICOTAMode1) {
            workerClassName = ValriVelOtaUpgrader.class.getName();
          } else if (otaMode == ICConstant.ICOTAMode.ICOTAMode2) {
            workerClassName = OtaUpgradeTask.class.getName();
          } else if (otaMode == ICConstant.ICOTAMode.ICOTAMode3) {
            workerClassName = OtaUpgradeTask2.class.getName();
          } else if (otaMode == ICConstant.ICOTAMode.ICOTAModeAuto) {
            workerClassName = getOTAClassName(deviceInfo);
            // In auto mode a .zip firmware file always selects OtaUpgradeTask, overriding the
            // typeFlag choice.
            if (otaFilePath.endsWith(".zip")) {
              workerClassName = OtaUpgradeTask.class.getName();
            }
          } else {
            workerClassName = "";
          }

          if (workerClassName == null) break;
          Class workerClass = null;
          try {
            workerClass = Class.forName(workerClassName);
          } catch (ClassNotFoundException e) {
            e.printStackTrace();
          }

          updateWorkerInfo(deviceInfo.macAddress, deviceInfo, FlowType.ICDeviceFlowTypeOTA);
          ICDevice otaDevice = findDevice(deviceInfo.macAddress, FlowType.ICDeviceFlowTypeOTA);


          try {
            HashMap<String, Object> opts = new HashMap<String, Object>();
            // The upgrade workers receive the file path and mode through these option keys.
            opts.put("ota_file_path", otaFilePath);
            opts.put("ota_mode", info.otaMode);

            DeviceWorker worker = (DeviceWorker) workerClass.newInstance();
            worker.initWithOta(deviceInfo.identifier, otaDevice, deviceInfo, defaultUserInfo, userInfoList, opts);
            activeWorkers.add(worker);
          } catch (IllegalAccessException e) {
            e.printStackTrace();
          } catch (InstantiationException e) {
            e.printStackTrace();
          }

          break;
        }
      }
    }

    if (stopScan) {
      ScanParams params = new ScanParams();
      params.setUuids(new ArrayList<String>());
      EventBus.post(BleEvent.create(BleEvent.BleEventType.ICBlePublishEventTypeStopScan, null, params));
    }

  }

  /**
   * Callbacks are not invoked directly; they are posted on the bus as DeviceOperate events.
   */
  public void notifyAddResult(ICDevice device, ICConstant.ICAddDeviceCallBack addCallBack, ICConstant.ICAddDeviceCallBackCode code) {
    CallBackHolder holder = new CallBackHolder();
    holder.addCallBack = addCallBack;
    holder.device = device;
    holder.addCode = code;

    UploadEvents uploadEvents = UploadEvents.create(UploadEvents.UploadEventType.ICWUploadEventTypeDeviceOperate, device, null, holder, null);
    EventBus.post(uploadEvents);
  }

  public final void publishBleEvent(BleEvent.BleEventType type, String mac, BaseParams data) {
    EventBus.post(BleEvent.create(type, mac, data));
  }

  public void notifyRemoveResult(ICDevice device, ICConstant.ICRemoveDeviceCallBack removeCallBack, ICConstant.ICRemoveDeviceCallBackCode code) {
    CallBackHolder holder = new CallBackHolder();
    holder.removeCallBack = removeCallBack;
    holder.device = device;
    holder.removeCode = code;

    UploadEvents uploadEvents = UploadEvents.create(UploadEvents.UploadEventType.ICWUploadEventTypeDeviceOperate, device, null, holder, null);
    EventBus.post(uploadEvents);
  }

  /**
   * A device with a running worker is only marked pending and disconnected; removal and the
   * Success callback happen when its worker-over event arrives. Without a worker the entry is
   * removed, the search is stopped and Success is reported right away.
   */
  public void removeDevices(List<ICDevice> devices, ICConstant.ICRemoveDeviceCallBack removeCallBack) {

    for (ICDevice device : devices) {
      FlowType flowType = FlowType.ICDeviceFlowTypeNormal;
      DeviceWorker activeWorker = findWorkerEntry(device, flowType);

      WorkerInfo info = findWorkerByDevice(device, flowType);

      ICDevice deviceInfo = null;
      if (info != null) {
        deviceInfo = WorkerInfo.getDevice(info);
      }

      if (deviceInfo == null) {
        notifyRemoveResult(device, removeCallBack, ICConstant.ICRemoveDeviceCallBackCode.ICRemoveDeviceCallBackCodeFailedAndNotExist);
        continue;
      } else {
        if (activeWorker != null) {
          WorkerInfo.setPendingRemove(info, true);
          WorkerInfo.setRemoveCallBack(info, removeCallBack);
          activeWorker.disconnect();
          continue;
        }
        else {
          removeWorker(deviceInfo, flowType);
          DeviceEvent deviceEvent = new DeviceEvent();
          deviceEvent.identifier = device.getMacAddr();
          EventBus.post(BleEvent.create(BleEvent.BleEventType.ICBlePublishEventTypeStopSearch, null, deviceEvent));
          notifyRemoveResult(device, removeCallBack, ICConstant.ICRemoveDeviceCallBackCode.ICRemoveDeviceCallBackCodeSuccess);
          continue;
        }
      }

    }

    dispatchWorkers();
  }

  /**
   * Like removeDevices but for OTA entries and with no callback.
   */
  public void removeOTADevices(List<ICDevice> devices) {

    for (ICDevice device : devices) {
      FlowType flowType = FlowType.ICDeviceFlowTypeOTA;
      DeviceWorker activeWorker = findWorkerEntry(device, flowType);

      WorkerInfo info = findWorkerByDevice(device, flowType);

      ICDevice deviceInfo = null;
      if (info != null) {
        deviceInfo = WorkerInfo.getDevice(info);
      }

      if (deviceInfo == null) {
        continue;
      } else {
        if (activeWorker != null) {
          WorkerInfo.setPendingRemove(info, true);
          activeWorker.disconnect();
        }
        else {
          removeWorker(deviceInfo, FlowType.ICDeviceFlowTypeNormal);
          DeviceEvent deviceEvent = new DeviceEvent();
          deviceEvent.identifier = device.getMacAddr();
          EventBus.post(BleEvent.create(BleEvent.BleEventType.ICBlePublishEventTypeStopSearch, null, deviceEvent));
        }
      }

    }

    dispatchWorkers();
  }

  /** 处理设置消息 */
  public void onSettingPublish(SettingCodes codes) {

    // User info is stored by MAC address and used the next time a normal worker starts for that
    // address.
    if (codes.code == SettingCodes.SettingPublishCode.ICSettingPublishCodeSetUserInfo) {
      ICUserInfo userInfo = (ICUserInfo)codes.data;
      userInfoMap.put(codes.device.macAddr, userInfo);
      return;
    }

    // is exist
    DeviceWorker worker = findWorkerEntry(codes.device, FlowType.ICDeviceFlowTypeNormal);
    // When no active normal worker exists, the caller is told DeviceNotFound through a
    // SettingCallBackEvent.
    if (worker == null) {
      ICConstant.ICSettingCallBackCode setCallBackcode = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeDeviceNotFound;

      SettingCallBackEvent event = new SettingCallBackEvent();
      event.id = codes.id;
      event.code = setCallBackcode;
      event.device = codes.device;
      EventBus.post(event);

      return;
    }

  }

  public void onGeneralPublish(GeneralPublishEvent event) {

    switch (event.type) {
      case ICGPublishEventTypeUpdateUserInfo: {
        // Clones are stored so later changes to the caller's objects do not reach running workers.
        defaultUserInfo = ((ICUserInfo) event.data).clone();
        break;
      }
      case ICGPublishEventTypeUpdateUserInfoList: {

        List<ICUserInfo> userList = (List<ICUserInfo>) event.data;
        // A null list leaves an empty list rather than null.
        userInfoList = new ArrayList<ICUserInfo>();
        if (userList != null) {
          for (ICUserInfo user : userList) {
            userInfoList.add(user.clone());
          }
        }

        break;
      }
      case ICGPublishEventTypeEnterBackground: {
        inBackground = true;
        break;
      }
      case ICGPublishEventTypeEnterForeground: {
        inBackground = false;
        break;
      }
    }
  }

  /** 指令 */
  public void onWorkerCommand(WorkerPublishEvent event) {

    switch (event.type) {
      case ICWPublishEventTypeAddDevices: {
        WorkerCommand command = (WorkerCommand) event.data;
        addDevices(command.devices, command.addCallBack);
        break;
      }
      case ICWPublishEventTypeDeleteDevices: {
        WorkerCommand command = (WorkerCommand) event.data;
        removeDevices(command.devices, command.removeCallBack);
        break;
      }
      case ICWPublishEventTypeAddOTADevices: {
        WorkerCommand command = (WorkerCommand) event.data;
        addOTADevices(command.devices, command.otaFilePath, command.otaMode);
        break;
      }
      case ICWPublishEventTypeDeleteOTADevices: {
        WorkerCommand command = (WorkerCommand) event.data;
        removeOTADevices(command.devices);
        break;
      }
    }
  }

}
