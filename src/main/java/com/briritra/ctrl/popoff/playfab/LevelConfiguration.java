/*
 * Abstract entry point for picking a level seed by difficulty. Each call to create builds a new
 * LevelConfigurationImpl, with its own random source and its own cached level lists.
 */
package com.briritra.ctrl.popoff.playfab;

import android.content.Context;
import android.support.annotation.NonNull;

import com.briritra.ctrl.popoff.Difficulty;

public abstract class LevelConfiguration {

    @NonNull
    public static LevelConfiguration create(@NonNull Context context) {
        return new LevelConfigurationImpl(context);
    }

    @NonNull
    public abstract LevelSeed next(@NonNull Difficulty difficulty);

}
