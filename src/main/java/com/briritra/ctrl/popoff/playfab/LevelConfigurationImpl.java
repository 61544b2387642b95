/*
 * Picks a random level seed for a difficulty from a list of raw level strings and parses the
 * chosen string into a LevelSeed. The lists come from the "levels" SharedPreferences file, or from
 * built-in defaults when nothing usable is stored. Preference reads each list at most once per
 * instance and caches it. save writes new comma-joined lists under the same keys that the readers
 * use.
 */
package com.briritra.ctrl.popoff.playfab;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.briritra.ctrl.popoff.BubbleColor;
import com.briritra.ctrl.popoff.Difficulty;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

class LevelConfigurationImpl extends LevelConfiguration {

    private final Random random = new Random();
    private final Preference preference;

    LevelConfigurationImpl(@NonNull Context context) {
        this.preference = new Preference(context);
    }

    @Override
    @NonNull
    public LevelSeed next(@NonNull Difficulty difficulty) {

        final List<String> list;

        switch (difficulty) {
            case EASY:
                list = preference.easy();
                break;
            case MEDIUM:
                list = preference.medium();
                break;
            case HARD:
                list = preference.hard();
                break;
            default:
                // Any Difficulty value other than the three handled cases ends up here and throws.
                throw new IllegalStateException();
        }

        // nextInt throws IllegalArgumentException when the list is empty. That happens, for
        // example, if the stored value is just "," and so splits into no entries.
        final int index = random.nextInt(list.size());
        final String raw = list.get(index);
        return createSeed(raw);
    }

    @NonNull
    private LevelSeed createSeed(@NonNull String raw) {

        // raw format: `{color flags}-{seed}`, each '1' flag enables the BubbleColor at that position
        final String[] split = raw.split("-");
        // split[1] throws ArrayIndexOutOfBoundsException when the raw string has no '-'. Any parts
        // after a second '-' are ignored.
        final String rawColors = split[0];
        final String rawSeed = split[1];

        final BubbleColor[] all = BubbleColor.values();
        final List<BubbleColor> list = new ArrayList<>();
        // Flags past the number of BubbleColor values are ignored, and any character other than
        // '1' leaves that color out. For example, "10100000-42" selects the colors at positions 0
        // and 2, with seed 42.
        for (int i = 0, length = Math.min(rawColors.length(), all.length); i < length; i++) {
            if (rawColors.charAt(i) == '1') {
                list.add(all[i]);
            }
        }

        final BubbleColor[] bubbleColors = list.toArray(new BubbleColor[list.size()]);

        // Throws NumberFormatException if the part after '-' is not a valid long.
        final long seed = Long.parseLong(rawSeed);

        return new LevelSeed(raw, seed, bubbleColors);
    }


    /**
     * Lazily loads and caches the three level lists. save writes to preferences but does not reset
     * the cached fields. A Preference that has already read a list keeps returning it, and only a
     * new instance sees the saved values.
     */
    static class Preference {

        private static final String NAME = "levels";

        private final SharedPreferences preferences;

        Preference(@NonNull Context context) {
            this.preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        }

        private List<String> easy;
        private List<String> medium;
        private List<String> hard;

        @NonNull
        List<String> easy() {
            if (easy == null) {
                easy = obtain("e", "11111111-12345,11111111-123456");
            }
            return easy;
        }

        @NonNull
        List<String> medium() {
            if (medium == null) {
                medium = obtain("m", "11111111-98765,11111111-987654");
            }
            return medium;
        }

        @NonNull
        List<String> hard() {
            if (hard == null) {
                hard = obtain("h", "11111111-1234");
            }
            return hard;
        }

        void save(@NonNull List<String> easy, @NonNull List<String> medium, @NonNull List<String> hard) {
            save("e", easy);
            save("m", medium);
            save("h", hard);
        }

        @NonNull
        private List<String> obtain(@NonNull String key, @NonNull String defValue) {

            final String rawLevels;
            {
                final String inner = preferences.getString(key, defValue);
                // A stored empty string is treated like a missing key, so the default list is used
                // instead.
                rawLevels = TextUtils.isEmpty(inner) ? defValue : inner;
            }

            final List<String> levels;
            {
                // levels are stored as a comma separated string
                final String[] split = rawLevels.split(",");
                levels = new ArrayList<>(split.length);

                for (String raw : split) {
                    // Entries are trimmed and blanks are dropped. For example, " a, ,b " yields
                    // [a, b].
                    raw = raw.trim();
                    if (TextUtils.isEmpty(raw)) continue;
                    levels.add(raw);
                }
            }

            return levels;
        }

        private void save(@NonNull String key, @NonNull List<String> list) {

            // An empty list leaves the stored value unchanged, so the previous levels or the
            // defaults stay in effect.
            if (list.size() > 0) {

                final StringBuilder builder = new StringBuilder();
                for (String seed : list) {
                    if (builder.length() > 0) builder.append(',');
                    builder.append(seed);
                }

                // apply writes asynchronously, so the new value is visible to readers right away
                // but may reach disk later.
                preferences.edit()
                        .putString(key, builder.toString())
                        .apply();
            }
        }
    }
}
