package com.briritra.ctrl.android.sdk.data;

import com.briritra.ctrl.android.sdk.annotations.PrivateApi;

/**
 * An immutable object representation of Ctrl Gyroscope data.
 */
public class CtrlGyroscopeData {

    private final int x;
    private final int y;
    private final int z;

    /**
     * Basic constructor.
     *
     * @param x Ctrl Gyroscope X axis value.
     * @param y Ctrl Gyroscope Y axis value.
     * @param z Ctrl Gyroscope Z axis value.
     */
    @PrivateApi
    public CtrlGyroscopeData(final int x, final int y, final int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * @return Gyroscope value on the X axis.
     */
    public int x() {
        return x;
    }

    /**
     * @return Gyroscope value on the Y axis.
     */
    public int y() {
        return y;
    }

    /**
     * @return Gyroscope value on the Z axis.
     */
    public int z() {
        return z;
    }

    @Override
    public String toString() {
        return "CtrlGyroscopeData{" +
            "x=" + x +
            ", y=" + y +
            ", z=" + z +
            '}';
    }
}
