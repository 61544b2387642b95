/*
 * Three difficulty levels, each carrying the lowercase string form that raw returns.
 */
package com.briritra.ctrl.popoff;

import android.support.annotation.NonNull;

public enum Difficulty {
    EASY("easy"),
    MEDIUM("medium"),
    HARD("hard");

    private final String raw;

    Difficulty(@NonNull String raw) {
        this.raw = raw;
    }

    public String raw() {
        return raw;
    }
}
