/*
 * Checks the app's first screens: a SplashFragment gives way to StartFragment after two seconds of
 * main-looper time, showing the name input but no start button. It also checks the name rules
 * applied before the start view replaces the input.
 */
package com.briritra.ctrl.popoff.start;

import android.widget.EditText;

import com.briritra.ctrl.popoff.AppRun;
import com.briritra.ctrl.popoff.R;
import com.briritra.ctrl.popoff.splash.SplashFragment;
import com.briritra.ctrl.popoff.state.StateFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    @Test
    public void startsToSplashThenNameInput() {
        final AppRun app = new AppRun();
        assertTrue(app.screen() instanceof SplashFragment);

        app.idle(2000);
        assertTrue(app.screen() instanceof StartFragment);
        assertNotNull(app.view(R.id.identity_input));
        assertNull(app.view(R.id.view_start_start_button));
    }

    @Test
    public void nameInputChecksNameThenShowsStartView() {
        final AppRun app = new AppRun().idle(2000);
        final EditText input = app.view(R.id.identity_input);

        // An empty name sets the empty-username error on the input.
        app.click(R.id.identity_input_submit);
        assertEquals(app.activity.getString(R.string.identity_screen_empty_username), String.valueOf(input.getError()));

        // Names must be 3 to 25 characters long, so both ab (2) and the 26-letter alphabet get the
        // same message.
        final String lengthMessage = app.activity.getString(R.string.identity_screen_name_length, 3, 25);
        input.setText("ab");
        app.click(R.id.identity_input_submit);
        assertEquals(lengthMessage, String.valueOf(input.getError()));

        // Clearing the error first shows that the long name sets it again, rather than the short
        // name's error being left behind.
        input.setError(null);
        input.setText("abcdefghijklmnopqrstuvwxyz");
        app.click(R.id.identity_input_submit);
        assertEquals(lengthMessage, String.valueOf(input.getError()));

        // A valid name is saved to app state, and the start view replaces the input with its start
        // button still disabled.
        input.setText("Player");
        app.click(R.id.identity_input_submit);
        assertEquals("Player", StateFactory.create(app.activity).name());
        assertNull(app.view(R.id.identity_input));
        assertFalse(app.view(R.id.view_start_start_button).isEnabled());
        assertNotNull(app.view(R.id.view_start_device));
        assertNotNull(app.view(R.id.view_start_leader_boards));
    }
}
