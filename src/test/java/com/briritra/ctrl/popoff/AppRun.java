package com.briritra.ctrl.popoff;

import android.os.Looper;
import android.support.v4.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the app started as its launcher starts it, with its main looper run by hand.
 */
public class AppRun {

    public final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    public final MainActivity activity = controller.get();

    /**
     * Runs the main looper for the given time, letting background threads post to it meanwhile.
     */
    public AppRun idle(long millis) {
        for (long done = 0; done < millis; done += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return this;
    }

    /**
     * The fragment on screen.
     */
    public Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    public <V extends android.view.View> V view(int id) {
        return activity.findViewById(id);
    }

    public AppRun click(int id) {
        view(id).performClick();
        return idle(500);
    }
}
