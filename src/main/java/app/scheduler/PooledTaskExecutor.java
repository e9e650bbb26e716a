/*
 * Spreads queued tasks across a fixed pool of workers, keeping tasks that share a key on the
 * worker already holding that key. Enqueue adds a task and offers the queue to each idle worker.
 * When a worker wakes through its callback, rescheduleWorker returns it to the idle set and lets
 * it, then the other idle workers, pull more work. The queue and worker sets are guarded by the
 * executor's monitor in its synchronized methods.
 */
package app.scheduler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class PooledTaskExecutor implements TaskExecutor
{
    public final LinkedList<Task> tasks = new LinkedList<>();
    public final Set<Worker> idleWorkers = new HashSet<>();
    public final Set<Worker> busyWorkers = new HashSet<>();
    public final Map<Integer, Worker> workerByKey = new HashMap<>();
    public final String namePrefix;
    public final int poolSize;
    public final int priority;

    public PooledTaskExecutor(String namePrefix, int poolSize, int priority)
    {
        this.namePrefix = namePrefix;
        this.poolSize = poolSize;
        this.priority = priority;
    }

    private void wakeWorker(final Worker worker)
    {
        rescheduleWorker(worker);
    }

    @Override
    public synchronized void enqueue(Task task)
    {
        tasks.add(task);

        // Iterates a copy because assignTask moves a worker out of idleWorkers, which would break
        // iteration over the live set.
        Set<Worker> copy = new HashSet<>(idleWorkers);
        for (Worker dormant : copy)
        {
            assignTask(dormant);
        }
    }

    @Override
    public synchronized void stop()
    {
        for (Worker worker : idleWorkers)
        {
            worker.stop();
        }

        for (Worker worker : busyWorkers)
        {
            worker.stop();
        }

        idleWorkers.clear();
        busyWorkers.clear();
        workerByKey.clear();
    }

    public Worker createWorker(String thread, int priority)
    {
        return new Worker(thread, priority);
    }

    public final synchronized Task pollTaskFor(final Worker worker)
    {
        // Takes the first task in queue order that has no key, has a key no worker holds, or has a
        // key this worker holds; e.g. with key k mapped to W1, W2 skips a k task and takes the
        // next one.
        Iterator<Task> iter = tasks.listIterator();
        while (iter.hasNext())
        {
            Task task = iter.next();
            Worker associatedWorker = task.key() == null ? null : workerByKey.get(task.key());

            if (associatedWorker == null || associatedWorker == worker)
            {
                iter.remove();
                return task;
            }
        }

        return null;
    }

    /**
     *
     * @param realWorker the thread that was woken up
     */
    public final synchronized void rescheduleWorker(final Worker realWorker)
    {
        // Copied before realWorker joins the idle set, so realWorker gets the first pick and the
        // other idle workers are offered work after it.
        Set<Worker> shallowCopy = new HashSet<>(idleWorkers);
        busyWorkers.remove(realWorker);
        idleWorkers.add(realWorker);

        if (!realWorker.isPinned() && realWorker.key() != null)
        {
            workerByKey.remove(realWorker.key());
        }

        assignTask(realWorker);
        for (final Worker dormant : shallowCopy)
        {
            assignTask(dormant);
        }
    }

    public final synchronized void assignTask(Worker worker)
    {
        Task task = pollTaskFor(worker);
        if (task != null)
        {
            busyWorkers.add(worker);
            idleWorkers.remove(worker);
            if (task.key() != null)
            {
                // Recorded before execute so later tasks with this key are held for this worker.
                workerByKey.put(task.key(), worker);
            }
            worker.execute(task);
        }

    }

    @Override
    public synchronized void start()
    {
        for (int i = 0; i < poolSize; i++)
        {
            final Worker worker = createWorker(namePrefix + i, priority);
            worker.setWakeCallback(() -> wakeWorker(worker));
            idleWorkers.add(worker);
        }
    }
}
