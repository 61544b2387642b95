/*
 * Entry point for turning a data characteristic into a CtrlData; create returns a new
 * CtrlDataParserImpl on each call, so each caller gets its own parsing state.
 */
package com.briritra.ctrl.android.sdk.data;

import android.bluetooth.BluetoothGattCharacteristic;
import android.support.annotation.NonNull;

import com.briritra.ctrl.android.sdk.annotations.PrivateApi;

@PrivateApi
public abstract class CtrlDataParser {

    @NonNull
    public static CtrlDataParser create() {

        return new CtrlDataParserImpl();
    }

    @NonNull
    public abstract CtrlData parse(@NonNull BluetoothGattCharacteristic characteristic);
}
