package app.ble;

/**
 * Write request: value goes to the characteristic of the service, after delayMs milliseconds.
 */
public class BleConstants extends BaseParams {

    public enum WriteType {
        ICBlePWriteDataTypeWriteWithResponse,
        ICBlePWriteDataTypeWriteWithoutResponse
    }

    public String serviceUuid;
    public String characteristicUuid;
    public byte[] value;
    public WriteType writeType;
    /**
     * Milliseconds to wait before the write; 0 means no wait.
     */
    public int delayMs;
}
