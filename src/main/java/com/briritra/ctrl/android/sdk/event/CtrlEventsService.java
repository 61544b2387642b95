package com.briritra.ctrl.android.sdk.event;

import android.support.annotation.NonNull;

import com.briritra.ctrl.android.sdk.CtrlDisposable;
import com.briritra.ctrl.android.sdk.connection.CtrlConnection;

/**
 * Entry point of {@link CtrlEvents} service, provides method to subscribe for notifications
 * and parsing functionality.
 */
public abstract class CtrlEventsService {

    /**
     * Operation listener.
     */
    public interface OnEventsUpdatedListener {
        void onCtrlEventsUpdated(@NonNull final CtrlEvents events);
    }

    /**
     * Subscribes at once and delivers events on the main thread. Notifications continue until the
     * returned handle is disposed.
     */
    @NonNull
    public static CtrlDisposable observe(@NonNull final CtrlConnection connection,
                                         @NonNull final OnEventsUpdatedListener listener) {
        return new CtrlEventsServiceImpl(connection, CtrlEventsParser.create(), listener);
    }

    /**
     * The package-private constructor keeps all subclasses inside this package.
     */
    CtrlEventsService() {
    }
}
