/*
 * Decodes one sensor characteristic value into a CtrlData, with the fields present depending on
 * packet length. 28 bytes give revolutions, accelerometer and gyroscope; 30 add spin count; 33 or
 * more switch to the device's own rpm; 38 or more add roll, pitch and yaw. It keeps state across
 * calls (previous revolutions, whether a spin is in progress, and an RpmCalculator). One instance
 * should therefore serve one packet stream, fed in arrival order from one thread, since nothing is
 * synchronized.
 */
package com.briritra.ctrl.android.sdk.data;

import android.bluetooth.BluetoothGattCharacteristic;
import android.support.annotation.NonNull;

import com.briritra.ctrl.android.sdk.annotations.PrivateApi;
import com.briritra.ctrl.android.sdk.utils.GattCharacteristicUtils;

import java.util.Arrays;

@PrivateApi
class CtrlDataParserImpl extends CtrlDataParser {

    /**
     * Layout: UINT32 revolutions at 0, SINT32 accelerometer x/y/z at 4/8/12, SINT32 gyroscope
     * x/y/z at 16/20/24, then UINT16 spin count at 28, UINT16 rpm at 30 and SINT16 roll/pitch/yaw
     * at 32/34/36.
     */
    private static final int OFFSET_REVOLUTIONS = 0;

    private static final int OFFSET_ACCELEROMETER_X = OFFSET_REVOLUTIONS + 4;

    private static final int OFFSET_ACCELEROMETER_Y = OFFSET_ACCELEROMETER_X + 4;

    private static final int OFFSET_ACCELEROMETER_Z = OFFSET_ACCELEROMETER_Y + 4;

    private static final int OFFSET_GYROSCOPE_X = OFFSET_ACCELEROMETER_Z + 4;

    private static final int OFFSET_GYROSCOPE_Y = OFFSET_GYROSCOPE_X + 4;

    private static final int OFFSET_GYROSCOPE_Z = OFFSET_GYROSCOPE_Y + 4;

    private static final int OFFSET_SPIN_COUNT = OFFSET_GYROSCOPE_Z + 4;

    private static final int OFFSET_RPM = OFFSET_SPIN_COUNT + 2;

    private static final int OFFSET_ROLL = OFFSET_RPM + 2;

    private static final int OFFSET_PITCH = OFFSET_ROLL + 2;

    private static final int OFFSET_YAW = OFFSET_PITCH + 2;

    /**
     * Returned for packets shorter than 28 bytes or without a value; spin state is left untouched.
     */
    private static final CtrlData EMPTY = new CtrlData(
            0,
            new CtrlAccelerometerData(0, 0, 0),
            new CtrlGyroscopeData(0, 0, 0),
            0,
            0,
            0,
            CtrlDeviceOrientation.FACING_UP,
            CtrlDeviceSpinDirection.NOT_SPINNING,
            new CtrlRollPitchYawData(0, 0, 0),
            new CtrlMeasureUnit(0),
            new CtrlMeasureUnit(0));

    /**
     * Created lazily, only for packets without native rpm; kept across calls so its sample rings
     * persist.
     */
    private RpmCalculator rpmCalculator;

    /**
     * True from the packet where revolutions first rise until a packet whose computed rpm is 0.
     */
    private boolean isSpinInProgress;

    /**
     * Starts at 0, so the first packet with a non-zero count marks a spin as started.
     */
    private long previousRevolutions;

    @NonNull
    @Override
    public CtrlData parse(@NonNull BluetoothGattCharacteristic characteristic) {

        final int length = characteristic.getValue() != null ? characteristic.getValue().length : 0;
        // Below 28 bytes, gyroscope z, the last field read unconditionally at offset 24, would be
        // incomplete.
        if (length < 28) {

            return EMPTY;
        }

        // Read as a long, since a UINT32 can exceed Integer.MAX_VALUE.
        final long revolutions = GattCharacteristicUtils.getLong(characteristic, BluetoothGattCharacteristic.FORMAT_UINT32, OFFSET_REVOLUTIONS);

        // Each raw axis is divided by 1000 and clamped to [-1, 1], e.g. 1500 gives 1.0 and -470
        // gives -0.47.
        final CtrlAccelerometerData accelerometerData = new CtrlAccelerometerData(
                normalizeAccelerationAxis(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT32, OFFSET_ACCELEROMETER_X)),
                normalizeAccelerationAxis(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT32, OFFSET_ACCELEROMETER_Y)),
                normalizeAccelerationAxis(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT32, OFFSET_ACCELEROMETER_Z)));

        // Integer division truncates toward zero, e.g. 2599 gives 2 and -2599 gives -2.
        final CtrlGyroscopeData gyroscopeData = new CtrlGyroscopeData(
                characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT32, OFFSET_GYROSCOPE_X) / 1000,
                characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT32, OFFSET_GYROSCOPE_Y) / 1000,
                characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT32, OFFSET_GYROSCOPE_Z) / 1000);

        // Needs bytes 28 and 29, so the packet must be at least 30 bytes long; otherwise the value
        // is 0.
        final int spinCount = length > 29 ? characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, OFFSET_SPIN_COUNT) : 0;

        // start spin calculation after the spin started (revolutions are changing)
        if (revolutions > this.previousRevolutions && !this.isSpinInProgress) {

            this.isSpinInProgress = true;
        }
        // Updated on every packet, so a spin starts only on an increase over the immediately
        // previous packet.
        this.previousRevolutions = revolutions;

        int rpm = 0;
        if (this.isSpinInProgress) {

            // Packets of 33 bytes or more carry the device's rpm; shorter ones need the local
            // calculator, created on first need.
            final boolean hasNativeRpmSupport = length > 32;
            if (!hasNativeRpmSupport && this.rpmCalculator == null) {

                this.rpmCalculator = new RpmCalculator();
            }

            int gyroscopeZ = gyroscopeData.z();
            // Above 2000 in magnitude, the scaled gyroscope z counts as a fast spin, and rpm comes
            // from the device field or the revolution-based calculator. Otherwise rpm is derived
            // from z as degrees per second: z = 1200 gives 1200 / 360 * 60 + 0.5 = 200.5, which
            // becomes 200.
            if (gyroscopeZ < -2000 || gyroscopeZ > 2000) {

                if (hasNativeRpmSupport) {

                    rpm = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, OFFSET_RPM);
                } else {

                    // calculate our own rpm
                    rpm = this.rpmCalculator.calculate(revolutions);
                }
            } else {

                // the spin is not very fast so we can reuse gyroscope data
                rpm = (int) (Math.abs(gyroscopeZ) / 360D * 60d + 0.5);

                if (!hasNativeRpmSupport) {

                    // Clearing and restamping makes the calculator start over from now when the
                    // spin speeds up again; its first calculate afterwards returns 0, as there is
                    // no previous revolution count.
                    this.rpmCalculator.reset();
                    this.rpmCalculator.addMeasurementTime();
                }
            }
        }

        // Any path that yields 0 ends the spin, including a slow gyroscope reading with magnitude
        // under 3, which rounds to 0 rpm.
        if (rpm == 0 && this.isSpinInProgress) {

            // the spin is stopped because the rpm has slowed down to a point at which it is zero
            this.isSpinInProgress = false;
        }

        // Angle comes from the clamped accelerometer z, orientation from the angle's sign, and
        // spin direction from the spin state plus gyroscope z.
        int angle = calculateAngle(accelerometerData.z());
        CtrlDeviceOrientation orientation = calculateOrientation(angle);
        CtrlDeviceSpinDirection spinDirection = calculateSpinDirection(this.isSpinInProgress, gyroscopeData.z());

        final CtrlRollPitchYawData rollPitchYawData;
        if (length > 37) {

            // The values are sent multiplied by 100; integer division truncates, e.g. -1234 gives
            // -12.
            int roll = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, OFFSET_ROLL) / 100;
            int pitch = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, OFFSET_PITCH) / 100;
            int yaw = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, OFFSET_YAW) / 100;
            rollPitchYawData = new CtrlRollPitchYawData(roll, pitch, yaw);
        } else {

            rollPitchYawData = EMPTY.rollPitchYawData();
        }

        // Both use 0.154 m per revolution: speed from the current rpm, distance from the running
        // revolution total.
        float metersPerHour = calculateMetersPerHour(rpm);
        float distance = calculateDistanceInMeters(revolutions);

        return new CtrlData(revolutions, accelerometerData, gyroscopeData, spinCount, rpm,
                angle, orientation, spinDirection, rollPitchYawData, new CtrlMeasureUnit(metersPerHour),
                new CtrlMeasureUnit(distance));
    }

    private static float normalizeAccelerationAxis(int value) {

        return Math.max(-1, Math.min(1, value / 1000f));
    }

    /**
     * Rounds z to one decimal, clamps it, scales by 90 and rounds, e.g. 0.47 → 0.5 → 45 and -1 →
     * -90.
     */
    private static int calculateAngle(float accelerometerZ) {

        float smoothedAccelerationZ = Math.max(-1, Math.min(1, Math.round(accelerometerZ * 10) / 10f));
        return Math.round(smoothedAccelerationZ * 90);
    }

    @NonNull
    private static CtrlDeviceSpinDirection calculateSpinDirection(boolean isSpinning, int gyroscopeZ) {

        // A dead band of ±10 around zero reports NOT_SPINNING even during a spin; e.g. z = 9 gives
        // NOT_SPINNING and z = -10 gives COUNTER_CLOCK_WISE.
        if (!isSpinning) {

            return CtrlDeviceSpinDirection.NOT_SPINNING;
        } else if (gyroscopeZ >= 10) {

            return CtrlDeviceSpinDirection.CLOCK_WISE;
        } else if (gyroscopeZ <= -10) {

            return CtrlDeviceSpinDirection.COUNTER_CLOCK_WISE;
        }

        return CtrlDeviceSpinDirection.NOT_SPINNING;
    }

    private static CtrlDeviceOrientation calculateOrientation(int angle) {

        // An angle of exactly 0, which comes from z between -0.05 and 0.05, counts as FACING_UP.
        if (angle > 0) {

            return CtrlDeviceOrientation.FACING_DOWN;
        }

        return CtrlDeviceOrientation.FACING_UP;
    }

    private static float calculateMetersPerHour(int rpm) {
        final float metersPerRevolution = 0.154f; // distance per revolution in meters
        final float mph2kmRatio = 1.609f; // to go from miles to kilometers

        // rpm/60 gives revolutions per second; times 0.154 m that is m/s, times 2.24 mph, times
        // 1.609 km/h, times 1000 m/h. E.g. 600 rpm gives 1.54 m/s, then 3.45 mph, 5.55 km/h and
        // about 5550.
        float milesPerHour = (rpm / 60f) * metersPerRevolution * 2.24f; // 2.24 is from m/s to mph
        return milesPerHour * mph2kmRatio * 1000;
    }

    private static float calculateDistanceInMeters(long revolutions) {

        final float metersPerRevolution = 0.154f; // distance per revolution in meters

        // E.g. 1000 revolutions gives 154 m.
        return revolutions * metersPerRevolution;
    }

    /**
     * Estimates rpm from changes in the revolution count and from packet timing, keeping a ring of
     * the last 24 intervals between packets and a ring of the last 20 rpm estimates.
     */
    private static class RpmCalculator {

        private static final int RPM_SAMPLES_LENGTH = 20;

        private static final int TIMES_LENGTH = 24;

        private int rpmSamplesIndex;

        private int timesIndex;

        private final long[] rpmSamples = new long[RPM_SAMPLES_LENGTH];

        private final long[] times = new long[TIMES_LENGTH];

        private long lastMeasurementRevolutions;

        private long lastMeasurementTime;

        RpmCalculator() {

        }

        /**
         * Clears both rings and the previous count, so the next calculate returns 0;
         * lastMeasurementTime is left for addMeasurementTime to set.
         */
        void reset() {

            this.rpmSamplesIndex = 0;
            this.timesIndex = 0;

            Arrays.fill(this.rpmSamples, 0);
            Arrays.fill(this.times, 0);

            this.lastMeasurementRevolutions = 0;
        }

        int calculate(long currentRevolutions) {

            int rpm = 0;

            // A zero previous count means there is no baseline yet (fresh or reset), so this call
            // only records one and returns 0.
            if (this.lastMeasurementRevolutions > 0) {

                float averageInterval = averageTimeDifference();
                // Converts the average interval in ms to packets per second, e.g. 100 ms gives 10;
                // the result is 0 if no interval is recorded.
                float measuresPerSec = averageInterval > 0 ? (1000f / averageInterval) : 0;
                rpm = averageRpm(currentRevolutions, measuresPerSec);
            }

            this.lastMeasurementRevolutions = currentRevolutions;
            return rpm;
        }

        void addMeasurementTime() {

            this.lastMeasurementTime = timeNow();
        }

        private static long timeNow() {

            return System.currentTimeMillis();
        }

        private float averageTimeDifference() {

            long now = timeNow();
            long measurementTimeDiff = now - this.lastMeasurementTime;
            this.lastMeasurementTime = now;

            this.times[this.timesIndex++ % TIMES_LENGTH] = measurementTimeDiff;

            int counted = 0;
            long sum = 0;
            for (int i = 0; i < TIMES_LENGTH; ++i) {

                // Zero slots count as unfilled and are skipped, so the mean covers only recorded
                // intervals; a 0 ms interval is skipped as well.
                if (this.times[i] > 0) {

                    sum += this.times[i];
                    counted++;
                }
            }

            return counted > 0 ? ((float) sum / counted) : 0;
        }

        private int averageRpm(long currentRevolutions, float readsPerSecond) {

            long revolutionsDifference = currentRevolutions - this.lastMeasurementRevolutions;
            // Revolutions gained since the last packet, times packets per second, times 60,
            // rounded; e.g. 1 revolution at 10 packets per second gives 600.
            long approximateRpm = (long) ((double) revolutionsDifference * readsPerSecond * 60.0 + 0.5);

            this.rpmSamples[this.rpmSamplesIndex++ % RPM_SAMPLES_LENGTH] = approximateRpm;

            long sum = 0;
            for (int i = 0; i < RPM_SAMPLES_LENGTH; ++i) {

                sum += this.rpmSamples[i];
            }

            // Divides by all 20 slots, zeros included, so the average ramps up after a reset: a
            // first sample of 600 yields 30.
            return (int) (sum / RPM_SAMPLES_LENGTH);
        }
    }
}
