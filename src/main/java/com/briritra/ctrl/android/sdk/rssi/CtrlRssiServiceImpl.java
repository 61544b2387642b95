/*
 * Polls RSSI in a self-rescheduling loop on a main-thread handler: the runnable asks the
 * connection for RSSI with the action, and the action's callbacks post the next poll. A successful
 * reading is handed to the listener through CtrlMainThread, and the next poll waits
 * updateInterval; a failure waits half of it. The listener field doubles as the disposed flag, so
 * dispose cancels pending polls and nulls the listener, which stops both delivery and
 * rescheduling.
 */
package com.briritra.ctrl.android.sdk.rssi;

import android.os.Handler;
import android.support.annotation.NonNull;

import com.briritra.ctrl.android.sdk.CtrlDisposable;
import com.briritra.ctrl.android.sdk.CtrlMainThread;
import com.briritra.ctrl.android.sdk.connection.CtrlConnection;
import com.briritra.ctrl.android.sdk.operation.CtrlAction;
import com.briritra.ctrl.android.sdk.operation.CtrlOperationException;

class CtrlRssiServiceImpl extends CtrlRssiService implements CtrlDisposable {

    private final CtrlConnection connection;
    private final long updateInterval;

    private final Handler handler = CtrlMainThread.newHandler();

    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (listener != null && connection.isOpen()) {
                // do not dispatch job if already disposed or disconnected
                connection.rssi(action);
            }
        }
    };

    private final CtrlAction<Integer> action = new CtrlAction<Integer>() {
        @Override
        public void onSuccess(@NonNull final Integer rssi) {
            if (listener != null) {
                // The listener is checked again inside the posted task because dispose can run
                // after posting but before delivery.
                CtrlMainThread.dispatch(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onRssiValueUpdated(rssi);
                        }
                    }
                });
            }
            // A poll is scheduled only after a reply, so requests never overlap; if the connection
            // never calls back, polling stops.
            handler.postDelayed(runnable, updateInterval);
        }

        // Retries after half the interval, using integer division: an interval of 5001 ms gives a
        // retry after 2500 ms.
        @Override
        public void onError(@NonNull final CtrlOperationException exception) {
            // try again
            handler.postDelayed(runnable, updateInterval / 2);
        }
    };

    private OnRssiValueUpdatedListener listener;

    CtrlRssiServiceImpl(@NonNull final CtrlConnection connection,
                        final long updateInterval,
                        @NonNull final OnRssiValueUpdatedListener listener) {
        this.connection = connection;
        this.updateInterval = updateInterval;

        connection.addDisposable(this);
        start(listener);
    }

    private void start(@NonNull final OnRssiValueUpdatedListener listener) {
        this.listener = listener;
        // The first request is made synchronously on the constructing thread, not through the
        // handler.
        runnable.run();
    }

    @Override
    public void dispose() {
        handler.removeCallbacksAndMessages(null);
        listener = null;

        connection.removeDisposable(this);
    }

    @Override
    public boolean isDisposed() {
        return listener == null;
    }

}
