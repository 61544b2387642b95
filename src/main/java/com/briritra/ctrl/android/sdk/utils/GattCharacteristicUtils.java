/*
 * Reads an integer from a Bluetooth GATT characteristic's value and widens it to a non-negative
 * long; the two-argument form reads at offset zero.
 */
package com.briritra.ctrl.android.sdk.utils;

import android.bluetooth.BluetoothGattCharacteristic;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import com.briritra.ctrl.android.sdk.annotations.PrivateApi;

@PrivateApi
public abstract class GattCharacteristicUtils {
    public static long getLong(@NonNull BluetoothGattCharacteristic c, int type) {
        return getLong(c, type, 0);
    }

    public static long getLong(@NonNull BluetoothGattCharacteristic c,
                               int type,
                               @IntRange(from = 0) int offset) {
        // Masking with 0xFFFFFFFFL keeps only the low 32 bits, so an int of -1 becomes 4294967295
        // rather than staying negative.
        return c.getIntValue(type, offset) & 0xFFFFFFFFL;
    }

    private GattCharacteristicUtils() {
    }
}
