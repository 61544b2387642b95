/*
 * Contract for a step that takes a connected BluetoothGatt and returns the characteristic to
 * subscribe to, or throws CtrlOperationException if it cannot be prepared.
 */
package com.briritra.ctrl.android.sdk.connection;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.support.annotation.NonNull;

import com.briritra.ctrl.android.sdk.annotations.PrivateApi;
import com.briritra.ctrl.android.sdk.operation.CtrlOperationException;

@PrivateApi
public interface CtrlPrepareSubscription {

    @NonNull
    BluetoothGattCharacteristic prepareCharacteristic(@NonNull BluetoothGatt gatt) throws CtrlOperationException;
}
