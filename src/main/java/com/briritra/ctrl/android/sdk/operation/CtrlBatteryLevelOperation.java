/*
 * Starts an asynchronous read of the battery level characteristic after checking that the battery
 * service and characteristic both exist on the connected device. The value itself arrives later
 * through the GATT read callback.
 */
package com.briritra.ctrl.android.sdk.operation;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.support.annotation.NonNull;

import com.briritra.ctrl.android.sdk.CtrlUuids;
import com.briritra.ctrl.android.sdk.annotations.PrivateApi;

/**
 * Represents read battery level operation.
 */
@PrivateApi
public class CtrlBatteryLevelOperation extends CtrlOperation {

    @Override
    public void execute(@NonNull BluetoothGatt gatt) throws CtrlOperationException {
        BluetoothGattService service = gatt.getService(CtrlUuids.BATTERY_SERVICE);
        if (service == null) {
            throw noSuchService(gatt, CtrlUuids.BATTERY_SERVICE);
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(
                CtrlUuids.BATTERY_LEVEL_CHARACTERISTIC);
        if (characteristic == null) {
            throw noSuchCharacteristic(gatt, service, CtrlUuids.BATTERY_LEVEL_CHARACTERISTIC);
        }

        // A false return means the read could not be started; the true flag marks the read case,
        // while the write operations pass false.
        if (!gatt.readCharacteristic(characteristic)) {
            throw cannotExecute(gatt, characteristic, true);
        }
    }

}
