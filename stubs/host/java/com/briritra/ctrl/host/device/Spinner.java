/*
 * Stand-in for the spinner device (the CTRL spinner), not app code. It plays one device on
 * Robolectric's Bluetooth shadows: it advertises the custom service, accepts a GATT connection,
 * offers every service and characteristic the SDK uses, answers each request with one callback
 * from its own state, and notifies DATA packets whose gyroscope z follows spin(...).
 */
package com.briritra.ctrl.host.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
import static org.robolectric.Shadows.shadowOf;

public final class Spinner {

    static final UUID CUSTOM = UUID.fromString("78adb061-470e-405d-a44d-817e559c8839");
    static final UUID NAME = UUID.fromString("3e58b013-f34e-4937-9842-8f8621bcb688");
    static final UUID DATA = UUID.fromString("e779f296-27f6-461b-8f96-6b0c3804bfc3");
    static final UUID COMMAND = UUID.fromString("571426e2-59e7-4690-b752-b194e119ff18");
    static final UUID TIME = UUID.fromString("24b856aa-793e-499f-bd9c-af6b57cf1530");
    static final UUID EVENTS = UUID.fromString("c02c2855-cf3f-489d-8f0f-09dca33e3486");
    static final UUID INFO = sig(0x180A);
    static final UUID FIRMWARE = sig(0x2A26);
    static final UUID SERIAL = sig(0x2A25);
    static final UUID BATTERY = sig(0x180F);
    static final UUID LEVEL = sig(0x2A19);
    static final UUID CCCD = sig(0x2902);
    static final UUID OTA = UUID.fromString("1d14d6ee-fd63-4fa1-bfa4-8f47b42119f0");
    static final UUID OTA_CONTROL = UUID.fromString("f7bf3564-fb6d-4e53-88a4-5e37e0326063");
    static final UUID OTA_DATA = UUID.fromString("984227f3-34fc-4045-a5d0-2c581f81a153");

    /** 25 '0' characters: the name a spinner reports while it has no custom name. */
    private static final String NO_NAME = "0000000000000000000000000";
    private static final long TICK = 100L;

    private final Handler radio = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;

    private String name = NO_NAME;
    private final String serial;
    private final String firmware = "1.0.0";
    private final int battery = 80;
    private long clockOffset;
    private int speed;
    private int spins;
    private double degrees;
    private long turnedAt = SystemClock.uptimeMillis();
    private Link link;

    Spinner(BluetoothAdapter adapter, String address, String advertisedName, String serial) {
        this.adapter = adapter;
        this.device = adapter.getRemoteDevice(address);
        this.serial = serial;
        shadowOf(device).setName(advertisedName);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /**
     * Sets how fast and which way the spinner turns, in milli-degrees per second (positive is
     * clockwise, 0 stops it). Starting from rest counts one spin.
     */
    public void spin(int milliDegPerSecond) {
        turn();
        if (speed == 0 && milliDegPerSecond != 0) {
            spins++;
        }
        speed = milliDegPerSecond;
    }

    /**
     * Sends one advert: running scans hear it now, scans started later find it.
     */
    public void advertise(int rssi) {
        final ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advert()), rssi,
                SystemClock.elapsedRealtimeNanos());
        final ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Flags, the complete list of 128-bit service UUIDs (the custom service), the local name. */
    private byte[] advert() {
        final byte[] local = device.getName().getBytes(StandardCharsets.UTF_8);
        final ByteBuffer b = ByteBuffer.allocate(3 + 18 + 2 + local.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 2).put((byte) 0x01).put((byte) 0x06);
        b.put((byte) 17).put((byte) 0x07)
                .putLong(CUSTOM.getLeastSignificantBits()).putLong(CUSTOM.getMostSignificantBits());
        b.put((byte) (1 + local.length)).put((byte) 0x09).put(local);
        return b.array();
    }

    /** A phone opened a GATT client to this spinner: it connects a moment later, like a radio. */
    private void accept(BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        link = new Link(gatt, shadow.getGattCallback());
        shadow.setGattCallback(link);
        shadow.addDiscoverableService(service(CUSTOM,
                characteristic(NAME, PROPERTY_READ | PROPERTY_WRITE),
                characteristic(DATA, PROPERTY_READ | PROPERTY_NOTIFY),
                characteristic(COMMAND, PROPERTY_WRITE | PROPERTY_WRITE_NO_RESPONSE),
                characteristic(TIME, PROPERTY_READ | PROPERTY_WRITE),
                characteristic(EVENTS, PROPERTY_NOTIFY)));
        shadow.addDiscoverableService(service(INFO,
                characteristic(FIRMWARE, PROPERTY_READ), characteristic(SERIAL, PROPERTY_READ)));
        shadow.addDiscoverableService(service(BATTERY, characteristic(LEVEL, PROPERTY_READ | PROPERTY_NOTIFY)));
        shadow.addDiscoverableService(service(OTA,
                characteristic(OTA_CONTROL, PROPERTY_WRITE), characteristic(OTA_DATA, PROPERTY_WRITE_NO_RESPONSE)));
        radio.postDelayed(() -> shadow.notifyConnection(device.getAddress()), TICK);
    }

    private static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        final BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : characteristics) {
            service.addCharacteristic(c);
        }
        return service;
    }

    private BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        final BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & PROPERTY_NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        if ((properties & PROPERTY_READ) != 0) {
            // Robolectric answers a read of a characteristic without a value with no callback
            c.setValue(read(uuid));
        }
        return c;
    }

    /** The value of a characteristic as the spinner reports it now. */
    private byte[] read(UUID uuid) {
        final ByteBuffer b = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        if (NAME.equals(uuid)) {
            return name.getBytes(StandardCharsets.UTF_8);
        } else if (DATA.equals(uuid)) {
            return data();
        } else if (TIME.equals(uuid)) {
            return b.putInt((int) (System.currentTimeMillis() / 1000 + clockOffset)).array();
        } else if (FIRMWARE.equals(uuid)) {
            return firmware.getBytes(StandardCharsets.UTF_8);
        } else if (SERIAL.equals(uuid)) {
            return serial.getBytes(StandardCharsets.UTF_8);
        } else if (LEVEL.equals(uuid)) {
            return new byte[]{(byte) battery};
        }
        return new byte[0];
    }

    private void write(UUID uuid, byte[] value) {
        if (NAME.equals(uuid)) {
            name = new String(value, StandardCharsets.UTF_8);
        } else if (TIME.equals(uuid)) {
            final long seconds = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
            clockOffset = seconds - System.currentTimeMillis() / 1000;
        } else if (COMMAND.equals(uuid) && value.length == 1 && value[0] == 0x06) {
            turn();
            degrees = 0;
            spins = 0;
        }
    }

    private void turn() {
        final long now = SystemClock.uptimeMillis();
        degrees += Math.abs((double) speed) * (now - turnedAt) / 1_000_000d;
        turnedAt = now;
    }

    /** DATA packet, 38 bytes little-endian. */
    private byte[] data() {
        turn();
        return ByteBuffer.allocate(38).order(ByteOrder.LITTLE_ENDIAN)
                .putInt((int) (degrees / 360))
                // accelerometer x, y, z (milli-g): lying face up; the SDK reads a positive z as facing down
                .putInt(0).putInt(0).putInt(-1000)
                // gyroscope x, y, z (milli-deg/s)
                .putInt(0).putInt(0).putInt(speed)
                .putShort((short) spins)
                .putShort((short) (Math.abs(speed) / 6000))
                // roll, pitch, yaw (centi-degrees)
                .putShort((short) 0).putShort((short) 0).putShort((short) 0)
                .array();
    }

    /**
     * The radio link of one GATT connection: it sits between Robolectric's GATT and the app's
     * callback, applies what the phone writes, answers reads from the spinner's state, and drops
     * callbacks once the phone has closed its GATT client, as Android does.
     */
    private final class Link extends BluetoothGattCallback {

        private final BluetoothGatt gatt;
        private final BluetoothGattCallback app;
        private final Set<UUID> notifying = new HashSet<>();
        private final Runnable ticker = this::notifyData;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        private boolean open() {
            return !shadowOf(gatt).isClosed();
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                app.onConnectionStateChange(g, status, newState);
            } else {
                // a disconnect is reported later, and not at all once the client is closed
                radio.post(() -> {
                    if (open()) {
                        app.onConnectionStateChange(g, status, newState);
                    }
                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            final byte[] now = read(c.getUuid());
            c.setValue(now);
            app.onCharacteristicRead(g, c, now, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            write(c.getUuid(), c.getValue());
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            final UUID uuid = d.getCharacteristic().getUuid();
            if (Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, d.getValue())) {
                notifying.add(uuid);
                if (DATA.equals(uuid)) {
                    radio.removeCallbacks(ticker);
                    radio.postDelayed(ticker, TICK);
                }
            } else {
                notifying.remove(uuid);
            }
            app.onDescriptorWrite(g, d, status);
        }

        private void notifyData() {
            if (open() && link == this && notifying.contains(DATA)) {
                final BluetoothGattCharacteristic c = gatt.getService(CUSTOM).getCharacteristic(DATA);
                final byte[] packet = data();
                c.setValue(packet);
                app.onCharacteristicChanged(gatt, c, packet);
                radio.postDelayed(ticker, TICK);
            }
        }
    }

    private static UUID sig(int number) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", number));
    }
}
