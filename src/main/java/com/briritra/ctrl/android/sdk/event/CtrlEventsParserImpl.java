/*
 * Decodes one Events characteristic payload into a CtrlEvents by reading fixed-offset fields:
 * three UINT16 counters, a UINT16 free-fall distance and three UINT32 timestamps.
 */
package com.briritra.ctrl.android.sdk.event;

import android.bluetooth.BluetoothGattCharacteristic;
import android.support.annotation.NonNull;

import com.briritra.ctrl.android.sdk.annotations.PrivateApi;
import com.briritra.ctrl.android.sdk.utils.GattCharacteristicUtils;

@PrivateApi
class CtrlEventsParserImpl extends CtrlEventsParser {

    /**
     * These are byte offsets into the characteristic value. A UINT16 field takes two bytes and a
     * UINT32 four, so bytes 16 and 17, between the impact count and its timestamp, are not read.
     */
    private static final int OFFSET_FREE_FALLS = 0;
    private static final int OFFSET_LAST_FREE_FALL_DISTANCE = 2;
    private static final int OFFSET_LAST_FREE_FALL_TIMESTAMP = 4;
    private static final int OFFSET_TAP_COUNT = 8;
    private static final int OFFSET_LAST_TAP_TIMESTAMP = 10;
    private static final int OFFSET_IMPACT_COUNT = 14;
    private static final int OFFSET_LAST_IMPACT_TIMESTAMP = 18;

    @Override
    @NonNull
    CtrlEvents parse(@NonNull final BluetoothGattCharacteristic characteristic) {
        // getIntValue reads little-endian. It returns null when the value is too short for the
        // offset, and unboxing that null into int throws NullPointerException.
        final int freeFalls = characteristic.getIntValue(
            BluetoothGattCharacteristic.FORMAT_UINT16, OFFSET_FREE_FALLS
        );
        final int lastFreeFallDistance = characteristic.getIntValue(
            BluetoothGattCharacteristic.FORMAT_UINT16, OFFSET_LAST_FREE_FALL_DISTANCE
        );
        // The raw UINT32 is multiplied by the long literal 1000L, so the product stays in long
        // range. For example, a raw 1500 becomes 1500000.
        final long lastFreeFallTimestamp = GattCharacteristicUtils.getLong(
            characteristic, BluetoothGattCharacteristic.FORMAT_UINT32, OFFSET_LAST_FREE_FALL_TIMESTAMP) * 1000L;

        final int tapCount = characteristic.getIntValue(
            BluetoothGattCharacteristic.FORMAT_UINT16, OFFSET_TAP_COUNT
        );
        final long lastTapTimestamp = GattCharacteristicUtils.getLong(
            characteristic, BluetoothGattCharacteristic.FORMAT_UINT32, OFFSET_LAST_TAP_TIMESTAMP) * 1000L;

        final int impactCount = characteristic.getIntValue(
            BluetoothGattCharacteristic.FORMAT_UINT16, OFFSET_IMPACT_COUNT
        );
        final long lastImpactTimestamp = GattCharacteristicUtils.getLong(
            characteristic, BluetoothGattCharacteristic.FORMAT_UINT32, OFFSET_LAST_IMPACT_TIMESTAMP) * 1000L;

        // The UINT16 distance widens to float, so a raw 36 becomes 36.0 inches in
        // CtrlFreeFallDistance.
        return new CtrlEvents(
            freeFalls,
            new CtrlFreeFallDistance(lastFreeFallDistance),
            lastFreeFallTimestamp,
            tapCount,
            lastTapTimestamp,
            impactCount,
            lastImpactTimestamp
        );
    }
}
