package app.ble;

import java.util.concurrent.CountDownLatch;

/**
 * Holds a set-notify result back until the descriptor write is confirmed: prepare() blocks the
 * calling thread until cancel() is called (from onDescriptorWrite, a disconnect or a newer
 * set-notify request).
 */
public class IndicateWaiter {
    /**
     * Count 1: the first cancel() releases the waiter, and later calls do nothing.
     */
    public final CountDownLatch latch = new CountDownLatch(1);

    public void prepare() {
        try {
            latch.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the thread's owner; prepare then returns as if
            // cancelled.
            Thread.currentThread().interrupt();
        }
    }

    public void cancel() {
        latch.countDown();
    }
}
