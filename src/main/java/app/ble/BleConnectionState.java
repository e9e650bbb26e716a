/*
 * Holds a device's connection state as the library's ICDeviceConnectState value.
 */
package app.ble;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

public class BleConnectionState {
    public ICConstant.ICDeviceConnectState state;
}
