/*
 * Host part, not app code: the Robolectric run behind Launcher. Seconds to run come from the
 * system property popoff.seconds (default 5). The app's servers are the stand-ins of
 * com.briritra.ctrl.host.server, with this run's PlayFab title data.
 */
package com.briritra.ctrl.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import android.view.View;
import android.widget.TextView;

import com.briritra.ctrl.host.device.Spinner;
import com.briritra.ctrl.host.device.SpinnerHost;
import com.briritra.ctrl.host.server.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchRun {

    /**
     * Title data of the run: the game's own tuning defaults and the "don't have a device" link.
     */
    private static final String[] TITLE_DATA = {
            "dontHaveDeviceURL", "https://vendor.example",
            "bubbleSpeed_min", "3", "bubbleSpeed_range", "4", "bubbleInterval_min", "1", "bubbleInterval_range", "2",
            "score_bubbleValue_base", "10", "score_bubbleValue_detachedMultiplier", "2",
            "score_timeBonus_maximum", "500", "score_timeBonus_decrementAmmount", "10",
            "score_timeBonus_decrementIntervalSec", "10", "score_difficultyMultiplier_easy", "0.1",
            "score_difficultyMultiplier_medium", "0.2", "score_difficultyMultiplier_hard", "0.3"};

    @Rule
    public final StandInServer servers = new StandInServer();

    private Activity activity;
    private String shown;
    private int index;

    @Test
    public void launch() throws Exception {
        for (int i = 0; i < TITLE_DATA.length; i += 2) {
            servers.playFab.titleData.put(TITLE_DATA[i], TITLE_DATA[i + 1]);
        }
        final Context context = RuntimeEnvironment.getApplication();
        final Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        final Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        System.out.println("app: " + context.getClass().getName() + ", launcher activity: " + type.getName());

        final Spinner spinner = SpinnerHost.install();
        servers.maker.colors.put(spinner.serial, "Black/Blue");
        activity = Robolectric.buildActivity(type, intent).setup().get();

        run(Long.getLong("popoff.seconds", 5L) * 1000);

        // Then a person's steps, one a line on standard input, each followed by a second of app time.
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            try {
                step(line.trim().split(" ", 3), spinner);
            } catch (RuntimeException e) {
                System.out.println("step failed: " + e);
            }
            run(1000);
        }
        System.out.println("stand-ins: " + servers.playFab.players.size() + " PlayFab account(s), "
                + servers.gameStats.reports.size() + " game report(s)");
    }

    /**
     * Runs the main looper for the given app time, printing and capturing each new screen. App time
     * keeps pace with real time, which the level's render thread runs on.
     */
    private void run(long millis) throws Exception {
        for (long step = 0; step < millis / 100; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            final String screen = Screens.current(activity);
            if (screen != null && !screen.equals(shown)) {
                // let the screen's enter animation end before it is captured
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
                shown = screen;
                final File file = Screens.capture(activity, String.format("%02d-%s", ++index, screen));
                System.out.println("screen: " + screen + " -> " + file);
            }
        }
    }

    /**
     * tap ID [N] (the N-th view with that id), type ID TEXT, spin MILLI_DEG_PER_S, back, wait MS, shot.
     */
    private void step(String[] words, Spinner spinner) throws Exception {
        switch (words[0]) {
            case "tap": {
                // a tap lands on the view or the nearest clickable view around it, as a finger's does
                View view = Screens.find(activity, words[1], words.length > 2 ? Integer.parseInt(words[2]) : 0);
                while (!view.isClickable() && view.getParent() instanceof View) {
                    view = (View) view.getParent();
                }
                view.performClick();
                break;
            }
            case "type":
                ((TextView) Screens.find(activity, words[1], 0)).setText(words[2]);
                break;
            case "spin":
                spinner.spin(Integer.parseInt(words[1]));
                break;
            case "back":
                activity.onBackPressed();
                break;
            case "wait":
                run(Long.parseLong(words[1]));
                break;
            case "shot":
                System.out.println("shot: " + Screens.capture(activity, String.format("%02d-%s", ++index, shown)));
                break;
            default:
                System.out.println("steps: tap ID [N], type ID TEXT, spin MILLI_DEG_PER_S, back, wait MS, shot, quit");
        }
    }
}
