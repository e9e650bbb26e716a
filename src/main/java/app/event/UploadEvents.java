package app.event;

import cn.galvilio.icdevicemanager.model.device.ICDevice;

/**
 * A worker's (or WorkerManager's) report: device data, connection changes, and the worker's own
 * end (WorkerOver) or reconnect request, where data is the worker itself.
 */
public class UploadEvents extends BaseEvent {

    public enum UploadEventType {
        ICWUploadEventTypeConnected,
        ICWUploadEventTypeDisConnected,
        ICWUploadEventTypeUploadData,
        ICWUploadEventTypeUploadDataEx,
        ICWUploadEventTypeUploadDeviceInfo,
        ICWUploadEventTypeUploadHistoryData,
        ICWUploadEventTypeUploadRSSI,
        ICWUploadEventTypeReConnect,
        ICWUploadEventTypeWorkerOver,
        /**
         * data holds a CallBackHolder.
         */
        ICWUploadEventTypeDeviceOperate
    }

    /**
     * Listeners switch on type to know what data holds; WorkerOver and ReConnect must be cast to
     * the worker type.
     */
    public UploadEventType type;
    public ICDevice device;
    public String identifier;
    public Object data;
    public Exception exception;

    public static UploadEvents create(UploadEventType type, ICDevice device, String identifier, Object data,
            Exception exception) {
        UploadEvents event = new UploadEvents();
        event.type = type;
        event.device = device;
        event.identifier = identifier;
        event.data = data;
        event.exception = exception;
        return event;
    }
}
