package app.scheduler;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Process;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskExecutorTest {

    final List<String> ran = Collections.synchronizedList(new ArrayList<>());

    @Test
    public void oneThreadRunsScheduledTasksInOrder() throws Exception {
        TaskExecutor executor = TaskExecutor.create("single", 1, Process.THREAD_PRIORITY_BACKGROUND);
        assertTrue(executor instanceof HandlerTaskExecutor);
        executor.start();
        CountDownLatch done = new CountDownLatch(3);
        Schedulable schedulable = new Schedulable() {
            @Override
            public boolean isReady() {
                return true;
            }
        };
        for (int i = 0; i < 3; i++) {
            int n = i;
            executor.schedule(i == 0 ? null : schedulable, () -> {
                ran.add(Thread.currentThread().getName() + " " + n);
                done.countDown();
            });
        }

        assertTrue(done.await(5, SECONDS));
        assertEquals(Arrays.asList("single 0", "single 1", "single 2"), ran);
        executor.stop();
    }

    @Test
    public void poolRunsTasksTogetherAndTasksOfOneKeyInOrder() throws Exception {
        TaskExecutor executor = TaskExecutor.create("pool", 3, Process.THREAD_PRIORITY_BACKGROUND);
        assertTrue(executor instanceof PooledTaskExecutor);
        executor.start();

        // Three unkeyed tasks that each wait for the other two: they pass only on three workers
        CyclicBarrier together = new CyclicBarrier(3);
        CountDownLatch unkeyed = new CountDownLatch(3);
        for (int i = 0; i < 3; i++) {
            executor.schedule(null, () -> {
                try {
                    together.await(5, SECONDS);
                    unkeyed.countDown();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
        }
        assertTrue(unkeyed.await(10, SECONDS));

        CountDownLatch keyed = new CountDownLatch(5);
        for (int i = 0; i < 5; i++) {
            int n = i;
            Task task = new Task(null, () -> {
                ran.add("start " + n);
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                ran.add("end " + n);
                keyed.countDown();
            });
            task.key = 7;
            executor.enqueue(task);
        }
        assertTrue(keyed.await(10, SECONDS));
        assertEquals(Arrays.asList("start 0", "end 0", "start 1", "end 1", "start 2", "end 2",
                "start 3", "end 3", "start 4", "end 4"), ran);
        executor.stop();
    }

    @Test
    public void poolRunsTasksAfterStopAndStart() throws Exception {
        TaskExecutor executor = TaskExecutor.create("pool", 2, Process.THREAD_PRIORITY_BACKGROUND);
        executor.start();
        executor.stop();
        executor.start();

        // Each task waits at the gate, so each enqueue goes to a different idle worker
        CountDownLatch gate = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(4);
        for (int i = 0; i < 4; i++) {
            executor.schedule(null, () -> {
                try {
                    gate.await(5, SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                done.countDown();
            });
        }
        gate.countDown();
        assertTrue(done.await(5, SECONDS));
        executor.stop();
    }
}
