package com.briritra.ctrl.popoff.audio;

import android.os.Handler;
import android.support.annotation.NonNull;

class BubblePopFxImpl extends BubblePopFx {

    /**
     * Bound to the creating thread's Looper. queue and running are unsynchronized, so all calls
     * must come from that thread.
     */
    private final Handler handler = new Handler();
    private final Runnable runnable;

    private int queue;
    private boolean running;

    BubblePopFxImpl(@NonNull final AudioFx audioFx, final long delay) {
        this.runnable = new Runnable() {
            @Override
            public void run() {
                // Each tick plays one pop and reschedules itself; running stays true until a tick
                // finds the queue empty or pause() drops the next tick.
                if (queue > 0) {
                    queue--;
                    running = true;
                    audioFx.play(AudioFx.Type.BUBBLE_POP);
                    handler.postDelayed(this, delay);
                } else {
                    running = false;
                }
            }
        };
    }

    @Override
    public void append(int count) {
        queue += count;
        // Starts a chain only when none is running, so pops are never played at double rate.
        if (!running) {
            handler.post(runnable);
        }
    }

    @Override
    public void pause() {
        // The queue is kept, so resume() continues with the pops still pending. No tick is left
        // to clear running, so it is cleared here and append() can start a chain again.
        handler.removeCallbacks(runnable);
        running = false;
    }

    @Override
    public void resume() {
        if (queue > 0) {
            handler.post(runnable);
        }
    }

    @Override
    public void dispose() {
        // A null token removes every pending callback and message.
        handler.removeCallbacksAndMessages(null);
    }
}
