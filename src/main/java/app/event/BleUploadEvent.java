package app.event;

/**
 * A result or state change from BleHandler. identifier names the device it is about (null for
 * adapter state); data is the result object, or null with an exception when the request failed.
 */
public class BleUploadEvent extends BaseEvent {

    public enum BleUploadEventType {
        ICBleUploadEventTypeStateChanged,
        /**
         * Comes from StateReceiver's TURNING_OFF handling, before the state change for the same
         * broadcast is passed on.
         */
        ICBleUploadEventTypeStateTurningOff,
        ICBleUploadEventTypeScanDevice,
        ICBleUploadEventTypeSearch,
        ICBleUploadEventTypeConnectChanged,
        ICBleUploadEventTypeDiscoverService,
        ICBleUploadEventTypeDiscoverCharacteristic,
        ICBleUploadEventTypeSetNotify,
        ICBleUploadEventTypeReadData,
        ICBleUploadEventTypeWriteData,
        ICBleUploadEventTypeReadRSSI,
        ICBleUploadEventTypeMTUChanged
    }

    public BleUploadEventType type;
    public String identifier;
    public Object data;
    public Exception exception;

    /**
     * A failure has null data and its exception; a success has the data and a null exception.
     */
    public static BleUploadEvent create(BleUploadEventType type, String identifier, Object data, Exception exception) {
        BleUploadEvent event = new BleUploadEvent();
        event.type = type;
        event.identifier = identifier;
        event.data = data;
        event.exception = exception;
        return event;
    }
}
