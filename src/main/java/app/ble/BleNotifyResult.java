/*
 * Names a service's characteristic and whether its notifications are enabled.
 */
package app.ble;

public class BleNotifyResult {
    public BleCharacteristic characteristic;
    public String serviceUuid;
    public boolean enabled;
}
