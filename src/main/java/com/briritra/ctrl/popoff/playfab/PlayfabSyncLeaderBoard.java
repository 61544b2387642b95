/*
 * Replaces the locally stored leaderboard with PlayFab's top 100 entries for the "totalScore"
 * statistic. run makes a blocking leaderboard request and passes the result to process. That
 * call's callback converts the entries and, if any exist, rewrites the leaderboard table through
 * the app database's DAO.
 */
package com.briritra.ctrl.popoff.playfab;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.briritra.ctrl.popoff.App;
import com.briritra.ctrl.popoff.leaderboard.LeaderBoardDao;
import com.briritra.ctrl.popoff.leaderboard.LeaderBoardEntry;
import com.playfab.PlayFabClientAPI;
import com.playfab.PlayFabClientModels;
import com.playfab.PlayFabErrors;

import java.util.ArrayList;
import java.util.List;

import ru.noties.debug.Debug;

public class PlayfabSyncLeaderBoard extends PlayfabOperation {

    @Override
    void run(@NonNull Context context, @NonNull PlayfabState state) {

        final PlayFabClientModels.GetLeaderboardRequest request = new PlayFabClientModels.GetLeaderboardRequest();
        request.StatisticName = "totalScore";
        // Asks for the first 100 places, starting at position 0.
        request.MaxResultsCount = 100;
        request.StartPosition = 0;

        final PlayFabErrors.PlayFabResult<PlayFabClientModels.GetLeaderboardResult> result = PlayFabClientAPI.GetLeaderboard(request);

        process(result, r -> {

            final List<PlayFabClientModels.PlayerLeaderboardEntry> entries = r.Leaderboard;

            final List<LeaderBoardEntry> boardEntries = createEntries(entries);

            Debug.i(boardEntries);

            // A missing or empty leaderboard leaves the stored table as it was instead of clearing
            // it.
            if (boardEntries != null) {
                final LeaderBoardDao dao = ((App) context.getApplicationContext()).database().create();
                // Deleting before inserting means no rows from an earlier sync are left mixed with
                // the new ones.
                dao.deleteAll();
                dao.insertAll(boardEntries);
            }
        });
    }

    @Nullable
    private static List<LeaderBoardEntry> createEntries(@Nullable List<PlayFabClientModels.PlayerLeaderboardEntry> entries) {

        final List<LeaderBoardEntry> list;

        if (entries != null && entries.size() != 0) {

            list = new ArrayList<>(entries.size());

            for (PlayFabClientModels.PlayerLeaderboardEntry entry : entries) {

                final LeaderBoardEntry boardEntry = new LeaderBoardEntry();
                boardEntry.setPlayerDisplayName(entry.DisplayName);
                boardEntry.setPlayerId(entry.PlayFabId);
                // Position is zero-based, so Position 0 is stored as rank "1"; both rank and score
                // are stored as strings.
                boardEntry.setRank(String.valueOf(entry.Position + 1));
                boardEntry.setScore(String.valueOf(entry.StatValue));

                list.add(boardEntry);
            }

        } else {
            list = null;
        }

        return list;
    }
}
