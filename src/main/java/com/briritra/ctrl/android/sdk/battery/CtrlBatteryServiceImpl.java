/*
 * Subscribes to a connected device's battery-level characteristic and passes each reading to a
 * listener. The constructor registers the object with the connection as a disposable and then
 * starts the subscription. The subscription's prepare step looks up the battery service and its
 * characteristic on the GATT. Each update is read as one unsigned byte and handed to
 * CtrlMainThread.dispatch. dispose stops the subscription and detaches the object from the
 * connection.
 */
package com.briritra.ctrl.android.sdk.battery;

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

class CtrlBatteryServiceImpl extends CtrlBatteryService implements CtrlDisposable {

	private final CtrlLog log = CtrlLog.getLogger(CtrlBatteryService.class);

	private final CtrlConnection connection;
	private final OnBatteryLevelUpdatedListener listener;

	/**
	 * dispose checks this for null because it may run before start has assigned it.
	 */
	private CtrlSubscription subscription;
	/**
	 * Volatile so a flag set by dispose on one thread is seen by the update callback and the
	 * dispatched task on other threads.
	 */
	private volatile boolean disposed;

	CtrlBatteryServiceImpl(@NonNull CtrlConnection connection,
						   @NonNull OnBatteryLevelUpdatedListener listener) {
		this.connection = connection;
		this.listener = listener;
		this.connection.addDisposable(this);

		start();
	}

	private void start() {
		subscription = connection.subscribeForUpdates(prepareSubscription,
			new CtrlAction<BluetoothGattCharacteristic>() {
				public void onSuccess(@NonNull BluetoothGattCharacteristic result) {
					if (!isDisposed()) {
						final int batteryLevel = result.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
						CtrlMainThread.dispatch(new Runnable() {
							public void run() {
								// Checked again because dispose may run between the dispatch and
								// this task, and that reading must then be dropped.
								if (!isDisposed()) {
									listener.onBatteryLevelUpdated(batteryLevel);
								}
							}
						});
					}
				}

				public void onError(@NonNull CtrlOperationException e) {
					// Errors are only logged; the listener gets no call for them.
					log.error("Error during subscribing/receiving battery level: " + e.operationError());
				}
			});
	}

	public void dispose() {
		disposed = true;
		if (subscription != null) {
			subscription.unsubscribe();
		}
		connection.removeDisposable(this);
	}

	public boolean isDisposed() {
		return disposed;
	}

	/**
	 * Field initializers run before the constructor body, so this field is already set when start
	 * passes it to the connection, even though it is declared last.
	 */
	private final CtrlPrepareSubscription prepareSubscription = new CtrlPrepareSubscription() {
		@NonNull
		public BluetoothGattCharacteristic prepareCharacteristic(@NonNull BluetoothGatt gatt)
			throws CtrlOperationException {
			BluetoothGattService service = gatt.getService(CtrlUuids.BATTERY_SERVICE);
			if (service == null) throw new CtrlOperationException(CtrlOperationError.NO_SUCH_SERVICE);

			BluetoothGattCharacteristic characteristic =
				service.getCharacteristic(CtrlUuids.BATTERY_LEVEL_CHARACTERISTIC);
			if (characteristic == null) throw new CtrlOperationException(CtrlOperationError.NO_SUCH_CHARACTERISTIC);

			return characteristic;
		}
	};
}
