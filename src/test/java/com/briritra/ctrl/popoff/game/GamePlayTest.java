/*
 * Plays whole games through MainActivity, with the servers rule answering requests, level lists
 * written to shared preferences, and SpinnerHost's spinner connected in setup. Tests follow the
 * screens from the difficulty picker into GameFragment and on to the win, over, pause and
 * confirm-quit screens. They read results from State, text views, libGDX's frame counter and, by
 * reflection, the level's core body. Game time runs on other threads, so until polls a condition
 * while idling the main looper, up to a wall-clock limit.
 */
package com.briritra.ctrl.popoff.game;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.physics.box2d.Body;
import com.briritra.ctrl.host.device.Spinner;
import com.briritra.ctrl.host.device.SpinnerHost;
import com.briritra.ctrl.host.server.StandInServer;
import com.briritra.ctrl.popoff.AndroidGameConfiguration;
import com.briritra.ctrl.popoff.AppRun;
import com.briritra.ctrl.popoff.Difficulty;
import com.briritra.ctrl.popoff.MainActivity;
import com.briritra.ctrl.popoff.R;
import com.briritra.ctrl.popoff.leaderboard.LeaderBoardFragment;
import com.briritra.ctrl.popoff.start.PickDifficultyFragment;
import com.briritra.ctrl.popoff.start.StartFragment;
import com.briritra.ctrl.popoff.state.State;
import com.briritra.ctrl.popoff.state.StateFactory;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Playing levels through MainActivity with the spinner connected and the GPU stand-in drawing.
 * Level lists as the stats sync stores them: easy has one colour (the first landing wins), medium
 * three, hard eight. Bubbles travel fast (speed tuning 100) so landings come soon after they grow.
 */
@RunWith(RobolectricTestRunner.class)
public class GamePlayTest {

    @Rule
    public final StandInServer servers = new StandInServer();

    private Spinner spinner;
    private AppRun app;
    private State state;

    @Before
    public void connectSpinner() {
        final Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the lists are stored before the activity starts and
        // reads them.
        context.getSharedPreferences("levels", Context.MODE_PRIVATE).edit()
                .putString("e", "1000000000-1").putString("m", "1110000000-1").putString("h", "1111111100-2").commit();
        // The tuning must be set before AppRun starts the app and the game builds its levels.
        AndroidGameConfiguration.gameConfigurationPref().bubbleSpeedMin(100);
        // These steps follow DeviceScreenTest's connect, so every test begins on the start screen
        // with start enabled.
        spinner = SpinnerHost.install();
        state = StateFactory.create(context).name("Player");
        app = new AppRun().idle(2000);
        // the splash screen leaves once the account answers, in real time
        assertTrue(until(() -> app.view(R.id.view_start_device) != null, 10));
        app.click(R.id.view_start_device).idle(500);
        ((RecyclerView) app.view(R.id.recycler_view)).getChildAt(0).performClick();
        app.click(R.id.device_button).idle(500);
    }

    @Test
    public void pickerStartsGameThatRunsFramesAndSpinTurnsCore() {
        // The picker is opened and left by home once, then opened again to pick medium.
        app.click(R.id.view_start_start_button);
        assertTrue(app.screen() instanceof PickDifficultyFragment);
        app.click(R.id.app_bar_home);
        assertTrue(app.screen() instanceof StartFragment);

        app.click(R.id.view_start_start_button).click(R.id.pick_difficulty_medium);
        assertTrue(app.screen() instanceof GameFragment);
        assertEquals(Difficulty.MEDIUM, state.difficulty());
        assertTrue(state.inGame());
        // The frame id rising by more than 5 shows the render loop is running.
        final long frame = Gdx.graphics.getFrameId();
        assertTrue(until(() -> Gdx.graphics.getFrameId() > frame + 5, 5));

        spinner.spin(1_200_000); // clockwise, 1200 deg/s
        // The test expects opposite signs: clockwise gives -10 and counter-clockwise gives 10. The
        // float is compared exactly, so until waits for that exact value.
        assertTrue(until(() -> core().getAngularVelocity() == -10f, 5));
        spinner.spin(-1_200_000);
        assertTrue(until(() -> core().getAngularVelocity() == 10f, 5));
    }

    @Test
    public void poppingRaisesTheScoreShown() {
        app.click(R.id.view_start_start_button).click(R.id.pick_difficulty_medium);
        final TextView shown = app.view(R.id.view_user_status_bar_user_score);
        assertEquals("0", shown.getText().toString());

        // Waits up to 20 s for any points; the short idle after it lets the status bar catch up
        // before it is compared with state.score().
        assertTrue(until(() -> state.score() > 0, 20));
        app.idle(100);
        assertTrue(app.screen() instanceof GameFragment);
        assertEquals(String.valueOf(state.score()), shown.getText().toString());
    }

    @Test
    public void winShowsRoundFiguresAndNewHighScoreThenNextOrQuit() {
        servers.stop(); // offline: the figures as the app keeps them, no PlayFab statistics sync
        // The earlier total shows how the win screen adds the round to it, giving 1000 + total.
        state.totalScore(1000);
        app.click(R.id.view_start_start_button).click(R.id.pick_difficulty_easy);
        assertTrue(until(() -> app.screen() instanceof GameWinFragment, 20));
        app.idle(500);

        // one colour: the first landing pops all 31 bubbles, 10 each; easy adds a tenth
        assertEquals("310", text(R.id.game_win_round_score));
        // The easy bonus of 31 is a tenth of the 310 round score.
        assertEquals("31", text(R.id.game_win_difficulty_bonus));
        final int timeBonus = Integer.parseInt(text(R.id.game_win_time_bonus));
        assertTrue(timeBonus > 0 && timeBonus <= 500);
        // 310 + 31 = 341, plus a time bonus that depends on play time, so only its range is
        // checked.
        final int total = 341 + timeBonus;
        assertEquals(String.valueOf(total), text(R.id.game_win_score));
        assertEquals(View.VISIBLE, app.view(R.id.game_win_new_high_score).getVisibility());
        assertEquals(String.valueOf(1000 + total), text(R.id.game_win_total));

        leaderBoardsThenPlayAgain(R.id.game_win_leader_boards);
        assertTrue(until(() -> app.screen() instanceof GameWinFragment, 20));
        app.idle(500);
        // After playing again, the total holds both games: 1000, then the first game's score, then
        // the second's.
        final int next = Integer.parseInt(text(R.id.game_win_score));
        assertEquals(1000 + total + next, state.totalScore());
        // Cancel on the win screen quits to the start screen.
        app.click(R.id.dialog_button_cancel);
        assertTrue(app.screen() instanceof StartFragment);
    }

    @Test
    public void crowdedLevelIsLostThenTryAgainOrQuit() {
        // bubbles every 0.2-0.3 s: they pile up faster than they pop
        AndroidGameConfiguration.gameConfigurationPref().bubbleIntervalMin(0.2f).bubbleIntervalRange(0.1f);
        servers.stop(); // offline, as above
        state.totalScore(1000);
        app.click(R.id.view_start_start_button).click(R.id.pick_difficulty_hard);
        assertTrue(until(() -> app.screen() instanceof GameOverFragment, 30));
        app.idle(500);

        assertEquals(String.valueOf(state.score()), text(R.id.game_over_score));
        // A loss shows the round score but leaves the total at 1000, which the end of the test
        // confirms after a second loss.
        assertEquals("1000", text(R.id.game_over_total_score));

        leaderBoardsThenPlayAgain(R.id.game_over_leader_boards);
        assertTrue(until(() -> app.screen() instanceof GameOverFragment, 30));
        app.click(R.id.dialog_button_cancel);
        assertTrue(app.screen() instanceof StartFragment);
        assertEquals(1000, state.totalScore());
    }

    @Test
    public void pauseResumesOrQuitsAndLeavingTheAppPauses() {
        app.click(R.id.view_start_start_button).click(R.id.pick_difficulty_medium);
        app.click(R.id.game_pause);
        assertTrue(app.screen() instanceof PauseFragment);
        app.click(R.id.dialog_button_ok);
        assertTrue(app.screen() instanceof GameFragment);
        final long frame = Gdx.graphics.getFrameId();
        assertTrue(until(() -> Gdx.graphics.getFrameId() > frame + 5, 5));

        // Back during a game asks to quit, and cancel returns to the game.
        app.activity.onBackPressed();
        assertTrue(app.idle(500).screen() instanceof ConfirmQuitFragment);
        app.click(R.id.dialog_button_cancel);
        assertTrue(app.screen() instanceof GameFragment);

        // Stopping and restarting the activity brings back the pause screen. Cancel there opens
        // the quit confirmation, and OK there ends the game.
        app.controller.pause().stop();
        app.controller.start().resume();
        assertTrue(app.idle(500).screen() instanceof PauseFragment);
        app.click(R.id.dialog_button_cancel);
        assertTrue(app.screen() instanceof ConfirmQuitFragment);
        app.click(R.id.dialog_button_ok);
        assertTrue(app.screen() instanceof StartFragment);
        assertTrue(!state.inGame());
        // The quit report is sent in the background, so until waits for it. Its levelSeed matches
        // the medium list stored in setup.
        assertTrue(until(() -> !servers.gameStats.reports.isEmpty(), 5));
        final JsonObject report = servers.gameStats.reports.get(0);
        assertEquals("didQuit", report.get("result").getAsString());
        assertEquals("1110000000-1", report.get("levelSeed").getAsString());
    }

    @Test
    public void gameLostWithItsActivityEndsOnStartScreen() {
        app.click(R.id.view_start_start_button).click(R.id.pick_difficulty_medium);
        // saved before stopping, as on Android before 9: the game screen is what comes back
        final Bundle saved = new Bundle();
        app.controller.pause().saveInstanceState(saved).stop().destroy();

        // An activity rebuilt from that saved state lands on the start screen, with no game in
        // progress and no libGDX instance.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        app.idle(500);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof StartFragment);
        assertTrue(!state.inGame());
        assertNull(activity.provideLibgdx());
    }

    /** From an end screen: its leader boards, back to it, then a new game starting at score 0. */
    private void leaderBoardsThenPlayAgain(int leaderBoards) {
        // Back from the leader boards returns to the end screen, and OK on either end screen plays
        // again; the idle lets the screen return before OK is pressed.
        app.click(leaderBoards);
        assertTrue(app.screen() instanceof LeaderBoardFragment);
        app.activity.onBackPressed();
        app.idle(500).click(R.id.dialog_button_ok);
        assertTrue(app.screen() instanceof GameFragment);
        assertEquals(0, state.score());
    }

    /**
     * Checks the condition, and while it is false and the deadline has not passed, idles the main
     * looper 100 ms. It checks once more at the end, so a condition met on the last pass still
     * returns true.
     */
    private boolean until(BooleanSupplier done, int seconds) {
        final long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            app.idle(100);
        }
        return done.getAsBoolean();
    }

    /**
     * Reads the private fields levelScreen and core by reflection, so it depends on those names
     * and needs a running game, since provideLibgdx must not be null.
     */
    private Body core() {
        final Object level = ReflectionHelpers.getField(app.activity.provideLibgdx().applicationListener(), "levelScreen");
        return ReflectionHelpers.getField(level, "core");
    }

    private String text(int id) {
        return ((TextView) app.view(id)).getText().toString();
    }
}
