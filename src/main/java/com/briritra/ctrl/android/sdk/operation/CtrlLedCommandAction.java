/*
 * Turns a successful write of the LED command characteristic into a callback carrying the command
 * that was sent, and passes errors straight through to the parent action.
 */
package com.briritra.ctrl.android.sdk.operation;

import android.bluetooth.BluetoothGattCharacteristic;
import android.support.annotation.NonNull;

import com.briritra.ctrl.android.sdk.annotations.PrivateApi;
import com.briritra.ctrl.android.sdk.connection.CtrlLedCommand;

/**
 * Represents action for LED command write callback.
 */
@PrivateApi
public class CtrlLedCommandAction implements CtrlAction<BluetoothGattCharacteristic> {

    /**
     * Kept from construction because the write callback only supplies the characteristic.
     */
    private final CtrlLedCommand ledCommand;
    private final CtrlAction<CtrlLedCommand> parent;

    public CtrlLedCommandAction(
            @NonNull CtrlLedCommand ledCommand,
            @NonNull CtrlAction<CtrlLedCommand> parent
    ) {
        this.ledCommand = ledCommand;
        this.parent = parent;
    }

    @Override
    public void onSuccess(@NonNull BluetoothGattCharacteristic characteristic) {
        // The characteristic's value is ignored, and the result is the command stored at
        // construction.
        parent.onSuccess(ledCommand);
    }

    @Override
    public void onError(@NonNull CtrlOperationException error) {
        parent.onError(error);
    }

}
