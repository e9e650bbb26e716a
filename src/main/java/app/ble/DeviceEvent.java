package app.ble;

/**
 * Search request for one device; identifier is its MAC address.
 */
public class DeviceEvent extends BaseParams {
    /**
     * The MAC address in Android's colon-separated, upper-case form.
     */
    public String identifier;
}
