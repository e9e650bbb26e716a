/*
 * Pairs one of nine event types with an untyped payload; create sets both and nothing else.
 */
package app.event;

/**
 * An SDK-wide event (user info, mode, cache, background state) for BleHandler, WorkerManager and
 * the workers.
 */
public class GeneralPublishEvent extends BaseEvent {

    public enum PublishEventType {
        ICGPublishEventTypeMemoryWaring,
        ICGPublishEventTypeUpdateUserInfo,
        ICGPublishEventTypeUpdateUserInfoList,
        ICGPublishEventTypeSDKModeChanged,
        ICGPublishEventTypeClearCache,
        ICGPublishEventTypeEnableBle,
        ICGPublishEventTypeDisableBle,
        ICGPublishEventTypeEnterBackground,
        ICGPublishEventTypeEnterForeground
    }

    public PublishEventType type;
    /**
     * Its runtime type depends on type and is not checked, so each listener must cast it to what
     * that type carries.
     */
    public Object data;

    public static GeneralPublishEvent create(PublishEventType type, Object data) {
        GeneralPublishEvent event = new GeneralPublishEvent();
        event.type = type;
        event.data = data;
        return event;
    }
}
