/*
 * Converts a device-time characteristic into a millisecond timestamp for the parent callback and
 * forwards errors unchanged.
 */
package com.briritra.ctrl.android.sdk.operation;

import android.bluetooth.BluetoothGattCharacteristic;
import android.support.annotation.NonNull;

import com.briritra.ctrl.android.sdk.annotations.PrivateApi;
import com.briritra.ctrl.android.sdk.utils.GattCharacteristicUtils;

@PrivateApi
public class CtrlReadTimeAction implements CtrlAction<BluetoothGattCharacteristic> {

    private final CtrlAction<Long> parent;

    public CtrlReadTimeAction(@NonNull CtrlAction<Long> parent) {
        this.parent = parent;
    }

    @Override
    public void onSuccess(@NonNull BluetoothGattCharacteristic characteristic) {
        // The device reports seconds; callers get milliseconds.
        long time = GattCharacteristicUtils.getLong(characteristic, BluetoothGattCharacteristic.FORMAT_UINT32);
        // For example, a stored 1,700,000,000 seconds becomes 1,700,000,000,000 ms; the product is
        // computed as a long, which even the largest unsigned 32-bit value times 1000 fits.
        parent.onSuccess(time * 1000);
    }

    @Override
    public void onError(@NonNull CtrlOperationException exception) {
        parent.onError(exception);
    }
}
