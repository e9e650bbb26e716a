/*
 * Names the characteristic and service a write went to, without its value.
 */
package app.ble;

public class BleWriteResult {
    public BleCharacteristic characteristic;
    public String serviceUuid;
}
