package com.briritra.ctrl.android.sdk.data;

/**
 * Device spin direction, enum class.
 */
public enum CtrlDeviceSpinDirection {
    CLOCK_WISE,
    COUNTER_CLOCK_WISE,
    /**
     * Reported when the device rotates in neither direction.
     */
    NOT_SPINNING
}
