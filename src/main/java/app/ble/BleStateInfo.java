/*
 * Carries the Bluetooth adapter state as the library's ICBleState value.
 */
package app.ble;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

public class BleStateInfo {
    public ICConstant.ICBleState state;
}
