package com.briritra.ctrl.android.sdk.operation;

import android.bluetooth.BluetoothGattCharacteristic;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.briritra.ctrl.android.sdk.annotations.PrivateApi;

import java.nio.charset.Charset;

/**
 * Represents action for the device's name retrieving. This action will convert raw bytes into
 * string, using UTF-8 encoding.
 */
@PrivateApi
public class CtrlDeviceNameAction implements CtrlAction<BluetoothGattCharacteristic> {

    private final CtrlAction<String> parent;

    /**
     * Creates new instance of the action with specified parent {@link CtrlAction delegate}.
     *
     * @param parent parent action
     */
    public CtrlDeviceNameAction(@NonNull CtrlAction<String> parent) {
        this.parent = parent;
    }

    @Override
    public void onSuccess(@NonNull BluetoothGattCharacteristic characteristic) {
        byte[] bytes = characteristic.getValue();
        String name = decodeName(bytes);

        if (name == null) {
            parent.onError(new CtrlOperationException(CtrlOperationError.OPERATION_FAILED));
        } else {
            parent.onSuccess(name);
        }
    }

    @Override
    public void onError(@NonNull CtrlOperationException error) {
        parent.onError(error);
    }

    @Nullable
    private static String decodeName(@Nullable byte[] nameBytes) {
        return nameBytes == null || nameBytes.length == 0
                ? null : new String(nameBytes, Charset.forName("UTF-8"));
    }

}
