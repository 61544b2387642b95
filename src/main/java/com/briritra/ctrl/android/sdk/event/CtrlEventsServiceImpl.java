/*
 * Subscribes to the events characteristic of the device's custom GATT service and hands each
 * parsed CtrlEvents to a listener on the main thread until disposed. The constructor registers the
 * instance with the connection, then starts the subscription. The connection uses
 * prepareSubscription to locate the characteristic and reports each notification or failure to the
 * CtrlAction. Parsing happens on the callback's thread, and only delivery is posted through
 * CtrlMainThread.dispatch. A null listener field marks the instance as disposed, and that flag is
 * checked before parsing and again inside the posted Runnable.
 */
package com.briritra.ctrl.android.sdk.event;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.support.annotation.NonNull;

import com.briritra.ctrl.android.sdk.CtrlDisposable;
import com.briritra.ctrl.android.sdk.CtrlLog;
import com.briritra.ctrl.android.sdk.CtrlMainThread;
import com.briritra.ctrl.android.sdk.CtrlUuids;
import com.briritra.ctrl.android.sdk.annotations.PrivateApi;
import com.briritra.ctrl.android.sdk.connection.CtrlConnection;
import com.briritra.ctrl.android.sdk.connection.CtrlPrepareSubscription;
import com.briritra.ctrl.android.sdk.connection.CtrlSubscription;
import com.briritra.ctrl.android.sdk.operation.CtrlAction;
import com.briritra.ctrl.android.sdk.operation.CtrlOperationError;
import com.briritra.ctrl.android.sdk.operation.CtrlOperationException;

@PrivateApi
class CtrlEventsServiceImpl extends CtrlEventsService implements CtrlDisposable {

    private final CtrlLog log = CtrlLog.getLogger(CtrlEventsService.class);

    /**
     * Throws with NO_SUCH_SERVICE or NO_SUCH_CHARACTERISTIC instead of returning null, so the
     * connection receives either a usable characteristic or an exception.
     */
    private final CtrlPrepareSubscription prepareSubscription = new CtrlPrepareSubscription() {
        @NonNull
        @Override
        public BluetoothGattCharacteristic prepareCharacteristic(@NonNull final BluetoothGatt gatt)
            throws CtrlOperationException {
            final BluetoothGattService service = gatt.getService(CtrlUuids.DEVICE_CUSTOM_SERVICE);
            if (service == null) {
                throw new CtrlOperationException(CtrlOperationError.NO_SUCH_SERVICE);
            }

            final BluetoothGattCharacteristic characteristic =
                service.getCharacteristic(CtrlUuids.EVENTS_CHARACTERISTIC);
            if (characteristic == null) {
                throw new CtrlOperationException(CtrlOperationError.NO_SUCH_CHARACTERISTIC);
            }
            return characteristic;
        }
    };

    private final CtrlConnection connection;
    private final CtrlEventsParser parser;
    private CtrlSubscription subscription;
    private OnEventsUpdatedListener listener;

    CtrlEventsServiceImpl(@NonNull final CtrlConnection connection,
                          @NonNull final CtrlEventsParser parser,
                          @NonNull final OnEventsUpdatedListener listener) {
        this.connection = connection;
        this.parser = parser;
        connection.addDisposable(this);
        start(listener);
    }

    private void start(@NonNull final OnEventsUpdatedListener listener) {
        // Set before subscribing so that isDisposed is already false when any notification reaches
        // onSuccess.
        this.listener = listener;
        subscription = connection.subscribeForUpdates(
            prepareSubscription,
            new CtrlAction<BluetoothGattCharacteristic>() {
                @Override
                public void onSuccess(@NonNull final BluetoothGattCharacteristic characteristic) {
                    if (!isDisposed()) {
                        final CtrlEvents events = parser.parse(characteristic);
                        CtrlMainThread.dispatch(new Runnable() {
                            @Override
                            public void run() {
                                // A Runnable posted just before dispose can still run afterwards.
                                // This second check drops it, because the captured listener itself
                                // is never cleared.
                                if (!isDisposed()) { listener.onCtrlEventsUpdated(events); }
                            }
                        });
                    }
                }

                @Override
                public void onError(@NonNull final CtrlOperationException error) {
                    // Failures are logged at error level only; the listener is not told.
                    log.error("Error during receiving events notification, error: " +
                        error.operationError());
                }
            }
        );
    }

    @Override
    public void dispose() {
        if (subscription != null) {
            subscription.unsubscribe();
            // Nulling the subscription makes a second dispose skip unsubscribe.
            subscription = null;
        }

        connection.removeDisposable(this);
        listener = null;
    }

    @Override
    public boolean isDisposed() {
        return listener == null;
    }
}
