/*
 * Process-wide holder of Android handler threads. initialize creates one work thread and a handler
 * for the main looper together; startThread adds named threads, kept in two maps keyed by name.
 * Tasks are wrapped as Runnables and run later on the target thread's looper. getInstance and the
 * named-thread methods lock the same object, because threadLock is instanceLock.
 */
package app.print.support;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.HashMap;

public class ThreadManager {
    public static ThreadManager instance;
    public static final Integer instanceLock = 1;
    public static final Integer threadLock = instanceLock;
    public HashMap<String, Handler> handlers;
    public HashMap<String, HandlerThread> threads;
    public Handler mainHandler;
    public HandlerThread workThread;
    public Handler workHandler;

    //------------------ 单例 ---------------------
    public static ThreadManager getInstance() {
        // initialize runs inside the lock, so no caller gets an instance whose handlers are still
        // null.
        synchronized (instanceLock) {
            if (instance == null)
                (instance = new ThreadManager()).initialize();
        }
        return instance;
    }

    //------------------ 多例 ---------------------
    public Handler startThread(String name) {
        synchronized (threadLock) {
            HandlerThread threadObj = new HandlerThread(name);
            threadObj.start();

            // getLooper waits until the new thread has started its looper, so the returned Handler
            // is ready to use.
            Handler handler = new Handler(threadObj.getLooper());

            threads.put(name, threadObj);
            handlers.put(name, handler);

            return handler;
        }
    }

    //------------------ 单例 ---------------------
    public void shutdown() {
        workHandler = null;
        mainHandler = null;
        // quitSafely lets messages that are already due run before the work thread ends. Threads
        // from startThread keep running until stopThread is called, and the next getInstance
        // builds a fresh instance.
        workThread.quitSafely();
        instance = null;
    }

    //------------------ 多例 ---------------------
    public void stopThread(String name) {
        synchronized (threadLock) {
            HandlerThread thread = threads.get(name);
            // An unknown name only leads to removals that change nothing.
            if (thread != null)
                thread.quitSafely();
            threads.remove(name);
            handlers.remove(name);
        }
    }

    //------------------ 单例 ---------------------
    public void postToMain(Task task) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                task.run();
            }
        });
    }

    public void postTo(Handler handler, Task task) {//	把任务插入到handler的消息队列中，并在其线程中被处理
        handler.post(new Runnable() {
            @Override
            public void run() {
                task.run();
            }
        });
    }

    public void postToWork(Task task) {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                task.run();
            }
        });
    }

    //------------------ 单例 ---------------------
    public final void initialize() {
        handlers = new HashMap<>();
        threads = new HashMap<>();
        workThread = new HandlerThread("workThread");
        workThread.start();
        mainHandler = new Handler(Looper.getMainLooper());
        workHandler = new Handler(workThread.getLooper());
    }

    public interface Task {
        void run();
    }
}
