/*
 * Base for a single GATT request against a connected device: a subclass's execute looks up what it
 * needs on the BluetoothGatt and starts the request, throwing CtrlOperationException when it
 * cannot. The static helpers build those exceptions with a fixed error code and a message naming
 * the missing UUID and the device, so each subclass only decides which failure occurred.
 */
package com.briritra.ctrl.android.sdk.operation;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.support.annotation.NonNull;

import com.briritra.ctrl.android.sdk.annotations.PrivateApi;

import java.util.UUID;

@PrivateApi
public abstract class CtrlOperation {

    /**
     * Starts the request only; Android's GATT calls report just whether the request was queued, so
     * the result itself arrives later through the GATT callback, not from this method.
     */
    public abstract void execute(@NonNull BluetoothGatt gatt)
            throws CtrlOperationException;

    protected static CtrlOperationException noSuchService(@NonNull BluetoothGatt gatt,
                                                          UUID serviceUuid) {
        return new CtrlOperationException(CtrlOperationError.NO_SUCH_SERVICE,
                "Cannot find service `%s` on device `%s`", serviceUuid, gatt.getDevice());
    }

    protected static CtrlOperationException noSuchCharacteristic(@NonNull BluetoothGatt gatt,
                                                                 @NonNull BluetoothGattService service,
                                                                 UUID characteristicUuid) {
        return new CtrlOperationException(CtrlOperationError.NO_SUCH_CHARACTERISTIC,
                "Cannot find characteristic `%s` in service `%s` on device `%s`",
                characteristicUuid, service.getUuid(), gatt.getDevice());
    }

    /**
     * isRead only picks the word "read" or "write" in the message; the error code is the same for
     * both.
     */
    protected static CtrlOperationException cannotExecute(@NonNull BluetoothGatt gatt,
                                                          @NonNull BluetoothGattCharacteristic characteristic,
                                                          boolean isRead) {
        return new CtrlOperationException(CtrlOperationError.CANNOT_EXECUTE_OPERATION,
                "Cannot execute %s operation on characteristic `%s` in service `%s` " +
                        "in device `%s`", isRead ? "read" : "write", characteristic.getUuid(),
                characteristic.getService().getUuid(), gatt.getDevice());
    }
}
