/*
 * Supplies game tuning values from a private SharedPreferences file and registers itself as the
 * process-wide GameConfiguration through install. Each getter delegates to the preference wrapper
 * and reads the store on every call, so edits made through gameConfigurationPref take effect on
 * the next read. reset wipes the same file through any context, whether or not install has run.
 */
package com.briritra.ctrl.popoff;

import android.content.Context;
import android.support.annotation.NonNull;

public class AndroidGameConfiguration extends GameConfiguration {
    /**
     * Preference file name shared by the constructor and reset, so both work on the same store.
     */
    private static final String NAME = "pf.bin";

    private final GameConfigurationPref pref;

    public static void install(@NonNull Context context) {
        GameConfiguration.init(new AndroidGameConfiguration(context));
    }

    @NonNull
    public static GameConfigurationPref gameConfigurationPref() {
        // The cast assumes install ran; if some other GameConfiguration was passed to init this
        // throws ClassCastException, and if init never ran, instance throws.
        return ((AndroidGameConfiguration)instance()).pref;
    }

    /**
     * Clears every key in the file, not just the tuning keys, and applies asynchronously; readers
     * in the same process see the cleared values at once and fall back to their defaults.
     */
    public static void reset(@NonNull Context context) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
               .edit()
               .clear()
               .apply();
    }

    private AndroidGameConfiguration(@NonNull Context context) {
        this.pref = GameConfigurationPref.create(context, NAME);
    }

    @Override
    public float bubbleSpeedMin() {
        return pref.bubbleSpeedMin();
    }

    @Override
    public float bubbleSpeedRange() {
        return pref.bubbleSpeedRange();
    }

    @Override
    public float bubbleIntervalMin() {
        return pref.bubbleIntervalMin();
    }

    @Override
    public float bubbleIntervalRange() {
        return pref.bubbleIntervalRange();
    }

    @Override
    public float bubbleValueBase() {
        return pref.bubbleValueBase();
    }

    @Override
    public float bubbleValueDetachedMultiplier() {
        return pref.bubbleValueDetachedMultiplier();
    }

    @Override
    public float timeBonusMax() {
        return pref.timeBonusMax();
    }

    @Override
    public float timeBonusDecrementAmount() {
        return pref.timeBonusDecrementAmount();
    }

    @Override
    public float timeBonusDecrementInterval() {
        return pref.timeBonusDecrementInterval();
    }

    @Override
    public float scoreDifficultyMultiplier(@NonNull Difficulty difficulty) {
        final float result;
        switch (difficulty) {
            case EASY:
                result = pref.scoreDifficultyMultiplierEasy();
                break;
            case MEDIUM:
                result = pref.scoreDifficultyMultiplierMedium();
                break;
            case HARD:
                result = pref.scoreDifficultyMultiplierHard();
                break;
            default:
                // Not reached for the three current Difficulty values; a constant added to the
                // enum without a case here would throw.
                throw new RuntimeException();
        }
        return result;
    }

    @SuppressWarnings("unused")
    private static class GC {
        float bubbleSpeedMin;
        float bubbleSpeedRange;
        float bubbleIntervalMin;
        float bubbleIntervalRange;

        float bubbleValueBase;
        float bubbleValueDetachedMultiplier;

        float timeBonusMax;
        float timeBonusDecrementAmount;
        float timeBonusDecrementInterval;

        float scoreDifficultyMultiplierEasy;
        float scoreDifficultyMultiplierMedium;
        float scoreDifficultyMultiplierHard;
    }
}
