package app.listeners;

/**
 * Listener types shared by the monitors.
 */
public final class Listeners
{
    /**
     * A registered target of events: it is held in a set and handed back with each event.
     */
    public interface Listener
    {
    }
}
