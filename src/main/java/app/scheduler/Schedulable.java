package app.scheduler;

/**
 * Something that schedules work: its priority and whether its work may run now.
 */
public abstract class Schedulable
{
    /**
     * Read by the scheduler; nothing here bounds its range.
     */
    public int priority;

    public abstract boolean isReady();
}
