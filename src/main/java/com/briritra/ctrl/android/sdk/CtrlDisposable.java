package com.briritra.ctrl.android.sdk;

/**
 * An interface to handle the disposal of a subscription.
 */
@SuppressWarnings("WeakerAccess")
public interface CtrlDisposable {
    /**
     * Disposes the subscription to stop receiving values.
     */
    void dispose();

    /**
     * Indicates whether or not the subscription has been disposed.
     *
     * @return {@code true} if disposed, {@code false} otherwise.
     */
    boolean isDisposed();
}
