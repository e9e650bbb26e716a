package app;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.ble.BleHandler;
import app.event.EventBus;
import app.print.support.DeviceManagerState;
import app.print.support.ThreadManager;
import app.worker.WorkerManager;
import cn.galvilio.icdevicemanager.ICDeviceManager;
import device.base.DeviceWorker;
import scale.bridge.ScaleManager;

/**
 * Stops the scale SDK that MainActivity starts, so the next test (in the same JVM, with the same
 * static singletons) starts from nothing.
 */
public final class SdkTestSupport {

    /** Waits until the SDK's work thread has handled what was posted to it so far. */
    public static void drainWork() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        ThreadManager.getInstance().postToWork(done::countDown);
        done.await(5, TimeUnit.SECONDS);
    }

    public static void stop() throws InterruptedException {
        drainWork();
        if (WorkerManager.instance != null) {
            for (DeviceWorker worker : WorkerManager.instance.activeWorkers) {
                worker.close();
            }
            WorkerManager.instance = null;
        }
        if (BleHandler.instance != null) {
            BleHandler.instance.release();
        }
        synchronized (EventBus.listeners) {
            EventBus.listeners.clear();
        }
        ICDeviceManager.instance = null;
        ScaleManager.instance = null;
        ThreadManager.getInstance().shutdown();
        DeviceManagerState.clearInstance();
    }
}
