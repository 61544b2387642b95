/*
 * Carries one chosen level: its original raw string, its parsed numeric seed and the colors
 * enabled by its flags. The fields are final, but colors() returns the stored array itself, so a
 * caller that changes that array changes this seed's colors.
 */
package com.briritra.ctrl.popoff.playfab;

import android.support.annotation.NonNull;

import com.briritra.ctrl.popoff.BubbleColor;

import java.util.Arrays;

public class LevelSeed {

    private final String raw;

    private final long seed;

    private final BubbleColor[] colors;

    LevelSeed(@NonNull String raw, long seed, @NonNull BubbleColor[] colors) {
        this.raw = raw;
        this.seed = seed;
        this.colors = colors;
    }

    @NonNull
    public String raw() {
        return raw;
    }

    public long seed() {
        return seed;
    }

    @NonNull
    public BubbleColor[] colors() {
        return colors;
    }

    @Override
    public String toString() {
        return "LevelSeed{" +
                "raw='" + raw + '\'' +
                ", seed=" + seed +
                ", colors=" + Arrays.toString(colors) +
                '}';
    }
}
