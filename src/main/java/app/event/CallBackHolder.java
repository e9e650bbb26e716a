package app.event;

import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.model.other.ICConstant;

/**
 * The result of an add or remove request, carried in a DeviceOperate upload.
 */
public class CallBackHolder {
    public ICDevice device;
    /**
     * The add pair answers an add request, the remove pair a remove request.
     */
    public ICConstant.ICAddDeviceCallBack addCallBack;
    public ICConstant.ICAddDeviceCallBackCode addCode;
    public ICConstant.ICRemoveDeviceCallBack removeCallBack;
    public ICConstant.ICRemoveDeviceCallBackCode removeCode;
}
