package app.scheduler;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * One thread of a PooledTaskExecutor. It runs one task at a time and calls its wake callback after
 * each, which hands it back to the pool.
 */
public class Worker
{
    public final HandlerThread thread;
    public final Handler handler;
    public Runnable wakeCallback;
    public Integer key;
    public boolean pinned;

    public Worker(String name, int priority)
    {
        thread = new HandlerThread(name, priority);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public void setWakeCallback(Runnable wakeCallback)
    {
        this.wakeCallback = wakeCallback;
    }

    public Integer key()
    {
        return key;
    }

    public boolean isPinned()
    {
        return pinned;
    }

    // Called with the executor's lock held, so the task is posted, not run here.
    public void execute(final Task task)
    {
        // The key stays after the task ends, until the next execute replaces it.
        key = task.key();
        handler.post(() -> {
            try
            {
                task.runnable.run();
            }
            finally
            {
                // In finally, so the worker is handed back even when the task throws.
                wakeCallback.run();
            }
        });
    }

    public void stop()
    {
        // quit discards tasks still queued, so their wake callbacks never run.
        thread.quit();
    }
}
