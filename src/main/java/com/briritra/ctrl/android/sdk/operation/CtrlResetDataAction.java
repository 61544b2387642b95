/*
 * Reports a reset as done by passing true to the parent once a characteristic result arrives; the
 * characteristic's contents are ignored, and errors pass through unchanged.
 */
package com.briritra.ctrl.android.sdk.operation;

import android.bluetooth.BluetoothGattCharacteristic;
import android.support.annotation.NonNull;

import com.briritra.ctrl.android.sdk.annotations.PrivateApi;

@PrivateApi
public class CtrlResetDataAction implements CtrlAction<BluetoothGattCharacteristic> {

    private final CtrlAction<Boolean> parent;

    public CtrlResetDataAction(@NonNull CtrlAction<Boolean> parent) {
        this.parent = parent;
    }

    @Override
    public void onSuccess(@NonNull BluetoothGattCharacteristic characteristic) {
        // The parent never receives false from this action: failures reach it through onError
        // instead.
        parent.onSuccess(true);
    }

    @Override
    public void onError(@NonNull CtrlOperationException exception) {
        parent.onError(exception);
    }
}
