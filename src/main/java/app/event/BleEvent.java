/*
 * Each factory fills in type, identifier and exactly one of params or value, leaving the other
 * null.
 */
package app.event;

import app.ble.BaseParams;

/**
 * A request to BleHandler from a worker or WorkerManager. identifier names the device the request
 * is for; a request carries either params or a plain value (advertising payload, MTU).
 */
public class BleEvent extends BaseEvent {

    public enum BleEventType {
        ICBlePublishEventTypePostAdv,
        ICBlePublishEventTypeStartScan,
        ICBlePublishEventTypeStopScan,
        ICBlePublishEventTypeSearch,
        ICBlePublishEventTypeStopSearch,
        ICBlePublishEventTypeConnect,
        ICBlePublishEventTypeDisconnect,
        ICBlePublishEventTypeDiscoverService,
        ICBlePublishEventTypeDiscoverCharacteristic,
        ICBlePublishEventTypeReadValue,
        ICBlePublishEventTypeWriteValue,
        ICBlePublishEventTypeSetNotify,
        ICBlePublishEventTypeReadRSSI,
        ICBlePublishEventTypeRequestMTU
    }

    /**
     * Tells the handler whether to read params or value; the event itself does not check that they
     * match.
     */
    public BleEventType type;
    public String identifier;
    public BaseParams params;
    public Object value;

    /**
     * Java picks the most specific overload, so a BaseParams argument, or a bare null, goes to the
     * params version. A BaseParams held in an Object-typed variable still comes here and ends up
     * in value, not params.
     */
    public static BleEvent create(BleEventType type, String identifier, Object value) {
        BleEvent event = new BleEvent();
        event.type = type;
        event.identifier = identifier;
        event.value = value;
        return event;
    }

    /**
     * Delegates unchanged to createWithParams, so both names build the same event.
     */
    public static BleEvent create(BleEventType type, String identifier, BaseParams params) {
        return createWithParams(type, identifier, params);
    }

    public static BleEvent createWithParams(BleEventType type, String identifier, BaseParams params) {
        BleEvent event = new BleEvent();
        event.type = type;
        event.identifier = identifier;
        event.params = params;
        return event;
    }
}
