package app.event;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Synchronous event bus of the SDK. post delivers on the posting thread to every listener
 * registered for the event's exact class. A listener may post again or unregister itself while it
 * is being called, so the lists are copied on write.
 */
public class EventBus {

    public interface EventListener {
        void onNotificationCallBack(BaseEvent e);
    }

    public static final Map<Class<? extends BaseEvent>, List<EventListener>> listeners = new HashMap<>();

    public static void register(Class<? extends BaseEvent> cls, EventListener l) {
        synchronized (listeners) {
            List<EventListener> list = listeners.get(cls);
            if (list == null) {
                list = new CopyOnWriteArrayList<>();
                listeners.put(cls, list);
            }
            // Registering twice does nothing, so a listener is called once per event.
            if (!list.contains(l)) {
                list.add(l);
            }
        }
    }

    /**
     * Removes the listener from every event class it was registered for.
     */
    public static void unregister(EventListener l) {
        synchronized (listeners) {
            for (List<EventListener> list : listeners.values()) {
                list.remove(l);
            }
        }
    }

    public static void post(BaseEvent e) {
        List<EventListener> list;
        synchronized (listeners) {
            // Matches the exact class only: a listener registered for BaseEvent receives nothing.
            list = listeners.get(e.getClass());
        }
        if (list == null) {
            return;
        }
        // Delivery runs outside the lock over the list's snapshot. A listener that registers,
        // unregisters or posts neither blocks nor changes this delivery; a listener added now gets
        // the next event.
        for (EventListener l : list) {
            l.onNotificationCallBack(e);
        }
    }
}
