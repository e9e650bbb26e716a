/*
 * Set-notify request: turns notifications of one service characteristic on or off.
 */
package app.ble;

public class NotifyParams extends BaseParams {
    public String serviceUuid;
    public String characteristicUuid;
    public boolean enable;
}
