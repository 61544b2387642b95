/*
 * Subscribes to notifications from the data characteristic of the device's custom GATT service and
 * hands each parsed CtrlData to a listener on the main thread until disposed. The constructor
 * registers the instance with the connection, then subscribes. The connection uses
 * prepareSubscription to find the characteristic and reports each update or failure to the
 * CtrlAction. Parsing runs on the callback's thread, and only delivery is posted through
 * CtrlMainThread.dispatch. The listener field doubles as the disposed flag, and both the callback
 * and the posted Runnable check it first.
 */
package com.briritra.ctrl.android.sdk.data;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.support.annotation.NonNull;

import com.briritra.ctrl.android.sdk.CtrlDisposable;
import com.briritra.ctrl.android.sdk.CtrlLog;
import com.briritra.ctrl.android.sdk.CtrlMainThread;
import com.briritra.ctrl.android.sdk.CtrlUuids;
import com.briritra.ctrl.android.sdk.connection.CtrlConnection;
import com.briritra.ctrl.android.sdk.connection.CtrlPrepareSubscription;
import com.briritra.ctrl.android.sdk.connection.CtrlSubscription;
import com.briritra.ctrl.android.sdk.operation.CtrlAction;
import com.briritra.ctrl.android.sdk.operation.CtrlOperationError;
import com.briritra.ctrl.android.sdk.operation.CtrlOperationException;

/**
 * Implementation of {@link CtrlDataService} to provide access to Ctrl Data service related
 * subscription and access methods.
 */
class CtrlDataServiceImpl extends CtrlDataService implements CtrlDisposable {

    private final CtrlLog log = CtrlLog.getLogger(CtrlDataService.class);

    /**
     * Looks up the characteristic the connection subscribes to. A missing service or a missing
     * characteristic each ends in a CtrlOperationException with its own error code, not a null
     * return.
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
                service.getCharacteristic(CtrlUuids.DATA_CHARACTERISTIC);
            if (characteristic == null) {
                throw new CtrlOperationException(CtrlOperationError.NO_SUCH_CHARACTERISTIC);
            }
            return characteristic;
        }
    };

    private final CtrlConnection connection;
    private final CtrlDataParser dataParser;
    private CtrlSubscription subscription;
    private OnDataUpdatedListener listener;

    CtrlDataServiceImpl(@NonNull final CtrlConnection connection,
                        @NonNull final CtrlDataParser dataParser,
                        @NonNull final OnDataUpdatedListener listener) {
        this.connection = connection;
        this.dataParser = dataParser;
        connection.addDisposable(this);
        start(listener);
    }

    private void start(@NonNull final OnDataUpdatedListener listener) {
        // The listener is stored before subscribeForUpdates so that isDisposed already reads false
        // if an update callback runs before this method returns.
        this.listener = listener;
        this.subscription = connection.subscribeForUpdates(
            prepareSubscription, new CtrlAction<BluetoothGattCharacteristic>() {
                @Override
                public void onSuccess(@NonNull final BluetoothGattCharacteristic characteristic) {
                    if (!isDisposed()) {
                        final CtrlData data = dataParser.parse(characteristic);
                        // notify listener on main thread
                        CtrlMainThread.dispatch(new Runnable() {
                            @Override
                            public void run() {
                                //check again listener on main thread
                                if (!isDisposed()) {
                                    // This uses the listener captured from start, not the field.
                                    // The isDisposed check just above is what stops delivery once
                                    // dispose has cleared the field, since a Runnable posted
                                    // before dispose may still run after it.
                                    listener.onCtrlDataUpdated(data);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onError(@NonNull final CtrlOperationException exception) {
                    // Failures are only logged at warning level; the listener gets no call.
                    log.warning("Operation error during CtrlData subscription: " +
                        exception.operationError());
                }
            }
        );
    }

    @Override
    public void dispose() {
        if (subscription != null) {
            subscription.unsubscribe();
        }

        // Clearing the listener is what makes isDisposed return true, which keeps any update
        // already in flight from reaching the listener.
        listener = null;
        connection.removeDisposable(this);
    }

    @Override
    public boolean isDisposed() {
        return listener == null;
    }
}
