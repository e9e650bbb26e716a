package app.event;

/**
 * Base of every event carried by {@link EventBus}. Listeners tell the kinds apart with instanceof.
 */
public abstract class BaseEvent {
}
