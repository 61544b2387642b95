package com.briritra.ctrl.popoff;

/**
 * Simple abstraction for firing off {@link Runnable}s.
 */
public abstract class Timer {

    /**
     * What start() does after pause() or stop() is left to implementations.
     */
    public abstract void start();

    public abstract void pause();

    public abstract void stop();
}
