/*
 * Spaces out queued bubble-pop sounds: append queues pops, each played through AudioFx after a
 * fixed gap, and pause, resume and dispose control the queue.
 */
package com.briritra.ctrl.popoff.audio;

import android.support.annotation.NonNull;

public abstract class BubblePopFx {

    @NonNull
    public static BubblePopFx create(@NonNull AudioFx audioFx, long interval) {
        return new BubblePopFxImpl(audioFx, interval);
    }

    /**
     * Adds count pops to the pending queue.
     */
    public abstract void append(int count);

    public abstract void pause();

    public abstract void resume();

    public abstract void dispose();
}
