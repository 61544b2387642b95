package com.briritra.ctrl.android.sdk.event;

import android.bluetooth.BluetoothGattCharacteristic;
import android.support.annotation.NonNull;

import com.briritra.ctrl.android.sdk.annotations.PrivateApi;

/**
 * Interface for parsing {@link android.bluetooth.BluetoothGattCharacteristic} message from Ctrl device
 * into a single immutable object representation for all Events related data.
 */
@PrivateApi
abstract class CtrlEventsParser {

    /**
     * Generates concrete parser instance.
     * @return {@link CtrlEventsParser}
     */
    @NonNull
    static CtrlEventsParser create() {
        // This is the only factory. The service depends on the abstract type alone, so the
        // implementation can change without touching the service.
        return new CtrlEventsParserImpl();
    }

    /**
     * Transform characteristic's payload to {@link CtrlEvents}.
     * @param characteristic from Ctrl Device {@link BluetoothGattCharacteristic}
     * @return {@link CtrlEvents}
     */
    @NonNull
    abstract CtrlEvents parse(@NonNull final BluetoothGattCharacteristic characteristic);
}
