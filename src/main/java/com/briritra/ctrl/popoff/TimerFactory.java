package com.briritra.ctrl.popoff;

import android.support.annotation.NonNull;

/**
 * Creates {@link Timer}s.
 */
public abstract class TimerFactory {

    /**
     * Creates a Timer for the given duration and listener; the result is never null.
     */
    @NonNull
    public abstract Timer newTimer(final long duration, @NonNull final Runnable listener);
}
