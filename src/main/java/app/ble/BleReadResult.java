package app.ble;

/**
 * A value read from, or notified by, the characteristic of the service.
 */
public class BleReadResult {
    public BleCharacteristic characteristic;
    public String serviceUuid;
    /**
     * The bytes as the characteristic delivered them, not yet parsed.
     */
    public byte[] value;
}
