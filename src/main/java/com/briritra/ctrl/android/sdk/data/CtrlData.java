package com.briritra.ctrl.android.sdk.data;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import com.briritra.ctrl.android.sdk.annotations.PrivateApi;

/**
 * Snapshot of one sensor reading; every field is set once in the constructor.
 */
public class CtrlData {

    private final long revolutions;

    private final CtrlAccelerometerData accelerometerData;

    private final CtrlGyroscopeData gyroscopeData;

    /**
     * Zero when the packet is 29 bytes or shorter.
     */
    private final int spinCount;

    private final int rpm;

    private final int angle;

    /**
     * Derived from angle by the parser: a positive angle gives FACING_DOWN, and zero or negative
     * gives FACING_UP.
     */
    private final CtrlDeviceOrientation orientation;

    /**
     * NOT_SPINNING also while spinning when gyroscope z is within -10..10.
     */
    private final CtrlDeviceSpinDirection spinDirection;

    /**
     * All zero when the packet is 37 bytes or shorter.
     */
    private final CtrlRollPitchYawData rollPitchYawData;

    /**
     * The parser stores speed in meters per hour from rpm and distance in meters from revolutions.
     */
    private final CtrlMeasureUnit speed;

    private final CtrlMeasureUnit distance;

    /**
     * The ranges are annotations only and nothing is checked here. Callers pass non-negative
     * revolutions, spinCount and rpm, and an angle within -90..90.
     */
    @PrivateApi
    CtrlData(@IntRange(from = 0) long revolutions,
             @NonNull CtrlAccelerometerData accelerometerData,
             @NonNull CtrlGyroscopeData gyroscopeData,
             @IntRange(from = 0) int spinCount,
             @IntRange(from = 0) int rpm,
             @IntRange(from = -90, to = 90) int angle,
             @NonNull CtrlDeviceOrientation orientation,
             @NonNull CtrlDeviceSpinDirection spinDirection,
             @NonNull CtrlRollPitchYawData rollPitchYawData,
             @NonNull CtrlMeasureUnit speed,
             @NonNull CtrlMeasureUnit distance) {

        this.revolutions = revolutions;
        this.accelerometerData = accelerometerData;
        this.gyroscopeData = gyroscopeData;
        this.spinCount = spinCount;
        this.rpm = rpm;
        this.angle = angle;
        this.orientation = orientation;
        this.spinDirection = spinDirection;
        this.rollPitchYawData = rollPitchYawData;
        this.speed = speed;
        this.distance = distance;
    }

    /**
     * Gets the total number of revolutions reported by the device.
     *
     * @return number of revolutions
     */
    @IntRange(from = 0)
    public long revolutions() {

        return this.revolutions;
    }

    /**
     * Gets the forces of acceleration along the x, y and z axes of the device.
     *
     * @return accelerometer data
     */
    @NonNull
    public CtrlAccelerometerData accelerometerData() {

        return this.accelerometerData;
    }

    /**
     * Gets the gyroscope data.
     *
     * @return gyroscope data
     */
    @NonNull
    public CtrlGyroscopeData gyroscopeData() {

        return this.gyroscopeData;
    }

    /**
     * Gets the number of spins reported by the device.
     *
     * @return number of spins
     */
    @IntRange(from = 0)
    public int spinCount() {

        return this.spinCount;
    }

    /**
     * Gets the current speed of the device in revolutions per minute.
     *
     * @return speed as rpm
     */
    @IntRange(from = 0)
    public int rpm() {

        return this.rpm;
    }

    /**
     * Gets the angle of the device in relation to the ground. The angle is measured as the number of degrees
     * away from vertical in plane with earth’s center and the gravity vector. When the device screen is facing
     * up, the value is negative. When the screen side is facing down the value is positive.
     *
     * @return current angle of the device in degrees
     */
    @IntRange(from = -90, to = 90)
    public int angle() {

        return this.angle;
    }

    /**
     * Gets the orientation of the device based on the angle it has.
     *
     * @return orientation instance
     */
    @NonNull
    public CtrlDeviceOrientation orientation() {

        return this.orientation;
    }

    /**
     * Gets the current spin direction of the device.
     *
     * @return spin direction
     */
    @NonNull
    public CtrlDeviceSpinDirection spinDirection() {

        return this.spinDirection;
    }

    /**
     * Gets the data for roll, pitch and yaw axes.
     * <p>
     * Roll: Rotation of the device around an axis passing from the device top to bottom while facing the user.
     * <p>
     * Pitch: Rotation of the device around an axis connecting two long-bottom sides of the device.
     * <p>
     * Yaw: Rotation of a device on an axis that is perpendicular to its screen.
     *
     * @return data for roll, pitch and yaw axes
     */
    @NonNull
    public CtrlRollPitchYawData rollPitchYawData() {

        return this.rollPitchYawData;
    }

    /**
     * Gets the device movement speed.
     *
     * @return device movement speed
     */
    @NonNull
    public CtrlMeasureUnit speed() {

        return this.speed;
    }

    /**
     * Gets the distance the device travelled, based on its total revolutions.
     *
     * @return distance traveled
     */
    @NonNull
    public CtrlMeasureUnit distance() {

        return this.distance;
    }

    @Override
    public String toString() {
        // Lists every field; nested values print through their own toString.
        return "CtrlData{" +
                "revolutions=" + this.revolutions +
                ", accelerometerData=" + this.accelerometerData +
                ", gyroscopeData=" + this.gyroscopeData +
                ", spinCount=" + this.spinCount +
                ", rpm=" + this.rpm +
                ", angle=" + this.angle +
                ", orientation=" + this.orientation +
                ", spinDirection=" + this.spinDirection +
                ", rollPitchYawData=" + this.rollPitchYawData +
                ", speed=" + this.speed +
                ", distance=" + this.distance +
                '}';
    }
}
