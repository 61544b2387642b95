/*
 * Runs the SDK's public calls under Robolectric against the Spinner installed by SdkRun, with the
 * servers rule answering any call that reaches the maker's server. Most tests advance the main
 * looper through idle and until, then compare the ordered callback strings in heard with an
 * expected list. The Scan listener adds results to found, so a test can open a connection from the
 * first result. It also records scan stops and failures in heard. The log-level and packet-parsing
 * tests instead check ShadowLog entries and the direct output of CtrlDataParser.
 */
package com.briritra.ctrl.android.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.support.annotation.NonNull;
import android.util.Log;

import com.briritra.ctrl.android.sdk.battery.CtrlBatteryService;
import com.briritra.ctrl.android.sdk.connection.CtrlConnection;
import com.briritra.ctrl.android.sdk.connection.CtrlLedCommand;
import com.briritra.ctrl.android.sdk.data.CtrlData;
import com.briritra.ctrl.android.sdk.data.CtrlDataParser;
import com.briritra.ctrl.android.sdk.data.CtrlDataService;
import com.briritra.ctrl.android.sdk.event.CtrlEvents;
import com.briritra.ctrl.android.sdk.event.CtrlEventsService;
import com.briritra.ctrl.android.sdk.operation.CtrlAction;
import com.briritra.ctrl.android.sdk.operation.CtrlOperationException;
import com.briritra.ctrl.android.sdk.rssi.CtrlRssiService;
import com.briritra.ctrl.android.sdk.scan.CtrlScanError;
import com.briritra.ctrl.android.sdk.scan.CtrlScanResult;
import com.briritra.ctrl.android.sdk.scan.CtrlScanner;
import com.briritra.ctrl.host.server.StandInServer;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SDK's public calls through a connection to the stand-in spinner, with the maker's server
 * stand-in where a call needs it.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkCallsTest extends SdkRun {

    /**
     * As a JUnit rule, the server is set up and torn down around each test, and tests seed it
     * through servers.maker.
     */
    @Rule
    public final StandInServer servers = new StandInServer();

    /**
     * Filled only by Scan.onScanResults; JUnit creates a new test instance per method, so it
     * starts empty in each test.
     */
    private final List<CtrlScanResult> found = new ArrayList<>();

    @Test
    public void scanStopsByItselfAndItsResultOpensAConnection() {
        final CtrlScanner scanner = CtrlScanner.create(context);
        scanner.startScan(new Scan());
        // At 4900 ms the scan is still running and by 5100 ms it has ended, so it stops on its own
        // in that window without any stopScan call.
        idle(4900);
        assertTrue(scanner.isScanning());
        idle(200);
        assertFalse(scanner.isScanning());
        // The stop must be the latest entry, so nothing else was reported during the scan.
        assertEquals("scan stopped", heard.get(heard.size() - 1));

        // Opens from the first scan result instead of an address; link's onConnectionStarted
        // stores the result in the connection field.
        CtrlConnection.open(context, found.get(0), link);
        until(() -> heard.contains("opened"));
        assertTrue(connection.isOpen());
        connection.close();
        idle(100);
        assertEquals(Arrays.asList("scan stopped", "started", "opened", "closed"), heard);
        assertFalse(connection.isOpen());
    }

    @Test
    public void openByAddressRefusesWithBluetoothOff() {
        // With the shadow adapter disabled, open must throw at once rather than report failure
        // later.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);

        assertThrows(IllegalStateException.class, () -> CtrlConnection.open(context, "C0:FF:EE:00:00:01", link));
        // Idling afterwards checks that the refusal posts nothing later: heard stays empty,
        // without even a started entry.
        idle(1000);
        assertEquals(Arrays.asList(), heard);
    }

    @Test
    public void readsAndCommandsAnswerInOrder() {
        // Spinner state is set before connecting, so the reads below see these values.
        spinner.spin(720_000);
        spinner.advertise(-62);
        idle(1000);
        connect();

        // All seven requests are issued without waiting for answers. The expected list places
        // serial ahead of name, so for those two the asserted order is not the call order.
        connection.deviceName(answer("name"));
        connection.serialNumber(answer("serial"));
        connection.rssi(answer("rssi"));
        connection.batteryLevel(answer("battery"));
        connection.currentFirmwareVersion(answer("firmware"));
        connection.ledCommand(CtrlLedCommand.FAST, answer("led"));
        connection.data(new CtrlAction<CtrlData>() {
            @Override
            public void onSuccess(@NonNull CtrlData d) {
                // Packs the decoded fields into one line, so a single list comparison checks the
                // whole parse.
                heard.add(String.format("data %d revolutions, accelerometer z %.0f, gyroscope z %d, %d spin(s), %d rpm, "
                                + "angle %d %s, %s, yaw %d, %.0f m/h, %.3f m", d.revolutions(), d.accelerometerData().z(),
                        d.gyroscopeData().z(), d.spinCount(), d.rpm(), d.angle(), d.orientation(), d.spinDirection(),
                        d.rollPitchYawData().yaw(), d.speed().meters(), d.distance().meters()));
            }

            @Override
            public void onError(@NonNull CtrlOperationException e) {
                heard.add("data error");
            }
        });
        idle(100);

        assertEquals(Arrays.asList("started", "opened", "serial CT0000421", "name CTRL", "rssi -62", "battery 80",
                "firmware 1.0.0", "led FAST", "data 2 revolutions, accelerometer z -1, gyroscope z 720, 1 spin(s), 120 rpm, "
                        + "angle -90 FACING_UP, CLOCK_WISE, yaw 0, 1110 m/h, 0.308 m"), heard);
        // Checks that the LED command reached the device, not only that its callback fired.
        assertEquals(0x04, spinner.led());
    }

    @Test
    public void aMissingServiceFailsOnlyItsOwnRequest() {
        // With the device information service gone, the serial read fails with NO_SUCH_SERVICE,
        // and the battery read that follows must still succeed on the same connection.
        spinner.withoutDeviceInformation();
        connect();

        connection.serialNumber(answer("serial"));
        connection.batteryLevel(answer("battery"));
        idle(100);

        assertEquals(Arrays.asList("started", "opened", "serial error NO_SUCH_SERVICE", "battery 80"), heard);
    }

    @Test
    public void aRefusedConnectionIsReportedAndItsClientClosed() {
        // Exactly one attempt is refused; the expected report is UNKNOWN_ERROR followed by closed,
        // with no opened in between.
        spinner.refuseConnections(1);
        CtrlConnection.open(context, "C0:FF:EE:00:00:01", link);
        idle(500);

        assertEquals(Arrays.asList("started", "error UNKNOWN_ERROR", "closed"), heard);
        // Only one GATT client was created, and it must be closed after the refusal.
        final List<BluetoothGatt> clients = shadowOf(connection.scanResult().bluetoothDevice()).getBluetoothGatts();
        assertEquals(1, clients.size());
        assertTrue(shadowOf(clients.get(0)).isClosed());
    }

    @Test
    public void colourComesFromTheMakerAndIsCachedForTheNextScan() {
        // The maker's server maps the serial to this colour string, which the SDK must turn into
        // BLACK_PURPLE.
        servers.maker.colors.put(spinner.serial, "Black/Purple");
        connect();

        connection.deviceColor(answer("colour"));
        until(() -> heard.contains("colour BLACK_PURPLE"));
        connection.close();

        // The new scan must report the colour without another deviceColor call, so the first
        // lookup has to be stored.
        CtrlScanner.create(context).startScan(new Scan());
        idle(600);
        assertEquals(CtrlColor.BLACK_PURPLE, found.get(0).device().color());
    }

    @Test
    public void eachConnectionUploadsItsStats() {
        // Spinning before connecting gives the connection stats to upload; the server should
        // receive one record, keyed by device_serial.
        spinner.spin(720_000);
        idle(1000);
        connect();

        until(() -> servers.maker.stats.size() == 1);
        final JsonObject stat = servers.maker.stats.get(0);
        assertEquals(spinner.serial, stat.get("device_serial").getAsString());
        assertEquals(2, stat.get("revolutions").getAsInt());
        assertEquals(1, stat.get("spins").getAsInt());
        // Distance is a double, so it is compared within 0.01.
        assertEquals(1.01, stat.get("distance_traveled").getAsDouble(), 0.01);
    }

    @Test
    public void observersDeliverUntilDisposed() {
        connect();
        final List<Object> data = new ArrayList<>();
        final List<Object> events = new ArrayList<>();
        final List<Object> battery = new ArrayList<>();
        final List<Object> rssi = new ArrayList<>();
        // Four observers share one connection. The RSSI observer takes an interval of 5000, and
        // over the later idle(5000) it is expected to report exactly -55 and then -70.
        final List<CtrlDisposable> observers = Arrays.asList(
                CtrlDataService.observe(connection, d -> data.add(d.spinCount())),
                CtrlEventsService.observe(connection, e -> events.add(text(e))),
                CtrlBatteryService.observe(connection, battery::add),
                CtrlRssiService.observe(connection, 5000, rssi::add));
        spinner.spin(360_000);
        idle(500);
        // The events observer gets a full counter snapshot on each change: after the tap, after
        // the 30-inch fall and after the impact, giving three entries.
        spinner.tap();
        spinner.freeFall(30);
        spinner.impact();
        spinner.battery(55);
        spinner.advertise(-70);
        idle(5000);

        assertEquals(1, data.get(data.size() - 1));
        assertEquals(Arrays.asList("0 fall(s) 0 in, 1 tap(s), 0 impact(s)", "1 fall(s) 30 in, 1 tap(s), 0 impact(s)",
                "1 fall(s) 30 in, 1 tap(s), 1 impact(s)"), events);
        assertEquals(Arrays.asList(55), battery);
        assertEquals(Arrays.asList(-55, -70), rssi);

        // Every observer must report isDisposed as soon as dispose returns.
        for (CtrlDisposable observer : observers) {
            observer.dispose();
            assertTrue(observer.isDisposed());
        }
        // After disposal, another tap, a battery change and 6000 more of idle time must add
        // nothing to any list.
        final int dataSeen = data.size();
        spinner.tap();
        spinner.battery(40);
        idle(6000);
        assertEquals(dataSeen, data.size());
        assertEquals(3, events.size());
        assertEquals(Arrays.asList(55), battery);
        assertEquals(Arrays.asList(-55, -70), rssi);
    }

    @Test
    public void logLevelControlsWhatIsLogged() {
        final CtrlScanner scanner = CtrlScanner.create(context);
        try {
            // At INFO the scan writes at least one info entry under the CtrlScanner tag; the count
            // is kept for comparison.
            CtrlLog.setLevel(CtrlLog.Level.INFO);
            scanner.startScan(new Scan());
            final int infos = logged(Log.INFO);
            assertTrue(infos > 0);

            CtrlLog.setLevel(CtrlLog.Level.WARNING);
            // At WARNING a second start adds no info entries and exactly one warning.
            scanner.startScan(new Scan());
            assertEquals(infos, logged(Log.INFO));
            assertEquals(1, logged(Log.WARN));

            CtrlLog.setLevel(CtrlLog.Level.NONE);
            // At NONE a third start logs nothing new, so the tag's total is the earlier infos plus
            // that single warning.
            scanner.startScan(new Scan());
            assertEquals(infos + 1, ShadowLog.getLogsForTag("CtrlScanner").size());
        } finally {
            // Reset in finally because the level is set globally and would otherwise carry into
            // other tests.
            CtrlLog.setLevel(CtrlLog.Level.NONE);
        }
    }

    @Test
    public void dataPacketsOfEveryLengthParse() {
        // Builds a 38-byte little-endian packet of seven ints followed by five shorts.
        final byte[] full = ByteBuffer.allocate(38).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(5).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0).putInt(720_000)
                .putShort((short) 3).putShort((short) 120).putShort((short) 0).putShort((short) 0).putShort((short) 4500)
                .array();
        final List<String> parsed = new ArrayList<>();
        // Every prefix from 0 to 38 bytes inclusive is parsed, so truncated packets must not
        // throw.
        for (int length = 0; length <= full.length; length++) {
            final BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(CtrlUuids.DATA_CHARACTERISTIC, 0, 0);
            c.setValue(Arrays.copyOf(full, length));
            final CtrlData d = CtrlDataParser.create().parse(c);
            parsed.add(d.revolutions() + "/" + d.spinCount() + "/" + d.rollPitchYawData().yaw());
        }
        // Entry n is the parse of the first n bytes: 27 bytes give 0/0/0, 28 give revolutions 5,
        // and 30 complete the first short and give spinCount 3.
        assertEquals(Arrays.asList("0/0/0", "5/0/0", "5/0/0", "5/3/0"), parsed.subList(27, 31));
        // The last short, 4500, shows as yaw 45 only when all 38 bytes are present; at 37 bytes it
        // is still 0.
        assertEquals(Arrays.asList("5/3/0", "5/3/45"), parsed.subList(37, 39));
    }

    private static String text(CtrlEvents e) {
        // The fall distance is cut to whole inches so the string compares exactly.
        return e.freeFalls() + " fall(s) " + (int) e.lastFreeFallDistance().inches() + " in, " + e.tapCount() + " tap(s), "
                + e.impactCount() + " impact(s)";
    }

    /**
     * Counts CtrlScanner log entries of one priority, such as Log.INFO or Log.WARN.
     */
    private static int logged(int type) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CtrlScanner")) {
            count += item.type == type ? 1 : 0;
        }
        return count;
    }

    /**
     * Scan results go to found, stops and failures go to heard, and the start is ignored so it
     * never appears in heard.
     */
    private class Scan implements CtrlScanner.OnScanResultListener {
        @Override
        public void onScanStarted() {
        }

        @Override
        public void onScanStopped() {
            heard.add("scan stopped");
        }

        @Override
        public void onScanResults(@NonNull List<CtrlScanResult> devices) {
            found.addAll(devices);
        }

        @Override
        public void onScanFailed(@NonNull CtrlScanError error) {
            heard.add("scan failed " + error);
        }
    }
}
