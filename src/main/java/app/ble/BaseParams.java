package app.ble;

/**
 * Base of the parameter objects that a {@link app.event.BleEvent} carries to BleHandler.
 */
public abstract class BaseParams {
}
