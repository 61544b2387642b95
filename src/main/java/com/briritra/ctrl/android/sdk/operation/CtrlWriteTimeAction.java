/*
 * Reports a finished time write by handing the parent the time this action was built with, not a
 * value read back from the device; errors pass through unchanged.
 */
package com.briritra.ctrl.android.sdk.operation;

import android.bluetooth.BluetoothGattCharacteristic;
import android.support.annotation.NonNull;

import com.briritra.ctrl.android.sdk.annotations.PrivateApi;

@PrivateApi
public class CtrlWriteTimeAction implements CtrlAction<BluetoothGattCharacteristic> {

    private final long time;

    private final CtrlAction<Long> parent;

    public CtrlWriteTimeAction(long time, @NonNull CtrlAction<Long> parent) {
        this.time = time;
        this.parent = parent;
    }

    @Override
    public void onSuccess(@NonNull BluetoothGattCharacteristic characteristic) {
        // The characteristic is not consulted, so any rounding done while writing does not show in
        // the value passed on.
        parent.onSuccess(time);
    }

    @Override
    public void onError(@NonNull CtrlOperationException exception) {
        parent.onError(exception);
    }
}
