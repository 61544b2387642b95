package com.briritra.ctrl.popoff.playfab;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.briritra.ctrl.host.server.PlayFabStandIn;
import com.briritra.ctrl.popoff.AppRun;
import com.briritra.ctrl.popoff.Difficulty;
import com.briritra.ctrl.popoff.GameConfiguration;
import com.briritra.ctrl.popoff.R;
import com.briritra.ctrl.popoff.Score;
import com.briritra.ctrl.popoff.game.GameResult;
import com.briritra.ctrl.popoff.start.StartFragment;
import com.briritra.ctrl.popoff.state.StateFactory;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlayfabSyncTest {

    @Rule
    public final Servers servers = new Servers();

    private AppRun started() {
        final AppRun app = new AppRun();
        Servers.until(app, () -> app.screen() instanceof StartFragment);
        return app;
    }

    @Test
    public void firstRunCreatesAccountAndSyncsTitleDataIntoState() {
        // The title data mixes a number padded with spaces, a value that is no number, and an
        // integer, to show how each is parsed.
        servers.playFab.titleData.put("dontHaveDeviceURL", "https://shop.example/spinner");
        servers.playFab.titleData.put("bubbleSpeed_min", " 5.5 ");
        servers.playFab.titleData.put("bubbleSpeed_range", "fast");
        servers.playFab.titleData.put("score_timeBonus_decrementAmmount", "7");
        final AppRun app = started();

        // The first start creates exactly one account, whose custom id and PlayFab id are then
        // read back from the pfs.bin state.
        assertEquals(1, servers.playFab.players.size());
        final PlayFabStandIn.Player player = servers.playFab.players.get(0);
        final PlayfabState state = PlayfabState.create(app.activity, "pfs.bin");
        assertEquals(player.customId, state.keyId());
        assertEquals(player.playFabId, state.fabId());

        final GameConfiguration configuration = GameConfiguration.instance();
        assertEquals(5.5f, configuration.bubbleSpeedMin(), 0f);
        // a value that is no number leaves that setting alone
        assertEquals(4f, configuration.bubbleSpeedRange(), 0f);
        assertEquals(7f, configuration.timeBonusDecrementAmount(), 0f);
        assertEquals("https://shop.example/spinner", StateFactory.create(app.activity).dontHaveDeviceURL());
    }

    @Test
    public void failedLoginKeepsNoIdAndStillEndsSplash() {
        // With the servers stopped the login fails, yet started still returns, so the splash ends
        // without an account.
        servers.stop();
        final AppRun app = started();
        assertEquals("", PlayfabState.create(app.activity, "pfs.bin").keyId());
        assertTrue(servers.playFab.players.isEmpty());
    }

    @Test
    public void nameTakenByAnotherPlayerIsClearedLocally() {
        // The other account is created first, so the app's own account is players.get(1) below.
        Servers.otherPlayer("Player", 100);
        final AppRun app = started();
        final EditText input = app.view(R.id.identity_input);
        input.setText("Player");
        app.click(R.id.identity_input_submit);

        // The name is cleared asynchronously, so the test waits on the looper; the app's account
        // keeps no display name on the server.
        Servers.until(app, () -> StateFactory.create(app.activity).name().isEmpty());
        assertNull(servers.playFab.players.get(1).displayName);
    }

    @Test
    public void reportsMadeWhileServersAreDownAreSentInOrderOnNextSync() throws Exception {
        final AppRun app = started();
        // Seed 3 is reported twice, a win and then a quit, which gives it a win ratio of 1/2.
        servers.stop();
        Servers.sync(app, report("11111111-1", GameResult.WIN));
        Servers.sync(app, report("11111111-2", GameResult.LOSE));
        Servers.sync(app, report("11111111-3", GameResult.WIN));
        Servers.sync(app, report("11111111-3", GameResult.QUIT));
        // Reports that could not be sent are kept under key in the grc.xor preferences until a
        // sync succeeds.
        final SharedPreferences pending = app.activity.getSharedPreferences("grc.xor", Context.MODE_PRIVATE);
        assertTrue(pending.contains("key"));
        assertTrue(servers.gameStats.reports.isEmpty());

        servers.start();
        // A sync with no new report sends the whole queue in the order it was made, both as
        // game-statistics reports and as PlayFab events, and then removes the key.
        Servers.sync(app, null);

        final List<String> sent = Arrays.asList("11111111-1 didWin", "11111111-2 didLose", "11111111-3 didWin", "11111111-3 didQuit");
        assertEquals(sent, seedsAndResults(servers.gameStats.reports));
        assertEquals(sent, seedsAndResults(servers.playFab.players.get(0).events));
        assertFalse(pending.contains("key"));

        // seeds by win ratio (1/1, 1/2, 0/1), split in thirds
        final LevelConfiguration levels = LevelConfiguration.create(app.activity);
        // The best ratio goes to EASY and the worst to HARD, one seed per third.
        assertEquals("11111111-1", levels.next(Difficulty.EASY).raw());
        assertEquals("11111111-3", levels.next(Difficulty.MEDIUM).raw());
        assertEquals("11111111-2", levels.next(Difficulty.HARD).raw());
    }

    private static GameReport report(String seed, GameResult result) {
        // Every report carries the same score and MEDIUM difficulty, so only the seed and the
        // result differ.
        return new GameReport(seed, result, new Score(150, 120, 30, 0, 40), Difficulty.MEDIUM);
    }

    /**
     * Reduces each report to its levelSeed and result, such as 11111111-2 didLose.
     */
    private static List<String> seedsAndResults(List<JsonObject> reports) {
        final List<String> list = new ArrayList<>();
        for (JsonObject report : reports) {
            list.add(report.get("levelSeed").getAsString() + " " + report.get("result").getAsString());
        }
        return list;
    }
}
