/*
 * Adapts a raw battery characteristic callback to an Integer callback and forwards errors
 * unchanged.
 */
package com.briritra.ctrl.android.sdk.operation;

import android.bluetooth.BluetoothGattCharacteristic;
import android.support.annotation.NonNull;

import com.briritra.ctrl.android.sdk.annotations.PrivateApi;

/**
 * Invokes success callback for battery level characteristic with battery level value only.
 */
@PrivateApi
public class CtrlBatteryLevelAction implements CtrlAction<BluetoothGattCharacteristic> {

    private final CtrlAction<Integer> parent;

    public CtrlBatteryLevelAction(@NonNull CtrlAction<Integer> parent) {
        this.parent = parent;
    }

    @Override
    public void onSuccess(@NonNull BluetoothGattCharacteristic characteristic) {
        // Reads the first byte as unsigned 8-bit, so a stored byte 0xFF is reported as 255, not
        // -1.
        parent.onSuccess(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
    }

    @Override
    public void onError(@NonNull CtrlOperationException error) {
        parent.onError(error);
    }

}
