package com.briritra.ctrl.android.sdk.data;

import com.briritra.ctrl.android.sdk.annotations.PrivateApi;

/**
 * An immutable object representation of Ctrl Roll-Pitch-Yaw data.
 */
public class CtrlRollPitchYawData {

    /**
     * All three values are kept exactly as passed in. This class applies no scaling or range check
     * and defines no equals or hashCode.
     */
    private final int roll;
    private final int pitch;
    private final int yaw;

    /**
     * Basic constructor.
     *
     * @param roll Ctrl Roll integer value.
     * @param pitch Ctrl Pitch integer value.
     * @param yaw Ctrl Yaw integer value.
     */
    @PrivateApi
    public CtrlRollPitchYawData(final int roll, final int pitch, final int yaw) {
        this.roll = roll;
        this.pitch = pitch;
        this.yaw = yaw;
    }

    /**
     * Value of device roll.
     * @return Roll value of the Ctrl Device.
     */
    public int roll() {
        return roll;
    }

    /**
     * Value of device pitch.
     * @return Pitch value of the Ctrl Device.
     */
    public int pitch() {
        return pitch;
    }

    /**
     * Value of device yaw.
     * @return Yaw value of the Ctrl Device.
     */
    public int yaw() {
        return yaw;
    }

    @Override
    public String toString() {
        return "CtrlRollPitchYawData{" +
            "roll=" + roll +
            ", pitch=" + pitch +
            ", yaw=" + yaw +
            '}';
    }
}
