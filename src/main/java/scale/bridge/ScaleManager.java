/*
 * Connects a Bluetooth body-fat scale, driven through the ICDeviceManager singleton, to an
 * EventSink that receives scan hits, connection states, live readings and result maps. initSdk
 * registers the delegate and starts the manager. startScan keeps only fat-scale scan results,
 * reports them through reportScanResult, and adds the device whose MAC matches the one requested.
 * When a connection arrives, the delegate pushes the stored userInfo, sdkMode and userList to the
 * manager, then streams weight, impedance and final results as measurement steps arrive. These
 * shared fields should be set before scanning, because the connection callback reads them;
 * calculateBodyFat instead recomputes a stored reading without any device.
 */
package scale.bridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import cn.galvilio.icdevicemanager.ICDeviceManager;
import cn.galvilio.icdevicemanager.ICDeviceManagerDelegate;
import cn.galvilio.icdevicemanager.ICDeviceManagerSettingManager;
import cn.galvilio.icdevicemanager.model.data.ICCoordData;
import cn.galvilio.icdevicemanager.model.data.ICKitchenScaleData;
import cn.galvilio.icdevicemanager.model.data.ICRulerData;
import cn.galvilio.icdevicemanager.model.data.ICScaleSoundSettingData;
import cn.galvilio.icdevicemanager.model.data.ICSkipData;
import cn.galvilio.icdevicemanager.model.data.ICWeightCenterData;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.data.ICWeightHistoryData;
import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.model.device.ICDeviceInfo;
import cn.galvilio.icdevicemanager.model.device.ICScaleDeviceInfo;
import cn.galvilio.icdevicemanager.model.device.ICScanDeviceInfo;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.model.other.ICDeviceManagerConfig;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import channel.EventSink;

/**
 * Process-wide holder of scan, user and connection state, reached through getInstance.
 */
public class ScaleManager {

    /**
     * Set by the first getInstance call and returned by every later one.
     */
    public static ScaleManager instance;
    /**
     * Receives every outgoing event and is dereferenced without a null check, so it must be
     * assigned before initSdk, a scan or any device callback.
     */
    public EventSink eventSink;

    public String logTag = "新SDK";

    /**
     * Passed to the manager by applySettingsToDevice on each new connection; setSdkMode only
     * stores it.
     */
    public ICConstant.ICSDKMode sdkMode;
    /**
     * Its weightUnit decides whether live weight and result maps use kg or lb, so it must be
     * non-null before weight data arrives; setUserInfoList sets it to the first list entry.
     */
    public ICUserInfo userInfo;

    /**
     * Caller-chosen mode: reportScanResult reacts to 0, 2 and 3, applySettingsToDevice to 2 and 3,
     * and onReceiveDeviceInfo echoes it unchanged.
     */
    public int scanMode;
    /**
     * Name of the scan result whose MAC matched the requested one, later reported with the device
     * info.
     */
    public String deviceName;

    public List<ICUserInfo> userList; //用户列表
    /**
     * Holds the device while connected and null otherwise; the Wi-Fi, sound, URL and remove calls
     * all target it.
     */
    public ICDevice connectedDevice;

    public static ScaleManager getInstance() {
        if (instance == null) {
            instance = new ScaleManager();
        }
        return instance;
    }

    /**
     * Callbacks the manager invokes; only device info, measurement steps, user info, connection
     * changes and Wi-Fi results do anything, the rest are empty.
     */
    public final ICDeviceManagerDelegate delegate = new ICDeviceManagerDelegate() {

        @Override
        public void onInitFinish(boolean bSuccess) {

        }

        @Override
        public void onBleState(ICConstant.ICBleState state) {

        }

        @Override
        public void onReceiveWeightData(ICDevice device, ICWeightData data) {

        }

        @Override
        public void onReceiveWeightHistoryData(ICDevice device, ICWeightHistoryData data) {

        }

        @Override
        public void onReceiveHistorySkipData(ICDevice device, ICSkipData data) {

        }

        @Override
        public void onReceiveWeightUnitChanged(ICDevice device, ICConstant.ICWeightUnit unit) {

        }

        @Override
        public void onReceiveDeviceLightSetting(ICDevice device, Object data) {

        }

        @Override
        public void onReceiveHR(ICDevice device, int data) {

        }

        @Override
        public void onReceiveDeviceInfo(ICDevice device, ICDeviceInfo deviceInfo) {
            if (deviceInfo != null) {
                // The cast assumes every device info delivered here is scale info; its sound
                // settings are forwarded along with name, MAC, scanMode and firmware version.
                ICScaleDeviceInfo shareInstance = (ICScaleDeviceInfo) deviceInfo;
                eventSink.onDeviceInfo(
                        deviceName,
                        deviceInfo.mac,
                        scanMode, deviceInfo.firmwareVer,
                        shareInstance.icScaleSoundSettingData);
            }
        }

        @Override
        public void onReceiveRSSI(ICDevice device, int rssi) {

        }

        @Override
        public void onNodeConnectionChanged(ICDevice device, int nodeId, ICConstant.ICDeviceConnectState state) {

        }

        @Override
        public void onReceiveSkipData(ICDevice device, ICSkipData data) {

        }

        @Override
        public void onReceiveCoordData(ICDevice device, ICCoordData data) {

        }

        @Override
        public void onReceiveWeightCenterData(ICDevice device, ICWeightCenterData data) {

        }

        @Override
        public void onReceiveMeasureStepData(ICDevice device, ICConstant.ICMeasureStep step, Object data) {
            // Three steps are handled, each casting data to ICWeightData: weight data becomes a
            // live weight event, ADC start becomes an impedance event, and measure-over becomes
            // the full result; any other step is ignored.
            if (step == ICConstant.ICMeasureStep.ICMeasureStepMeasureWeightData) {

                ICWeightData weightData = (ICWeightData) data;
                // Chooses the kg or lb reading to match the current user's unit, so userInfo must
                // already be set.
                double weight = userInfo.weightUnit == ICConstant.ICWeightUnit.ICWeightUnitKg ? weightData.weight_kg : weightData.weight_lb;
                sendLiveWeight(weight);
            } else if (step == ICConstant.ICMeasureStep.ICMeasureStepAdcStart) {
                ICWeightData weightData = (ICWeightData) data;
                Log.e("新SDK", "开始测量抗阻1");
                sendImpedance(weightData);
            } else if (step == ICConstant.ICMeasureStep.ICMeasureStepMeasureOver) {
                ICWeightData weightData = (ICWeightData) data;
                sendMeasureResult(weightData);
            }
        }

        @Override
        public void onReceiveUserInfo(ICDevice device, ICUserInfo userInfo) {
            // Only logged; the device's reported user is not stored in userInfo.
            Log.e("新SDK", "接收用户信息" + userInfo);
        }

        @Override
        public void onReceiveUserInfoList(ICDevice device, List<ICUserInfo> userList) {
            Log.e("新SDK", "接收用户信息列表" + userList);
        }

        @Override
        public void onReceiveBattery(ICDevice device, int battery, Object ext) {

        }

        @Override
        public void onReceiveKitchenScaleData(ICDevice device, ICKitchenScaleData data) {

        }

        @Override
        public void onReceiveKitchenScaleUnitChanged(ICDevice device, ICConstant.ICKitchenScaleUnit unit) {

        }

        @Override
        public void onReceiveRulerData(ICDevice device, ICRulerData data) {

        }

        @Override
        public void onReceiveRulerUnitChanged(ICDevice device, ICConstant.ICRulerUnit unit) {

        }

        @Override
        public void onReceiveRulerMeasureModeChanged(ICDevice device, ICConstant.ICRulerMeasureMode measureMode) {

        }

        @Override
        public void onReceiveRulerHistoryData(ICDevice device, ICRulerData data) {

        }

        @Override
        public void onReceiveDebugData(ICDevice device, int type, Object data) {

        }

        @Override
        public void onDeviceConnectionChanged(ICDevice device, ICConstant.ICDeviceConnectState state) {
            // Stored before the state check so settings calls made after onConnected target this
            // device; every non-connected state then clears it back to null.
            connectedDevice = device;
            Log.e(logTag, "onDeviceConnectionChanged" + state);
            if (state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
                // onConnected fires before the user info, SDK mode and user list are pushed.
                eventSink.onConnected();
                applySettingsToDevice();
                Log.e(logTag, ICDeviceManager.shared().getLogPath());
            } else {
                connectedDevice = null;
            }
            // Reports 5 for connected and 8 for every other connection state.
            int bluetoothState = state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected ? 5 : 8;
            eventSink.onBluetoothState(bluetoothState);
        }

        @Override
        public void onReceiveCurrentWifiInfo_W(ICDevice device, Integer frequencyBand, String ssid, String bssid, Integer encryptionMode) {

        }

        @Override
        public void onReceiveBindState_W(ICDevice device, Integer bindState) {

        }

        @Override
        public void onReceiveUpgradePercent(ICDevice device, ICConstant.ICUpgradeStatus status, int percent) {

        }

        @Override
        public void onReceiveScanWifiInfo_W(ICDevice device, String SSID, Integer state, Integer type) {

        }

        @Override
        public void onReceiveConfigWifiResult(ICDevice device, ICConstant.ICConfigWifiResultType type, Object errorCode) {
            Log.e("新SDK", "接收wifi结果" + errorCode);
            // The cast assumes errorCode is an ICConfigWifiState, and its ordinal is what gets
            // forwarded, so that enum's declaration order defines the numbers the sink sees.
            ICConstant.ICConfigWifiState configWifiState = (ICConstant.ICConfigWifiState) errorCode;
            eventSink.onConfigWifiResult(configWifiState.ordinal());
        }
    };

    /**
     * Immediate acknowledgement of configWifi2, only logged; the actual outcome arrives later
     * through onReceiveConfigWifiResult.
     */
    private void onConfigWifiCallBack(ICConstant.ICSettingCallBackCode code) {
        Log.d(logTag, "configWiFi onCallBack" + code);
    }

    private void onRemoveDeviceCallBack(ICDevice device, ICConstant.ICRemoveDeviceCallBackCode code) {
        Log.d(logTag, "断开连接结果" + code);
    }

    /**
     * Only logs the add result; connection success is reported through onDeviceConnectionChanged.
     */
    private void onAddDeviceCallBack(ICDevice device, ICConstant.ICAddDeviceCallBackCode code) {
        Log.e(logTag, "链接结果" + code);
        Log.e(logTag, ICDeviceManager.shared().getLogPath());
    }

    private void onScanDeviceFound(String macAddr, ICScanDeviceInfo scanDeviceInfo) {
        Log.d("搜索到", scanDeviceInfo.name + ",类型是" + scanDeviceInfo.type + ",当前索索类型" + scanMode);
        // Results of any type other than the two fat-scale types are dropped before being reported
        // or connected.
        if (scanDeviceInfo.type != ICConstant.ICDeviceType.ICDeviceTypeFatScale && scanDeviceInfo.type != ICConstant.ICDeviceType.ICDeviceTypeFatScaleWithTemperature) {
            return;
        }
        reportScanResult(scanDeviceInfo);
        // A null macAddr makes the scan report-only; otherwise a matching result records its name
        // and asks the manager to add that MAC, which leads to onDeviceConnectionChanged.
        if (macAddr != null && Objects.equals(scanDeviceInfo.macAddr, macAddr)) {
            deviceName = scanDeviceInfo.name;
            ICDevice device = new ICDevice();
            device.setMacAddr(scanDeviceInfo.macAddr);
            ICDeviceManager.shared().addDevice(device, this::onAddDeviceCallBack);
        }
    }

    private void onSoundSettingFinish(ICConstant.ICSettingCallBackCode code) {
        HashMap<String, Object> params = new HashMap<>();
        // Sent as the enum ordinal under the "code" key of the "updateSoundSettingFinish" event.
        params.put("code", code.ordinal());
        eventSink.sendEvent("updateSoundSettingFinish", params);
    }

    //重新计算bim
    public void calculateBodyFat(Map<String, ?> weightDataObj, Map<String, ?> userInfoObj) {
        // Expects string-convertible values: "sex" 0 for male and anything else female, "united" 0
        // for pounds and anything else kg, plus "height" and "age"; a missing key throws a
        // NullPointerException on toString.
        Log.e(logTag, "mUserInfo:" + userInfoObj.toString());
        ICUserInfo userInfo = new ICUserInfo();
        userInfo.sex = Integer.parseInt(userInfoObj.get("sex").toString()) == 0 ? ICConstant.ICSexType.ICSexTypeMale : ICConstant.ICSexType.ICSexTypeFemal;
        userInfo.height = Integer.parseInt(userInfoObj.get("height").toString());
        userInfo.age = Integer.parseInt(userInfoObj.get("age").toString());
        userInfo.weightUnit = Integer.parseInt(userInfoObj.get("united").toString()) == 0 ? ICConstant.ICWeightUnit.ICWeightUnitLb : ICConstant.ICWeightUnit.ICWeightUnitKg;

        userInfo.enableGirth = true;
        ICWeightData weightData = new ICWeightData();
        double weightRaw = Double.parseDouble(weightDataObj.get("weight").toString());
        // Pound input is turned into kg for the algorithm by dividing by 2.2, e.g. 154 lb becomes
        // 70.0 kg; kg input is used as is.
        if (Integer.parseInt(userInfoObj.get("united").toString()) == 0) {//磅
            weightData.weight_kg = weightRaw / 2.2;
        } else {
            weightData.weight_kg = weightRaw;
        }
        // Body-fat algorithm type comes from its integer value through valueOf; impedances are
        // taken as the list stored under "impendences" without copying or checking.
        weightData.bfa_type = ICConstant.ICBFAType.valueOf(Integer.parseInt(weightDataObj.get("bfaType").toString()));
        Log.e(logTag, "weightDataObj.bfa_type" + weightData.bfa_type);
        weightData.electrode = Integer.parseInt(weightDataObj.get("electrode").toString());
        weightData.impendences = (List<Double>) weightDataObj.get("impendences");
        // The recalculation returns the weight data object that is formatted below.
        weightData = ICDeviceManager.shared().getBodyFatAlgorithmsManager().reCalcBodyFatWithWeightData(weightData, userInfo);

        HashMap<String, String> result;
        // userInfo is swapped in only while building the map, so the result uses this request's
        // unit; the finally block restores the connected user even if formatting throws.
        ICUserInfo previousUserInfo = this.userInfo;
        this.userInfo = userInfo;
        try {
            result = buildResultMap(weightData);
        } finally {
            this.userInfo = previousUserInfo;
        }

        eventSink.onBodyFatRecalculated(result);
    }

    public void setHttpUrl(String httpUrl) {
        Log.e(logTag, "setCommand nowConncectICDevice" + connectedDevice);
        Log.e(logTag, "setCommand httpUrl" + httpUrl);
        // Sends the URL to the connected device as command 7; the outcome is only logged.
        ICDeviceManager.shared().getSettingManager().setCommand(connectedDevice, 7, httpUrl, new ICDeviceManagerSettingManager.ICSettingCallback() {
            @Override
            public void onCallBack(ICConstant.ICSettingCallBackCode code) {
                Log.e(logTag, "setCommand onCallBack" + code);
            }
        });
    }

    public final void sendImpedance(ICWeightData data) {
        // Emitted on the "bluetoothState" channel with type 12 and the raw impedance value.
        double imp = data.imp;
        HashMap<String, Object> map = new HashMap<>();
        map.put("type", 12);//开始测量抗阻
        map.put("data", imp);
        eventSink.sendEvent("bluetoothState", map);
        Log.e("新SDK", "开始测量抗阻:" + imp);
    }

    public final void sendLiveWeight(double weight) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("type", 11);
        // Rounded to one decimal by formatting and parsing back, e.g. 72.46 becomes "72.5" and
        // then 72.5; sent with type 11.
        map.put("data", Double.parseDouble(formatOneDecimal(weight)));

        eventSink.sendEvent("bluetoothState", map);
    }

    public void startScan(String macAddr, int scanMode) {
        // Stored before scanning because reportScanResult and later applySettingsToDevice read it;
        // macAddr stays captured in the callback for this scan.
        this.scanMode = scanMode;
        ICDeviceManager.shared().scanDevice(info -> onScanDeviceFound(macAddr, info));
    }

    public void stopScan2() {
        ICDeviceManager.shared().stopScan();
    }

    public void setSdkMode(ICConstant.ICSDKMode sdkMode) {
        this.sdkMode = sdkMode;
    }

    public void setSoundSetting(ICScaleSoundSettingData data) {
        // Completion is reported to the sink by onSoundSettingFinish.
        ICDeviceManager.shared().getSettingManager().setScaleSoundSetting(connectedDevice, data, this::onSoundSettingFinish);
    }

    /**
     * Runs on each connection in this order: current user, SDK mode, then the user list. The list
     * is sent only for scanMode 2 or 3 and only when non-empty, and in those modes userList must
     * already be non-null.
     */
    public final void applySettingsToDevice() {
        Log.e(logTag, "onDeviceConnectionChanged updateUserInfo");
        ICDeviceManager.shared().updateUserInfo(userInfo);

        Log.e(logTag, "onDeviceConnectionChanged setSDKMode " + sdkMode);
        ICDeviceManager.shared().setSDKMode(sdkMode);

        //设置用户列表
        if (scanMode == 3 || scanMode == 2) {
            Log.e(logTag, "onDeviceConnectionChanged updateUserInfoToDevice");
            if (userList.size() > 0) {
                Log.e(logTag, "onDeviceConnectionChanged setUserList");
                ICDeviceManager.shared().setUserList(userList);
            }

        }
    }

    /**
     * A non-empty list also makes its first entry the current user; an empty list keeps the
     * previous userInfo while still replacing the list.
     */
    public void setUserInfoList(List<ICUserInfo> userList) {
        Log.e("新SDK", "userList:" + userList.size());
        this.userList = userList;
        if (userList.size() > 0) {
            userInfo = userList.get(0);
        }
    }

    @SuppressLint("DefaultLocale")
    public final String formatOneDecimal(double value) {
        return String.format(Locale.US, "%.1f", value);
    }

    public void configWifi2(String ssid, String password) {
        Log.e(logTag, "configWiFi nowConncectICDevice" + connectedDevice);
        Log.e(logTag, "configWiFi ssid" + ssid);

        // Uses the default Wi-Fi mode with 0 as the extra argument, targeting connectedDevice.
        ICDeviceManager.shared()
                .getSettingManager()
                .configWifi(connectedDevice, ICConstant.ICConfigWifiMode.ICConfigWifiModeDefault, ssid, password, 0, code -> {
                    onConfigWifiCallBack(code);
                });
    }

    public final void reportScanResult(ICScanDeviceInfo scanResult) {
        // A result with null deviceFunctions is never reported. Wi-Fi-capable scales are reported
        // as kind 3 when scanMode is 3 or 0, others as kind 1 when scanMode is 2 or 0, so mode 0
        // reports both kinds and any other mode reports neither.
        if (scanResult.deviceFunctions != null) {
            if (scanResult.deviceFunctions.contains(ICConstant.ICDeviceFunction.ICDeviceFunctionWiFi) || scanResult.deviceFunctions.contains(ICConstant.ICDeviceFunction.ICDeviceFunctionSupportScanWiFi)) {
                if (scanMode == 3 || scanMode == 0) {
                    eventSink.onDeviceFound(3, scanResult.macAddr, scanResult.name);
                }
            } else {
                if (scanMode == 2 || scanMode == 0) {
                    eventSink.onDeviceFound(1, scanResult.macAddr, scanResult.name);

                }
            }
        }
    }

    /**
     * Every value is turned into a string. userInfo's unit picks the weight, and x is 2.2 for
     * pounds and 1 for kg. x is applied to kg-valued fields such as bone mass, standard weight and
     * segment masses, while masses derived from percentages multiply the already-chosen weight.
     */
    public final HashMap<String, String> buildResultMap(ICWeightData recalcWeightData) {
        HashMap<String, String> map = new HashMap<>();
        boolean pounsUint = userInfo.weightUnit != ICConstant.ICWeightUnit.ICWeightUnitKg;
        double weight = userInfo.weightUnit == ICConstant.ICWeightUnit.ICWeightUnitKg ? recalcWeightData.weight_kg : recalcWeightData.weight_lb;
        final double x = pounsUint ? 2.2 : 1;

        map.put("weight", formatOneDecimal(weight));
        // Unit code is "0" for kg and "6" for every other unit; "point" always uses the pound
        // precision field.
        map.put("unit", userInfo.weightUnit == ICConstant.ICWeightUnit.ICWeightUnitKg ? "0" : "6");
        map.put("point", formatOneDecimal(recalcWeightData.precision_lb));
        map.put("bmi", formatOneDecimal(recalcWeightData.bmi));

        map.put("bfr", formatOneDecimal(recalcWeightData.bodyFatPercent));
        map.put("sfr", formatOneDecimal(recalcWeightData.subcutaneousFatPercent));
        // Integer-like fields are concatenated as is rather than rounded to one decimal.
        map.put("uvi", "" + recalcWeightData.visceralFat);
        map.put("rom", formatOneDecimal(recalcWeightData.musclePercent));
        map.put("bmr", "" + recalcWeightData.bmr);
        map.put("bm", formatOneDecimal(recalcWeightData.boneMass * x));
        map.put("vwc", formatOneDecimal(recalcWeightData.moisturePercent));
        map.put("bodyAge", "" + recalcWeightData.physicalAge);
        map.put("pp", formatOneDecimal(recalcWeightData.proteinPercent));

        map.put("adc", formatOneDecimal(recalcWeightData.imp));
        map.put("heartRate", "" + recalcWeightData.hr);
        map.put("fatLevel", "" + recalcWeightData.obesityDegree);
        // Timestamp of map creation in epoch milliseconds, not of the measurement.
        map.put("createTime", "" + new Date().getTime());

        map.put("standardWeight", formatOneDecimal(recalcWeightData.weightStandard * x));
        map.put("weightControl", formatOneDecimal(recalcWeightData.weightControl));
        // With 80 kg and 25 percent body fat, fat mass is 20.0 and fat-free weight 60.0; in pounds
        // the weight is 176.4, giving 44.1 and 132.3.
        map.put("fatMass", formatOneDecimal(recalcWeightData.bodyFatPercent / 100 * weight));
        map.put("weightWithoutFat", formatOneDecimal(weight - recalcWeightData.bodyFatPercent / 100 * weight));
        map.put("musleMass", formatOneDecimal(recalcWeightData.musclePercent / 100 * weight));
        map.put("proteinMass", formatOneDecimal(recalcWeightData.proteinPercent / 100 * weight));

        map.put("musleMassLeftTop", formatOneDecimal(recalcWeightData.extData.left_arm_muscle_kg * x));
        map.put("musleMassRightTop", formatOneDecimal(recalcWeightData.extData.right_arm_muscle_kg * x));
        map.put("musleMassBody", formatOneDecimal(recalcWeightData.extData.all_body_muscle_kg * x));
        map.put("musleMassLeftBottom", formatOneDecimal(recalcWeightData.extData.left_leg_muscle_kg * x));
        map.put("musleMassRightBottom", formatOneDecimal(recalcWeightData.extData.right_leg_muscle_kg * x));

        // The score is truncated toward zero by the int cast, e.g. 87.9 becomes "87".
        map.put("score", "" + (int) recalcWeightData.bodyScore);
        map.put("bodyType", "" + recalcWeightData.bodyType);

        map.put("bhSkeletalMuscleKg", formatOneDecimal(recalcWeightData.smPercent / 100 * weight));
        map.put("skeletalMuscleRate", formatOneDecimal(recalcWeightData.smPercent));
        map.put("bodyWaterWeight", formatOneDecimal(recalcWeightData.moisturePercent / 100 * weight));
        // Waist-to-hip ratio keeps two decimals, unlike the one-decimal fields.
        map.put("whr", String.format(Locale.US, "%.2f", recalcWeightData.whr));

        //围度
        map.put("neck", formatOneDecimal(recalcWeightData.neck));
        map.put("chest", formatOneDecimal(recalcWeightData.chest));
        map.put("waist", formatOneDecimal(recalcWeightData.waist));
        map.put("hip", formatOneDecimal(recalcWeightData.hip));
        map.put("arm", formatOneDecimal(recalcWeightData.arm));
        map.put("thigh", formatOneDecimal(recalcWeightData.thigh));

        map.put("bfaType", String.valueOf(recalcWeightData.bfa_type.getValue()));
        map.put("electrode", String.valueOf(recalcWeightData.electrode));
        // The list's toString form is stored, e.g. "[500.0, 480.0]", or "null" when absent.
        map.put("impendences", String.valueOf(recalcWeightData.impendences));

        map.put("leftArm", formatOneDecimal(recalcWeightData.extData.left_arm));
        map.put("rightArm", formatOneDecimal(recalcWeightData.extData.right_arm));
        map.put("leftLeg", formatOneDecimal(recalcWeightData.extData.left_leg));
        map.put("rightLeg", formatOneDecimal(recalcWeightData.extData.right_leg));
        map.put("allBody", formatOneDecimal(recalcWeightData.extData.all_body));
        map.put("leftArmKg", formatOneDecimal(recalcWeightData.extData.left_arm_kg * x));
        map.put("rightArmKg", formatOneDecimal(recalcWeightData.extData.right_arm_kg * x));
        map.put("leftLegKg", formatOneDecimal(recalcWeightData.extData.left_leg_kg * x));
        map.put("rightLegKg", formatOneDecimal(recalcWeightData.extData.right_leg_kg * x));
        map.put("allBodyKg", formatOneDecimal(recalcWeightData.extData.all_body_kg * x));
        map.put("leftArmMuscle", formatOneDecimal(recalcWeightData.extData.left_arm_muscle));
        map.put("rightArmMuscle", formatOneDecimal(recalcWeightData.extData.right_arm_muscle));
        map.put("leftLegMuscle", formatOneDecimal(recalcWeightData.extData.left_leg_muscle));
        map.put("rightLegMuscle", formatOneDecimal(recalcWeightData.extData.right_leg_muscle));
        map.put("allBodyMuscle", formatOneDecimal(recalcWeightData.extData.all_body_muscle));
        map.put("leftArmMuscleKg", formatOneDecimal(recalcWeightData.extData.left_arm_muscle_kg * x));
        map.put("rightArmMuscleKg", formatOneDecimal(recalcWeightData.extData.right_arm_muscle_kg * x));
        map.put("leftLegMuscleKg", formatOneDecimal(recalcWeightData.extData.left_leg_muscle_kg * x));
        map.put("rightLegMuscleKg", formatOneDecimal(recalcWeightData.extData.right_leg_muscle_kg * x));
        map.put("allBodyMuscleKg", formatOneDecimal(recalcWeightData.extData.all_body_muscle_kg * x));

        return map;
    }

    public final void sendMeasureResult(ICWeightData weightData) {
        Log.e("新SDK", "onResult" + weightData.toString());
        // A zero muscle percentage is taken as a reading without body composition, so only state
        // 13 is sent; otherwise the result map goes out before state 12.
        if (weightData.musclePercent == 0) {
            eventSink.onBluetoothState(13);
        } else {

            HashMap<String, String> map = buildResultMap(weightData);
            eventSink.sendEvent("result", map);

            eventSink.onBluetoothState(12);
        }
    }

    public void removeDevice2() {
        // connectedDevice is not cleared here; that happens when the resulting connection change
        // reaches the delegate.
        ICDeviceManager.shared().removeDevice(connectedDevice, (device, code) -> {
            onRemoveDeviceCallBack(device, code);
        });
    }

    public void initSdk(Context context) {
        // The delegate is registered before initialisation so that onInitFinish and later
        // callbacks reach it.
        ICDeviceManager.shared().setDelegate(delegate);
        ICDeviceManagerConfig config = new ICDeviceManagerConfig();
        config.context = context;
        ICDeviceManager.shared().initMgrWithConfig(config);
    }

    public boolean isDeviceConnected() {
        // Mirrors onDeviceConnectionChanged: true only between a connected state and the next
        // change.
        return connectedDevice != null;
    }
}
