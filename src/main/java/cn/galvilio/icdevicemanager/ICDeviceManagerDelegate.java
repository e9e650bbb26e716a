/*
 * Each method matches one report the device manager's dispatch can produce, so an implementation
 * has to provide every one, including those for device kinds it never uses.
 */
package cn.galvilio.icdevicemanager;

import java.util.List;

import cn.galvilio.icdevicemanager.model.data.ICCoordData;
import cn.galvilio.icdevicemanager.model.data.ICKitchenScaleData;
import cn.galvilio.icdevicemanager.model.data.ICRulerData;
import cn.galvilio.icdevicemanager.model.data.ICSkipData;
import cn.galvilio.icdevicemanager.model.data.ICWeightCenterData;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.data.ICWeightHistoryData;
import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.model.device.ICDeviceInfo;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;

/**
 * What the device manager reports to its caller: the Bluetooth state, connections, and what the
 * devices measure and tell of themselves. Calls come from the SDK's work thread.
 */
public interface ICDeviceManagerDelegate
{
    /**
     * ICDeviceManager always passes true here.
     */
    void onInitFinish(boolean bSuccess);

    void onBleState(ICConstant.ICBleState state);

    void onReceiveWeightData(ICDevice device, ICWeightData data);

    void onReceiveWeightHistoryData(ICDevice device, ICWeightHistoryData data);

    void onReceiveHistorySkipData(ICDevice device, ICSkipData data);

    /**
     * Comes from a map report of type 1, with the number converted to a unit.
     */
    void onReceiveWeightUnitChanged(ICDevice device, ICConstant.ICWeightUnit unit);

    /**
     * The data is the map's raw "lightSettingData" value, unconverted.
     */
    void onReceiveDeviceLightSetting(ICDevice device, Object data);

    /**
     * Only called for devices recorded as heart-rate; from any other device, the same integer
     * arrives as a kitchen-scale unit.
     */
    void onReceiveHR(ICDevice device, int data);

    void onReceiveDeviceInfo(ICDevice device, ICDeviceInfo deviceInfo);

    /**
     * 0 when the report carried no value.
     */
    void onReceiveRSSI(ICDevice device, int rssi);

    /**
     * Used for a node of a device; connections of the device itself go to
     * onDeviceConnectionChanged.
     */
    void onNodeConnectionChanged(ICDevice device, int nodeId, ICConstant.ICDeviceConnectState state);

    void onReceiveSkipData(ICDevice device, ICSkipData data);

    void onReceiveCoordData(ICDevice device, ICCoordData data);

    void onReceiveWeightCenterData(ICDevice device, ICWeightCenterData data);

    void onReceiveMeasureStepData(ICDevice device, ICConstant.ICMeasureStep step, Object data);

    void onReceiveUserInfo(ICDevice device, ICUserInfo userInfo);

    void onReceiveUserInfoList(ICDevice device, List<ICUserInfo> userList);

    /**
     * Ext is the whole report map the battery level came from.
     */
    void onReceiveBattery(ICDevice device, int battery, Object ext);

    void onReceiveKitchenScaleData(ICDevice device, ICKitchenScaleData data);

    void onReceiveKitchenScaleUnitChanged(ICDevice device, ICConstant.ICKitchenScaleUnit unit);

    void onReceiveRulerData(ICDevice device, ICRulerData data);

    void onReceiveRulerUnitChanged(ICDevice device, ICConstant.ICRulerUnit unit);

    void onReceiveRulerMeasureModeChanged(ICDevice device, ICConstant.ICRulerMeasureMode measureMode);

    void onReceiveRulerHistoryData(ICDevice device, ICRulerData data);

    /**
     * Type is the map's own type number.
     */
    void onReceiveDebugData(ICDevice device, int type, Object data);

    /**
     * Also called for each device still connected when Bluetooth leaves the powered-on state.
     */
    void onDeviceConnectionChanged(ICDevice device, ICConstant.ICDeviceConnectState state);

    void onReceiveCurrentWifiInfo_W(ICDevice device, Integer frequencyBand, String ssid, String bssid, Integer encryptionMode);

    void onReceiveBindState_W(ICDevice device, Integer bindState);

    void onReceiveUpgradePercent(ICDevice device, ICConstant.ICUpgradeStatus status, int percent);

    void onReceiveScanWifiInfo_W(ICDevice device, String SSID, Integer state, Integer type);

    void onReceiveConfigWifiResult(ICDevice device, ICConstant.ICConfigWifiResultType type, Object errorCode);
}
