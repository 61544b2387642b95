package com.briritra.ctrl.android.sdk.data;

/**
 * Device orientation, enum class.
 */
public enum CtrlDeviceOrientation {
    /**
     * Only two states exist, with no value for an unknown orientation.
     */
    FACING_UP,
    FACING_DOWN
}
