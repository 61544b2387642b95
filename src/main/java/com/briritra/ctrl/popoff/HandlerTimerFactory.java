/*
 * Creates repeating timers that run a task on the main thread every interval milliseconds through
 * a Handler and can be paused and resumed. Each tick records its time before running the task and
 * then schedules the next tick. Pausing saves how much of the current period is left, so the next
 * start waits only that long instead of restarting the full interval.
 */
package com.briritra.ctrl.popoff;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;

public class HandlerTimerFactory extends TimerFactory {
    @NonNull
    @Override
    public Timer newTimer(long interval, @NonNull Runnable runnable) {
        return new HandlerTimer(interval, runnable);
    }

    private static class HandlerTimer extends Timer {
        private final Handler handler = new Handler(Looper.getMainLooper());

        private final long interval;
        private final Runnable runnable;
        private final Runnable tick = new Runnable() {
            @Override
            public void run() {
                last = SystemClock.uptimeMillis();
                runnable.run();
                handler.postDelayed(this, interval);
            }
        };

        private boolean isRunning;
        private long last;
        private long delay;

        private HandlerTimer(long interval, @NonNull Runnable runnable) {
            this.interval = interval;
            this.runnable = runnable;
        }

        @Override
        public void start() {
            if (isRunning) {
                return;
            }

            isRunning = true;

            if (delay > 0) {
                handler.postDelayed(tick, delay);
            } else {
                tick.run();
            }

            delay = 0;
        }

        @Override
        public void pause() {
            isRunning = false;
            long since = SystemClock.uptimeMillis() - last;
            // Example: with an interval of 1000, a pause 300 ms after the last tick gives a delay
            // of 700; a pause 1200 ms after it gives 0, so the next start ticks at once.
            delay = Math.max(0, interval - since);
            handler.removeCallbacksAndMessages(null);
        }

        @Override
        public void stop() {
        }
    }
}
