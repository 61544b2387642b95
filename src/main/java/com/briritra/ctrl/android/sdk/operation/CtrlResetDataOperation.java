/*
 * Sends a reset by writing one command byte to the custom service's command-mode characteristic,
 * after the same service and characteristic lookups the reads use; a missing service or
 * characteristic, or a write that is not queued, throws a CtrlOperationException.
 */
package com.briritra.ctrl.android.sdk.operation;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.support.annotation.NonNull;

import com.briritra.ctrl.android.sdk.CtrlUuids;
import com.briritra.ctrl.android.sdk.annotations.PrivateApi;

@PrivateApi
public class CtrlResetDataOperation extends CtrlOperation {

    private static final int RESET_VALUE = 0x06;

    @Override
    public void execute(@NonNull BluetoothGatt gatt) throws CtrlOperationException {
        BluetoothGattService service = gatt.getService(CtrlUuids.DEVICE_CUSTOM_SERVICE);

        if (service == null) {
            throw noSuchService(gatt, CtrlUuids.DEVICE_CUSTOM_SERVICE);
        }

        BluetoothGattCharacteristic characteristic = service
                .getCharacteristic(CtrlUuids.DEVICE_COMMAND_MODE_CHARACTERISTIC);
        if (characteristic == null) {
            throw noSuchCharacteristic(gatt, service, CtrlUuids.DEVICE_COMMAND_MODE_CHARACTERISTIC);
        }

        // The value must be set before writeCharacteristic, since the write sends whatever the
        // characteristic holds at that moment; FORMAT_UINT8 at offset 0 makes the payload a single
        // byte.
        characteristic.setValue(RESET_VALUE, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        if (!gatt.writeCharacteristic(characteristic)) {
            throw cannotExecute(gatt, characteristic, false);
        }
    }
}
