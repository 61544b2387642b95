/*
 * Starts a read of the data characteristic in the device's custom service, checking the service,
 * then the characteristic, then whether Android accepted the read, and throwing the matching
 * CtrlOperationException at the first step that fails.
 */
package com.briritra.ctrl.android.sdk.operation;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.support.annotation.NonNull;

import com.briritra.ctrl.android.sdk.CtrlUuids;
import com.briritra.ctrl.android.sdk.annotations.PrivateApi;

@PrivateApi
public class CtrlReadDataOperation extends CtrlOperation {

    @Override
    public void execute(@NonNull BluetoothGatt gatt) throws CtrlOperationException {
        BluetoothGattService service = gatt.getService(CtrlUuids.DEVICE_CUSTOM_SERVICE);

        if (service == null) {
            throw noSuchService(gatt, CtrlUuids.DEVICE_CUSTOM_SERVICE);
        }

        BluetoothGattCharacteristic characteristic = service
                .getCharacteristic(CtrlUuids.DATA_CHARACTERISTIC);
        if (characteristic == null) {
            throw noSuchCharacteristic(gatt, service, CtrlUuids.DATA_CHARACTERISTIC);
        }

        // A true return means only that the read was queued; the value arrives later through the
        // GATT callback, so nothing is returned here.
        if (!gatt.readCharacteristic(characteristic)) {
            throw cannotExecute(gatt, characteristic, true);
        }
    }
}
