/*
 * Persists ten named values in a private SharedPreferences file: difficulty, score, total score,
 * leaderboard position, name, an in-game flag, three best scores and a URL string. Each value has
 * a getter that returns a default when the key is absent and a chained setter that writes through
 * apply. A Builder must be given a MaquetaSerializer before build, because difficulty is stored as
 * the Integer that serializer produces and is read back through it. Registered MaquetaListeners
 * are notified when any of the ten keys changes, through a single SharedPreferences change
 * listener attached on the first register and detached once the listener list empties. The list is
 * also the lock; notification walks it backwards, and an unregisterAll made inside a callback is
 * deferred until the walk ends.
 */
package com.briritra.ctrl.popoff.state;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.briritra.ctrl.popoff.Difficulty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.noties.maqueta.MaquetaListener;
import ru.noties.maqueta.MaquetaSerializer;

@SuppressWarnings("unused")
public class State {

    /**
     * The builder keeps the context and file name until build opens the preferences.
     */
    public static Builder builder(@NonNull Context context, @NonNull String name) {
        return new Builder(context, name);
    }

    public static class Builder {
        private final Context context;
        private final String name;
        /**
         * Required; if it is left null, build throws.
         */
        private MaquetaSerializer<Difficulty, Integer> difficultySerializer;

        Builder(@NonNull Context context, @NonNull String name) {
            this.context = context;
            this.name = name;
        }

        /**
         * Fails at build time, instead of with a NullPointerException on the first difficulty read
         * or write.
         */
        private void validate() {
            if (difficultySerializer == null) {
                throw new IllegalStateException("Argument `difficultySerializer` of type `ru.noties.maqueta.MaquetaSerializer<com.briritra.ctrl.popoff.Difficulty, java.lang.Integer>` is required to build `com.briritra.ctrl.popoff.state.State`");
            }
        }

        public State build() {
            validate();
            // The constructor copies the serializer reference, so calling difficultySerializer on
            // this builder after build does not affect the State already built.
            return new State(this);
        }

        public Builder difficultySerializer(@NonNull MaquetaSerializer<Difficulty, Integer> difficultySerializer) {
            this.difficultySerializer = difficultySerializer;
            return this;
        }
    }

    private State(@NonNull Builder builder) {
        // Every State built with the same name reads and writes the same preferences file, so
        // separate objects share the stored values.
        this.preferences = builder.context.getSharedPreferences(builder.name, Context.MODE_PRIVATE);
        this.difficultySerializer = builder.difficultySerializer;
    }

    /**
     * Assigned only in the constructor; it converts Difficulty to and from the Integer that is
     * stored.
     */
    private MaquetaSerializer<Difficulty, Integer> difficultySerializer;
    private final SharedPreferences preferences;

    public Difficulty difficulty() {
        // When the key is absent the serializer receives 0, so the default Difficulty is whatever
        // the serializer maps 0 to.
        return difficultySerializer.deserialize(preferences.getInt(KEY_DIFFICULTY, 0));
    }

    public State difficulty(Difficulty value) {
        // The value, possibly null, goes through the serializer, and putInt unboxes the Integer it
        // returns, so the serializer must never return null.
        preferences.edit()
                .putInt(KEY_DIFFICULTY, difficultySerializer.serialize(value))
                .apply();
        return this;
    }

    public int score() {
        // Score, total score, leaderboard position and the three best scores all read 0 until they
        // are set.
        return preferences.getInt(KEY_SCORE, 0);
    }

    public State score(int value) {
        preferences.edit()
                .putInt(KEY_SCORE, value)
                .apply();
        return this;
    }

    public int totalScore() {
        return preferences.getInt(KEY_TOTAL_SCORE, 0);
    }

    public State totalScore(int value) {
        preferences.edit()
                .putInt(KEY_TOTAL_SCORE, value)
                .apply();
        return this;
    }

    public int leaderBoardPosition() {
        return preferences.getInt(KEY_LEADER_BOARD_POSITION, 0);
    }

    public State leaderBoardPosition(int value) {
        preferences.edit()
                .putInt(KEY_LEADER_BOARD_POSITION, value)
                .apply();
        return this;
    }

    public String name() {
        // Reads an empty string when no name has been stored.
        return preferences.getString(KEY_NAME, "");
    }

    public State name(String value) {
        preferences.edit()
                .putString(KEY_NAME, value)
                .apply();
        return this;
    }

    public boolean inGame() {
        // Reads false until it is set.
        return preferences.getBoolean(KEY_IN_GAME, false);
    }

    public State inGame(boolean value) {
        preferences.edit()
                .putBoolean(KEY_IN_GAME, value)
                .apply();
        return this;
    }

    public int bestScoreEasy() {
        return preferences.getInt(KEY_BEST_SCORE_EASY, 0);
    }

    public State bestScoreEasy(int value) {
        preferences.edit()
                .putInt(KEY_BEST_SCORE_EASY, value)
                .apply();
        return this;
    }

    public int bestScoreMedium() {
        return preferences.getInt(KEY_BEST_SCORE_MEDIUM, 0);
    }

    public State bestScoreMedium(int value) {
        preferences.edit()
                .putInt(KEY_BEST_SCORE_MEDIUM, value)
                .apply();
        return this;
    }

    public int bestScoreHard() {
        return preferences.getInt(KEY_BEST_SCORE_HARD, 0);
    }

    public State bestScoreHard(int value) {
        preferences.edit()
                .putInt(KEY_BEST_SCORE_HARD, value)
                .apply();
        return this;
    }

    public String dontHaveDeviceURL() {
        // The literal default is returned until a value is stored, and again after clear.
        return preferences.getString(KEY_DONT_HAVE_DEVICE_URL, "https://vendor.example");
    }

    public State dontHaveDeviceURL(String value) {
        preferences.edit()
                .putString(KEY_DONT_HAVE_DEVICE_URL, value)
                .apply();
        return this;
    }

    public void clear() {
        // Removes all ten keys in one edit, so every getter returns its default afterwards; other
        // keys in the same file are kept.
        preferences.edit()
                .remove(KEY_DIFFICULTY)
                .remove(KEY_SCORE)
                .remove(KEY_TOTAL_SCORE)
                .remove(KEY_LEADER_BOARD_POSITION)
                .remove(KEY_NAME)
                .remove(KEY_IN_GAME)
                .remove(KEY_BEST_SCORE_EASY)
                .remove(KEY_BEST_SCORE_MEDIUM)
                .remove(KEY_BEST_SCORE_HARD)
                .remove(KEY_DONT_HAVE_DEVICE_URL)
                .apply();
    }

    /**
     * These strings are the names actually stored in the file; renaming one makes values already
     * saved under the old name read as the default.
     */
    private static final String KEY_DIFFICULTY = "difficulty";

    private static final String KEY_SCORE = "score";
    private static final String KEY_TOTAL_SCORE = "totalScore";
    private static final String KEY_LEADER_BOARD_POSITION = "leaderBoardPosition";
    private static final String KEY_NAME = "name";
    private static final String KEY_IN_GAME = "inGame";
    private static final String KEY_BEST_SCORE_EASY = "bestScoreEasy";
    private static final String KEY_BEST_SCORE_MEDIUM = "bestScoreMedium";
    private static final String KEY_BEST_SCORE_HARD = "bestScoreHard";
    private static final String KEY_DONT_HAVE_DEVICE_URL = "dontHaveDeviceURL";

    /**
     * {@link List} of registered {@link MaquetaListener}s, also used as the lock object.
     */
    private final List<MaquetaListener<State>> observeWithListenerListeners = new ArrayList<>(2);

    /**
     * Non-null exactly while attached to preferences: created in observeWithEnsureRegistered and
     * reset in observeWithUnregister.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener observeWithSharedPreferencesListener;
    /**
     * True only while observeWithListenerNotifyChange is calling listeners.
     */
    private boolean observeWithListenerIterating;
    /**
     * Set by unregisterAll during that loop and consumed at the end of the loop.
     */
    private boolean observeWithListenerRemoveAll;

    /**
     * Initial capacity matches the ten keys; a change to any other key in the same file produces
     * no notification.
     */
    private static final Set<String> OBSERVE_WITH_KEYS = Collections.unmodifiableSet(new HashSet<String>(10) {
        {
            this.add(KEY_DIFFICULTY);
            this.add(KEY_SCORE);
            this.add(KEY_TOTAL_SCORE);
            this.add(KEY_LEADER_BOARD_POSITION);
            this.add(KEY_NAME);
            this.add(KEY_IN_GAME);
            this.add(KEY_BEST_SCORE_EASY);
            this.add(KEY_BEST_SCORE_MEDIUM);
            this.add(KEY_BEST_SCORE_HARD);
            this.add(KEY_DONT_HAVE_DEVICE_URL);
        }
    });

    private void observeWithListenerNotifyChange() {
        synchronized (observeWithListenerListeners) {
            // mark iteration so that unregisterAll defers clearing the list
            observeWithListenerIterating = true;
            // we must always iterate back, so even if new entries are added the newly added will
            // not get any notifications about this change
            for (int i = observeWithListenerListeners.size() - 1; i > -1; i--) {
                observeWithListenerListeners.get(i).apply(this);
            }
            // Runs the clear deferred by unregisterAll; the list is now empty, so the check that
            // follows detaches from preferences.
            if (observeWithListenerRemoveAll) {
                observeWithListenerListeners.clear();
                observeWithListenerRemoveAll = false;
                observeWithListenerCheckIfShouldUnregister();
            }
            observeWithListenerIterating = false;
        }
    }


    private void observeWithEnsureRegistered() {
        // This guard keeps at most one preferences listener attached, however many
        // MaquetaListeners there are.
        if (observeWithSharedPreferencesListener == null) {
            observeWithSharedPreferencesListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    // The callback fires for every key written in this file, so only the keys in
                    // OBSERVE_WITH_KEYS pass on to listeners.
                    if (OBSERVE_WITH_KEYS.contains(key)) {
                        observeWithListenerNotifyChange();
                    }
                }
            };
            // Registration happens only on the first MaquetaListener add, so nothing is observed
            // while no one listens.
            preferences.registerOnSharedPreferenceChangeListener(observeWithSharedPreferencesListener);
        }
    }


    private void observeWithUnregister() {
        if (observeWithSharedPreferencesListener != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(observeWithSharedPreferencesListener);
            observeWithSharedPreferencesListener = null;
        }
    }


    /**
     * Adding the same listener twice stores it twice, and it is then called twice per change.
     */
    public void register(@NonNull MaquetaListener<State> listener) {
        synchronized (observeWithListenerListeners) {
            observeWithEnsureRegistered();
            observeWithListenerListeners.add(listener);
        }
    }

    public void unregister(@NonNull MaquetaListener<State> listener) {
        synchronized (observeWithListenerListeners) {
            // Drops only the first equal entry; an absent listener changes nothing, but the empty
            // check still runs.
            observeWithListenerListeners.remove(listener);
            observeWithListenerCheckIfShouldUnregister();
        }
    }

    public void unregisterAll() {
        synchronized (observeWithListenerListeners) {
            // While a notification is running, this only records the request, so a listener
            // registered later in the same round is also cleared when the loop ends.
            if (observeWithListenerIterating) {
                // to prevent concurrent modification
                observeWithListenerRemoveAll = true;
            } else {
                observeWithListenerListeners.clear();
                observeWithListenerCheckIfShouldUnregister();
            }
        }
    }

    private void observeWithListenerCheckIfShouldUnregister() {
        // synchronized is reentrant, so callers that already hold the lock can call this.
        synchronized (observeWithListenerListeners) {
            if (observeWithListenerListeners.size() == 0) {
                observeWithUnregister();
            }
        }
    }
}
