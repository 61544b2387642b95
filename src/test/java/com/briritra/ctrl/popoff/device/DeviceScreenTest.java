/*
 * Tests the device screen by clicking through AppRun, with SpinnerHost installed before the
 * activity starts so that scans list a device named "CTRL". Each test begins on the start screen
 * with a named player. connect() is the shared path: open the device screen, pick the first row,
 * press the device button. After it, the start button is enabled and the device icon shows the
 * disconnect drawable. Other tests cover the disconnect confirmation, the Bluetooth enable
 * request, a phone without Bluetooth LE, and the device button's link before a scan lists
 * anything.
 */
package com.briritra.ctrl.popoff.device;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.briritra.ctrl.host.device.SpinnerHost;
import com.briritra.ctrl.popoff.AppRun;
import com.briritra.ctrl.popoff.R;
import com.briritra.ctrl.popoff.start.ConfirmDisconnectFragment;
import com.briritra.ctrl.popoff.start.StartFragment;
import com.briritra.ctrl.popoff.state.StateFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device screen and the start screen's device button, with the stand-in spinner in range.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceScreenTest {

    private AppRun app;

    @Before
    public void startWithSpinnerInRange() {
        // install must come before AppRun, whose field initializers build and set up the activity.
        SpinnerHost.install();
        StateFactory.create(RuntimeEnvironment.getApplication()).name("Player");
        app = new AppRun().idle(2000);
    }

    @Test
    public void scanListsTheSpinner() {
        // The extra 500 ms, on top of the click's own 500, gives the scan time to list the device.
        app.click(R.id.view_start_device).idle(500);

        assertTrue(app.screen() instanceof DeviceFragment);
        assertEquals("CTRL", text(R.id.adapter_device_item_name));
        assertEquals(app.activity.getString(R.string.device_connect), text(R.id.device_button));
    }

    @Test
    public void connectClosesDeviceScreenAndEnablesStart() {
        connect();

        assertTrue(app.screen() instanceof StartFragment);
        assertTrue(app.view(R.id.view_start_start_button).isEnabled());
        assertEquals(R.drawable.ic_disconnect_device, deviceIcon());
    }

    @Test
    public void disconnectAsksFirstAndDisablesStart() {
        connect();

        // Once a device is connected, the device button asks for confirmation instead of opening
        // the device screen.
        app.click(R.id.view_start_device);
        assertTrue(app.screen() instanceof ConfirmDisconnectFragment);
        // Cancel keeps the connection: start stays enabled and the icon is unchanged.
        app.click(R.id.dialog_button_cancel);
        assertTrue(app.view(R.id.view_start_start_button).isEnabled());
        assertEquals(R.drawable.ic_disconnect_device, deviceIcon());

        // Each chained click idles 500 ms, so the dialog is showing before OK is pressed.
        app.click(R.id.view_start_device).click(R.id.dialog_button_ok);
        assertTrue(app.screen() instanceof StartFragment);
        assertFalse(app.view(R.id.view_start_start_button).isEnabled());
        assertEquals(R.drawable.ic_add_device, deviceIcon());
    }

    @Test
    public void declinedBluetoothIsAskedAgain() {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With the adapter off, the device button asks the system to enable Bluetooth through an
        // activity result.
        shadowOf(adapter).setEnabled(false);
        final ShadowActivity activity = shadowOf(app.activity);

        app.click(R.id.view_start_device);
        final ShadowActivity.IntentForResult ask = activity.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());

        // A cancelled answer brings a new request at once, with no idling in between.
        activity.receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        final ShadowActivity.IntentForResult again = activity.getNextStartedActivityForResult();
        assertNotNull("Bluetooth asked again", again);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, again.intent.getAction());

        // The adapter must be on before the OK result arrives, so the app goes on to scan and
        // lists the device.
        shadowOf(adapter).setEnabled(true);
        activity.receiveResult(again.intent, Activity.RESULT_OK, null);
        app.idle(1000);
        assertEquals("CTRL", text(R.id.adapter_device_item_name));
    }

    @Test
    public void phoneWithoutBluetoothLeIsToldSo() {
        // Once the LE feature is turned off in the package manager, the device button shows a
        // toast instead of opening the screen.
        shadowOf(app.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        app.click(R.id.view_start_device);
        assertEquals(app.activity.getString(R.string.device_not_supported), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wakeRowOpensDontHaveDeviceUrlAndBackLeaves() {
        StateFactory.create(app.activity).dontHaveDeviceURL("https://shop.example/ctrl");
        // After only 100 ms, before the scan lists anything, the device button shows the "don't
        // have" text.
        app.view(R.id.view_start_device).performClick();
        app.idle(100);
        assertEquals(app.activity.getString(R.string.device_do_not_have_ctrl), text(R.id.device_button));

        app.view(R.id.device_button).performClick();
        // The URL stored in state becomes the data of an ACTION_VIEW intent.
        final Intent viewIntent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewIntent.getAction());
        assertEquals("https://shop.example/ctrl", viewIntent.getDataString());

        // Both the app bar home button and back return to the start screen.
        app.click(R.id.app_bar_home);
        assertTrue(app.screen() instanceof StartFragment);
        app.click(R.id.view_start_device);
        app.activity.onBackPressed();
        assertTrue(app.idle(500).screen() instanceof StartFragment);
    }

    /**
     * Leaves the app on the start screen with the device connected, which the connect, disconnect
     * and game tests rely on.
     */
    private void connect() {
        app.click(R.id.view_start_device).idle(500);
        final RecyclerView list = app.view(R.id.recycler_view);
        // Clicking the first row selects it, so the device button connects instead of showing its
        // other texts.
        list.getChildAt(0).performClick();
        app.click(R.id.device_button).idle(500);
    }

    private String text(int id) {
        return ((TextView) app.view(id)).getText().toString();
    }

    /**
     * The resource id that the start screen's device image was built from.
     */
    private int deviceIcon() {
        return shadowOf(((ImageView) app.view(R.id.view_start_device)).getDrawable()).getCreatedFromResId();
    }
}
