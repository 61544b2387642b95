/*
 * Drives the app through AppRun and checks sounds through AudioSoundPool's record of what played.
 * One test follows the soundtrack and a button sound until the volume button turns audio off. It
 * then confirms that the off choice holds in a fresh AppRun and that a second click undoes it. The
 * other test checks that a pop still plays after a pause and resume. clear() empties the record
 * before each check that must see only later sounds.
 */
package com.briritra.ctrl.popoff.audio;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.briritra.ctrl.host.audio.AudioSoundPool;
import com.briritra.ctrl.popoff.AppRun;
import com.briritra.ctrl.popoff.R;
import com.briritra.ctrl.popoff.state.AudioPrefFactory;
import com.briritra.ctrl.popoff.state.StateFactory;
import com.briritra.ctrl.popoff.view.VolumeButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.stream.IntStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {

    @Test
    public void soundtrackAndButtonsPlayUntilVolumeButtonMutesForGood() {
        // The name is stored before AppRun is built, because AppRun sets up the activity as soon
        // as it is constructed.
        StateFactory.create(RuntimeEnvironment.getApplication()).name("Player");
        final AppRun app = new AppRun().idle(2000);
        // every soundtrack track loops from the moment all are loaded
        assertTrue(AudioSoundPool.played(R.raw.pad));
        assertEquals(1f, AudioSoundPool.volume(R.raw.pad), 0f); // in the start screen's mix

        app.click(R.id.view_start_leader_boards);
        assertTrue(AudioSoundPool.played(R.raw.button_hi));
        // Back leaves the leader boards, and the idle lets the fragment change finish before the
        // view tree is searched.
        app.activity.onBackPressed();
        app.idle(500);

        // The volume button is looked up by its type in the decor view tree, not by an id.
        final VolumeButton volume = find((ViewGroup) app.activity.getWindow().getDecorView());
        assertEquals(R.drawable.ic_volume_up_24dp, icon(volume));
        volume.performClick();
        app.idle(100);
        assertEquals(R.drawable.ic_volume_off_24dp, icon(volume));
        // The choice is kept in the audio preference, which is what the second AppRun reads back.
        assertFalse(AudioPrefFactory.create(app.activity).enabled());

        // After clearing, the record shows only sounds made since muting, so a missing button_hi
        // means muting took effect.
        AudioSoundPool.clear();
        app.click(R.id.view_start_leader_boards);
        assertFalse(AudioSoundPool.played(R.raw.button_hi));

        // the choice holds in a new start of the app
        final AppRun again = new AppRun().idle(2000);
        assertEquals(R.drawable.ic_volume_off_24dp, icon(find((ViewGroup) again.activity.getWindow().getDecorView())));
        // Clicking again turns audio back on, so button_hi is heard again although the record was
        // not cleared after muting.
        find((ViewGroup) again.activity.getWindow().getDecorView()).performClick();
        again.click(R.id.view_start_leader_boards);
        assertTrue(AudioSoundPool.played(R.raw.button_hi));
    }

    @Test
    public void popsPlayAfterPauseRightAfterTheLastOne() {
        final AppRun app = new AppRun().idle(2000);
        app.activity.onBubblesPopped(1);
        app.idle(50); // played; the next tick, that would find no pop, is due in 100 ms
        // The second pop comes straight after a pause and resume, and 500 ms of idling must be
        // enough for it to sound.
        app.controller.pause().resume();
        AudioSoundPool.clear();
        app.activity.onBubblesPopped(1);
        app.idle(500);
        // Any one of the five pop sounds counts, since the test does not fix which one is chosen.
        assertTrue(IntStream.of(R.raw.pop1, R.raw.pop2, R.raw.pop3, R.raw.pop4, R.raw.pop5).anyMatch(AudioSoundPool::played));
    }

    /**
     * Depth-first search that returns the first VolumeButton in child order, or null when the tree
     * holds none; nested groups are searched before later siblings.
     */
    private static VolumeButton find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            final View child = group.getChildAt(i);
            final VolumeButton found = child instanceof VolumeButton ? (VolumeButton) child
                    : child instanceof ViewGroup ? find((ViewGroup) child) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Reads, through Robolectric's shadow, the drawable resource the image was built from, so
     * icons compare by resource id.
     */
    private static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}
