package com.briritra.ctrl.android.sdk.operation;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.support.annotation.NonNull;

import com.briritra.ctrl.android.sdk.CtrlUuids;
import com.briritra.ctrl.android.sdk.annotations.PrivateApi;

import java.nio.charset.Charset;

/**
 * Represents operation for changing device's name. This operation automatically converts string
 * name representation to byte array (UTF-8).
 */
@PrivateApi
public class CtrlChangeDeviceNameOperation extends CtrlOperation {

    private final String name;

    /**
     * Creates new instance of the operation with specified name
     *
     * @param name new device's name (must be specified)
     */
    public CtrlChangeDeviceNameOperation(@NonNull String name) {
        this.name = name;
    }

    @Override
    public void execute(@NonNull BluetoothGatt gatt) throws CtrlOperationException {
        BluetoothGattService service = gatt.getService(CtrlUuids.DEVICE_CUSTOM_SERVICE);
        if (service == null) {
            throw noSuchService(gatt, CtrlUuids.DEVICE_CUSTOM_SERVICE);
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(
                CtrlUuids.NAME_CHARACTERISTIC);
        if (characteristic == null) {
            throw noSuchCharacteristic(gatt, service, CtrlUuids.NAME_CHARACTERISTIC);
        }

        characteristic.setValue(encodeName(name));
        if (!gatt.writeCharacteristic(characteristic)) {
            throw cannotExecute(gatt, characteristic, false);
        }
    }

    private static byte[] encodeName(@NonNull String name) {
        return name.getBytes(Charset.forName("UTF-8"));
    }

}
