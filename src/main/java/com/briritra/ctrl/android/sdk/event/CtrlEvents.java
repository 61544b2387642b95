package com.briritra.ctrl.android.sdk.event;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import com.briritra.ctrl.android.sdk.annotations.PrivateApi;

/**
 * An immutable object representation of Ctrl Events.
 */
public class CtrlEvents {

    /**
     * Counts come from UINT16 fields, so the parser yields 0 to 65535. Timestamps reach this class
     * already multiplied by 1000.
     */
    private final int freeFalls;
    /**
     * Never null when built by the parser, which always wraps the distance it read.
     */
    private final CtrlFreeFallDistance lastFreeFallDistance;
    private final long lastFreeFallTimestamp;
    private final int tapCount;
    private final long lastTapTimestamp;
    private final int impactCount;
    private final long lastImpactTimestamp;

    /**
     * Package-private, so only code in this package, such as the parser, creates instances. The
     * IntRange annotations document non-negative inputs, but nothing here checks them at runtime.
     */
    @PrivateApi
    CtrlEvents(@IntRange(from = 0) final int freeFalls,
                      @NonNull final CtrlFreeFallDistance lastFreeFallDistance,
                      @IntRange(from = 0) final long lastFreeFallTimestamp,
                      @IntRange(from = 0) final int tapCount,
                      @IntRange(from = 0) final long lastTapTimestamp,
                      @IntRange(from = 0) final int impactCount,
                      @IntRange(from = 0) final long lastImpactTimestamp
    ) {
        this.freeFalls = freeFalls;
        this.lastFreeFallDistance = lastFreeFallDistance;
        this.lastFreeFallTimestamp = lastFreeFallTimestamp;
        this.tapCount = tapCount;
        this.lastTapTimestamp = lastTapTimestamp;
        this.impactCount = impactCount;
        this.lastImpactTimestamp = lastImpactTimestamp;
    }

    /**
     * Number of Device free falls.
     * @return 0 - n of device free falls
     */
    @IntRange(from = 0)
    public int freeFalls() {
        return freeFalls;
    }

    /**
     * Last recorded free fall distance value in inches, immutable {@link CtrlFreeFallDistance}
     * object returned.
     * @return instance of {@link CtrlFreeFallDistance}
     */
    @NonNull
    public CtrlFreeFallDistance lastFreeFallDistance() {
        return lastFreeFallDistance;
    }

    /**
     * Timestamp of last free fall.
     * @return time of last free fall
     */
    @IntRange(from = 0)
    public long lastFreeFallTimestamp() {
        // Holds the device's UINT32 value times 1000, so the largest possible value is
        // 4294967295000.
        return lastFreeFallTimestamp;
    }

    /**
     * Count of taps on a Ctrl Device.
     * @return Count of taps.
     */
    @IntRange(from = 0)
    public int tapCount() {
        return tapCount;
    }

    /**
     * Last tap timestamp.
     * @return time of last tap on a device
     */
    @IntRange(from = 0)
    public long lastTapTimestamp() {
        return lastTapTimestamp;
    }

    /**
     * Number of Device impacts.
     * @return 0 - n of device impacts
     */
    @IntRange(from = 0)
    public int impactCount() {
        return impactCount;
    }

    /**
     * Timestamp of last impact.
     * @return time of last impact
     */
    @IntRange(from = 0)
    public long lastImpactTimestamp() {
        return lastImpactTimestamp;
    }

    /**
     * Lists every field, including the nested distance through its own toString.
     */
    @Override
    public String toString() {
        return "CtrlEvents{" +
            "freeFalls=" + freeFalls +
            ", lastFreeFallDistance=" + lastFreeFallDistance +
            ", lastFreeFallTimestamp=" + lastFreeFallTimestamp +
            ", tapCount=" + tapCount +
            ", lastTapTimestamp=" + lastTapTimestamp +
            ", impactCount=" + impactCount +
            ", lastImpactTimestamp=" + lastImpactTimestamp +
            '}';
    }
}
