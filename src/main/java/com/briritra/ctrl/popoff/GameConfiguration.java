/*
 * Holds a single process-wide set of game tuning values behind abstract getters. init stores the
 * implementation, replacing any earlier one, and instance returns it.
 */
package com.briritra.ctrl.popoff;

import android.support.annotation.NonNull;

public abstract class GameConfiguration {
    private static GameConfiguration instance = null;

    @NonNull
    public static GameConfiguration instance() {
        // Calling this before init throws a bare RuntimeException, so init must run first, as
        // App.onCreate ensures through AndroidGameConfiguration.install.
        if (instance == null) {
            throw new RuntimeException();
        }
        return instance;
    }

    public static void init(@NonNull GameConfiguration configuration) {
        instance = configuration;
    }

    public abstract float bubbleSpeedMin();

    public abstract float bubbleSpeedRange();

    public abstract float bubbleIntervalMin();

    public abstract float bubbleIntervalRange();

    public abstract float bubbleValueBase();

    public abstract float bubbleValueDetachedMultiplier();

    public abstract float timeBonusMax();

    public abstract float timeBonusDecrementAmount();

    public abstract float timeBonusDecrementInterval();

    public abstract float scoreDifficultyMultiplier(@NonNull Difficulty difficulty);
}
