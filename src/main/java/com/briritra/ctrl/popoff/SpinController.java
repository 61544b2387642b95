package com.briritra.ctrl.popoff;

import javax.annotation.Nonnull;

/**
 * Source of spin events.
 */
public interface SpinController {

    /**
     * Registers a listener with this {@link SpinController}.
     *
     * @param listener The listener to add; must not be {@code null}.
     */
    void listen(@Nonnull final Listener listener);

    /**
     * Callback registered through listen(); each spin reports its direction and a speed value.
     */
    interface Listener {

        /**
         * Notifies the listener that there's been a spin event.
         */
        void onSpin(final boolean isClockwise, final int speed);
    }
}
