/*
 * Asks PlayFab for one leaderboard entry around the current player on "totalScore" and stores that
 * entry's one-based position as the player's rank in local state. No entries or a null position
 * leaves the stored rank unchanged.
 */
package com.briritra.ctrl.popoff.playfab;

import android.content.Context;
import android.support.annotation.NonNull;

import com.briritra.ctrl.popoff.state.StateFactory;
import com.playfab.PlayFabClientAPI;
import com.playfab.PlayFabClientModels;
import com.playfab.PlayFabErrors;

import java.util.ArrayList;

import ru.noties.debug.Debug;

public class PlayfabSyncPlayerRank extends PlayfabOperation {

    @Override
    void run(@NonNull Context context, @NonNull PlayfabState state) {

        final PlayFabClientModels.GetLeaderboardAroundPlayerRequest request = new PlayFabClientModels.GetLeaderboardAroundPlayerRequest();
        request.MaxResultsCount = 1;
        request.StatisticName = "totalScore";

        final PlayFabErrors.PlayFabResult<PlayFabClientModels.GetLeaderboardAroundPlayerResult> result = PlayFabClientAPI.GetLeaderboardAroundPlayer(request);

        process(result, r -> {

            final ArrayList<PlayFabClientModels.PlayerLeaderboardEntry> entries = r.Leaderboard;

            if (entries != null && entries.size() > 0) {

                // With MaxResultsCount 1, the only entry returned is the one whose Position is
                // used.
                final PlayFabClientModels.PlayerLeaderboardEntry entry = entries.get(0);

                final Integer position = entry.Position;

                Debug.i("rank: %s", position);

                if (position != null) {
                    // Position is zero-based, so Position 4 is saved as rank 5.
                    final int rank = position + 1;
                    StateFactory.create(context).leaderBoardPosition(rank);
                }
            }
        });
    }
}
