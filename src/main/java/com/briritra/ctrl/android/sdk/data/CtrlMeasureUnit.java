package com.briritra.ctrl.android.sdk.data;

import android.support.annotation.FloatRange;

import com.briritra.ctrl.android.sdk.annotations.PrivateApi;

/**
 * Abstraction class with auto SI unit conversions methods for distance parameter.
 */
public class CtrlMeasureUnit {

    /**
     * Distance is stored only in meters. Every other unit is computed on each call.
     */
    private final float meters;

    @PrivateApi
    public CtrlMeasureUnit(@FloatRange(from = 0) final float meters) {
        this.meters = meters;
    }

    /**
     * Getter For Meters
     * @return Value in meters
     */
    public float meters() {
        return meters;
    }

    /**
     * FPS conversion method to get value in feet.
     *
     * @return Value in feet.
     */
    public float feet() {
        // There are 0.3048 meters per foot, so 3.048 m gives 10 ft.
        return meters / 0.3048f;
    }

    /**
     * Conversion method to get value in kilometers.
     *
     * @return Value in kilometers.
     */
    public float kilometers() {
        return meters / 1000.0f;
    }

    /**
     * Conversion method to get value in miles.
     *
     * @return Value in miles.
     */
    public float miles() {
        // There are 1609.34 meters per mile, so 3218.68 m gives 2 miles.
        return meters / 1609.34f;
    }

    @Override
    public String toString() {
        return "CtrlMeasureUnit{" + "meters=" + meters + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final CtrlMeasureUnit ctrlMeasureUnit = (CtrlMeasureUnit) o;
        return Float.compare(ctrlMeasureUnit.meters, meters) == 0;
    }

    @Override
    public int hashCode() {
        // Both +0.0 and -0.0 hash to 0, because -0.0 != +0.0 is false.
        return (meters != +0.0f ? Float.floatToIntBits(meters) : 0);
    }
}
