package app.ble;

import java.util.List;

/**
 * Characteristics found in a service; for an MTU change, mtu is the usable payload size.
 */
public class BleDiscoveryResult {
    public String serviceUuid;
    /**
     * Each entry's properties tell a worker whether it can write, read or be notified.
     */
    public List<BleCharacteristic> characteristics;
    public int mtu;
}
