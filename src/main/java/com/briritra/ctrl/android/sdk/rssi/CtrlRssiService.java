package com.briritra.ctrl.android.sdk.rssi;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import com.briritra.ctrl.android.sdk.CtrlDisposable;
import com.briritra.ctrl.android.sdk.connection.CtrlConnection;

/**
 * RSSI service responsible for periodically retrieving RSSI level from the device and notifying a listener
 * with this information.
 */
public abstract class CtrlRssiService {

    public static final long MINIMUM_UPDATE_INTERVAL = 5000L;

    /**
     * Listener used to notify when new value for certain property has been received.
     */
    public interface OnRssiValueUpdatedListener {

        /**
         * Called when current RSSI has been updated with the latest value.
         *
         * @param rssi latest RSSI value
         */
        void onRssiValueUpdated(int rssi);

    }

    /**
     * Starts observing current RSSI value and notifies listener with the latest value retrieved. It will request RSSI
     * value with minimum period of {@link #MINIMUM_UPDATE_INTERVAL}.
     *
     * @param connection active connection available to dispatch CtrlActions
     * @param listener   listener that will be triggered on new values avaialble
     * @return disposable for controlling lifecycle of this subject
     */
    @NonNull
    public static CtrlDisposable observe(@NonNull final CtrlConnection connection,
                                         @NonNull final OnRssiValueUpdatedListener listener) {
        // Uses the minimum interval, so the default observer asks for RSSI 5000 ms after each
        // successful reading.
        return observe(connection, MINIMUM_UPDATE_INTERVAL, listener);
    }

    /**
     * Starts observing current RSSI value and notifies listener with the latest value retrieved.
     *
     * @param connection     active connection available to dispatch CtrlActions
     * @param updateInterval interval with which RSSI should be updated
     * @param listener       listener that will be triggered on new values avaialble
     * @return disposable for controlling lifecycle of this subject
     */
    @NonNull
    public static CtrlDisposable observe(@NonNull final CtrlConnection connection,
                                         @IntRange(from = MINIMUM_UPDATE_INTERVAL) final long updateInterval,
                                         @NonNull final OnRssiValueUpdatedListener listener) {
        // The returned object is the running service: it registers with the connection and sends
        // the first request before returning. The interval floor is only an annotation; nothing
        // here rejects a smaller value.
        return new CtrlRssiServiceImpl(connection, updateInterval, listener);
    }

    // instances are created only through observe
    CtrlRssiService() {
    }

}
