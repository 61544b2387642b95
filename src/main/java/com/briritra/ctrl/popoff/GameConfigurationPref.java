/*
 * Reads and writes twelve float tuning values in a named private SharedPreferences file, one key
 * per value. Each getter returns the stored value, or a built-in default when the key is absent.
 * Each setter writes through apply and returns this so that calls can be chained. clear removes
 * exactly these keys, after which the getters fall back to their defaults again.
 */
package com.briritra.ctrl.popoff;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

public class GameConfigurationPref {
    /**
     * Obtained once per instance; the platform keeps one in-memory store per file name in a
     * process, so several instances over the same name see each other's writes.
     */
    private final SharedPreferences preferences;

    private GameConfigurationPref(@NonNull Context context,
                                  @NonNull String name) {
        // MODE_PRIVATE keeps the file accessible only to this app.
        this.preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Static factory over the private constructor; each call makes a new wrapper, but the same
     * name still maps to the same underlying preference file.
     */
    public static GameConfigurationPref create(@NonNull Context context,
                                               @NonNull String name) {
        return new GameConfigurationPref(context, name);
    }

    public float bubbleSpeedMin() {
        // getFloat returns the default of 3 when the key is absent and throws ClassCastException
        // if the key holds a value of another type.
        return preferences.getFloat("bubbleSpeedMin", 3);
    }

    public GameConfigurationPref bubbleSpeedMin(float bubbleSpeedMin) {
        // Each setter opens and applies its own edit, so a chain of setters produces several
        // separate writes rather than one batch. apply updates the in-memory values at once and
        // saves to disk in the background, so an immediate read sees the new value but a disk
        // write error is not reported.
        preferences.edit()
                   .putFloat("bubbleSpeedMin", bubbleSpeedMin)
                   .apply();
        return this;
    }

    /**
     * Every getter and its setter must spell the key identically, or values that are written will
     * never be read back.
     */
    public float bubbleSpeedRange() {
        return preferences.getFloat("bubbleSpeedRange", 4);
    }

    public GameConfigurationPref bubbleSpeedRange(float bubbleSpeedRange) {
        preferences.edit()
                   .putFloat("bubbleSpeedRange", bubbleSpeedRange)
                   .apply();
        return this;
    }

    public float bubbleIntervalMin() {
        return preferences.getFloat("bubbleIntervalMin", 1);
    }

    public GameConfigurationPref bubbleIntervalMin(float bubbleIntervalMin) {
        preferences.edit()
                   .putFloat("bubbleIntervalMin", bubbleIntervalMin)
                   .apply();
        return this;
    }

    public float bubbleIntervalRange() {
        return preferences.getFloat("bubbleIntervalRange", 2);
    }

    public GameConfigurationPref bubbleIntervalRange(float bubbleIntervalRange) {
        preferences.edit()
                   .putFloat("bubbleIntervalRange", bubbleIntervalRange)
                   .apply();
        return this;
    }

    public float bubbleValueBase() {
        return preferences.getFloat("bubbleValueBase", 10);
    }

    public GameConfigurationPref bubbleValueBase(float bubbleValueBase) {
        preferences.edit()
                   .putFloat("bubbleValueBase", bubbleValueBase)
                   .apply();
        return this;
    }

    public float bubbleValueDetachedMultiplier() {
        return preferences.getFloat("bubbleValueDetachedMultiplier", 2);
    }

    public GameConfigurationPref bubbleValueDetachedMultiplier(float bubbleValueDetachedMultiplier) {
        preferences.edit()
                   .putFloat("bubbleValueDetachedMultiplier", bubbleValueDetachedMultiplier)
                   .apply();
        return this;
    }

    public float timeBonusMax() {
        return preferences.getFloat("timeBonusMax", 500);
    }

    public GameConfigurationPref timeBonusMax(float timeBonusMax) {
        preferences.edit()
                   .putFloat("timeBonusMax", timeBonusMax)
                   .apply();
        return this;
    }

    public float timeBonusDecrementAmount() {
        return preferences.getFloat("timeBonusDecrementAmount", 10);
    }

    public GameConfigurationPref timeBonusDecrementAmount(float timeBonusDecrementAmount) {
        preferences.edit()
                   .putFloat("timeBonusDecrementAmount", timeBonusDecrementAmount)
                   .apply();
        return this;
    }

    public float timeBonusDecrementInterval() {
        return preferences.getFloat("timeBonusDecrementInterval", 10);
    }

    public GameConfigurationPref timeBonusDecrementInterval(float timeBonusDecrementInterval) {
        preferences.edit()
                   .putFloat("timeBonusDecrementInterval", timeBonusDecrementInterval)
                   .apply();
        return this;
    }

    public float scoreDifficultyMultiplierEasy() {
        // The default difficulty multipliers rise by 0.1 per level, from 0.1 for easy to 0.2 for
        // medium and 0.3 for hard; AndroidGameConfiguration.scoreDifficultyMultiplier selects
        // among them.
        return preferences.getFloat("scoreDifficultyMultiplierEasy", 0.1f);
    }

    public GameConfigurationPref scoreDifficultyMultiplierEasy(float scoreDifficultyMultiplierEasy) {
        preferences.edit()
                   .putFloat("scoreDifficultyMultiplierEasy", scoreDifficultyMultiplierEasy)
                   .apply();
        return this;
    }

    public float scoreDifficultyMultiplierMedium() {
        return preferences.getFloat("scoreDifficultyMultiplierMedium", 0.2f);
    }

    public GameConfigurationPref scoreDifficultyMultiplierMedium(float scoreDifficultyMultiplierMedium) {
        preferences.edit()
                   .putFloat("scoreDifficultyMultiplierMedium", scoreDifficultyMultiplierMedium)
                   .apply();
        return this;
    }

    public float scoreDifficultyMultiplierHard() {
        return preferences.getFloat("scoreDifficultyMultiplierHard", 0.3f);
    }

    public GameConfigurationPref scoreDifficultyMultiplierHard(float scoreDifficultyMultiplierHard) {
        preferences.edit()
                   .putFloat("scoreDifficultyMultiplierHard", scoreDifficultyMultiplierHard)
                   .apply();
        return this;
    }

    public void clear() {
        // Removes only the twelve tuning keys in a single edit, leaving any other entries in the
        // file, whereas AndroidGameConfiguration.reset clears the whole file.
        preferences.edit()
                   .remove("bubbleSpeedMin")
                   .remove("bubbleSpeedRange")
                   .remove("bubbleIntervalMin")
                   .remove("bubbleIntervalRange")

                   .remove("bubbleValueBase")
                   .remove("bubbleValueDetachedMultiplier")

                   .remove("timeBonusMax")
                   .remove("timeBonusDecrementAmount")
                   .remove("timeBonusDecrementInterval")

                   .remove("scoreDifficultyMultiplierEasy")
                   .remove("scoreDifficultyMultiplierMedium")
                   .remove("scoreDifficultyMultiplierHard")
                   .apply();
    }
}
