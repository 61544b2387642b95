/*
 * Starts a read of the time characteristic in the custom service, the same characteristic
 * CtrlWriteTimeOperation writes; failing to find the service or characteristic, or to queue the
 * read, throws a CtrlOperationException.
 */
package com.briritra.ctrl.android.sdk.operation;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.support.annotation.NonNull;

import com.briritra.ctrl.android.sdk.CtrlUuids;
import com.briritra.ctrl.android.sdk.annotations.PrivateApi;

@PrivateApi
public class CtrlReadTimeOperation extends CtrlOperation {

    @Override
    public void execute(@NonNull BluetoothGatt gatt) throws CtrlOperationException {
        BluetoothGattService service = gatt.getService(CtrlUuids.DEVICE_CUSTOM_SERVICE);

        if (service == null) {
            throw noSuchService(gatt, CtrlUuids.DEVICE_CUSTOM_SERVICE);
        }

        BluetoothGattCharacteristic characteristic = service
                .getCharacteristic(CtrlUuids.DEVICE_TIME_CHARACTERISTIC);
        if (characteristic == null) {
            throw noSuchCharacteristic(gatt, service, CtrlUuids.DEVICE_TIME_CHARACTERISTIC);
        }

        // Only the queuing is checked here; the seconds value itself is delivered later through
        // the GATT callback.
        if (!gatt.readCharacteristic(characteristic)) {
            throw cannotExecute(gatt, characteristic, true);
        }
    }
}
