/*
 * Keeps one Bluetooth LE GATT link to a device found by a scan, and runs reads and writes through
 * a FIFO queue so that only the head operation is in flight. The GATT callback that matches the
 * head's type completes it, pops it and starts the next one. Opening calls connectGatt under a
 * timeout. Once connected, it discovers services, reports the connection as opened, starts the
 * queued head, sets up waiting notification subscriptions, and fills in any missing cached color,
 * name and serial number. Closing tears down the handle, the queue, pending handlers and
 * registered disposables. When a reboot is expected, closing instead reconnects after a delay,
 * either in DFU mode, where GATT events go to a CtrlDfuGattCallback, or in normal mode, with a
 * bounded number of retries.
 */
package com.briritra.ctrl.android.sdk.connection;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.briritra.ctrl.android.sdk.CtrlColor;
import com.briritra.ctrl.android.sdk.CtrlDevice;
import com.briritra.ctrl.android.sdk.CtrlDisposable;
import com.briritra.ctrl.android.sdk.CtrlLog;
import com.briritra.ctrl.android.sdk.CtrlMainThread;
import com.briritra.ctrl.android.sdk.CtrlUuids;
import com.briritra.ctrl.android.sdk.annotations.PrivateApi;
import com.briritra.ctrl.android.sdk.data.CtrlData;
import com.briritra.ctrl.android.sdk.firmware.CtrlDfuGattCallback;
import com.briritra.ctrl.android.sdk.firmware.CtrlDfuOperation;
import com.briritra.ctrl.android.sdk.firmware.CtrlFirmwareService;
import com.briritra.ctrl.android.sdk.firmware.CtrlFirmwareVersionAction;
import com.briritra.ctrl.android.sdk.firmware.CtrlFirmwareVersionOperation;
import com.briritra.ctrl.android.sdk.internal.CtrlApi;
import com.briritra.ctrl.android.sdk.operation.CtrlAction;
import com.briritra.ctrl.android.sdk.operation.CtrlActionNoOp;
import com.briritra.ctrl.android.sdk.operation.CtrlBatteryLevelAction;
import com.briritra.ctrl.android.sdk.operation.CtrlBatteryLevelOperation;
import com.briritra.ctrl.android.sdk.operation.CtrlChangeDeviceNameOperation;
import com.briritra.ctrl.android.sdk.operation.CtrlDescriptorWriteOperation;
import com.briritra.ctrl.android.sdk.operation.CtrlDeviceNameAction;
import com.briritra.ctrl.android.sdk.operation.CtrlLedCommandAction;
import com.briritra.ctrl.android.sdk.operation.CtrlLedCommandOperation;
import com.briritra.ctrl.android.sdk.operation.CtrlMainThreadAction;
import com.briritra.ctrl.android.sdk.operation.CtrlOperation;
import com.briritra.ctrl.android.sdk.operation.CtrlOperationError;
import com.briritra.ctrl.android.sdk.operation.CtrlOperationException;
import com.briritra.ctrl.android.sdk.operation.CtrlOperationType;
import com.briritra.ctrl.android.sdk.operation.CtrlReadDataAction;
import com.briritra.ctrl.android.sdk.operation.CtrlReadDataOperation;
import com.briritra.ctrl.android.sdk.operation.CtrlReadDeviceNameOperation;
import com.briritra.ctrl.android.sdk.operation.CtrlReadSerialNumberAction;
import com.briritra.ctrl.android.sdk.operation.CtrlReadSerialNumberOperation;
import com.briritra.ctrl.android.sdk.operation.CtrlReadTimeAction;
import com.briritra.ctrl.android.sdk.operation.CtrlReadTimeOperation;
import com.briritra.ctrl.android.sdk.operation.CtrlResetDataAction;
import com.briritra.ctrl.android.sdk.operation.CtrlResetDataOperation;
import com.briritra.ctrl.android.sdk.operation.CtrlRssiReadOperation;
import com.briritra.ctrl.android.sdk.operation.CtrlWriteTimeAction;
import com.briritra.ctrl.android.sdk.operation.CtrlWriteTimeOperation;
import com.briritra.ctrl.android.sdk.scan.CtrlScanResult;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Concrete connection for one scan result. It is single-use in the sense that open is ignored
 * while a listener is set, so a new open only takes effect after close has cleared the listener.
 */
@PrivateApi
class CtrlConnectionImpl extends CtrlConnection {

    /**
     * Retry bound shared by both reconnect paths. It is checked as attempts++ <= 5, so failed
     * attempts with counters 0 through 5 retry, the seventh failure gives up, and that makes seven
     * connect attempts in all.
     */
    private static final int RECONNECT_ATTEMPTS = 5;
    /**
     * Delay in ms before the first reconnect attempt and between later retries.
     */
    private static final long RECONNECT_DELAY = 2000;//ms
    /**
     * If no connection state change arrives within this many ms of open, the timeout posted on
     * connectionHandler reports CONNECTION_TIMEOUT and closes.
     */
    private static final long CONNECTION_TIMEOUT = 5000;//ms

    // name reported by a device that has no custom name set
    private static final String DEFAULT_NAME;

    static {
        // Builds a string of 25 '0' characters, which deviceName compares replies against.
        final char[] zeros = new char[25];
        Arrays.fill(zeros, '0');
        DEFAULT_NAME = new String(zeros);
    }

    /**
     * Logger is keyed to the public CtrlConnection class rather than to this implementation.
     */
    private final CtrlLog log = CtrlLog.getLogger(CtrlConnection.class);
    /**
     * Maps a characteristic UUID to the action that receives its notifications. An entry is added
     * only after the enable-notification descriptor write succeeds, so a later subscription to the
     * same UUID replaces the earlier one. The map is cleared on close.
     */
    private final Map<UUID, CtrlAction<BluetoothGattCharacteristic>> notificationSubscribers = new HashMap<>(3);
    /**
     * Subscriptions created before services were discovered. onServicesDiscovered drains and
     * clears this list, and close also clears it.
     */
    private final List<SubscriptionImpl> subscriptionsWaitingForServices = new ArrayList<>(2);

    /**
     * Set by rebootInDfuMode. While it is non-null, isOpen reports true even without a listener.
     */
    private CtrlDfuGattCallback onDfuCallback;
    /**
     * A non-null value means a connection was started. open refuses to start again while it is
     * set, and each dispatched onConnectionClosed sets it back to null.
     */
    private OnConnectionListener onConnectionListener;
    private ActivityLifecycleWatcher activityLifecycleWatcher;
    /**
     * Current GATT client. Each reconnect attempt replaces it with a fresh handle.
     */
    private BluetoothGatt bluetoothGatt;
    /**
     * Head is the operation currently issued to the stack. An entry leaves only through
     * executeNextOperation, either on completion or on failure, or when close clears the whole
     * queue.
     */
    private Deque<OperationRecord> operations = new ArrayDeque<>(3);
    /**
     * True once service discovery has started on a link. It is cleared by close.
     */
    private boolean isConnected;
    /**
     * Tells close to reconnect instead of finishing. It is reset at the end of that close, so only
     * one reconnect is triggered per request.
     */
    private boolean expectingDeviceToReboot;
    private boolean expectingDeviceToRebootInDfuMode;
    /**
     * Gates queue execution. Operations added before discovery wait until onServicesDiscovered
     * starts the head.
     */
    private boolean servicesDiscovered;
    /**
     * Holds only the connection timeout. The first connection state callback cancels it, whatever
     * that callback reports.
     */
    private final Handler connectionHandler = CtrlMainThread.newHandler();
    /**
     * Holds delayed reconnect attempts. Both reconnect paths clear it before posting, so only one
     * chain of retries is pending at a time.
     */
    private final Handler reconnectionHandler = CtrlMainThread.newHandler();
    /**
     * Objects disposed on close. CtrlFirmwareService entries survive a close that expects a DFU
     * reboot.
     */
    private final Set<CtrlDisposable> registeredDisposables = Collections.synchronizedSet(new HashSet<CtrlDisposable>(3));

    private final Context context;
    private final CtrlScanResult scanResult;
    /**
     * Cache of CtrlDevice records keyed by device address, read in open and updated whenever
     * color, name or serial number is learned.
     */
    private final CtrlDeviceInfo deviceInfo;

    /**
     * Cached record for this device. It is null until open loads one or a field is first learned.
     */
    private CtrlDevice device;

    /**
     * Only stores collaborators. No Bluetooth work happens until open.
     */
    CtrlConnectionImpl(@NonNull Context context, @NonNull CtrlScanResult scanResult) {
        this.context = context;
        this.scanResult = scanResult;
        this.deviceInfo = CtrlDeviceInfo.create(context);
    }

    /**
     * Order matters here. The listener is installed before the started callback is dispatched, and
     * the timeout is posted before connectGatt, so the first state callback can cancel the
     * timeout. Passing autoConnect false asks for a direct connection attempt.
     */
    @Override
    public void open(@NonNull OnConnectionListener listener) {
        if (onConnectionListener != null) {
            log.warning("Connection is already started, ignoring");
            return;
        }

        CtrlApi.instance(context)
                .validateApiKey();

        device = deviceInfo.get(scanResult.deviceAddress());

        // Replaces any watcher left from an earlier open, so only one is registered at a time.
        if (activityLifecycleWatcher != null) {
            activityLifecycleWatcher.unregister(context);
        }
        activityLifecycleWatcher = ActivityLifecycleWatcher.install(context, this, listener);

        // A listener that is already a weak delegate is kept as is, so it is not wrapped twice.
        if (listener instanceof OnConnectionListenerWeakDelegate) {
            this.onConnectionListener = listener;
        } else {
            this.onConnectionListener = new OnConnectionListenerWeakDelegate(this, listener);
        }
        CtrlMainThread.dispatch(new Runnable() {
            @Override
            public void run() {
                // The listener is read again at run time, because a close between dispatch and run
                // may already have cleared it.
                if (onConnectionListener != null) {
                    onConnectionListener.onConnectionStarted(CtrlConnectionImpl.this);
                }
            }
        });

        // Runs only if no connection state callback arrived within CONNECTION_TIMEOUT. It reports
        // the error first and then closes, and close dispatches onConnectionClosed.
        connectionHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (onConnectionListener != null) {
                    onConnectionListener.onConnectionError(CtrlConnectionImpl.this, CtrlConnectionError.CONNECTION_TIMEOUT);
                }
                close();
            }
        }, CONNECTION_TIMEOUT);

        bluetoothGatt = scanResult.bluetoothDevice()
                .connectGatt(context, false, new Callback());
    }

    /**
     * Scans the registered disposables for a CtrlFirmwareService that is not disposed. It stops at
     * the first such entry and returns false when none is found or the set is empty.
     */
    @Override
    public boolean isInFirmwareUpdateProcess() {
        boolean result = false;
        if (registeredDisposables.size() > 0) {
            Iterator<CtrlDisposable> i = registeredDisposables.iterator();
            while (i.hasNext()) {
                CtrlDisposable next = i.next();
                if (next instanceof CtrlFirmwareService) {
                    result = !next.isDisposed();
                    if (result) {
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Tears down the link and resets all connection state. Which listener or DFU callbacks fire,
     * and whether a reconnect follows, depends on the two reboot flags set by rebootInDfuMode or
     * rebootInNormalMode.
     */
    @Override
    public void close() {
        if (log.isLoggable(CtrlLog.Level.INFO)) {
            log.info("Closing connection, expectingReboot: %s, expectingRebootInDfuMode: %s",
                    expectingDeviceToReboot, expectingDeviceToRebootInDfuMode);
        }

        if (registeredDisposables.size() > 0) {
            // During a DFU reboot, every live non-firmware disposable is disposed and dropped.
            // Firmware services and entries that were already disposed are put back, so the
            // firmware update survives the reconnect.
            if (expectingDeviceToRebootInDfuMode) {
                List<CtrlDisposable> keptDisposables = new ArrayList<>(registeredDisposables);
                Iterator<CtrlDisposable> i = keptDisposables.iterator();
                while (i.hasNext()) {
                    CtrlDisposable next = i.next();
                    if (!(next instanceof CtrlFirmwareService) && !next.isDisposed()) {
                        next.dispose();
                        i.remove();
                    }
                }
                registeredDisposables.clear();
                if (keptDisposables.size() > 0) {
                    registeredDisposables.addAll(keptDisposables);
                }
            } else {
                // Iterates over a copy, so a dispose that removes itself through removeDisposable
                // does not disturb the loop.
                for (CtrlDisposable disposable : new HashSet<>(registeredDisposables)) {
                    if (!disposable.isDisposed()) {
                        disposable.dispose();
                    }
                }
                registeredDisposables.clear();
            }
        }

        // A handle that never connected is closed too, so a failed attempt leaves no client behind.
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
        }
        // Resetting servicesDiscovered means operations queued after this point wait for the next
        // successful discovery instead of running on a closed handle.
        isConnected = false;
        subscriptionsWaitingForServices.clear();
        notificationSubscribers.clear();
        operations.clear();
        connectionHandler.removeCallbacksAndMessages(null);
        reconnectionHandler.removeCallbacksAndMessages(null);
        servicesDiscovered = false;

        if (expectingDeviceToReboot) {
            // DFU reboot: the normal listener gets onConnectionClosed and is dropped, and control
            // then passes to onDfuCallback through the DFU reconnect loop.
            if (expectingDeviceToRebootInDfuMode) {
                if (onConnectionListener != null) {
                    CtrlMainThread.dispatch(new Runnable() {
                        @Override
                        public void run() {
                            if (onConnectionListener != null) {
                                onConnectionListener.onConnectionClosed(CtrlConnectionImpl.this);
                                onConnectionListener = null;
                            }
                        }
                    });
                }

                tryToReconnectToDeviceInDfuMode(onDfuCallback);
                expectingDeviceToRebootInDfuMode = false;
            } else {
                // Normal-mode reboot: any DFU callback is told the old link is gone and is
                // dropped. The listener is kept, so the reconnect reports to it without an
                // onConnectionClosed in between.
                if (onDfuCallback != null) {
                    onDfuCallback.onGattConnectionStateChanged(bluetoothGatt, false);
                    onDfuCallback = null;
                }

                tryToReconnectToDeviceInNormalMode();
            }
            // Cleared after the branch, so a later close with no new reboot request closes
            // normally.
            this.expectingDeviceToReboot = false;
        } else if (onConnectionListener != null) {
            CtrlMainThread.dispatch(new Runnable() {
                @Override
                public void run() {
                    if (onConnectionListener != null) {
                        onConnectionListener.onConnectionClosed(CtrlConnectionImpl.this);
                        onConnectionListener = null;
                    }
                }
            });
        }
    }

    /**
     * True while a listener or DFU callback is held, or while a link with discovery started is up.
     */
    @Override
    public boolean isOpen() {
        return (onConnectionListener != null) ||
                (onDfuCallback != null) ||
                isConnected;
    }

    /**
     * Every public request follows this pattern. It adds a record whose type names the GATT
     * callback that will complete it, wraps the caller's action with CtrlMainThreadAction, and
     * lets executeIfFirst start it only if nothing else is queued.
     */
    @Override
    public void data(@NonNull CtrlAction<CtrlData> action) {
        operations.addLast(new OperationRecord(CtrlOperationType.CHARACTERISTIC_READ, new CtrlReadDataOperation(),
                new CtrlReadDataAction(CtrlMainThreadAction.create(action))));
        executeIfFirst();
    }

    @Override
    public void rssi(@NonNull CtrlAction<Integer> action) {
        // The RSSI value reaches the action unchanged from onReadRemoteRssi, so no converting
        // action sits between them.
        this.operations.addLast(new OperationRecord(CtrlOperationType.RSSI_READ, new CtrlRssiReadOperation(),
                CtrlMainThreadAction.create(action)));
        executeIfFirst();
    }

    @Override
    public void batteryLevel(@NonNull CtrlAction<Integer> action) {
        operations.addLast(new OperationRecord(CtrlOperationType.CHARACTERISTIC_READ, new CtrlBatteryLevelOperation(),
                new CtrlBatteryLevelAction(CtrlMainThreadAction.create(action))));
        executeIfFirst();
    }

    @Override
    public void deviceName(@NonNull final CtrlAction<String> action) {
        // Wrapped once up front. The inner action below updates the cache first and then forwards
        // through this wrapper.
        final CtrlAction<String> wrapped = CtrlMainThreadAction.create(action);
        operations.addLast(new OperationRecord(CtrlOperationType.CHARACTERISTIC_READ, new CtrlReadDeviceNameOperation(),
                new CtrlDeviceNameAction(new CtrlAction<String>() {
                    @Override
                    public void onSuccess(@NonNull String result) {
                        // A reply equal to DEFAULT_NAME, the 25 zeros, is replaced by the name the
                        // Android stack reports for the device, when a handle and device are
                        // available.
                        if (DEFAULT_NAME.equals(result)) {
                            if ((bluetoothGatt != null) &&
                                    (bluetoothGatt.getDevice() != null)) {
                                result = bluetoothGatt.getDevice()
                                        .getName();
                            }
                        }
                        // The cache is rewritten only when the name differs from the cached one,
                        // or when nothing is cached yet.
                        if ((device == null) || (!TextUtils.equals(result, device.deviceName()))) {
                            device = deviceInfo.set(scanResult.deviceAddress(), new CtrlDevice(null, result, null));
                        }
                        wrapped.onSuccess(result);
                    }

                    @Override
                    public void onError(@NonNull CtrlOperationException exception) {
                        wrapped.onError(exception);
                    }
                })));
        executeIfFirst();
    }

    @Override
    public void setDeviceName(@NonNull String deviceName, @NonNull final CtrlAction<String> action) {
        final CtrlAction<String> wrapped = CtrlMainThreadAction.create(action);
        operations.addLast(new OperationRecord(CtrlOperationType.CHARACTERISTIC_WRITE, new CtrlChangeDeviceNameOperation(deviceName),
                new CtrlDeviceNameAction(new CtrlAction<String>() {
                    @Override
                    public void onSuccess(@NonNull String result) {
                        // On a successful write, the cache is updated with whatever name the
                        // completed operation delivers.
                        device = deviceInfo.set(scanResult.deviceAddress(), new CtrlDevice(null, result, null));
                        wrapped.onSuccess(result);
                    }

                    @Override
                    public void onError(@NonNull CtrlOperationException exception) {
                        wrapped.onError(exception);
                    }
                })));
        executeIfFirst();
    }

    @Override
    public void currentFirmwareVersion(@NonNull CtrlAction<String> action) {
        // A queued characteristic read, like the reads above. It goes through the same
        // single-flight queue as every other GATT request.
        operations.addLast(new OperationRecord(CtrlOperationType.CHARACTERISTIC_READ, new CtrlFirmwareVersionOperation(),
                new CtrlFirmwareVersionAction(CtrlMainThreadAction.create(action))));
        executeIfFirst();
    }

    @Override
    public void ledCommand(@NonNull CtrlLedCommand ledCommand, @NonNull CtrlAction<CtrlLedCommand> action) {
        // The command is given both to the write operation and to the action, so the action can
        // hand it back to the caller on success.
        operations.addLast(new OperationRecord(CtrlOperationType.CHARACTERISTIC_WRITE, new CtrlLedCommandOperation(ledCommand),
                new CtrlLedCommandAction(ledCommand, CtrlMainThreadAction.create(action))));
        executeIfFirst();
    }

    @Override
    public void timeUtc(@NonNull CtrlAction<Long> action) {
        operations.addLast(new OperationRecord(CtrlOperationType.CHARACTERISTIC_READ, new CtrlReadTimeOperation(),
                new CtrlReadTimeAction(CtrlMainThreadAction.create(action))));
        executeIfFirst();
    }

    @Override
    public void setTimeUtc(long timeUtc, @NonNull CtrlAction<Long> action) {
        // The time value is passed to the action as well, so the caller gets back the value that
        // was written.
        operations.addLast(new OperationRecord(CtrlOperationType.CHARACTERISTIC_WRITE, new CtrlWriteTimeOperation(timeUtc),
                new CtrlWriteTimeAction(timeUtc, CtrlMainThreadAction.create(action))));
        executeIfFirst();
    }

    @Override
    public void resetSpinCountAndRevolutions(@NonNull CtrlAction<Boolean> action) {
        operations.addLast(new OperationRecord(CtrlOperationType.CHARACTERISTIC_WRITE, new CtrlResetDataOperation(),
                new CtrlResetDataAction(CtrlMainThreadAction.create(action))));
        executeIfFirst();
    }

    @Override
    public void serialNumber(@NonNull final CtrlAction<String> action) {
        // A cached serial number is delivered at once, straight to the caller's action on the
        // calling thread, without the main-thread wrapper and without touching the queue.
        final String savedSerialNumber = device != null ? device.serialNumber() : null;
        if (savedSerialNumber != null) {
            action.onSuccess(savedSerialNumber);
        } else {
            final CtrlAction<String> wrapped = CtrlMainThreadAction.create(action);
            operations.addLast(new OperationRecord(CtrlOperationType.CHARACTERISTIC_READ, new CtrlReadSerialNumberOperation(),
                    new CtrlReadSerialNumberAction(new CtrlAction<String>() {
                        @Override
                        public void onSuccess(@NonNull String result) {
                            // The cache is updated before the caller is notified, so a later call
                            // takes the cached path above.
                            device = deviceInfo.set(scanResult.deviceAddress(), new CtrlDevice(null, null, result));
                            wrapped.onSuccess(result);
                        }

                        @Override
                        public void onError(@NonNull CtrlOperationException exception) {
                            wrapped.onError(exception);
                        }
                    })));
            executeIfFirst();
        }
    }

    @Override
    public void deviceColor(@NonNull final CtrlAction<CtrlColor> action) {
        final CtrlAction<CtrlColor> wrapped = CtrlMainThreadAction.create(action);
        CtrlColor color = device != null ? device.color() : null;
        if (color == null) {
            CtrlColorApi.instance(context)
                    .enqueue(this, new CtrlAction<CtrlColor>() {
                        @Override
                        public void onSuccess(@NonNull CtrlColor result) {
                            // The fetched color is stored only if nothing filled it in while the
                            // request was pending.
                            if ((device == null) || (device.color() == null)) {
                                device = deviceInfo.set(scanResult.deviceAddress(), new CtrlDevice(result, null, null));
                            }
                            wrapped.onSuccess(result);
                        }

                        @Override
                        public void onError(@NonNull CtrlOperationException exception) {
                            wrapped.onError(exception);
                        }
                    });
        } else {
            wrapped.onSuccess(color);
        }
    }

    @Override
    public CtrlScanResult scanResult() {
        return scanResult;
    }

    /**
     * Registered disposables are disposed by close, except firmware services during a DFU reboot.
     */
    @Override
    public void addDisposable(@NonNull CtrlDisposable disposable) {
        registeredDisposables.add(disposable);
    }

    @Override
    public void removeDisposable(@NonNull CtrlDisposable disposable) {
        registeredDisposables.remove(disposable);
    }

    @Override
    public void rebootInDfuMode(@NonNull final CtrlDfuGattCallback dfuGattCallback) {
        onDfuCallback = dfuGattCallback;
        expectingDeviceToReboot = true;
        expectingDeviceToRebootInDfuMode = true;
        BluetoothGattService service = bluetoothGatt.getService(CtrlUuids.DEVICE_CUSTOM_SERVICE);
        if (service == null) {
            // Without the custom service, the command cannot be written. close then runs at once,
            // and because the flags are already set, it starts the DFU reconnect loop.
            close();
        } else {
            operations.addLast(new OperationRecord(CtrlOperationType.CHARACTERISTIC_WRITE, new CtrlDfuOperation(),
                    new CtrlAction<BluetoothGattCharacteristic>() {
                        @Override
                        public void onSuccess(@NonNull BluetoothGattCharacteristic characteristic) {
                            // The device may drop the link before this write completes. In that
                            // case close has already run from the state callback, so it is only
                            // called here if the link is still up.
                            if (isConnected) {
                                close();
                            }
                        }

                        @Override
                        public void onError(@NonNull CtrlOperationException exception) {
                            dfuGattCallback.onCannotReconnectToDeviceInDfuMode();
                        }
                    }));
            executeIfFirst();
        }
    }

    @Override
    public void rebootInNormalMode(@NonNull OnConnectionListener listener) {
        // Installs the given listener, which then receives onConnectionStarted and the result of
        // the normal-mode reconnect that close starts.
        log.info("Reboot in normal mode requested");
        expectingDeviceToReboot = true;
        expectingDeviceToRebootInDfuMode = false;
        onConnectionListener = listener;
        close();
    }

    /**
     * Descriptor writes share the operation queue, so enabling or disabling notifications never
     * overlaps another GATT request.
     */
    private void descriptorWrite(@NonNull BluetoothGattDescriptor descriptor, @NonNull CtrlAction<BluetoothGattDescriptor> action) {
        operations.addLast(new OperationRecord(CtrlOperationType.DESCRIPTOR_WRITE, new CtrlDescriptorWriteOperation(descriptor), action));
        executeIfFirst();
    }

    /**
     * Called after each successful discovery. For each of color, name and serial number that the
     * cache lacks, it issues a request with a no-op action, so only the cache update inside those
     * methods matters. With no cached record, all three are requested.
     */
    private void proceedWithConnection() {
        boolean needLoadColor = device == null;
        boolean needLoadDeviceName = device == null;
        boolean needLoadSerialNumber = device == null;
        if (device != null) {
            needLoadColor = device.color() == null;
            needLoadDeviceName = device.deviceName() == null;
            needLoadSerialNumber = device.serialNumber() == null;
        }
        if (needLoadColor) {
            deviceColor(CtrlActionNoOp.instance());
        }
        if (needLoadDeviceName) {
            deviceName(CtrlActionNoOp.instance());
        }
        if (needLoadSerialNumber) {
            serialNumber(CtrlActionNoOp.instance());
        }
    }

    @Override
    @NonNull
    public CtrlSubscription subscribeForUpdates(@NonNull CtrlPrepareSubscription prepareSubscription, @NonNull CtrlAction<BluetoothGattCharacteristic> action) {
        SubscriptionImpl s = new SubscriptionImpl(prepareSubscription, action);

        if (servicesDiscovered) {
            s.onServicesDiscovered();
        } else {
            subscriptionsWaitingForServices.add(s);
        }
        return s;
    }

    /**
     * A size of 1 means this record went into an empty queue, so nothing is in flight. With more
     * records queued, the in-flight head starts this one when it completes. Before discovery, the
     * head waits for onServicesDiscovered.
     */
    private void executeIfFirst() {
        if ((operations.size() == 1) && servicesDiscovered) {
            execute(currentOperationRecord());
        }
    }

    /**
     * A normal return only means the request was issued. The result arrives later in the Callback
     * method for the record's type, and that method pops the record.
     */
    private void execute(@NonNull OperationRecord operationRecord) {
        if (log.isLoggable(CtrlLog.Level.INFO)) {
            log.info("Executing operation: %s - %s", operationRecord.type, operationRecord.operation.getClass()
                    .getSimpleName());
        }
        try {
            operationRecord.operation.execute(bluetoothGatt);
        } catch (CtrlOperationException e) {
            operationRecord.action.onError(e);
            // The record is the head of the queue: it leaves it, and the next one starts.
            executeNextOperation();
        }
    }

    /**
     * Clears pending attempts, then connects after RECONNECT_DELAY with a DfuCallback subclass.
     * The anonymous Runnable reposts itself, so its attempts and connected fields persist across
     * retries.
     */
    private void tryToReconnectToDeviceInDfuMode(@NonNull final CtrlDfuGattCallback dfuGattCallback) {
        reconnectionHandler.removeCallbacksAndMessages(null);
        reconnectionHandler.postDelayed(new Runnable() {
            int attempts;
            boolean connected;

            @Override
            public void run() {
                final Runnable retry = this;
                bluetoothGatt = scanResult.bluetoothDevice()
                        .connectGatt(context, false, new DfuCallback(dfuGattCallback) {
                            @Override
                            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                                // After the first successful connect, every later state change,
                                // including a disconnect, goes straight to DfuCallback with no
                                // further retry.
                                if (connected) {
                                    super.onConnectionStateChange(gatt, status, newState);
                                } else {
                                    boolean result = isGattOperationSuccess(status) &&
                                            BluetoothGatt.STATE_CONNECTED == newState;
                                    if (result) {
                                        connected = true;
                                        super.onConnectionStateChange(gatt, status, newState);
                                    } else if ((attempts++) <= RECONNECT_ATTEMPTS) {
                                        gatt.close();
                                        reconnectionHandler.postDelayed(retry, RECONNECT_DELAY);
                                    } else {
                                        gatt.close();
                                        dfuGattCallback.onCannotReconnectToDeviceInDfuMode();
                                    }
                                }
                            }
                        });
            }
        }, RECONNECT_DELAY);
    }

    /**
     * Uses a plain Callback subclass, so a successful reconnect runs the normal discovery path,
     * which reports opened and resumes the queue. It relies on onConnectionListener being set,
     * since the listener is called without a null check.
     */
    private void tryToReconnectToDeviceInNormalMode() {
        log.info("Trying to reconnect in normal mode");
        CtrlMainThread.dispatch(new Runnable() {
            @Override
            public void run() {
                onConnectionListener.onConnectionStarted(CtrlConnectionImpl.this);
            }
        });
        reconnectionHandler.removeCallbacksAndMessages(null);
        reconnectionHandler.postDelayed(new Runnable() {
            int attempts;
            boolean connected;

            @Override
            public void run() {
                final Runnable retry = this;
                bluetoothGatt = scanResult.bluetoothDevice()
                        .connectGatt(context, false, new Callback() {
                            @Override
                            public void onConnectionStateChange(BluetoothGatt gatt, int status, final int newState) {
                                // After the first successful connect, later state changes are
                                // handled by Callback itself, so a disconnect closes normally.
                                if (connected) {
                                    super.onConnectionStateChange(gatt, status, newState);
                                } else {
                                    boolean result = isGattOperationSuccess(status) &&
                                            BluetoothGatt.STATE_CONNECTED == newState;
                                    if (result) {
                                        connected = true;
                                        super.onConnectionStateChange(gatt, status, newState);
                                    } else if ((attempts++) <= RECONNECT_ATTEMPTS) {
                                        gatt.close();
                                        reconnectionHandler.postDelayed(retry, RECONNECT_DELAY);
                                    } else {
                                        gatt.close();
                                        CtrlMainThread.dispatch(new Runnable() {
                                            @Override
                                            public void run() {
                                                onConnectionListener.onConnectionError(CtrlConnectionImpl.this, CtrlConnectionError.RECONNECT_FAILED);
                                            }
                                        });
                                    }
                                }
                            }
                        });
            }
        }, RECONNECT_DELAY);
    }

    @Nullable
    private OperationRecord currentOperationRecord() {
        // Returns the in-flight head, or null when the queue is empty.
        return operations.size() == 0 ? null : operations.peek();
    }

    /**
     * Precondition: the head is the record that just finished or failed. It is removed, and the
     * new head, if any, is issued.
     */
    private void executeNextOperation() {
        if (operations.size() > 0) {
            operations.pop();
        }

        if (operations.size() > 0) {
            execute(operations.peek());
        }
    }

    @Nullable
    private OperationRecord getRecordIfType(@NonNull CtrlOperationType type) {
        OperationRecord result = null;
        if (operations.size() != 0) {
            OperationRecord operationRecord = operations.peek();
            if (type == operationRecord.type) {
                result = operationRecord;
            }
        }
        return result;
    }

    /**
     * Returns true after handling a failure status: the action gets OPERATION_FAILED and the queue
     * advances. The caller must then skip delivering success.
     */
    private boolean notifyIfError(int status, @NonNull CtrlAction action) {
        boolean error = !isGattOperationSuccess(status);
        if (error) {
            action.onError(new CtrlOperationException(CtrlOperationError.OPERATION_FAILED));
            executeNextOperation();
        }
        return error;
    }

    private static boolean isGattOperationSuccess(int status) {
        return status == BluetoothGatt.GATT_SUCCESS;
    }

    /**
     * The action runs before the pop. Anything it enqueues finds the finished head still queued,
     * so executeIfFirst does not start it, and the pop below starts it in order. If the action
     * closes the connection, the queue is already empty and nothing more runs.
     */
    private <T> void deliverSuccessAndExecuteNext(@NonNull CtrlAction<T> action, T result) {
        action.onSuccess(result);
        executeNextOperation();
    }

    /**
     * One queued request. The type selects which GATT callback completes it. The untyped action
     * receives whatever that callback supplies: a characteristic, a descriptor or an Integer RSSI.
     */
    private static class OperationRecord {

        final CtrlOperationType type;
        final CtrlOperation operation;
        final CtrlAction action;

        OperationRecord(@NonNull CtrlOperationType type, @NonNull CtrlOperation operation, @NonNull CtrlAction action) {
            this.type = type;
            this.operation = operation;
            this.action = action;
        }
    }

    /**
     * Notification subscription for one characteristic, prepared against the current bluetoothGatt
     * once services are known.
     */
    private class SubscriptionImpl implements CtrlSubscription {

        private final CtrlPrepareSubscription prepareSubscription;
        private final CtrlAction<BluetoothGattCharacteristic> action;
        private BluetoothGattCharacteristic characteristic;

        SubscriptionImpl(CtrlPrepareSubscription prepareSubscription, CtrlAction<BluetoothGattCharacteristic> action) {
            this.prepareSubscription = prepareSubscription;
            this.action = action;
        }

        void onServicesDiscovered() {
            try {
                // A preparation failure is reported to the subscriber, and characteristic stays
                // null, so unsubscribe later does nothing.
                characteristic = prepareSubscription.prepareCharacteristic(bluetoothGatt);
            } catch (CtrlOperationException e) {
                characteristic = null;
                action.onError(e);
            }
            if (characteristic != null) {
                final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CtrlUuids.NOTIFICATION_DESCRIPTOR);
                if (descriptor == null) {
                    action.onError(new CtrlOperationException(CtrlOperationError.NO_SUCH_DESCRIPTOR));
                } else {
                    // Local notifications are enabled first. Then the descriptor value is set and
                    // queued for writing, and the subscriber is registered only when that write
                    // succeeds, so notifications arriving earlier are dropped.
                    bluetoothGatt.setCharacteristicNotification(characteristic, true);

                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    descriptorWrite(descriptor, new CtrlAction<BluetoothGattDescriptor>() {
                        @Override
                        public void onSuccess(@NonNull BluetoothGattDescriptor result) {
                            notificationSubscribers.put(characteristic.getUuid(), action);
                        }

                        @Override
                        public void onError(@NonNull CtrlOperationException exception) {
                            action.onError(exception);
                        }
                    });
                }
            }
        }

        @Override
        public void unsubscribe() {
            // The subscriber is removed before the disable write is queued, so no further
            // notifications are delivered even while that write waits in the queue.
            if (characteristic != null) {
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CtrlUuids.NOTIFICATION_DESCRIPTOR);
                if (descriptor != null) {
                    notificationSubscribers.remove(characteristic.getUuid());

                    bluetoothGatt.setCharacteristicNotification(characteristic, false);
                    descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    descriptorWrite(descriptor, CtrlActionNoOp.<BluetoothGattDescriptor>instance());
                }
            }
        }
    }

    /**
     * Main GATT callback for normal connections. Results are matched to the queue head by type,
     * and notifications are routed by UUID.
     */
    private class Callback extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            log.info("onConnectionStateChange, status: %d, newState: %d", status, newState);
            // Any state change, success or not, cancels the pending connection timeout.
            connectionHandler.removeCallbacksAndMessages(null);
            if (isGattOperationSuccess(status)) {
                if (BluetoothGatt.STATE_CONNECTED == newState) {
                    // The link is marked connected only if discovery actually started. Otherwise
                    // SERVICES_DISCOVERY_FAILED is dispatched and the handle stays open.
                    final boolean discoveryStarted = gatt.discoverServices();
                    if (log.isLoggable(CtrlLog.Level.INFO)) {
                        log.info("Started services discovery: %s", discoveryStarted);
                    }
                    if (!discoveryStarted) {
                        CtrlMainThread.dispatch(new Runnable() {
                            @Override
                            public void run() {
                                onConnectionListener.onConnectionError(CtrlConnectionImpl.this, CtrlConnectionError.SERVICES_DISCOVERY_FAILED);
                            }
                        });
                    } else {
                        isConnected = true;
                    }
                } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    // A clean disconnect always goes through close. That either finishes the
                    // connection or, if a reboot is expected, starts the reconnect.
                    close();
                }
            } else {
                log.warning("erroneous connection state, status: %d, newState: %d", status, newState);
                // While a reboot is expected, a failed status is not reported, because the device
                // dropping the link is the expected outcome: the drop goes through close(), as a
                // clean disconnect does, even when it comes before the reboot write's callback.
                if (!expectingDeviceToReboot) {
                    // The error is reported and close is called inside the same dispatched
                    // runnable, so the listener sees the error before onConnectionClosed.
                    if (onConnectionListener != null) {
                        CtrlMainThread.dispatch(new Runnable() {
                            @Override
                            public void run() {
                                if (onConnectionListener != null) {
                                    onConnectionListener.onConnectionError(CtrlConnectionImpl.this, CtrlConnectionError.UNKNOWN_ERROR);
                                }
                                close();
                            }
                        });

                    }
                } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    close();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            log.info("onServicesDiscovered, status: " + status);
            if (isGattOperationSuccess(status)) {
                servicesDiscovered = true;
                CtrlMainThread.dispatch(new Runnable() {
                    @Override
                    public void run() {
                        onConnectionListener.onConnectionOpened(CtrlConnectionImpl.this);
                    }
                });

                final OperationRecord operationRecord = currentOperationRecord();
                if (operationRecord != null) {
                    execute(operationRecord);
                }
                if (subscriptionsWaitingForServices.size() > 0) {
                    for (SubscriptionImpl s : subscriptionsWaitingForServices) {
                        s.onServicesDiscovered();
                    }
                    subscriptionsWaitingForServices.clear();
                }
                CtrlStats.process(context, CtrlConnectionImpl.this);
                proceedWithConnection();
            } else {
                // A failed discovery is reported but does not close the handle.
                log.warning("service discovery failed, status: %d", status);
                CtrlMainThread.dispatch(new Runnable() {
                    @Override
                    public void run() {
                        onConnectionListener.onConnectionError(CtrlConnectionImpl.this, CtrlConnectionError.SERVICES_DISCOVERY_FAILED);
                    }
                });
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            final OperationRecord operationRecord = getRecordIfType(CtrlOperationType.CHARACTERISTIC_READ);
            if ((operationRecord != null) &&
                    (!notifyIfError(status, operationRecord.action))) {
                deliverSuccessAndExecuteNext(operationRecord.action, characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Writes use the same head matching. A reboot-into-DFU write completes here when the
            // device answers before dropping the link.
            log.info("characteristic write, uuid: %s, status: %d", characteristic.getUuid(), status);

            OperationRecord operationRecord = getRecordIfType(CtrlOperationType.CHARACTERISTIC_WRITE);
            if ((operationRecord != null) &&
                    (!notifyIfError(status, operationRecord.action))) {
                deliverSuccessAndExecuteNext(operationRecord.action, characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            UUID uuid = characteristic.getUuid();

            CtrlAction<BluetoothGattCharacteristic> action = notificationSubscribers.get(uuid);
            if (action != null) {
                action.onSuccess(characteristic);
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Completes a head of type DESCRIPTOR_READ.
            OperationRecord operationRecord = getRecordIfType(CtrlOperationType.DESCRIPTOR_READ);
            if ((operationRecord != null) &&
                    (!notifyIfError(status, operationRecord.action))) {
                deliverSuccessAndExecuteNext(operationRecord.action, descriptor);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Completes the enable and disable writes that subscriptions queue through
            // descriptorWrite.
            OperationRecord operationRecord = getRecordIfType(CtrlOperationType.DESCRIPTOR_WRITE);
            if ((operationRecord != null) &&
                    (!notifyIfError(status, operationRecord.action))) {
                deliverSuccessAndExecuteNext(operationRecord.action, descriptor);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // The RSSI int is boxed and delivered as the result, which is why rssi queues the
            // caller's action without a converting wrapper.
            OperationRecord operationRecord = getRecordIfType(CtrlOperationType.RSSI_READ);
            if ((operationRecord != null) &&
                    (!notifyIfError(status, operationRecord.action))) {
                deliverSuccessAndExecuteNext(operationRecord.action, rssi);
            }
        }
    }

    /**
     * GATT callback for the link to a device rebooted into DFU mode. It forwards connection,
     * discovery and write results to the given CtrlDfuGattCallback as booleans and does not use
     * the operation queue.
     */
    private class DfuCallback extends BluetoothGattCallback {

        private final CtrlDfuGattCallback callback;

        private DfuCallback(@NonNull CtrlDfuGattCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Discovery starts only when the connect succeeded. A failed connect, or a failure to
            // start discovery, is reported as disconnected.
            boolean result = isGattOperationSuccess(status) &&
                    BluetoothGatt.STATE_CONNECTED == newState &&
                    gatt.discoverServices();
            if (!result) {
                callback.onGattConnectionStateChanged(gatt, false);
            } else {
                // The DFU link counts as connected for isOpen().
                isConnected = true;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Discovery success is reported as the connected state, so the DFU callback learns of
            // a usable link only after services are known.
            callback.onGattConnectionStateChanged(gatt, isGattOperationSuccess(status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            callback.onCharacteristicWrite(gatt, characteristic, isGattOperationSuccess(status));
        }
    }
}
