package com.briritra.ctrl.popoff;

import android.support.annotation.NonNull;

/**
 * Creates {@link Timer}s.
 */
public abstract class TimerFactory {

    /**
     * Creates a Timer for the given interval and runnable; the result is never null.
     */
    @NonNull
    public abstract Timer newTimer(final long interval, @NonNull final Runnable runnable);
}
