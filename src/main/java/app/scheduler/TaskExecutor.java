package app.scheduler;

/**
 * Generic TaskExecutor interface.
 */

public interface TaskExecutor
{
    /**
     * Adds a task to the queue
     *
     * @param task The task.
     */
    void enqueue(Task task);

    /**
     * Stops the executor.
     */
    void stop();

    /**
     * Starts the executor.
     */
    void start();

    /**
     * Schedule a task
     *
     * @param runnable The task.
     */
    default void schedule(final Schedulable schedulable, Runnable runnable)
    {
        // A null schedulable gives the task null properties, so it carries no priority or
        // readiness check.
        TaskProperties scheduler = schedulable == null ? null : new TaskProperties()
        {
            @Override
            public int priority()
            {
                // Read on each call, so a later change to the schedulable's priority is seen by
                // the executor.
                return schedulable.priority;
            }

            @Override
            public boolean isReady()
            {
                return schedulable.isReady();
            }
        };

        enqueue(new Task(scheduler, runnable));
    }

    static TaskExecutor create(String name, int pool, int priority)
    {
        // A pool of exactly one uses a single handler thread; any other size, including zero,
        // builds a worker pool.
        return pool == 1 ? new HandlerTaskExecutor(name, priority) : new PooledTaskExecutor(name, pool, priority);
    }
}
