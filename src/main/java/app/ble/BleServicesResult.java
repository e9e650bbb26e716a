/*
 * Carries a list of service UUIDs, each held as a string.
 */
package app.ble;

import java.util.List;

public class BleServicesResult {
    public List<String> services;
}
