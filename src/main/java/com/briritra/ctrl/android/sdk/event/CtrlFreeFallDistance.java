package com.briritra.ctrl.android.sdk.event;

import android.support.annotation.FloatRange;

import com.briritra.ctrl.android.sdk.annotations.PrivateApi;

/**
 * Abstraction class with auto SI unit conversions methods for distance parameter.
 */
public class CtrlFreeFallDistance {

    /**
     * Stored in inches. Centimeters are derived on each call.
     */
    private final float inches;

    @PrivateApi
    CtrlFreeFallDistance(@FloatRange(from = 0) final float inches) {this.inches = inches;}

    /**
     * Getter For Inches
     * @return Value in inches
     */
    public float inches() {
        return inches;
    }

    public float centimeters() {
        // There are 2.54 centimeters per inch, so 10 inches gives 25.4 cm.
        return inches * 2.54f;
    }

    @Override
    public String toString() {
        return "CtrlFreeFallDistance{" +
            "inches=" + inches +
            '}';
    }
}
