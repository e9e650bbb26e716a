package app.event;

/**
 * A request to WorkerManager to add or remove devices; data is a {@link WorkerCommand}.
 */
public class WorkerPublishEvent extends BaseEvent {

    public enum PublishEventType {
        ICWPublishEventTypeAddDevices,
        ICWPublishEventTypeDeleteDevices,
        ICWPublishEventTypeAddOTADevices,
        ICWPublishEventTypeDeleteOTADevices
    }

    public PublishEventType type;
    /**
     * Holds a WorkerCommand; it must be cast before use, since the field is typed Object.
     */
    public Object data;
}
