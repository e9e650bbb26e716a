/*
 * Read request naming a characteristic UUID within a service UUID.
 */
package app.ble;

public class ReadParams extends BaseParams {
    public String serviceUuid;
    public String characteristicUuid;
}
