/*
 * Abstract receiver for the GATT events of the DFU process: connection state changes,
 * characteristic write results, and a failure to reconnect to the device in DFU mode, which is
 * reported without any arguments.
 */
package com.briritra.ctrl.android.sdk.firmware;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.support.annotation.NonNull;

import com.briritra.ctrl.android.sdk.annotations.PrivateApi;

/**
 * Event handler for BLE GATT operations during the device DFU process.
 */
@PrivateApi
public abstract class CtrlDfuGattCallback {
	public abstract void onGattConnectionStateChanged(@NonNull BluetoothGatt gatt, boolean connected);

	public abstract void onCharacteristicWrite(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic, boolean isSuccess);

	public abstract void onCannotReconnectToDeviceInDfuMode();
}
