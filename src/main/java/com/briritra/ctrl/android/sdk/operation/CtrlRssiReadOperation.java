/*
 * Asks Android for the connected device's signal strength; no service lookup is needed, and a
 * refused request throws CANNOT_EXECUTE_OPERATION naming the device.
 */
package com.briritra.ctrl.android.sdk.operation;

import android.bluetooth.BluetoothGatt;
import android.support.annotation.NonNull;

import com.briritra.ctrl.android.sdk.annotations.PrivateApi;

@PrivateApi
public class CtrlRssiReadOperation extends CtrlOperation {

    @Override
    public void execute(@NonNull BluetoothGatt gatt) throws CtrlOperationException {
        if (!gatt.readRemoteRssi()) {
            throw new CtrlOperationException(CtrlOperationError.CANNOT_EXECUTE_OPERATION, "Cannot execute read RSSI operation for the device `%s`", gatt.getDevice());
        }
    }
}
