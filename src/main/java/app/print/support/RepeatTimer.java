/*
 * Calls a listener repeatedly. A java.util.Timer fires every period milliseconds after a first
 * delay of the same length, and each tick is posted to the ThreadManager work thread. The listener
 * is looked up only when the posted task runs. Timer rejects a period of zero or less, and stop
 * keeps the listener so that a later start can use it again.
 */
package app.print.support;

import java.util.Timer;
import java.util.TimerTask;

public class RepeatTimer {
    public Timer timer = null;
    public Integer period = 0;
    public TickListener listener = null;
    private TickListener stoppedListener = null;

    public interface TickListener {
        void onTick();
    }

    public RepeatTimer(Integer period, TickListener listener) {
        this.period = period;
        this.listener = listener;
    }

    public static RepeatTimer create(Integer period, TickListener listener) {
        return new RepeatTimer(period, listener);
    }

    public void start() {
        // Restores the listener saved by stop, so calling start after stop resumes the same
        // callback.
        if (listener == null) {
            listener = stoppedListener;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                ThreadManager.getInstance().postToWork(new ThreadManager.Task() {
                    @Override
                    public void run() {
                        // This read happens on the work thread, so ticks still queued when stop
                        // clears the listener do nothing.
                        if (getListener(RepeatTimer.this) != null) {
                            getListener(RepeatTimer.this).onTick();
                        }
                    }
                });
            }
        }, period, period);
    }

    public void stop() {
        if (listener != null) {
            stoppedListener = listener;
        }
        listener = null;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public static TickListener getListener(RepeatTimer timer) {
        return timer.listener;
    }
}
