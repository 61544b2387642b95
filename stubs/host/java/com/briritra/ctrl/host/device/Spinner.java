/*
 * Stand-in for the spinner device (the CTRL spinner), not app code. It plays one device on
 * Robolectric's Bluetooth shadows: it advertises the custom service, accepts a GATT connection,
 * offers every service and characteristic the SDK uses, answers each request with one callback
 * from its own state, and notifies DATA packets whose gyroscope z follows spin(...), the battery
 * level and EVENTS (free falls, taps, impacts). A write of 0x00 to OTA control reboots it into DFU
 * mode (only the OTA service); there 0x00 starts an image, OTA data appends to it and 0x03 ends it:
 * it reboots into normal mode running that image, whose version is the text before its first 0 byte.
 * A test can make it an older model without device information, refuse connections, or restart
 * before it acknowledges the write that asked for the restart.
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

import java.io.ByteArrayOutputStream;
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
    public final String serial;
    private String firmware = "1.0.0";
    private int battery = 80;
    private int rssi;
    private int led;
    private boolean dfu;
    private ByteArrayOutputStream image;
    private byte[] flashed;
    /** Free falls, taps and impacts: how many, and the device time of the last one. */
    private final int[] events = new int[3];
    private final long[] eventTimes = new long[3];
    private int lastFallInches;
    private long clockOffset;
    private int speed;
    private int spins;
    private double degrees;
    private long turnedAt = SystemClock.uptimeMillis();
    private Link link;
    private boolean deviceInformation = true;
    private boolean abrupt;
    private int refusals;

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
        this.rssi = rssi;
        final ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advert()), rssi,
                SystemClock.elapsedRealtimeNanos());
        final ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Sets the battery level (percent) and notifies it. */
    public void battery(int percent) {
        battery = percent;
        send(LEVEL, read(LEVEL));
    }

    /**
     * The spinner falls freely (height in inches), is tapped, or hits something: each is counted,
     * timed by its clock and notified on EVENTS.
     */
    public void freeFall(int inches) {
        lastFallInches = inches;
        event(0);
    }

    public void tap() {
        event(1);
    }

    public void impact() {
        event(2);
    }

    /** An older spinner: it offers no device information service (firmware revision, serial number). */
    public void withoutDeviceInformation() {
        deviceInformation = false;
    }

    /**
     * From now on the spinner restarts before it acknowledges the write that asked for it: that
     * write is never acknowledged and the link drops with status 19 (terminated by the peer).
     */
    public void rebootAbruptly() {
        abrupt = true;
    }

    /** The next connection attempts fail, as with a busy radio, with status 133. */
    public void refuseConnections(int attempts) {
        refusals = attempts;
    }

    /** The LED pattern last commanded (0x02 circle, 0x03 medium, 0x04 fast, 0x05 slow), 0 if none. */
    public int led() {
        return led;
    }

    /** The last image flashed in DFU mode, as received, or null. */
    public byte[] flashed() {
        return flashed;
    }

    /** A firmware image for this stand-in: the version, a 0 byte, then filler up to length bytes. */
    public static byte[] image(String version, int length) {
        final byte[] image = new byte[length];
        final byte[] text = version.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(text, 0, image, 0, text.length);
        for (int i = text.length + 1; i < length; i++) {
            image[i] = (byte) i;
        }
        return image;
    }

    private void event(int kind) {
        events[kind]++;
        eventTimes[kind] = clock();
        send(EVENTS, ByteBuffer.allocate(22).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) events[0]).putShort((short) lastFallInches).putInt((int) eventTimes[0])
                .putShort((short) events[1]).putInt((int) eventTimes[1])
                .putShort((short) events[2]).putShort((short) 0).putInt((int) eventTimes[2])
                .array());
    }

    private void send(UUID uuid, byte[] value) {
        if (link != null) {
            link.send(uuid, value);
        }
    }

    /** The spinner restarts: its link drops, if the phone has not closed it already. */
    private void reboot() {
        final Link rebooting = link;
        rebooting.dropped = abrupt;
        radio.post(() -> {
            if (rebooting.dropped) {
                rebooting.onConnectionStateChange(rebooting.gatt, 19, BluetoothProfile.STATE_DISCONNECTED);
            } else if (rebooting.open()) {
                shadowOf(rebooting.gatt).notifyDisconnection(device.getAddress());
            }
        });
    }

    /** Unix seconds by the spinner's clock. */
    private long clock() {
        return System.currentTimeMillis() / 1000 + clockOffset;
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
        final Link accepted = new Link(gatt, shadow.getGattCallback());
        link = accepted;
        shadow.setGattCallback(link);
        if (refusals > 0) {
            refusals--;
            radio.postDelayed(() -> accepted.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED), TICK);
            return;
        }
        if (!dfu) {
            addServices(shadow);
        }
        shadow.addDiscoverableService(service(OTA,
                characteristic(OTA_CONTROL, PROPERTY_WRITE), characteristic(OTA_DATA, PROPERTY_WRITE_NO_RESPONSE)));
        radio.postDelayed(() -> shadow.notifyConnection(device.getAddress()), TICK);
    }

    private void addServices(ShadowBluetoothGatt shadow) {
        shadow.addDiscoverableService(service(CUSTOM,
                characteristic(NAME, PROPERTY_READ | PROPERTY_WRITE),
                characteristic(DATA, PROPERTY_READ | PROPERTY_NOTIFY),
                characteristic(COMMAND, PROPERTY_WRITE | PROPERTY_WRITE_NO_RESPONSE),
                characteristic(TIME, PROPERTY_READ | PROPERTY_WRITE),
                characteristic(EVENTS, PROPERTY_NOTIFY)));
        if (deviceInformation) {
            shadow.addDiscoverableService(service(INFO,
                    characteristic(FIRMWARE, PROPERTY_READ), characteristic(SERIAL, PROPERTY_READ)));
        }
        shadow.addDiscoverableService(service(BATTERY, characteristic(LEVEL, PROPERTY_READ | PROPERTY_NOTIFY)));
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
            return b.putInt((int) clock()).array();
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
        } else if (COMMAND.equals(uuid) && value.length == 1 && value[0] >= 0x02 && value[0] <= 0x05) {
            led = value[0];
        } else if (OTA_CONTROL.equals(uuid) && value.length == 1 && value[0] == 0x00) {
            if (dfu) {
                image = new ByteArrayOutputStream();
            } else {
                dfu = true;
                reboot();
            }
        } else if (OTA_CONTROL.equals(uuid) && value.length == 1 && value[0] == 0x03 && image != null) {
            flashed = image.toByteArray();
            int end = 0;
            while (end < flashed.length && flashed[end] != 0) {
                end++;
            }
            firmware = new String(flashed, 0, end, StandardCharsets.UTF_8);
            image = null;
            dfu = false;
            reboot();
        } else if (OTA_DATA.equals(uuid) && image != null) {
            image.write(value, 0, value.length);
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
     * callback, applies what the phone writes (acknowledging it after the write call returns),
     * answers reads from the spinner's state, and drops callbacks once the phone has closed its
     * GATT client, as Android does.
     */
    private final class Link extends BluetoothGattCallback {

        private final BluetoothGatt gatt;
        private final BluetoothGattCallback app;
        private final Set<UUID> notifying = new HashSet<>();
        private final Runnable ticker = this::notifyData;
        /** Set when the spinner restarts before acknowledging a write: the write is never acknowledged. */
        private boolean dropped;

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
            // acknowledged a moment later, as by a radio: the phone's write call returns first, and
            // the acknowledgement comes before the link drop of a reboot this write causes
            radio.post(() -> {
                if (open() && !dropped) {
                    app.onCharacteristicWrite(g, c, status);
                }
            });
            write(c.getUuid(), c.getValue());
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int ignored, int status) {
            app.onReadRemoteRssi(g, rssi, status);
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
                send(DATA, data());
                radio.postDelayed(ticker, TICK);
            }
        }

        private void send(UUID uuid, byte[] value) {
            if (open() && link == this && notifying.contains(uuid)) {
                for (BluetoothGattService service : gatt.getServices()) {
                    final BluetoothGattCharacteristic c = service.getCharacteristic(uuid);
                    if (c != null) {
                        c.setValue(value);
                        app.onCharacteristicChanged(gatt, c, value);
                    }
                }
            }
        }
    }

    private static UUID sig(int number) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", number));
    }
}
