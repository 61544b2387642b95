/*
 * Adapts a characteristic callback into a CtrlData one: on success it parses the characteristic's
 * contents into CtrlData and hands that to the parent, while errors pass through unchanged.
 */
package com.briritra.ctrl.android.sdk.operation;

import android.bluetooth.BluetoothGattCharacteristic;
import android.support.annotation.NonNull;

import com.briritra.ctrl.android.sdk.annotations.PrivateApi;
import com.briritra.ctrl.android.sdk.data.CtrlData;
import com.briritra.ctrl.android.sdk.data.CtrlDataParser;

@PrivateApi
public class CtrlReadDataAction implements CtrlAction<BluetoothGattCharacteristic> {

    private final CtrlAction<CtrlData> parent;

    public CtrlReadDataAction(@NonNull CtrlAction<CtrlData> parent) {
        this.parent = parent;
    }

    @Override
    public void onSuccess(@NonNull BluetoothGattCharacteristic characteristic) {
        // Parsing runs on the thread that calls onSuccess, before the parent is notified.
        CtrlData data = CtrlDataParser.create().parse(characteristic);
        parent.onSuccess(data);
    }

    @Override
    public void onError(@NonNull CtrlOperationException exception) {
        parent.onError(exception);
    }
}
