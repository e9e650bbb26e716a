package cn.galvilio.icdevicemanager.model.other;

import cn.galvilio.icdevicemanager.model.device.ICDevice;

/**
 * The SDK's constants. Several orders are part of a contract and must not change: an ordinal is
 * sent to a device (ICSexType, ICPeopleType, ICSkipMode + 1, ICConfigWifiMode), to the Flutter side
 * (ICSettingCallBackCode) or stored in the device cache (ICDeviceType, ICDeviceCommunicationType).
 * Where the code of a device or of the Flutter side is not the ordinal, getValue() gives it and
 * valueOf(int) (value(int) for ICKitchenScaleUnit) reads it back: null for a code that no constant
 * has.
 */
public class ICConstant
{
    /**
     * Private, so only enums in this file can be read back through byValue.
     */
    private interface Coded
    {
        int getValue();
    }

    /**
     * Linear scan that returns the first constant whose code matches, or null; codes must
     * therefore be unique within an enum. For these enums the number, not the order, is the
     * contract.
     */
    private static <T extends Coded> T byValue(T[] values, int value)
    {
        for (T t : values)
        {
            if (t.getValue() == value)
                return t;
        }
        return null;
    }

    public interface ICAddDeviceCallBack
    {
        void onCallBack(ICDevice device, ICAddDeviceCallBackCode code);
    }

    public interface ICRemoveDeviceCallBack
    {
        void onCallBack(ICDevice device, ICRemoveDeviceCallBackCode code);
    }

    public enum ICAddDeviceCallBackCode
    {
        ICAddDeviceCallBackCodeSuccess,
        ICAddDeviceCallBackCodeFailedAndExist
    }

    public enum ICRemoveDeviceCallBackCode
    {
        ICRemoveDeviceCallBackCodeSuccess,
        ICRemoveDeviceCallBackCodeFailedAndNotExist
    }

    /**
     * The code is the number of the body-fat algorithm, as the devices report it (0 when none).
     */
    public enum ICBFAType implements Coded
    {
        ICBFATypeUnknown(0),
        ICBFATypeWLA8(8),
        ICBFATypeWLA10(10),
        ICBFATypeWLA17(17),
        ICBFATypeWLA36(36),
        ICBFATypeWLA37(37);

        private final int value;

        ICBFAType(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }

        /**
         * Overloads the enum's built-in valueOf(String); an unknown code such as 9 gives null
         * instead of an exception.
         */
        public static ICBFAType valueOf(int value)
        {
            return byValue(values(), value);
        }
    }

    public enum ICBMIStandard
    {
        ICBMIStandard1
    }

    public enum ICBleState
    {
        ICBleStateUnknown,
        ICBleStateUnsupported,
        ICBleStatePoweredOff,
        ICBleStatePoweredOn
    }

    /**
     * The ordinal reaches the device: 0 default, 1 start scan, 2 stop scan.
     */
    public enum ICConfigWifiMode
    {
        ICConfigWifiModeDefault,
        ICConfigWifiModeStartScan,
        ICConfigWifiModeStopScan
    }

    public enum ICConfigWifiResultType
    {
    }

    public enum ICConfigWifiState
    {
    }

    /**
     * Stored by ordinal, so new constants go at the end only.
     */
    public enum ICDeviceCommunicationType
    {
        ICDeviceCommunicationTypeConnect,
        ICDeviceCommunicationTypeBroadcast
    }

    public enum ICDeviceConnectState
    {
        ICDeviceConnectStateConnected,
        ICDeviceConnectStateDisconnected
    }

    /**
     * The code is the one a scale lists among its functions.
     */
    public enum ICDeviceFunction implements Coded
    {
        /**
         * Codes here equal the ordinals, but lookup goes by code, so reordering would not change
         * what a scale's list maps to.
         */
        ICDeviceFunctionWiFi(0),
        ICDeviceFunctionSupportScanWiFi(1),
        ICDeviceFunctionSupportUploadBodyfat(2),
        ICDeviceFunctionSupportNickName(3),
        ICDeviceFunctionSupportNickNameImg(4),
        ICDeviceFunctionSupportImpedance(5),
        ICDeviceFunctionSupportHeightUnit(6),
        ICDeviceFunctionEightElectrode(7);

        private final int value;

        ICDeviceFunction(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }

        public static ICDeviceFunction valueOf(int value)
        {
            return byValue(values(), value);
        }
    }

    /**
     * The ordinal is the scan result's subType; WorkerManager takes 0, 3, 4 and 6 for other
     * scales.
     */
    public enum ICDeviceSubType
    {
        ICDeviceSubTypeDefault,
        ICDeviceSubTypeNewScale
    }

    /**
     * Stored by ordinal, so new constants go at the end only.
     */
    public enum ICDeviceType
    {
        ICDeviceTypeUnKnown,
        ICDeviceTypeWeightScale,
        ICDeviceTypeFatScale,
        ICDeviceTypeFatScaleWithTemperature,
        ICDeviceTypeBalance,
        ICDeviceTypeHR,
        ICDeviceTypeSkip,
        ICDeviceTypeRuler,
        ICDeviceTypeKitchenScale
    }

    /**
     * The ordinal is the index of the nutrition fact a kitchen scale takes.
     */
    public enum ICKitchenScaleNutritionFactType
    {
        ICKitchenScaleNutritionFactTypeSugar
    }

    /**
     * The code is the kitchen scale's unit code, 0 to 7.
     */
    public enum ICKitchenScaleUnit implements Coded
    {
        ICKitchenScaleUnitG(0),
        ICKitchenScaleUnitMl(1),
        ICKitchenScaleUnitLb(2),
        ICKitchenScaleUnitOz(3),
        ICKitchenScaleUnitMg(4),
        ICKitchenScaleUnitMlMilk(5),
        ICKitchenScaleUnitFlOz(6),
        ICKitchenScaleUnitFlOzMilk(7);

        private final int value;

        ICKitchenScaleUnit(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }

        /**
         * Named value, unlike the other lookups; for example, 5 gives ICKitchenScaleUnitMlMilk and
         * 8 gives null.
         */
        public static ICKitchenScaleUnit value(int value)
        {
            return byValue(values(), value);
        }
    }

    public enum ICMeasureStep
    {
        ICMeasureStepMeasureWeightData,
        ICMeasureStepMeasureCenterData,
        ICMeasureStepAdcStart,
        ICMeasureStepAdcResult,
        ICMeasureStepHrStart,
        ICMeasureStepHrResult,
        ICMeasureStepMeasureOver
    }

    public enum ICOTAMode
    {
        ICOTAModeAuto,
        ICOTAMode1,
        ICOTAMode2,
        ICOTAMode3
    }

    /**
     * The ordinal is sent to the scales: 0 normal, 1 athlete.
     */
    public enum ICPeopleType
    {
        ICPeopleTypeNormal,
        ICPeopleTypeSportman
    }

    public enum ICRulerBodyPartsType
    {
        ICRulerPartsTypeShoulder
    }

    /**
     * The code is the ruler's: 0 length, 1 girth.
     */
    public enum ICRulerMeasureMode
    {
        /**
         * No lookup from a code exists here; getValue only turns a mode into the ruler's number.
         */
        ICRulerMeasureModeLength(0),
        ICRulerMeasureModeGirth(1);

        private final int value;

        ICRulerMeasureMode(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }

    /**
     * The code is the ruler's: 1 cm, 3 inch.
     */
    public enum ICRulerUnit
    {
        /**
         * Codes skip 2, so the ordinal never gives the ruler's number; use getValue.
         */
        ICRulerUnitCM(1),
        ICRulerUnitInch(3);

        private final int value;

        ICRulerUnit(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }

    public enum ICSDKMode
    {
        ICSDKModeDefault,
        ICSDKModeCompetitive
    }

    /**
     * The code is the index of the item a scale lists among its screens.
     */
    public enum ICScaleUIItem
    {
        ;

        /**
         * Reads an index, not a code: a negative or too large value gives null rather than
         * throwing.
         */
        public static ICScaleUIItem valueOf(int value)
        {
            ICScaleUIItem[] items = values();
            return value >= 0 && value < items.length ? items[value] : null;
        }
    }

    public enum ICSendDataType
    {
        ICSendDataTypeNickName,
        ICSendDataTypePowerOnImg
    }

    /**
     * The ordinal is sent to the Flutter side as the result code.
     */
    public enum ICSettingCallBackCode
    {
        /**
         * Ordinal 4, DeviceNotFound, is what a setting request without a device gets at once.
         */
        ICSettingCallBackCodeSuccess,
        ICSettingCallBackCodeFailed,
        ICSettingCallBackCodeInvalidParameter,
        ICSettingCallBackCodeFunctionIsNotSupport,
        ICSettingCallBackCodeDeviceNotFound,
        ICSettingCallBackCodeWaitLastTaskOver
    }

    /**
     * The ordinal is sent to the devices: 1 male, 2 female.
     */
    public enum ICSexType
    {
        /**
         * Unknown must stay first so that the other two keep ordinals 1 and 2.
         */
        ICSexTypeUnknown,
        ICSexTypeMale,
        ICSexTypeFemal
    }

    public enum ICSkipLightMode
    {
    }

    /**
     * The ordinal + 1 is the rope's mode: 1 freedom, 2 timing, 3 count, 4 and 5 interval modes.
     */
    public enum ICSkipMode
    {
        /**
         * For example, ICSkipModeCount has ordinal 2 and goes to the rope as 3.
         */
        ICSkipModeFreedom,
        ICSkipModeTiming,
        ICSkipModeCount,
        ICSkipModeInterruptTime,
        ICSkipModeInterruptCount
    }

    public enum ICSkipSoundMode
    {
    }

    public enum ICSkipSoundType
    {
    }

    /**
     * The ordinal is the rope's status: 0 jump over, 1 jumping, 2 rest.
     */
    public enum ICSkipStatus
    {
        ICSkipStatusJumpOver,
        ICSkipStatusJumping,
        ICSkipStatusRest
    }

    public enum ICUpgradeStatus
    {
        ICUpgradeStatusSuccess,
        ICUpgradeStatusUpgrading,
        ICUpgradeStatusFail,
        ICUpgradeStatusFailFileInvalid,
        ICUpgradeStatusFailNotSupport
    }

    /**
     * The code is the unit code of the scales and the app: 0 kg, 1 lb, 2 st, 3 jin.
     */
    public enum ICWeightUnit implements Coded
    {
        ICWeightUnitKg(0),
        ICWeightUnitLb(1),
        ICWeightUnitSt(2),
        ICWeightUnitJin(3);

        private final int value;

        ICWeightUnit(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }

        public static ICWeightUnit valueOf(int value)
        {
            // For example, 3 gives ICWeightUnitJin and 4 gives null.
            return byValue(values(), value);
        }
    }
}
