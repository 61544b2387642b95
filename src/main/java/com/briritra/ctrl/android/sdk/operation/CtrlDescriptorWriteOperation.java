/*
 * Wraps a single descriptor write so it can be issued against a connected GATT. Only the start of
 * the write is checked here, and its completion is reported through the GATT descriptor write
 * callback.
 */
package com.briritra.ctrl.android.sdk.operation;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.support.annotation.NonNull;

import com.briritra.ctrl.android.sdk.annotations.PrivateApi;

/**
 * Represents operation of the descriptor write.
 */
@PrivateApi
public class CtrlDescriptorWriteOperation extends CtrlOperation {

    private final BluetoothGattDescriptor descriptor;

    /**
     * Creates descriptor write operation.
     *
     * @param descriptor descriptor to write
     */
    public CtrlDescriptorWriteOperation(@NonNull BluetoothGattDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    @Override
    public void execute(@NonNull BluetoothGatt gatt) throws CtrlOperationException {
        if (!gatt.writeDescriptor(descriptor)) {
            // The message walks from the descriptor to its characteristic and then to its service,
            // so the descriptor must be attached to both for this report to be built.
            throw new CtrlOperationException(
                    CtrlOperationError.CANNOT_EXECUTE_OPERATION,
                    "Cannot execute `%s` descriptor write operation on the characteristic `%s`" +
                            " (service `%s`) for the device `%s`",
                    descriptor.getUuid(),
                    descriptor.getCharacteristic().getUuid(),
                    descriptor.getCharacteristic().getService().getUuid(),
                    gatt.getDevice()
            );
        }
    }

}
