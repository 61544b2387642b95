/*
 * Runs firmware updates end to end: the servers rule publishes releases, CtrlFirmwareService
 * checks them against the connected spinner, and a flash reboots the spinner into DFU mode, sends
 * the image and reconnects. Check and Flash record callbacks into heard, progress, controller and
 * offered. The tests compare those sequences and the bytes the spinner ends up holding with what
 * is expected.
 */
package com.briritra.ctrl.android.sdk;

import android.bluetooth.BluetoothGatt;
import android.support.annotation.NonNull;

import com.briritra.ctrl.android.sdk.firmware.CtrlFirmwareException;
import com.briritra.ctrl.android.sdk.firmware.CtrlFirmwareService;
import com.briritra.ctrl.android.sdk.firmware.CtrlFirmwareVersion;
import com.briritra.ctrl.android.sdk.firmware.CtrlFlashState;
import com.briritra.ctrl.host.device.Spinner;
import com.briritra.ctrl.host.server.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Firmware update against the maker's server stand-in and the stand-in spinner: check, flash
 * through DFU mode, and the device back in normal mode with the new version.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkFirmwareTest extends SdkRun {

    @Rule
    public final StandInServer servers = new StandInServer();

    /**
     * One entry per onFlashProgressChanged call, in percent.
     */
    private final List<Float> progress = new ArrayList<>();
    /**
     * Set by Check when an update is offered; calling flash on it starts the manual update.
     */
    private CtrlFirmwareService.FlashController controller;
    private CtrlFirmwareVersion offered;

    @Test
    public void checkOffersOnlyNewerFirmwareWhichFlashes() {
        // The spinner already reports firmware 1.0.0, so a 1.0.0 release must come back as no
        // update.
        servers.maker.release("1.0.0", "First", Spinner.image("1.0.0", 600));
        connect();
        CtrlFirmwareService.checkForFirmwareUpdate(context, connection, new Check());
        until(() -> heard.contains("no update"));

        // 50 packets of 20 bytes and one byte, which goes out padded to 4 bytes with 0xFF
        final byte[] file = Spinner.image("1.1.0", 1001);
        servers.maker.release("1.1.0", "Faster spins", file);
        CtrlFirmwareService.checkForFirmwareUpdate(context, connection, new Check());
        until(() -> offered != null);
        assertEquals("1.1.0 Faster spins", offered.versionName() + " " + offered.patchNotes());

        // Cleared so that only the flash sequence is compared.
        heard.clear();
        // Passing link sends the reconnection after flashing to the same listener, which replaces
        // the connection field.
        controller.flash(offered, new Flash(), link);
        until(() -> heard.contains("opened"));
        // Read through the new connection to show the device came back running 1.1.0.
        connection.currentFirmwareVersion(answer("firmware"));
        idle(100);

        assertEquals(Arrays.asList("PREPARING", "REBOOTING", "closed", "FLASHING", "completed", "REBOOTING", "started",
                "opened", "firmware 1.1.0"), heard);
        // 1001 bytes make 50 full 20-byte packets plus the short last one, giving 51 reports, and
        // the last must be exactly 100.
        assertEquals(51, progress.size());
        assertEquals(100f, progress.get(50), 0f);
        // Expected flash contents: the 1001 file bytes followed by three 0xFF bytes, 1004 bytes in
        // all.
        final byte[] padded = Arrays.copyOf(file, 1004);
        Arrays.fill(padded, 1001, 1004, (byte) 0xFF);
        assertArrayEquals(padded, spinner.flashed());
    }

    @Test
    public void automaticUpdateFlashesOnlyNewerFirmware() {
        servers.maker.release("1.0.0", "First", Spinner.image("1.0.0", 600));
        connect();
        heard.clear();
        // The automatic variant reports CHECKING before each check and flashes without offering
        // the update first.
        CtrlFirmwareService.checkForFirmwareWithAutomaticUpdate(context, connection, new Flash(), link);
        until(() -> heard.contains("no update"));

        // 15 packets of 20 bytes and 16 bytes, which are aligned already and go out as they are
        final byte[] file = Spinner.image("2.0.0", 316);
        servers.maker.release("2.0.0", "Second", file);
        CtrlFirmwareService.checkForFirmwareWithAutomaticUpdate(context, connection, new Flash(), link);
        until(() -> heard.contains("opened"));
        connection.currentFirmwareVersion(answer("firmware"));
        idle(100);

        assertEquals(Arrays.asList("CHECKING", "no update", "CHECKING", "PREPARING", "REBOOTING", "closed", "FLASHING",
                "completed", "REBOOTING", "started", "opened", "firmware 2.0.0"), heard);
        // 316 is a multiple of 4, so the flashed bytes must equal the file with no padding.
        assertArrayEquals(file, spinner.flashed());
    }

    @Test
    public void automaticCheckReportsAVersionThatCannotBeRead() {
        // Without device information the current version cannot be read, so the check must end at
        // CHECKING with BLUETOOTH_OPERATION_FAILED and no flash.
        spinner.withoutDeviceInformation();
        connect();
        heard.clear();
        CtrlFirmwareService.checkForFirmwareWithAutomaticUpdate(context, connection, new Flash(), link);
        idle(100);

        assertEquals(Arrays.asList("CHECKING", "flash error BLUETOOTH_OPERATION_FAILED"), heard);
    }

    @Test
    public void flashGoesOnThroughRebootsThatDropTheLinkFirstAndRefusedReconnections() {
        servers.maker.release("2.0.0", "Second", Spinner.image("2.0.0", 300));
        connect();
        heard.clear();
        // rebootAbruptly and the two refuseConnections(1) calls disturb the reboot and both
        // reconnections, yet heard must still show the normal sequence.
        spinner.rebootAbruptly();
        CtrlFirmwareService.checkForFirmwareWithAutomaticUpdate(context, connection, new Flash(), link);
        until(() -> heard.contains("closed"));
        // Refuses the first connection after the link closes, which the flash must retry.
        spinner.refuseConnections(1);
        until(() -> heard.contains("completed"));
        // Refuses the first reconnection after flashing, which must also be retried before opened
        // arrives.
        spinner.refuseConnections(1);
        until(() -> heard.contains("opened"));

        assertEquals(Arrays.asList("CHECKING", "PREPARING", "REBOOTING", "closed", "FLASHING", "completed", "REBOOTING",
                "started", "opened"), heard);
        // the first client, the refused DFU one, the DFU one, the refused one and the open one
        final List<BluetoothGatt> clients = shadowOf(connection.scanResult().bluetoothDevice()).getBluetoothGatts();
        // Only the last client, the one that stays open, is left unclosed.
        assertEquals(5, clients.size());
        for (BluetoothGatt client : clients.subList(0, 4)) {
            assertTrue(shadowOf(client).isClosed());
        }
    }

    private class Check implements CtrlFirmwareService.OnCheckForFirmwareUpdateListener {
        @Override
        public void onNoUpdatesAvailable() {
            heard.add("no update");
        }

        @Override
        public void onFirmwareUpdateAvailable(@NonNull CtrlFirmwareService.FlashController c, @NonNull CtrlFirmwareVersion v) {
            // Stored rather than used here, so the test decides when to flash.
            controller = c;
            offered = v;
        }

        @Override
        public void onCheckForFirmwareUpdateError(@NonNull CtrlFirmwareException e) {
            heard.add("check error " + e.firmwareError());
        }
    }

    private class Flash implements CtrlFirmwareService.OnFirmwareAutomaticCheckListener {
        @Override
        public void onNoUpdateAvailable() {
            heard.add("no update");
        }

        @Override
        public void onFlashStateChanged(@NonNull CtrlFlashState state) {
            // Flash states are recorded by name, such as PREPARING, REBOOTING and FLASHING.
            heard.add(state.name());
        }

        @Override
        public void onFlashProgressChanged(float percent) {
            progress.add(percent);
        }

        @Override
        public void onFlashCompletedSuccessfully() {
            heard.add("completed");
        }

        @Override
        public void onFlashError(@NonNull CtrlFirmwareException e) {
            heard.add("flash error " + e.firmwareError());
        }
    }
}
