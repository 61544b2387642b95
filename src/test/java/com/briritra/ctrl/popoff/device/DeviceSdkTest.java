/*
 * Exercises the SDK classes under the device screen. From SdkRun it uses the context, a spinner,
 * idle(ms), Link and the heard list that every callback appends to. The assertions compare heard,
 * in order, with the expected strings. The scan test delivers results by hand to the LE scanner's
 * registered callback and expects a single batch after a delay. The connection test queues
 * requests before the connection opens. The parser test builds DATA characteristic values byte by
 * byte.
 */
package com.briritra.ctrl.popoff.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.support.annotation.NonNull;

import com.briritra.ctrl.android.sdk.CtrlUuids;
import com.briritra.ctrl.android.sdk.SdkRun;
import com.briritra.ctrl.android.sdk.connection.CtrlConnection;
import com.briritra.ctrl.android.sdk.data.CtrlData;
import com.briritra.ctrl.android.sdk.data.CtrlDataParser;
import com.briritra.ctrl.android.sdk.data.CtrlDeviceSpinDirection;
import com.briritra.ctrl.android.sdk.operation.CtrlAction;
import com.briritra.ctrl.android.sdk.operation.CtrlOperationException;
import com.briritra.ctrl.android.sdk.scan.CtrlScanError;
import com.briritra.ctrl.android.sdk.scan.CtrlScanResult;
import com.briritra.ctrl.android.sdk.scan.CtrlScanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SDK parts the device screen rests on: scan batching and filtering, the connection's
 * request queue, and the DATA packet parser.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSdkTest extends SdkRun {

    @Test
    public void scanSendsOnlyCtrlDevicesInOneBatchStrongestFirst() {
        // startScan registers a callback with the LE scanner; the next line takes it back from the
        // shadow so results can be fed by hand.
        CtrlScanner.create(context, -1L).startScan(new Scan());
        final ScanCallback radio = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .getScanCallbacks().iterator().next();

        // A and C list the custom service or its legacy form; B lists another service; D and the
        // second B have no record. Neither B nor D comes back, even though the second B is the
        // strongest at -10.
        radio.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result("00:00:00:00:00:0A", -70, CtrlUuids.DEVICE_CUSTOM_SERVICE));
        radio.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result("00:00:00:00:00:0B", -30, UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")));
        radio.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result("00:00:00:00:00:0D", -20, null));
        radio.onBatchScanResults(Arrays.asList(
                result("00:00:00:00:00:0C", -40, CtrlUuids.DEVICE_CUSTOM_SERVICE_LEGACY),
                result("00:00:00:00:00:0B", -10, null)));
        // The spinner's own advertisement adds its address at -45.
        spinner.advertise(-45);
        // Nothing is delivered at 450 ms, but one batch arrives by 550 ms, so results are held and
        // sent together within that window.
        idle(450);
        assertEquals(Arrays.asList(), heard);

        idle(100);
        // The batch is ordered by RSSI from strongest to weakest: -40, -45, -70.
        assertEquals(Arrays.asList("[00:00:00:00:00:0C -40, C0:FF:EE:00:00:01 -45, 00:00:00:00:00:0A -70]"), heard);
    }

    @Test
    public void requestsQueuedBeforeDiscoveryRunInOrderOnceEach() {
        // Spinning before connecting gives the data reads non-zero figures, two revolutions and
        // one spin, as the expected list shows.
        spinner.spin(720_000);
        idle(1000);
        // The requests are issued inside onConnectionStarted, before "opened" is recorded. heard
        // shows they waited for the connection and then ran once each, in the order issued.
        final Link queueing = new Link() {
            @Override
            public void onConnectionStarted(@NonNull CtrlConnection c) {
                super.onConnectionStarted(c);
                c.setDeviceName("Spinny", answer("set name"));
                c.deviceName(answer("name"));
                c.setTimeUtc(1_700_000_000_000L, answer("set time"));
                c.timeUtc(answer("time"));
                c.data(answer(d -> "revolutions " + d.revolutions() + ", spins " + d.spinCount()));
                // The reset answers true, and the data read queued after it sees zeros, so reads
                // are not moved ahead of the write.
                c.resetSpinCountAndRevolutions(answer("reset"));
                c.data(answer(d -> "revolutions " + d.revolutions() + ", spins " + d.spinCount()));
            }
        };

        CtrlConnection.open(context, "C0:FF:EE:00:00:01", queueing);
        idle(500);

        assertEquals(Arrays.asList("started", "opened", "set name Spinny", "name Spinny", "set time 1700000000000",
                "time 1700000000000", "revolutions 2, spins 1", "reset true", "revolutions 0, spins 0"), heard);
    }

    @Test
    public void dataPacketIsReadLittleEndian() {
        final CtrlDataParser parser = CtrlDataParser.create();

        // packet writes revolutions at byte 0, gyroscope z at 24, spins at 28, rpm at 30 and yaw
        // at 36. The test expects z 720_999 to read as 720, yaw 4500 as 45, and rpm 120 (720 / 6)
        // although the rpm field is 0.
        final CtrlData slow = parser.parse(packet(10, 720_999, 3, 0, 4500));
        assertEquals(10, slow.revolutions());
        assertEquals(720, slow.gyroscopeData().z());
        assertEquals(3, slow.spinCount());
        assertEquals(120, slow.rpm());
        assertEquals(45, slow.rollPitchYawData().yaw());
        assertEquals(CtrlDeviceSpinDirection.CLOCK_WISE, slow.spinDirection());

        // A non-zero rpm field of 500 is expected back as is, and a negative z means
        // counter-clockwise.
        final CtrlData fast = parser.parse(packet(12, -3_000_000, 3, 500, 0));
        assertEquals(500, fast.rpm());
        assertEquals(CtrlDeviceSpinDirection.COUNTER_CLOCK_WISE, fast.spinDirection());

        assertEquals(CtrlDeviceSpinDirection.NOT_SPINNING, parser.parse(packet(12, 0, 3, 0, 0)).spinDirection());
    }

    /**
     * Builds a 38-byte little-endian value: 7 ints and 5 shorts, with zeros in the fields the
     * tests do not check.
     */
    private static BluetoothGattCharacteristic packet(int revolutions, int gyroscopeZ, int spins, int rpm, int yaw) {
        final BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(CtrlUuids.DATA_CHARACTERISTIC, 0, 0);
        c.setValue(ByteBuffer.allocate(38).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(revolutions).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0).putInt(gyroscopeZ)
                .putShort((short) spins).putShort((short) rpm).putShort((short) 0).putShort((short) 0).putShort((short) yaw)
                .array());
        return c;
    }

    /** A scan result whose record lists one 128-bit service UUID, or has no record. */
    private static ScanResult result(String address, int rssi, UUID service) {
        // The length byte 17 covers the type byte and 16 UUID bytes, so 18 bytes in all. The UUID
        // is written least significant byte first, as Bluetooth advertising data orders UUIDs.
        final ScanRecord record = service == null ? null : ScanRecord.parseFromBytes(ByteBuffer.allocate(18)
                .order(ByteOrder.LITTLE_ENDIAN).put((byte) 17).put((byte) 0x07)
                .putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits()).array());
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), record, rssi, 0L);
    }

    /**
     * Records each success as text applied to the value, and each failure as "error" plus the
     * operation error, so a failed request shows up in the same ordered list.
     */
    private <T> CtrlAction<T> answer(Function<T, String> text) {
        return new CtrlAction<T>() {
            @Override
            public void onSuccess(@NonNull T value) {
                heard.add(text.apply(value));
            }

            @Override
            public void onError(@NonNull CtrlOperationException exception) {
                heard.add("error " + exception.operationError());
            }
        };
    }

    /**
     * Start and stop are ignored, so heard gets one entry per delivered batch, each device written
     * as "address rssi" in delivery order.
     */
    private class Scan implements CtrlScanner.OnScanResultListener {
        @Override
        public void onScanStarted() {
        }

        @Override
        public void onScanStopped() {
        }

        @Override
        public void onScanResults(@NonNull List<CtrlScanResult> devices) {
            final List<String> batch = new ArrayList<>();
            for (CtrlScanResult d : devices) {
                batch.add(d.deviceAddress() + " " + d.rssi());
            }
            heard.add(batch.toString());
        }

        @Override
        public void onScanFailed(@NonNull CtrlScanError error) {
            heard.add("failed " + error);
        }
    }
}
