/*
 * Downloads level seeds with their win ratios, sorts them from highest ratio to lowest, and splits
 * them into thirds. The thirds are saved as the easy, medium and hard seed lists through
 * LevelConfigurationImpl.Preference. An IOException is logged and nothing is saved. A response
 * with no levelseeds array also saves nothing.
 */
package com.briritra.ctrl.popoff.playfab;

import android.content.Context;
import android.support.annotation.NonNull;

import com.briritra.ctrl.android.sdk.utils.IOUtils;
import com.google.gson.Gson;

import ix.Ix;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.noties.debug.Debug;

public class PlayfabSyncLevelSeeds extends PlayfabOperation {

    /**
     * Compares o2 before o1, giving descending order, so seeds with the highest win ratio come
     * first and land in easy.
     */
    private static class WinRatioComparator implements Comparator<LevelSeedApi> {
        @Override
        public int compare(LevelSeedApi o1, LevelSeedApi o2) {
            return Float.compare(o2.winRatio(), o1.winRatio());
        }
    }

    /**
     * Gson target; the field name levelseeds must match the JSON key exactly.
     */
    private static class SeedsResponse {
        List<LevelSeedApi> levelseeds;
    }

    private static final String ENDPOINT = "https://stats-host.example/game/events/levelseed";

    @Override
    void run(@NonNull Context context, @NonNull PlayfabState state) {

        try {

            final URL url = new URL(ENDPOINT);

            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(30_000);
            connection.setConnectTimeout(30_000);
            connection.connect();

            final String json = IOUtils.readString(connection.getInputStream());

            final SeedsResponse response = new Gson().fromJson(json, SeedsResponse.class);

            final List<LevelSeedApi> list;
            if (response != null) {
                list = response.levelseeds;
            } else {
                list = null;
            }

            if (list != null) {

                // Sorts the parsed list in place, which the subList calls below rely on.
                Collections.sort(list, new WinRatioComparator());

                // Integer division sends any remainder to hard. Example: 10 seeds give third = 3,
                // so easy is indices 0–2, medium 3–5 and hard 6–9. With fewer than 3 seeds, easy
                // and medium are empty and everything goes to hard.
                final int third = list.size() / 3;

                final List<String> easy = Ix.from(list.subList(0, third))
                        .map(LevelSeedApi::levelSeed)
                        .toList();

                final List<String> medium = Ix.from(list.subList(third, third + third))
                        .map(LevelSeedApi::levelSeed)
                        .toList();

                final List<String> hard = Ix.from(list.subList(third + third, list.size()))
                        .map(LevelSeedApi::levelSeed).toList();

                // Runs even when all three lists are empty, which happens for an empty levelseeds
                // array.
                new LevelConfigurationImpl.Preference(context).save(easy, medium, hard);
            }

        } catch (IOException e) {
            Debug.e(e);
        }
    }
}
