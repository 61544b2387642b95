/*
 * Follows a new player from name entry, through a reported win, to the leader board, with the
 * Servers rule answering requests. Servers.otherPlayer seeds a rival with 500 points before the
 * app starts. Servers.sync delivers a GameReport; the test then checks what each server received,
 * the figures stored in State and the rows drawn. row flattens a row into "rank name score
 * current" so rows compare as strings.
 */
package com.briritra.ctrl.popoff.leaderboard;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.briritra.ctrl.popoff.AppRun;
import com.briritra.ctrl.popoff.Difficulty;
import com.briritra.ctrl.popoff.R;
import com.briritra.ctrl.popoff.Score;
import com.briritra.ctrl.popoff.game.GameResult;
import com.briritra.ctrl.popoff.playfab.GameReport;
import com.briritra.ctrl.popoff.playfab.Servers;
import com.briritra.ctrl.popoff.start.StartFragment;
import com.briritra.ctrl.popoff.state.State;
import com.briritra.ctrl.popoff.state.StateFactory;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LeaderBoardTest {

    @Rule
    public final Servers servers = new Servers();

    @Test
    public void wonGameIsReportedToBothServersAndShownOnLeaderBoard() {
        // A rival with a null name is expected to show as Anonymous.
        Servers.otherPlayer(null, 500);
        // AppRun is not idled here; Servers.until idles it until the start screen is shown.
        final AppRun app = new AppRun();
        Servers.until(app, () -> app.screen() instanceof StartFragment);
        final EditText input = app.view(R.id.identity_input);
        input.setText("Player");
        app.click(R.id.identity_input_submit);

        // the pinned row comes from local state while the table does not hold the player
        app.click(R.id.view_start_leader_boards);
        // Before any game, the pinned row shows rank 0 and score 0.
        assertEquals("0 Player 0 current", row(app.view(R.id.adapter_leader_board_current_user)));
        app.click(R.id.app_bar_home);

        // The total of 300 in the score is the figure both servers and State end up with.
        Servers.sync(app, new GameReport("11111111-12345", GameResult.WIN, new Score(300, 270, 30, 0, 42), Difficulty.EASY));

        final JsonObject report = servers.gameStats.reports.get(0);
        assertEquals("didWin 300 easy", report.get("result").getAsString() + " "
                + report.get("totalScore").getAsInt() + " " + report.get("difficulty").getAsString());
        // The entry at index 1, after the seeded rival, is this player.
        assertEquals("Player", servers.playFab.players.get(1).displayName);
        final State state = StateFactory.create(app.activity);
        assertEquals(300, state.totalScore());
        assertEquals(300, state.bestScoreEasy());
        // Position 2 follows from 300 ranking below the rival's 500.
        assertEquals(2, state.leaderBoardPosition());

        app.click(R.id.view_start_leader_boards);
        final RecyclerView list = app.view(R.id.recycler_view);
        // The table fills from a request, so the test waits until both rows are drawn.
        Servers.until(app, () -> list.getChildCount() == 2);
        assertEquals("1 Anonymous 500 ", row(list.getChildAt(0)));
        assertEquals("2 Player 300 current", row(list.getChildAt(1)));
        assertEquals("2 Player 300 current", row(app.view(R.id.adapter_leader_board_current_user)));

        app.activity.onBackPressed();
        app.idle(500);
        assertEquals(StartFragment.class, app.screen().getClass());
    }

    /**
     * The last word is empty when the current-player marker is not visible.
     */
    private static String row(View row) {
        return text(row, R.id.adapter_leader_board_entry_rank) + " " + text(row, R.id.adapter_leader_board_entry_name) + " "
                + text(row, R.id.adapter_leader_board_entry_score) + " "
                + (row.findViewById(R.id.adapter_leader_board_entry_current).getVisibility() == View.VISIBLE ? "current" : "");
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
