package com.briritra.ctrl.popoff.playfab;

import com.briritra.ctrl.host.server.StandInServer;
import com.briritra.ctrl.popoff.AppRun;
import com.playfab.PlayFabClientAPI;
import com.playfab.PlayFabClientModels;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Test helper: the stand-in servers of one test. Playfab keeps its client in a static field, which
 * would still hold an earlier test's application, so each test starts without one.
 */
public class Servers extends StandInServer {

    @Override
    protected void before() throws Throwable {
        final Field impl = Playfab.class.getDeclaredField("IMPL");
        impl.setAccessible(true);
        impl.set(null, null);
        super.before();
    }

    /**
     * Runs the main looper until the condition holds, for at most 10 seconds of real time.
     */
    public static void until(AppRun app, BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            app.idle(50);
        }
    }

    /**
     * Reports a finished game (or none) and syncs, as MainActivity does after each game.
     */
    public static void sync(AppRun app, GameReport report) {
        final boolean[] done = {false};
        Playfab.sync(app.activity, report, () -> done[0] = true);
        until(app, () -> done[0]);
    }

    /**
     * Another player, before the app starts: logs in with a new account through the PlayFab SDK,
     * takes a display name if one is given, and wins one game.
     */
    public static void otherPlayer(String displayName, int wonScore) {
        // Loads PlayfabImpl, which sets the SDK's title id.
        Playfab.instance(RuntimeEnvironment.getApplication());
        final PlayFabClientModels.LoginWithCustomIDRequest login = new PlayFabClientModels.LoginWithCustomIDRequest();
        login.CustomId = "other";
        login.CreateAccount = true;
        assertNull(PlayFabClientAPI.LoginWithCustomID(login).Error);
        if (displayName != null) {
            final PlayFabClientModels.UpdateUserTitleDisplayNameRequest name = new PlayFabClientModels.UpdateUserTitleDisplayNameRequest();
            name.DisplayName = displayName;
            assertNull(PlayFabClientAPI.UpdateUserTitleDisplayName(name).Error);
        }
        final PlayFabClientModels.WriteClientPlayerEventRequest event = new PlayFabClientModels.WriteClientPlayerEventRequest();
        event.EventName = "player_completed_game";
        event.Body = new HashMap<>();
        event.Body.put("result", "didWin");
        event.Body.put("difficulty", "hard");
        event.Body.put("totalScore", wonScore);
        assertNull(PlayFabClientAPI.WritePlayerEvent(event).Error);
    }
}
