package com.briritra.ctrl.android.sdk.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

import com.briritra.ctrl.android.sdk.CtrlColor;
import com.briritra.ctrl.android.sdk.CtrlDisposable;
import com.briritra.ctrl.android.sdk.annotations.PrivateApi;
import com.briritra.ctrl.android.sdk.data.CtrlData;
import com.briritra.ctrl.android.sdk.firmware.CtrlDfuGattCallback;
import com.briritra.ctrl.android.sdk.operation.CtrlAction;
import com.briritra.ctrl.android.sdk.scan.CtrlScanResult;

/**
 * Public entry point for talking to a Ctrl device.
 */
@SuppressWarnings({"UnusedDeclaration", "unused"})
public abstract class CtrlConnection {

	/**
	 * Generic callback that informs about events on connection state transitions.
	 */
	public interface OnConnectionListener {

		/**
		 * Called when connecting with Ctrl device has started.
		 *
		 * @param connection current connection
		 */
		@UiThread
		void onConnectionStarted(@NonNull CtrlConnection connection);

		/**
		 * Called when the connection has been opened and it is possible
		 * to perform operations with SDK API.
		 *
		 * @param connection current connection
		 */
		@UiThread
		void onConnectionOpened(@NonNull CtrlConnection connection);

		/**
		 * Called when connection has been closed.
		 *
		 * @param connection current connection
		 */
		@UiThread
		void onConnectionClosed(@NonNull CtrlConnection connection);

		/**
		 * Called when errors occur because of any reason.
		 *
		 * @param connection current connection
		 * @param error      error code
		 */
		void onConnectionError(@NonNull CtrlConnection connection, @NonNull CtrlConnectionError error);
	}

	/**
	 * Starts opening connection with the device of given {@link CtrlScanResult}.
	 *
	 * @param context  current context
	 * @param result   scan result of the device
	 * @param listener connection listener
	 */
	public static void open(@NonNull Context context,
							@NonNull CtrlScanResult result,
							@NonNull OnConnectionListener listener) {

		// Opening starts here. The instance reaches the caller only through the listener
		// callbacks, since nothing is returned.
		CtrlConnectionImpl connection = new CtrlConnectionImpl(context, result);
		connection.open(listener);
	}

	/**
	 * Starts opening connection by creating {@link CtrlScanResult} by given <code>macAddress</code> value.
	 * Make sure that BluetoothAdapter is ON before invoking this method.
	 *
	 * @param context    current context that used to create {@link CtrlConnection}
	 * @param macAddress MAC address of the device to establish connection
	 * @throws IllegalStateException if Bluetooth adapter is not available or disabled
	 */
	public static void open(@NonNull Context context,
							@NonNull String macAddress,
							@NonNull OnConnectionListener listener)
		throws IllegalStateException {

		BluetoothManager manager =
			(BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

		// No Bluetooth system service is treated the same as a disabled adapter.
		BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
		if (adapter == null || !adapter.isEnabled()) {
			throw new IllegalStateException("Bluetooth adapter is OFF. " +
				"Make sure that all requirements are met before trying to obtain an instance of CtrlConnection");
		}

		// Android throws IllegalArgumentException for a malformed address.
		BluetoothDevice device = adapter.getRemoteDevice(macAddress);
		// The scan result is built from the address alone, without a real scan.
		CtrlScanResult result = new CtrlScanResult(device, 0x0);

		CtrlConnectionImpl connection = new CtrlConnectionImpl(context, result);
		connection.open(listener);
	}

	/**
	 * Private API. Builds connection instance but doesn't open it.
	 */
	@PrivateApi
	@NonNull
	public static CtrlConnection create(@NonNull Context context, @NonNull CtrlScanResult result) {
		// Unlike open(), this returns without connecting. The lifecycle watcher uses it to rebuild
		// a collected connection before reopening.
		return new CtrlConnectionImpl(context, result);
	}

	/**
	 * Returns {@link CtrlScanResult} instance which was used in connection process.
	 */
	public abstract CtrlScanResult scanResult();

	/**
	 * Attaches {@link CtrlDisposable} to connection container.
	 */
	public abstract void addDisposable(@NonNull CtrlDisposable disposable);

	/**
	 * Removes {@link CtrlDisposable} from connection container.
	 */
	public abstract void removeDisposable(@NonNull CtrlDisposable disposable);


	// Device operations report through the given action rather than a return value.
	public abstract void deviceName(@NonNull CtrlAction<String> action);

	public abstract void setDeviceName(@NonNull String deviceName, @NonNull CtrlAction<String> action);

	public abstract void deviceColor(@NonNull CtrlAction<CtrlColor> action);

	public abstract void serialNumber(@NonNull CtrlAction<String> action);

	public abstract void timeUtc(@NonNull CtrlAction<Long> action);

	public abstract void setTimeUtc(long timeUtc, @NonNull CtrlAction<Long> action);

	public abstract void rssi(@NonNull CtrlAction<Integer> action);

	public abstract void batteryLevel(@NonNull CtrlAction<Integer> action);

	public abstract void currentFirmwareVersion(@NonNull CtrlAction<String> action);

	public abstract void data(@NonNull CtrlAction<CtrlData> action);

	public abstract void resetSpinCountAndRevolutions(@NonNull CtrlAction<Boolean> action);

	public abstract void ledCommand(@NonNull CtrlLedCommand command, @NonNull CtrlAction<CtrlLedCommand> action);

	/**
	 * @return true if connection is opened.
	 */
	public abstract boolean isOpen();

	/**
	 * @return true if a firmware update is in progress.
	 */
	public abstract boolean isInFirmwareUpdateProcess();

	/**
	 * Initiates subscription sequence for updates from custom characteristic.
	 *
	 * @param prepareSubscription callback that used to prepare characteristic for updates
	 * @param action              receiver of subscription
	 */
	@NonNull
	@PrivateApi
	public abstract CtrlSubscription subscribeForUpdates(@NonNull CtrlPrepareSubscription prepareSubscription,
														 @NonNull CtrlAction<BluetoothGattCharacteristic> action);

	// Also called by the lifecycle watcher to reopen after the root activity restarts.
	@PrivateApi
	public abstract void open(@NonNull OnConnectionListener listener);

	// The lifecycle watcher calls this when the root activity stops, unless a firmware update is
	// running.
	public abstract void close();

	@PrivateApi
	public abstract void rebootInDfuMode(@NonNull CtrlDfuGattCallback dfuGattCallback);

	@PrivateApi
	public abstract void rebootInNormalMode(@NonNull OnConnectionListener listener);
}
