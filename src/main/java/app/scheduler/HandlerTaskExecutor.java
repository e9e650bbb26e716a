/*
 * Runs tasks one at a time, in posting order, on the looper of a single background HandlerThread;
 * start must run before enqueue, since the handler is null until then.
 */
package app.scheduler;

import android.os.Handler;
import android.os.HandlerThread;

public class HandlerTaskExecutor implements TaskExecutor
{
    public HandlerThread thread;
    public Handler handler;
    public final String name;
    public final int priority;

    public HandlerTaskExecutor(String name, int priority)
    {
        this.name = name;
        this.priority = priority;
    }

    @Override
    public void enqueue(Task task)
    {
        handler.post(task.runnable);

    }

    @Override
    public void stop()
    {
        if (thread != null)
        {
            // quit drops messages still queued, so tasks not yet run are discarded.
            thread.quit();
            thread = null;
            handler = null;
        }
    }

    @Override
    public void start()
    {
        thread = new HandlerThread(name, priority);
        thread.start();
        handler = new Handler(thread.getLooper());
    }
}
