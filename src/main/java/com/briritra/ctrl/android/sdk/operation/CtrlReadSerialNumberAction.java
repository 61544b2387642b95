/*
 * Turns a serial-number characteristic into a String for the parent callback and forwards errors
 * unchanged.
 */
package com.briritra.ctrl.android.sdk.operation;

import android.bluetooth.BluetoothGattCharacteristic;
import android.support.annotation.NonNull;

import com.briritra.ctrl.android.sdk.annotations.PrivateApi;

@PrivateApi
public class CtrlReadSerialNumberAction implements CtrlAction<BluetoothGattCharacteristic> {

    private final CtrlAction<String> parent;

    public CtrlReadSerialNumberAction(@NonNull CtrlAction<String> parent) {
        this.parent = parent;
    }

    @Override
    public void onSuccess(@NonNull BluetoothGattCharacteristic characteristic) {
        // The string is built from the characteristic's value, starting at byte offset 0 and
        // running to its end.
        String serialNumber = characteristic.getStringValue(0);
        parent.onSuccess(serialNumber);
    }

    @Override
    public void onError(@NonNull CtrlOperationException exception) {
        parent.onError(exception);
    }
}
