package com.briritra.ctrl.android.sdk;

import android.support.annotation.NonNull;

/**
 * The different signal strengths of a Ctrl device.
 */
@SuppressWarnings("WeakerAccess")
public enum CtrlSignalStrength {
    /**
     * Unknown signal strength.
     */
    UNKNOWN,

    /**
     * Weak signal strength.
     */
    WEAK,

    /**
     * Medium signal strength.
     */
    MEDIUM,

    /**
     * Strong signal strength.
     */
    STRONG;

    @NonNull
    public static CtrlSignalStrength forValue(int rssi) {
        CtrlSignalStrength signalStrength;
        // 0 means no reading. Otherwise -70 and above is STRONG, -85 is MEDIUM, and -101 is WEAK.
        // Positive values are also STRONG.
        if (rssi == 0) {
            signalStrength = UNKNOWN;
        } else if (rssi >= -70) {
            signalStrength = STRONG;
        } else if (rssi >= -100) {
            signalStrength = MEDIUM;
        } else {
            signalStrength = WEAK;
        }
        return signalStrength;
    }
}
