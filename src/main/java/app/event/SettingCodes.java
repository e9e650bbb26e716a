/*
 * Carries one setting request: the target device, the action (code), an untyped argument (data)
 * and an id. Because the reply is matched to the request only by id, two requests in flight with
 * the same id cannot be told apart once their replies arrive.
 */
package app.event;

import cn.galvilio.icdevicemanager.model.device.ICDevice;

/**
 * A setting request for one device: the worker of that device answers it with a
 * {@link SettingCallBackEvent} carrying the same id.
 */
public class SettingCodes extends BaseEvent {

    /**
     * Codes fall into families by the words after ICSettingPublishCode, such as SetKitchenScale,
     * SetRuler, SetSkip and SetScale, plus general ones like SetUserInfo. Nothing in this enum
     * says which data type each code expects.
     */
    public enum SettingPublishCode {
        ICSettingPublishCodeBindDevice,
        ICSettingPublishCodeBindHRDevice,
        ICSettingPublishCodeCancelSendData,
        ICSettingPublishCodeChangeNickName,
        ICSettingPublishCodeChangeNodes,
        ICSettingPublishCodeChangeStName,
        ICSettingPublishCodeCommand,
        ICSettingPublishCodeExitNet,
        ICSettingPublishCodeQueryNode,
        ICSettingPublishCodeReadHistoryData,
        ICSettingPublishCodeReadUserInfo,
        ICSettingPublishCodeSendData,
        ICSettingPublishCodeSetBPM,
        ICSettingPublishCodeSetClientNode,
        ICSettingPublishCodeSetHR,
        ICSettingPublishCodeSetKitchenScaleCMD,
        ICSettingPublishCodeSetKitchenScaleFactory,
        ICSettingPublishCodeSetKitchenScalePowerOff,
        ICSettingPublishCodeSetKitchenScaleTareWeight,
        ICSettingPublishCodeSetKitchenScaleUnit,
        ICSettingPublishCodeSetKitchenScaleWeight,
        ICSettingPublishCodeSetMaxHR,
        ICSettingPublishCodeSetRootNode,
        ICSettingPublishCodeSetRulerMode,
        ICSettingPublishCodeSetRulerUnit,
        ICSettingPublishCodeSetScaleConfigWifi,
        ICSettingPublishCodeSetScaleKey,
        ICSettingPublishCodeSetScaleLightSetting,
        ICSettingPublishCodeSetScaleOtherParam,
        ICSettingPublishCodeSetScaleServerUrl,
        ICSettingPublishCodeSetScaleSoundSetting,
        ICSettingPublishCodeSetScaleUIItem,
        ICSettingPublishCodeSetScaleUnit,
        ICSettingPublishCodeSetSkipLightSetting,
        ICSettingPublishCodeSetSkipMode,
        ICSettingPublishCodeSetSkipPause,
        ICSettingPublishCodeSetSkipPlayFreq,
        ICSettingPublishCodeSetSkipResume,
        ICSettingPublishCodeSetSkipSoundSetting,
        ICSettingPublishCodeSetSkipStop,
        ICSettingPublishCodeSetUserInfo,
        ICSettingPublishCodeSetUserList,
        ICSettingPublishCodeSetVolume,
        ICSettingPublishCodeWyzeBind,
        ICSettingPublishCodeWyzeChangeUser,
        ICSettingPublishCodeWyzeConfigWiFi,
        ICSettingPublishCodeWyzeDelAllUser,
        ICSettingPublishCodeWyzeDeleteUser,
        ICSettingPublishCodeWyzeHello,
        ICSettingPublishCodeWyzePower,
        ICSettingPublishCodeWyzeQueryBind,
        ICSettingPublishCodeWyzeReset,
        ICSettingPublishCodeWyzeScreenTime,
        ICSettingPublishCodeWyzeShowPages,
        ICSettingPublishCodeWyzeStartScanWiFi,
        ICSettingPublishCodeWyzeStartUpgrade,
        ICSettingPublishCodeWyzeStopScanWiFi,
        ICSettingPublishCodeWyzeUpdateUser,
        ICSettingPublishCodeWyzeWakeUp
    }

    /**
     * Selects whose worker the request is for; the request carries no identifier of its own.
     */
    public ICDevice device;
    /**
     * Decides the action, and with it how data is to be read.
     */
    public SettingPublishCode code;
    /**
     * Untyped, so nothing here ties its runtime type to code; the receiver must know that pairing
     * and cast accordingly.
     */
    public Object data;
    /**
     * Boxed, so it may be null. Two equal ids match by equals but not always by ==, so replies
     * must be compared with equals.
     */
    public Integer id;
}
