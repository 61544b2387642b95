/*
 * Starts a read of the name characteristic in the device's custom service; a missing service or
 * characteristic, or a read Android refuses to start, ends in a CtrlOperationException naming the
 * device.
 */
package com.briritra.ctrl.android.sdk.operation;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.support.annotation.NonNull;

import com.briritra.ctrl.android.sdk.CtrlUuids;
import com.briritra.ctrl.android.sdk.annotations.PrivateApi;

@PrivateApi
public class CtrlReadDeviceNameOperation extends CtrlOperation {

    @Override
    public void execute(@NonNull BluetoothGatt gatt) throws CtrlOperationException {
        // The service is looked up first because the characteristic can only be found through it;
        // getService returns null when the device does not expose that service.
        BluetoothGattService service = gatt.getService(CtrlUuids.DEVICE_CUSTOM_SERVICE);

        if (service == null) {
            throw noSuchService(gatt, CtrlUuids.DEVICE_CUSTOM_SERVICE);
        }

        BluetoothGattCharacteristic characteristic = service
                .getCharacteristic(CtrlUuids.NAME_CHARACTERISTIC);
        if (characteristic == null) {
            throw noSuchCharacteristic(gatt, service, CtrlUuids.NAME_CHARACTERISTIC);
        }

        if (!gatt.readCharacteristic(characteristic)) {
            throw cannotExecute(gatt, characteristic, true);
        }
    }
}
