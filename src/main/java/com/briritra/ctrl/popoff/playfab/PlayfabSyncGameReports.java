/*
 * Sends each finished game's report to two destinations and keeps reports that fail in shared
 * preferences for a later retry. One destination is a JSON POST to a stats endpoint and the other
 * is a PlayFab player event. run first tries the report it was built with. Only if that fully
 * succeeds does it walk the stored pending list in order, stopping at the first failure. Each
 * report carries one sync flag per destination, set after every attempt and before the report is
 * stored. A destination whose flag is already true is skipped on later attempts.
 */
package com.briritra.ctrl.popoff.playfab;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.briritra.ctrl.popoff.Score;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.playfab.PlayFabClientAPI;
import com.playfab.PlayFabClientModels;
import com.playfab.PlayFabErrors;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ru.noties.debug.Debug;

public class PlayfabSyncGameReports extends PlayfabOperation {

    /**
     * Gson body for the stats POST: field names become the JSON keys, and event_type and game are
     * serialized with their fixed values, so renaming any field changes what the endpoint
     * receives.
     */
    private static class BadGamesReport {

        private String event_type = "player_completed_game";
        private String game = "Pop Off";

        private int baseScore;
        private String difficulty;
        private int difficultyBonus;
        private int duration;
        private String levelSeed;
        private String result;
        private int timeBonus;
        private int totalScore;

        /**
         * Each setter returns this so convertToBadGames can fill the report in one chained
         * expression.
         */
        public BadGamesReport baseScore(int baseScore) {
            this.baseScore = baseScore;
            return this;
        }

        public BadGamesReport difficulty(String difficulty) {
            this.difficulty = difficulty;
            return this;
        }

        public BadGamesReport difficultyBonus(int difficultyBonus) {
            this.difficultyBonus = difficultyBonus;
            return this;
        }

        public BadGamesReport duration(int duration) {
            this.duration = duration;
            return this;
        }

        public BadGamesReport levelSeed(String levelSeed) {
            this.levelSeed = levelSeed;
            return this;
        }

        public BadGamesReport result(String result) {
            this.result = result;
            return this;
        }

        public BadGamesReport timeBonus(int timeBonus) {
            this.timeBonus = timeBonus;
            return this;
        }

        public BadGamesReport totalScore(int totalScore) {
            this.totalScore = totalScore;
            return this;
        }
    }

    /**
     * Writes straight into the map it was given, and build hands back that same instance rather
     * than a copy.
     */
    private static class MapBuilder<K, V> {

        @NonNull
        static <K, V, M extends Map<K, V>> MapBuilder<K, V> create(@NonNull M map) {
            return new MapBuilder<>(map);
        }

        private final Map<K, V> map;

        MapBuilder(@NonNull Map<K, V> map) {
            this.map = map;
        }

        MapBuilder<K, V> put(@NonNull K key, V value) {
            map.put(key, value);
            return this;
        }

        @NonNull
        Map<K, V> build() {
            return map;
        }
    }

    /**
     * Holds the whole pending list as one JSON array string under KEY in a private preferences
     * file.
     */
    private static class Store {

        private static final String NAME = "grc.xor";
        private static final String KEY = "key";

        private final SharedPreferences preferences;

        Store(@NonNull Context context) {
            this.preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        }

        @Nullable
        List<GameReport> pendingReports() {

            // Returns null both when nothing is stored and when parsing throws, so a corrupt value
            // is treated as no reports and the next saveReport overwrites it.
            final String json = preferences.getString(KEY, null);
            List<GameReport> list;

            if (TextUtils.isEmpty(json)) {
                list = null;
            } else {

                try {
                    // The anonymous TypeToken subclass keeps the generic element type, so Gson
                    // builds GameReport objects instead of generic maps.
                    final Type type = new TypeToken<List<GameReport>>() {
                    }.getType();
                    list = GSON.fromJson(json, type);
                } catch (Throwable t) {
                    list = null;
                }
            }

            return list;
        }

        /**
         * Read, append, rewrite: the new report goes to the end of whatever is currently stored.
         */
        void saveReport(@NonNull GameReport report) {

            final List<GameReport> reports = pendingReports();

            final List<GameReport> updated;

            if (reports != null && reports.size() != 0) {
                updated = new ArrayList<>(reports);
                updated.add(report);
            } else {
                // The immutable singleton is fine here because saveReports only serializes it.
                updated = Collections.singletonList(report);
            }

            saveReports(updated);
        }

        void saveReports(@Nullable List<GameReport> reports) {

            final String json;

            // A null or empty list stores null, which SharedPreferences treats like removing KEY,
            // so pendingReports then returns null.
            if (reports != null && reports.size() != 0) {
                json = GSON.toJson(reports);
            } else {
                json = null;
            }

            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a later pendingReports in the same process already sees the change.
            preferences.edit()
                    .putString(KEY, json)
                    .apply();
        }
    }

    private static final Gson GSON = new Gson();

    private static final String BAD_GAMES_ENDPOINT = "https://stats-host.example/game/events";

    /**
     * When null, run only retries the stored pending reports.
     */
    @Nullable
    private final GameReport gameReport;

    public PlayfabSyncGameReports(@Nullable GameReport gameReport) {
        this.gameReport = gameReport;
    }

    @Override
    void run(@NonNull Context context, @NonNull PlayfabState state) {

        final GameReport gameReport = this.gameReport;

        Debug.i(gameReport);

        final Store store = new Store(context);

        // Starts true so that with no new report the pending list is still processed.
        boolean sync = true;

        // we must sync this game report first!
        if (gameReport != null) {
            sync = syncGameReport(gameReport);
            // On failure the report is appended to the pending list with its updated flags, and
            // the pending list is not retried in this run.
            if (!sync) {
                store.saveReport(gameReport);
            }
        }


        if (sync) {

            // now we need to see what reports we have

            final List<GameReport> reports = store.pendingReports();

            if (reports != null && reports.size() > 0) {

                // Copied into an ArrayList so iterator.remove is supported whatever list type Gson
                // returned.
                final List<GameReport> remaining = new ArrayList<>(reports);

                final Iterator<GameReport> iterator = remaining.iterator();

                while (iterator.hasNext()) {

                    final GameReport report = iterator.next();

                    // Stops at the first failure, keeping that report and everything after it in
                    // the original order. Example: pending [A, B, C], A succeeds and B fails, so
                    // [B, C] is saved, with B carrying whichever flag it did earn.
                    if (!syncGameReport(report)) {
                        break;
                    }

                    // synced reports are dropped from the pending list
                    iterator.remove();
                }

                // Both branches end with no key when the list is empty, since saveReports treats
                // null and empty alike.
                if (remaining.size() == 0) {
                    store.saveReports(null);
                } else {
                    store.saveReports(remaining);
                }
            }
        }
    }

    /**
     * Both destinations are attempted every time, because both calls run before the && is
     * evaluated. The result is true only when both succeed.
     */
    private boolean syncGameReport(@NonNull GameReport gameReport) {

        Debug.i(gameReport);

        final boolean badGames = syncBadGames(gameReport);
        final boolean playFab = syncPlayFab(gameReport);

        gameReport.setBadGamesSync(badGames);
        gameReport.setPlayFabSync(playFab);

        return badGames && playFab;
    }

    private boolean syncBadGames(@NonNull GameReport gameReport) {

        // Stays true when this destination is already synced or when no body could be built, so
        // either case counts as synced.
        boolean result = true;

        if (!gameReport.badGamesSync()) {

            final byte[] data = convertToBadGames(gameReport);

            if (data != null) {

                // From here only a 2xx response turns the result back to true, and an IOException
                // leaves it false.
                result = false;

                HttpURLConnection connection = null;

                try {

                    final URL url = new URL(BAD_GAMES_ENDPOINT);

                    connection = (HttpURLConnection) url.openConnection();
                    connection.setReadTimeout(30_000);
                    connection.setConnectTimeout(30_000);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestMethod("POST");
                    // Fixed-length streaming needs the exact byte count of data before the body is
                    // written.
                    connection.setFixedLengthStreamingMode(data.length);

                    // getOutputStream already opens the connection, so the later connect call does
                    // nothing further.
                    connection.getOutputStream().write(data);

                    connection.connect();

                    int responseCode = connection.getResponseCode();

                    // Example: 200 or 204 gives true; 301, 404 or 500 gives false.
                    result = responseCode >= 200 && responseCode <= 299;

                } catch (IOException e) {
                    Debug.e(e);
                } finally {
                    if (connection != null) {
                        try {
                            connection.disconnect();
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * WritePlayerEvent is a blocking call that returns its result directly, so this method blocks
     * its thread until PlayFab answers.
     */
    private boolean syncPlayFab(@NonNull GameReport gameReport) {

        boolean result = true;

        if (!gameReport.playFabSync()) {

            final Score score = gameReport.score();

            final PlayFabClientModels.WriteClientPlayerEventRequest request = new PlayFabClientModels.WriteClientPlayerEventRequest();

            request.EventName = "player_completed_game";

            // Same values as the stats POST, but baseScore, duration and totalScore are sent as
            // strings while difficultyBonus and timeBonus keep their own types.
            request.Body = MapBuilder.create(new HashMap<String, Object>())
                    .put("baseScore", String.valueOf(score.score()))
                    .put("difficultyBonus", score.difficultyBonus())
                    .put("duration", String.valueOf(score.gameDuration()))
                    .put("timeBonus", score.timeBonus())
                    .put("totalScore", String.valueOf(score.totalScore()))
                    .put("difficulty", gameReport.difficulty().raw())
                    .put("levelSeed", gameReport.rawSeed())
                    .put("result", gameReport.gameResult().raw()).build();

            final PlayFabErrors.PlayFabResult<PlayFabClientModels.WriteEventResponse> response = PlayFabClientAPI.WritePlayerEvent(request);

            final PlayFabErrors.PlayFabError error = response.Error;

            if (error != null) {
                Debug.e("httpCode: %s, httpStatus: %s, pfErrorCode: %s, errorMessage: %s, errorDetails: %s", error.httpCode, error.httpStatus, error.pfErrorCode, error.errorMessage, error.errorDetails);
            }

            // Success means only that the PlayFab result carries no Error.
            result = error == null;
        }

        return result;
    }

    @Nullable
    private static byte[] convertToBadGames(@NonNull GameReport gameReport) {

        final Score score = gameReport.score();

        final BadGamesReport report = new BadGamesReport()
                .baseScore(score.score())
                .difficulty(gameReport.difficulty().raw())
                .difficultyBonus(score.difficultyBonus())
                .duration(score.gameDuration())
                .levelSeed(gameReport.rawSeed())
                .result(gameReport.gameResult().raw())
                .timeBonus(score.timeBonus())
                .totalScore(score.totalScore());

        byte[] bytes;

        try {
            bytes = GSON.toJson(report).getBytes(StandardCharsets.UTF_8);
        } catch (Throwable t) {
            Debug.e(t);
            bytes = null;
        }

        return bytes;
    }
}
