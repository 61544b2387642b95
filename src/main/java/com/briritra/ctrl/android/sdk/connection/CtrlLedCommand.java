package com.briritra.ctrl.android.sdk.connection;

/**
 * Flashing patterns the device LED can be switched between, one constant per pattern.
 */
public enum CtrlLedCommand {

    /**
     * Set the LED flashing pattern to slow.
     */
    SLOW,

    /**
     * Set the LED flashing pattern to medium.
     */
    MEDIUM,

    /**
     * Set the LED flashing pattern to fast.
     */
    FAST,

    /**
     * Set the LED flashing pattern to a circle.
     */
    CIRCLE
}
