package com.briritra.ctrl.android.sdk.data;

import com.briritra.ctrl.android.sdk.annotations.PrivateApi;

/**
 * An immutable object representation of Ctrl Accelerometer data.
 */
public class CtrlAccelerometerData {

    private final float x;
    private final float y;
    private final float z;

    /**
     * Basic constructor.
     *
     * @param x Ctrl Accelerometer X axis value.
     * @param y Ctrl Accelerometer Y axis value.
     * @param z Ctrl Accelerometer Z axis value.
     */
    @PrivateApi
    public CtrlAccelerometerData(final float x, final float y, final float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * @return Accelerometer value on the X axis.
     */
    public float x() {
        return x;
    }

    /**
     * @return Accelerometer value on the Y axis.
     */
    public float y() {
        return y;
    }

    /**
     * @return Accelerometer value on the Z axis.
     */
    public float z() {
        return z;
    }

    @Override
    public String toString() {
        return "CtrlAccelerometerData{" +
            "x=" + x +
            ", y=" + y +
            ", z=" + z +
            '}';
    }
}
