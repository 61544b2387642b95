/*
 * Holds an OnConnectionListener through a weak reference, so the connection does not keep the
 * listener alive, and forwards each callback to it while it still exists. Once the listener has
 * been collected, the started, opened and error callbacks close the connection given at
 * construction instead, so an abandoned connection shuts itself down. The closed callback is
 * simply dropped in that case.
 */
package com.briritra.ctrl.android.sdk.connection;

import android.support.annotation.NonNull;

import com.briritra.ctrl.android.sdk.CtrlLog;
import com.briritra.ctrl.android.sdk.annotations.PrivateApi;

import java.lang.ref.WeakReference;

@PrivateApi
class OnConnectionListenerWeakDelegate implements CtrlConnection.OnConnectionListener {

    private final CtrlConnection connection;
    private final WeakReference<CtrlConnection.OnConnectionListener> reference;

    OnConnectionListenerWeakDelegate(@NonNull CtrlConnection connection, @NonNull CtrlConnection.OnConnectionListener listener) {

        this.connection = connection;
        this.reference = new WeakReference<>(listener);

        // An anonymous listener often has no other strong reference, so it can be collected at
        // once and the next callback would then close the connection; the warning flags that risk.
        if (listener.getClass().isAnonymousClass()) {

            CtrlLog.getLogger(CtrlConnection.class)
                    .warning("Supplied OnConnectionListener is an anonymous class. " +
                            "As we are storing it in a weak reference it will be gc'ed very-very soon " +
                            "unless you keep a hard reference to it explicitly (as a field in a class for example).");
        }
    }

    @Override
    public void onConnectionStarted(@NonNull CtrlConnection connection) {

        CtrlConnection.OnConnectionListener listener = this.reference.get();
        if (listener == null) {

            // Closes the connection stored at construction, not the callback argument.
            this.connection.close();
        } else {
            listener.onConnectionStarted(connection);
        }
    }

    @Override
    public void onConnectionOpened(@NonNull CtrlConnection connection) {

        CtrlConnection.OnConnectionListener listener = this.reference.get();
        if (listener == null) {

            this.connection.close();
        } else {
            listener.onConnectionOpened(connection);
        }
    }

    @Override
    public void onConnectionClosed(@NonNull CtrlConnection connection) {

        CtrlConnection.OnConnectionListener listener = this.reference.get();
        // No close here, since the connection is already closed.
        if (listener != null) {

            listener.onConnectionClosed(connection);
        }
    }

    @Override
    public void onConnectionError(@NonNull CtrlConnection connection, @NonNull CtrlConnectionError error) {

        CtrlConnection.OnConnectionListener listener = this.reference.get();
        if (listener == null) {

            this.connection.close();
        } else {
            listener.onConnectionError(connection, error);
        }
    }
}
