/*
 * The five kinds of GATT request: characteristic and descriptor reads and writes, plus an RSSI
 * read.
 */
package com.briritra.ctrl.android.sdk.operation;

import com.briritra.ctrl.android.sdk.annotations.PrivateApi;

@PrivateApi
public enum CtrlOperationType {

    CHARACTERISTIC_READ,
    CHARACTERISTIC_WRITE,
    DESCRIPTOR_READ,
    DESCRIPTOR_WRITE,
    RSSI_READ
}
