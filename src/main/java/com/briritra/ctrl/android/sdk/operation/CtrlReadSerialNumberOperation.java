/*
 * Starts a read of the serial-number characteristic, which sits in the device information service
 * rather than the custom service used by the other reads here. Each failed lookup, or a read
 * Android refuses, throws a CtrlOperationException.
 */
package com.briritra.ctrl.android.sdk.operation;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.support.annotation.NonNull;

import com.briritra.ctrl.android.sdk.CtrlUuids;
import com.briritra.ctrl.android.sdk.annotations.PrivateApi;

@PrivateApi
public class CtrlReadSerialNumberOperation extends CtrlOperation {

    @Override
    public void execute(@NonNull BluetoothGatt gatt) throws CtrlOperationException {
        BluetoothGattService service = gatt.getService(CtrlUuids.DEVICE_INFORMATION_SERVICE);

        if (service == null) {
            throw noSuchService(gatt, CtrlUuids.DEVICE_INFORMATION_SERVICE);
        }

        BluetoothGattCharacteristic characteristic = service
                .getCharacteristic(CtrlUuids.DEVICE_INFORMATION_SERIAL_NUMBER);
        if (characteristic == null) {
            throw noSuchCharacteristic(gatt, service, CtrlUuids.DEVICE_INFORMATION_SERIAL_NUMBER);
        }

        // Passing true labels the failure as a read in the exception message.
        if (!gatt.readCharacteristic(characteristic)) {
            throw cannotExecute(gatt, characteristic, true);
        }
    }
}
