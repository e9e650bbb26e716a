package app.event;

import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.model.other.ICConstant;

/**
 * The answer to a {@link SettingCodes} request with the same id.
 */
public class SettingCallBackEvent extends BaseEvent {
    /**
     * Equals the request's id. It is boxed, so compare it with equals, not ==.
     */
    public Integer id;
    public ICConstant.ICSettingCallBackCode code;
    public ICDevice device;
}
