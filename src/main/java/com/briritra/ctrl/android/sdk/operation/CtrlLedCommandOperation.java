/*
 * Writes an LED command to the command-mode characteristic of the device's custom service after
 * checking that both exist. The command is mapped to a one-byte code and sent as a write without
 * response, and a false return from writeCharacteristic is raised as a CtrlOperationException.
 */
package com.briritra.ctrl.android.sdk.operation;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.support.annotation.NonNull;

import com.briritra.ctrl.android.sdk.CtrlUuids;
import com.briritra.ctrl.android.sdk.annotations.PrivateApi;
import com.briritra.ctrl.android.sdk.connection.CtrlLedCommand;

/**
 * Represents operation of LED command write.
 */
@PrivateApi
public class CtrlLedCommandOperation extends CtrlOperation {

    private final CtrlLedCommand ledCommand;

    public CtrlLedCommandOperation(@NonNull CtrlLedCommand ledCommand) {
        this.ledCommand = ledCommand;
    }

    @Override
    public void execute(@NonNull BluetoothGatt gatt) throws CtrlOperationException {
        BluetoothGattService service = gatt.getService(CtrlUuids.DEVICE_CUSTOM_SERVICE);
        if (service == null) {
            throw noSuchService(gatt, CtrlUuids.DEVICE_CUSTOM_SERVICE);
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(
                CtrlUuids.DEVICE_COMMAND_MODE_CHARACTERISTIC
        );
        if (characteristic == null) {
            throw noSuchCharacteristic(gatt, service, CtrlUuids.DEVICE_COMMAND_MODE_CHARACTERISTIC);
        }

        // With a write without response, the device sends no acknowledgment for the write.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        // The code is stored as a single unsigned byte at offset 0; for example, FAST becomes the
        // value 0x04.
        characteristic.setValue(ledCommandToData(ledCommand), BluetoothGattCharacteristic.FORMAT_UINT8, 0);

        if (!gatt.writeCharacteristic(characteristic)) {
            throw cannotExecute(gatt, characteristic, false);
        }
    }

    private static int ledCommandToData(@NonNull CtrlLedCommand ledCommand) {
        switch (ledCommand) {
            case CIRCLE:
                return 0x02;
            case MEDIUM:
                return 0x03;
            case FAST:
                return 0x04;
            case SLOW:
                return 0x05;
        }

        // Reached for any constant not listed in the switch; a null command fails earlier, at the
        // switch itself.
        throw new IllegalStateException("Unknown CtrlLedCommand: " + ledCommand);
    }

}
