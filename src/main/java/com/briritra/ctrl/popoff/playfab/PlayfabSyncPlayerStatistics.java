/*
 * Fetches all of the player's PlayFab statistics and copies four of them into local State: the
 * best score for easy, medium and hard, and the total score. Any other statistic name is ignored.
 * A statistic missing from the response leaves its stored value as it was.
 */
package com.briritra.ctrl.popoff.playfab;

import android.content.Context;
import android.support.annotation.NonNull;

import com.briritra.ctrl.popoff.state.State;
import com.briritra.ctrl.popoff.state.StateFactory;
import com.playfab.PlayFabClientAPI;
import com.playfab.PlayFabClientModels;
import com.playfab.PlayFabErrors;

import java.util.ArrayList;

import ru.noties.debug.Debug;

public class PlayfabSyncPlayerStatistics extends PlayfabOperation {

    @Override
    void run(@NonNull Context context, @NonNull PlayfabState playfabState) {

        final PlayFabClientModels.GetPlayerStatisticsRequest request = new PlayFabClientModels.GetPlayerStatisticsRequest();

        final PlayFabErrors.PlayFabResult<PlayFabClientModels.GetPlayerStatisticsResult> result = PlayFabClientAPI.GetPlayerStatistics(request);

        process(result, r -> {

            final ArrayList<PlayFabClientModels.StatisticValue> statistics = r.Statistics;

            // A missing or empty list changes nothing and skips the log line.
            if (statistics != null && statistics.size() > 0) {

                // One State instance receives every update and is read back for the log below.
                final State state = StateFactory.create(context);

                for (PlayFabClientModels.StatisticValue value : statistics) {

                    final String name;

                    // Entries that are null or have no Value are given a null name and skipped, so
                    // value.Value is always non-null inside the switch.
                    if (value != null && value.Value != null) {
                        name = value.StatisticName;
                    } else {
                        name = null;
                    }

                    // A switch on a null String throws NullPointerException, so this check must
                    // come first.
                    if (name != null) {

                        // Names must match exactly, case included, and there is no default case.
                        switch (name) {
                            case "bestScore_easy": {
                                state.bestScoreEasy(value.Value);
                                break;
                            }
                            case "bestScore_medium": {
                                state.bestScoreMedium(value.Value);
                                break;
                            }
                            case "bestScore_hard": {
                                state.bestScoreHard(value.Value);
                                break;
                            }
                            case "totalScore": {
                                state.totalScore(value.Value);
                                break;
                            }
                        }
                    }
                }

                // Logs the values read back from state, so statistics absent from the response
                // show their earlier stored values.
                Debug.i("totalScore: %d, bestScore[easy: %d, medium: %d, hard: %d]",
                        state.totalScore(),
                        state.bestScoreEasy(),
                        state.bestScoreMedium(),
                        state.bestScoreHard());
            }
        });
    }
}
