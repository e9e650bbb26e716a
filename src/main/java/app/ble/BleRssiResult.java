/*
 * Carries a single received signal strength reading, held as an int.
 */
package app.ble;

public class BleRssiResult {
    public int rssi;
}
