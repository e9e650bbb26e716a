package app.scheduler;

/**
 * Priority and readiness of a queued task.
 */
public interface TaskProperties
{
    /**
     * Same role as Schedulable.priority, for one queued task.
     */
    int priority();

    boolean isReady();
}
