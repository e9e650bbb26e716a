package app.scheduler;

/**
 * A runnable queued on a TaskExecutor, with its properties. Tasks with the same key run in order on
 * a PooledTaskExecutor; an unkeyed task (the default) may run on any worker.
 */
public class Task
{
    public final TaskProperties properties;
    public final Runnable runnable;
    /**
     * Null leaves the task unkeyed, free to run on any worker.
     */
    public Integer key;

    public Task(TaskProperties properties, Runnable runnable)
    {
        this.properties = properties;
        this.runnable = runnable;
    }

    public Integer key()
    {
        return key;
    }
}
