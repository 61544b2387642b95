/*
 * Writes a millisecond time to the custom service's time characteristic as whole seconds, after
 * the usual service and characteristic lookups, and throws a CtrlOperationException if a lookup
 * fails or the write is not queued.
 */
package com.briritra.ctrl.android.sdk.operation;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.support.annotation.NonNull;

import com.briritra.ctrl.android.sdk.CtrlUuids;
import com.briritra.ctrl.android.sdk.annotations.PrivateApi;

@PrivateApi
public class CtrlWriteTimeOperation extends CtrlOperation {

    /**
     * Milliseconds, fixed at construction, so each execute call writes the same value.
     */
    private final long time;

    public CtrlWriteTimeOperation(long time) {
        this.time = time;
    }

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

        // The device stores the time in seconds.
        characteristic.setValue((int) (time / 1000), BluetoothGattCharacteristic.FORMAT_UINT32, 0);
        // The value is set above first because the write sends the characteristic's current
        // contents; integer division drops the sub-second part, so 1,500 ms is stored as 1 and
        // later reads back as 1,000 ms.
        if (!gatt.writeCharacteristic(characteristic)) {
            throw cannotExecute(gatt, characteristic, false);
        }
    }
}
