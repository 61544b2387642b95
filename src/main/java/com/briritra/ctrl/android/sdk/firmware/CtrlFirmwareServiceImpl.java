/*
 * Checks a remote server for firmware, downloads firmware images and writes them to a connected
 * device over Bluetooth GATT. Network work runs as tasks on the injected executor, with at most
 * one pending task per listener and kind, tracked in a map guarded by a lock. Results go back to
 * listeners through CtrlMainThread.dispatch. A flash downloads the files, reboots the device into
 * DFU mode and hands control to a GATT callback. That callback sends packets one write at a time,
 * flashes an optional stack image before the firmware, then reboots the device into normal mode.
 */
package com.briritra.ctrl.android.sdk.firmware;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.SparseArray;

import com.briritra.ctrl.android.sdk.CtrlDisposable;
import com.briritra.ctrl.android.sdk.CtrlLog;
import com.briritra.ctrl.android.sdk.CtrlMainThread;
import com.briritra.ctrl.android.sdk.CtrlUuids;
import com.briritra.ctrl.android.sdk.annotations.PrivateApi;
import com.briritra.ctrl.android.sdk.connection.CtrlConnection;
import com.briritra.ctrl.android.sdk.connection.CtrlConnectionError;
import com.briritra.ctrl.android.sdk.http.HttpClient;
import com.briritra.ctrl.android.sdk.http.HttpResponse;
import com.briritra.ctrl.android.sdk.operation.CtrlActionNoOp;
import com.briritra.ctrl.android.sdk.operation.CtrlOperationException;
import com.briritra.ctrl.android.sdk.utils.NetworkUtils;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

@PrivateApi
class CtrlFirmwareServiceImpl extends CtrlFirmwareService implements CtrlDisposable, CtrlFirmwareService.FlashController {

    /**
     * The versions URL returns a list parsed with parseArray; the latest URL returns one version
     * parsed with parseObject.
     */
    private static final String URL_FIRMWARE_VERSIONS = "https://notification.vendor.example/firmware";
    private static final String URL_FIRMWARE_LATEST = "https://notification.vendor.example/firmware/latest";

    /**
     * Maps a TaskIdentity int to the Future of its pending task; an entry is added on submit and
     * removed when the task's run ends, so it only holds unfinished work.
     */
    private final SparseArray<Future<?>> executionCache = new SparseArray<>(3);

    /**
     * Guards executionCache; the helper methods below lock it again inside submitOnce, which is
     * allowed because Java monitors are reentrant.
     */
    private final Object lock = new Object();
    private final Context context;
    private final CtrlLog log = CtrlLog.getLogger(CtrlFirmwareService.class);
    private final CtrlConnection connection;
    private final HttpClient httpClient;
    private final ExecutorService executorService;
    private final CtrlFirmwareVersionsParser versionsParser;

    /**
     * Device firmware version cached after the first Bluetooth read, and overwritten when a
     * firmware (not stack) flash finishes writing, so later checks skip the device read.
     */
    private String currentFirmwareVersion;
    /**
     * True from flash() until the flow ends in error or in the final reboot; while set, dispose()
     * keeps this object registered with the connection and isDisposed() reports false.
     */
    private boolean isFlashStarted;

    CtrlFirmwareServiceImpl(@NonNull Context context,
                            @NonNull CtrlConnection connection,
                            @NonNull HttpClient httpClient,
                            @NonNull ExecutorService executorService,
                            @NonNull CtrlFirmwareVersionsParser parser) {
        this.context = context;
        this.connection = connection;
        this.httpClient = httpClient;
        this.executorService = executorService;
        this.versionsParser = parser;
        // Registers with the connection so that dispose() is called on it; dispose() removes the
        // registration only when no flash is running.
        connection.addDisposable(this);
    }

    /**
     * Gets the device version from the cache or, on first use, over Bluetooth, then starts the
     * network check with it; a failed Bluetooth read is reported as BLUETOOTH_OPERATION_FAILED
     * without touching the network.
     */
    void checkForFirmwareUpdate(@NonNull final OnCheckForFirmwareUpdateListener listener) {
        if (currentFirmwareVersion == null) {
            connection.currentFirmwareVersion(new CtrlActionNoOp<String>() {
                @Override public void onSuccess(@NonNull String version) {
                    // Cached before the check starts, so a later call goes straight to
                    // checkForFirmwareUpdates even if this check fails.
                    currentFirmwareVersion = version;
                    checkForFirmwareUpdates(version, listener);
                }

                @Override public void onError(@NonNull CtrlOperationException error) {
                    listener.onCheckForFirmwareUpdateError(new CtrlFirmwareException(CtrlFirmwareError.BLUETOOTH_OPERATION_FAILED, error));
                }
            });
        } else {
            checkForFirmwareUpdates(currentFirmwareVersion, listener);
        }
    }

    /**
     * Runs a check and, if the server's version differs from the device's, starts a flash at once
     * with the same listener, so one listener sees CHECKING, then the flash states or a no-update
     * or error callback.
     */
    void checkForFirmwareWithAutomaticUpdate(@NonNull final OnFirmwareAutomaticCheckListener listener,
                                             @NonNull final CtrlConnection.OnConnectionListener onSuccessConnectionListener) {
        CtrlMainThread.dispatch(new Runnable() {
            @Override public void run() {
                listener.onFlashStateChanged(CtrlFlashState.CHECKING);
            }
        });
        checkForFirmwareUpdate(new OnCheckForFirmwareUpdateListener() {
            @Override
            public void onFirmwareUpdateAvailable(@NonNull final FlashController controller, @NonNull final CtrlFirmwareVersion version) {
                CtrlFirmwareServiceImpl.this.log.info("There is new firmware version available: " + version.versionName());
                // The controller passed in is this object, so this calls flash() below from within
                // the dispatched callback.
                controller.flash(version, listener, onSuccessConnectionListener);
            }

            @Override
            public void onNoUpdatesAvailable() {
                CtrlFirmwareServiceImpl.this.log.info("There are no firmware updates available");
                CtrlMainThread.dispatch(new Runnable() {
                    @Override public void run() {
                        listener.onNoUpdateAvailable();
                    }
                });
            }

            @Override
            public void onCheckForFirmwareUpdateError(@NonNull final CtrlFirmwareException exception) {
                CtrlFirmwareServiceImpl.this.log.warning("Check for firmware update error: " + exception.firmwareError());
                CtrlMainThread.dispatch(new Runnable() {
                    @Override public void run() {
                        listener.onFlashError(exception);
                    }
                });
            }
        });
    }

    /**
     * Marks a flash as running, downloads the files in a task, then on success asks the connection
     * to reboot into DFU mode with a new GATT callback that owns the rest of the flash.
     */
    @Override
    public void flash(@NonNull final CtrlFirmwareVersion version,
                      @NonNull final CtrlFirmwareService.OnFirmwareFlashListener listener,
                      @NonNull final CtrlConnection.OnConnectionListener onFlashDoneConnectionListener) {
        isFlashStarted = true;
        // Called directly rather than dispatched, so PREPARING is delivered on whatever thread
        // called flash().
        listener.onFlashStateChanged(CtrlFlashState.PREPARING);
        OnPrepareFirmwareFileListener onPrepareFirmwareFileListener = new OnPrepareFirmwareFileListener() {
            @Override
            public void onFirmwareFilePrepared(@NonNull CtrlFirmwareFile file) {
                listener.onFlashStateChanged(CtrlFlashState.REBOOTING);
                // Each flash gets its own callback object, so packet position, written count and
                // phase flags start fresh.
                connection.rebootInDfuMode(new DfuGattCallbackImpl(file, listener, onFlashDoneConnectionListener));
            }

            @Override
            public void onFirmwareFileError(@NonNull CtrlFirmwareException exception) {
                listener.onFlashError(exception);
                // A download failure ends the flash before any reboot, so the running flag is
                // cleared here.
                isFlashStarted = false;
            }
        };
        prepareFirmwareFile(version, onPrepareFirmwareFileListener);
    }

    /**
     * Cancels every pending task with interruption allowed and empties the map; a failure to
     * cancel one future does not stop the rest.
     */
    @Override public void dispose() {
        synchronized (lock) {
            int size = executionCache.size();
            if (size > 0) {
                for (int i = size - 1; i > -1; i--) {
                    Future<?> future = executionCache.valueAt(i);
                    try {
                        future.cancel(true);
                    } catch(Throwable e) {
                        // fail quietly
                    }
                }
                executionCache.clear();
            }
        }
        // During a flash the registration stays, so this object keeps receiving dispose() until
        // the flash has ended.
        if (!isFlashStarted) {
            connection.removeDisposable(this);
        }
    }

    /**
     * Reports disposed only once no task is pending and no flash is running; an active flash keeps
     * it false even after dispose() has run.
     */
    @Override public boolean isDisposed() {
        synchronized (lock) {
            return executionCache.size() == 0 && !isFlashStarted;
        }
    }

    /**
     * Submits the network check unless a check for this same listener is still pending, in which
     * case the call is dropped and that listener only gets the first check's result.
     */
    private void checkForFirmwareUpdates(@NonNull String currentVersion, @NonNull OnCheckForFirmwareUpdateListener listener) {
        TaskIdentity identity = TaskIdentity.create(OnCheckForFirmwareUpdateListener.class, listener);
        submitOnce(identity, new CheckFirmwareUpdateTask(identity, currentVersion, listener));
    }

    private void prepareFirmwareFile(@NonNull CtrlFirmwareVersion version, @NonNull OnPrepareFirmwareFileListener listener) {
        TaskIdentity identity = TaskIdentity.create(OnPrepareFirmwareFileListener.class, listener);
        submitOnce(identity, new PrepareFirmwareFileTask(identity, version, listener));
    }

    /**
     * A task is submitted only when no entry exists for its identity, so repeated calls with the
     * same listener while a task runs start no new work.
     */
    private void submitOnce(@NonNull TaskIdentity identity, @NonNull BaseTask task) {
        // Held until the future is stored, so a task that ends at once removes it afterwards.
        synchronized (lock) {
            if (!hasExecutionForIdentity(identity)) {
                addExecution(identity, executorService.submit(task));
            }
        }
    }

    private void addExecution(@NonNull TaskIdentity identity, @NonNull Future<?> future) {
        synchronized (lock) {
            executionCache.append(identity.identity, future);
        }
    }

    /**
     * Called from each task's run, in a finally block, so the identity can be reused as soon as
     * the task has ended, even if the task threw.
     */
    private void markExecutionFinished(@NonNull TaskIdentity identity) {
        synchronized (lock) {
            executionCache.remove(identity.identity);
        }
    }

    private boolean hasExecutionForIdentity(@NonNull TaskIdentity identity) {
        synchronized (lock) {
            return executionCache.indexOfKey(identity.identity) > -1;
        }
    }

    /**
     * Checked at the start of each task, on the executor thread, before any request is sent.
     */
    private boolean hasConnection() {
        return NetworkUtils.isConnected(context);
    }

    /**
     * Callbacks from the download step of a flash; both are invoked through
     * CtrlMainThread.dispatch.
     */
    interface OnPrepareFirmwareFileListener {
        void onFirmwareFilePrepared(@NonNull CtrlFirmwareFile file);
        void onFirmwareFileError(@NonNull CtrlFirmwareException exception);
    }

    // Task identity

    private static class TaskIdentity {
        final int identity;

        /**
         * Combines the two hash codes in the usual 31-multiplier form, so the same listener object
         * under two listener types gives two keys. For example, type hash 10 and listener hash 7
         * give 31 * 10 + 7 = 317. Keys are compared only as ints, so any two pairs with equal
         * results are treated as one task.
         */
        static TaskIdentity create(@NonNull Class<?> type, @NonNull Object listener) {
            int result = type.hashCode();
            result = 31 * result + listener.hashCode();
            return new TaskIdentity(result);
        }

        TaskIdentity(int identity) {
            this.identity = identity;
        }
    }

    // Task Implementation

    abstract class BaseTask implements Runnable {
        private final TaskIdentity identity;

        BaseTask(@NonNull TaskIdentity identity) {
            this.identity = identity;
        }

        /**
         * Final so that every subclass removes its map entry after execute() returns or throws;
         * subclasses put their work in execute().
         */
        @Override
        public final void run() {
            try {
                execute();
            } finally {
                markExecutionFinished(identity);
            }
        }

        /**
         * Runs on an executor thread; each implementation reports its outcome by dispatching a
         * listener call and returns normally.
         */
        abstract void execute();
    }

    private class PrepareFirmwareFileTask extends BaseTask {
        private final CtrlFirmwareVersion version;
        private final OnPrepareFirmwareFileListener listener;

        PrepareFirmwareFileTask(@NonNull TaskIdentity identity,
                                @NonNull CtrlFirmwareVersion version,
                                @NonNull OnPrepareFirmwareFileListener listener) {
            super(identity);
            this.version = version;
            this.listener = listener;
        }

        /**
         * Downloads the optional stack image first, then the firmware image, and publishes either
         * both arrays in a CtrlFirmwareFile or the first error; a failed stack download stops
         * before the firmware request is made.
         */
        @Override
        void execute() {
            if (!hasConnection()) {
                publish(new CtrlFirmwareException(CtrlFirmwareError.NETWORK_NO_CONNECTION));
                return;
            }
            // Stays null when the version has no stack path, and the flash callback uses that null
            // to skip the stack phase.
            byte[] stackData = null;
            if (!TextUtils.isEmpty(version.stackPath())) {
                try {
                    stackData = download(version.stackPath());
                } catch (CtrlFirmwareException e) {
                    publish(e);
                    return;
                }
            }
            byte[] data;
            try {
                data = download(version.location());
            } catch (CtrlFirmwareException e) {
                publish(e);
                return;
            }
            // Packs the version with both arrays so the GATT callback can read the version name
            // once the firmware write ends.
            publish(new CtrlFirmwareFile(version, data, stackData));
        }

        /**
         * Returns the whole body as bytes; a null or empty body is turned into an IOException so
         * it reaches the same NETWORK_CONNECTION_ERROR as a failed request, and the response is
         * closed on every path once it exists.
         */
        @NonNull
        private byte[] download(@NonNull String location) throws CtrlFirmwareException {
            HttpResponse httpResponse = null;
            try {
                httpResponse = httpClient.executeGet(location);
                byte[] bytes = httpResponse.bodyAsBytes();
                if (bytes == null || bytes.length == 0) {
                    throw new IOException("Unexpected empty response body");
                }
                return bytes;
            } catch (IOException e) {
                throw new CtrlFirmwareException(CtrlFirmwareError.NETWORK_CONNECTION_ERROR, e);
            } finally {
                if (httpResponse != null) {
                    httpResponse.close();
                }
            }
        }

        /**
         * Both publish overloads hand the listener call to CtrlMainThread.dispatch, so results
         * never reach the listener directly from the executor thread.
         */
        private void publish(@NonNull final CtrlFirmwareException exception) {
            CtrlMainThread.dispatch(new Runnable() {
                @Override public void run() {
                    listener.onFirmwareFileError(exception);
                }
            });
        }

        private void publish(@NonNull final CtrlFirmwareFile file) {
            CtrlMainThread.dispatch(new Runnable() {
                @Override public void run() {
                    listener.onFirmwareFilePrepared(file);
                }
            });
        }
    }

    private class CheckFirmwareUpdateTask extends BaseTask {
        private final String currentVersion;
        private final OnCheckForFirmwareUpdateListener listener;

        CheckFirmwareUpdateTask(@NonNull TaskIdentity identity,
                                @NonNull String currentVersion,
                                @NonNull OnCheckForFirmwareUpdateListener listener) {
            super(identity);
            this.currentVersion = currentVersion;
            this.listener = listener;
        }

        /**
         * Fetches the latest version from the server and compares its name with the device's: a
         * differing name is offered as an update, an equal name means no update. Missing network,
         * failed request or empty body give network errors; a body the parser rejects gives
         * NETWORK_BAD_RESPONSE_FORMAT.
         */
        @Override
        void execute() {
            if (!hasConnection()) {
                publish(new CtrlFirmwareException(CtrlFirmwareError.NETWORK_NO_CONNECTION));
                return;
            }
            HttpResponse httpResponse;
            {
                // A failed request returns before the try below, so the finally there only closes
                // a response that was actually obtained.
                try {
                    httpResponse = httpClient.executeGet(URL_FIRMWARE_LATEST);
                } catch (IOException e) {
                    publish(new CtrlFirmwareException(CtrlFirmwareError.NETWORK_CONNECTION_ERROR, e));
                    return;
                }
            }
            try {
                String content = httpResponse.bodyAsString();
                if (TextUtils.isEmpty(content)) {
                    throw new IOException("Unexpected empty response body");
                }
                CtrlFirmwareVersion latest;
                // Any exception from the parser counts as a bad format, not a connection error;
                // the outer finally still closes the response after this return.
                try {
                    latest = versionsParser.parseObject(content);
                } catch (Exception e) {
                    publish(new CtrlFirmwareException(CtrlFirmwareError.NETWORK_BAD_RESPONSE_FORMAT, e));
                    return;
                }
                // Only equality of the names is tested, not their order: with "2.1" on the device,
                // both "2.2" and "2.0" from the server are reported as available, while "2.1"
                // gives no update.
                if (!TextUtils.equals(currentVersion, latest.versionName())) {
                    publish(latest);
                } else {
                    publishNoUpdates();
                }
            } catch (IOException e) {
                publish(new CtrlFirmwareException(CtrlFirmwareError.NETWORK_CONNECTION_ERROR, e));
            } finally {
                httpResponse.close();
            }
        }

        private void publish(@NonNull final CtrlFirmwareException exception) {
            CtrlMainThread.dispatch(new Runnable() {
                @Override public void run() {
                    listener.onCheckForFirmwareUpdateError(exception);
                }
            });
        }

        private void publish(@NonNull final CtrlFirmwareVersion version) {
            CtrlMainThread.dispatch(new Runnable() {
                @Override public void run() {
                    listener.onFirmwareUpdateAvailable(CtrlFirmwareServiceImpl.this, version);
                }
            });
        }

        private void publishNoUpdates() {
            CtrlMainThread.dispatch(new Runnable() {
                @Override public void run() {
                    listener.onNoUpdatesAvailable();
                }
            });
        }
    }

    public interface OnAvailableFirmwareVersionsListener {
        void onAvailableFirmwareVersionsObtained(@NonNull List<CtrlFirmwareVersion> versions);
        void onAvailableFirmwareVersionsError(@NonNull CtrlFirmwareException exception);
    }

    /**
     * Fetches the full list of versions from the server, with the same per-listener rule as the
     * other tasks: a second call with the same listener while the first is pending is dropped.
     */
    public void availableFirmwareVersions(@NonNull OnAvailableFirmwareVersionsListener listener) {
        TaskIdentity identity = TaskIdentity.create(OnAvailableFirmwareVersionsListener.class, listener);
        submitOnce(identity, new AvailableFirmwareVersionsTask(identity, listener));
    }

    private class AvailableFirmwareVersionsTask extends BaseTask {
        private final OnAvailableFirmwareVersionsListener listener;

        AvailableFirmwareVersionsTask(@NonNull TaskIdentity identity,
                                      @NonNull OnAvailableFirmwareVersionsListener listener) {
            super(identity);
            this.listener = listener;
        }

        @Override
        void execute() {
            if (!hasConnection()) {
                publish(new CtrlFirmwareException(CtrlFirmwareError.NETWORK_NO_CONNECTION));
                return;
            }
            HttpResponse httpResponse;
            {
                try {
                    httpResponse = httpClient.executeGet(URL_FIRMWARE_VERSIONS);
                } catch (IOException e) {
                    publish(new CtrlFirmwareException(CtrlFirmwareError.NETWORK_CONNECTION_ERROR, e));
                    return;
                }
            }
            try {
                String content = httpResponse.bodyAsString();
                if (TextUtils.isEmpty(content)) {
                    throw new IOException("Unexpected empty response body");
                }
                try {
                    // Parser exceptions are caught here apart from the IOException handler, so a
                    // malformed list is reported as NETWORK_BAD_RESPONSE_FORMAT.
                    publish(versionsParser.parseArray(content));
                } catch (Exception e) {
                    publish(new CtrlFirmwareException(CtrlFirmwareError.NETWORK_BAD_RESPONSE_FORMAT, e));
                }
            } catch (IOException e) {
                publish(new CtrlFirmwareException(CtrlFirmwareError.NETWORK_CONNECTION_ERROR, e));
            } finally {
                httpResponse.close();
            }
        }

        private void publish(@NonNull final CtrlFirmwareException exception) {
            CtrlMainThread.dispatch(new Runnable() {
                @Override public void run() {
                    listener.onAvailableFirmwareVersionsError(exception);
                }
            });
        }

        private void publish(@NonNull final List<CtrlFirmwareVersion> versions) {
            CtrlMainThread.dispatch(new Runnable() {
                @Override public void run() {
                    listener.onAvailableFirmwareVersionsObtained(versions);
                }
            });
        }
    }

    /**
     * Drives one flash after the device has rebooted into DFU mode. Each connection first writes
     * the start value to the OTA control characteristic, then on a later connection event writes
     * packets to the data characteristic, each next packet sent from the previous write's
     * acknowledgement. When a stack image is present it is written first, the device is rebooted
     * and reconnected in DFU mode, and the same steps repeat for the firmware.
     */
    private class DfuGattCallbackImpl extends CtrlDfuGattCallback {

        /**
         * Packet size, filler byte and alignment length handed to CtrlFirmwareFileIterator with
         * each data array.
         */
        private static final byte ALIGN_WITH = (byte) 0xFF;
        private static final int PACKET_SIZE = 20;
        private static final int ALIGNMENT_LENGTH = 4;

        private final CtrlFirmwareFile firmwareFile;
        private final OnFirmwareFlashListener listener;
        private final CtrlConnection.OnConnectionListener onFlashDoneConnectionListener;
        /**
         * Sum of the stack and firmware lengths, so progress runs from 0 to 100 across both phases
         * instead of restarting for the firmware.
         */
        private final int totalDataLength;

        /**
         * Iterates over the image currently being written; reboot() replaces it with a firmware
         * iterator once the stack phase ends.
         */
        private CtrlFirmwareFileIterator iterator;

        private BluetoothGattCharacteristic dataCharacteristic;

        /**
         * Set after the start value is written to the control characteristic, so the next
         * connection event looks up the data characteristic instead of writing the start value
         * again.
         */
        private boolean dataCharacteristicRequested;
        private boolean flashingStack;
        private boolean isError;
        private boolean isFlashComplete;

        /**
         * Total bytes taken from the iterators across both phases; it is never reset, so after a
         * 1000 byte stack it starts the firmware phase at 1000.
         */
        private int written;

        DfuGattCallbackImpl(@NonNull CtrlFirmwareFile file,
                            @NonNull OnFirmwareFlashListener listener,
                            @NonNull CtrlConnection.OnConnectionListener onFlashDoneConnectionListener) {
            this.firmwareFile = file;
            this.listener = listener;
            this.onFlashDoneConnectionListener = onFlashDoneConnectionListener;
            // With a 1000 byte stack and a 3000 byte firmware, the total is 4000 and the stack is
            // written first; with no stack only the firmware iterator is built.
            totalDataLength = calculateTotal(file);
            flashingStack = file.stackData() != null;
            iterator = flashingStack ? createIterator(file.stackData()) : createIterator(file.firmwareData());
        }

        /**
         * On connect, it does one of two steps chosen by dataCharacteristicRequested: first the
         * start write to the control characteristic, then on a later event the first data packet.
         * A missing characteristic or a write that cannot be started sends an error and reboots
         * the device into normal mode.
         */
        @Override
        public void onGattConnectionStateChanged(@NonNull BluetoothGatt gatt, boolean isConnected) {
            log.info("DFU, onGattConnectionStateChanged, connected: " + isConnected);
            if (isConnected) {
                if (dataCharacteristicRequested) {
                    dataCharacteristic = obtainDataCharacteristic(gatt);
                    if (dataCharacteristic == null) {
                        log.error("Cannot find OTA data characteristic");
                        deliverErrorAndReboot(CtrlFirmwareError.OTA_SERVICE_IS_NOT_AVAILABLE);
                    } else {
                        CtrlMainThread.dispatch(new Runnable() {
                            @Override public void run() {
                                listener.onFlashStateChanged(CtrlFlashState.FLASHING);
                            }
                        });
                        // If the iterator is empty nothing is written and no acknowledgement will
                        // come; otherwise the first packet starts the chain continued in
                        // onCharacteristicWrite.
                        if (applyData() && !gatt.writeCharacteristic(dataCharacteristic)) {
                            log.warning("Cannot write to OTA data characteristic");
                            deliverErrorAndReboot(CtrlFirmwareError.BLUETOOTH_OPERATION_FAILED);
                        }
                    }
                    // Cleared on both outcomes, so a later connection of this callback, as after
                    // the stack reboot, begins again with the control write.
                    dataCharacteristicRequested = false;
                } else {
                    BluetoothGattCharacteristic controlCharacteristic = obtainControlCharacteristic(gatt);
                    if (controlCharacteristic == null) {
                        log.error("Cannot find OTA control characteristic");
                        deliverErrorAndReboot(CtrlFirmwareError.OTA_SERVICE_IS_NOT_AVAILABLE);
                    } else {
                        // Sets the start value, which is written before any data.
                        controlCharacteristic.setValue(OTA_START_CONTROL_VALUE);
                        if (!gatt.writeCharacteristic(controlCharacteristic)) {
                            log.error("Cannot write to OTA control characteristic");
                            deliverErrorAndReboot(CtrlFirmwareError.BLUETOOTH_OPERATION_FAILED);
                        } else {
                            dataCharacteristicRequested = true;
                        }
                    }
                }
            } else {
                log.info("DFU, connection is closed");
                // The device restarted before the finalization write was acknowledged.
                if (isFlashComplete) {
                    reboot();
                }
            }
        }

        /**
         * Reached when the device cannot be reconnected after a DFU reboot; the error is reported
         * and the running flag cleared without trying a normal-mode reboot.
         */
        @Override
        public void onCannotReconnectToDeviceInDfuMode() {
            CtrlMainThread.dispatch(new Runnable() {
                @Override public void run() {
                    listener.onFlashError(new CtrlFirmwareException(CtrlFirmwareError.FAILED_TO_REBOOT_IN_DFU_MODE));
                }
            });
            isFlashStarted = false;
        }

        /**
         * Tells the two characteristics apart by UUID. On the control one it either ends the
         * flash, when the data has all been written, or asks for service discovery after the start
         * write. On the data one it reports progress and sends the next packet, or after the last
         * packet marks the phase complete and writes the finish value.
         */
        @Override
        public void onCharacteristicWrite(@NonNull BluetoothGatt gatt,
                                          @NonNull BluetoothGattCharacteristic characteristic,
                                          boolean isSuccess) {
            boolean isControl = CtrlUuids.OTA_CONTROL_CHARACTERISTIC.equals(characteristic.getUuid());
            if (isControl) {
                // This acknowledgement and a later disconnect can both see the phase complete;
                // reboot() clears isFlashComplete, so whichever comes first does the reboot and
                // the other sees false.
                if (isFlashComplete) {
                    log.info("DFU, finalization control byte is written, expecting device to reboot");
                    reboot();
                } else if (isSuccess) {
                    if (!gatt.discoverServices()) {
                        log.error("DFU, request to discover services failed");
                        deliverErrorAndReboot(CtrlFirmwareError.BLUETOOTH_OPERATION_FAILED);
                    }
                } else {
                    log.error("DFU, write to control characteristic failed");
                    deliverErrorAndReboot(CtrlFirmwareError.BLUETOOTH_OPERATION_FAILED);
                }
            } else {
                // Each acknowledged packet reports progress; with 1000 of 4000 bytes written the
                // listener gets 25.0.
                if (isSuccess) {
                    CtrlMainThread.dispatch(new Runnable() {
                        @Override public void run() {
                            listener.onFlashProgressChanged(writtenPercent());
                        }
                    });
                    if (applyData()) {
                        if (!gatt.writeCharacteristic(dataCharacteristic)) {
                            log.error("DFU, cannot write data characteristic");
                            deliverErrorAndReboot(CtrlFirmwareError.BLUETOOTH_OPERATION_FAILED);
                        }
                    } else {
                        log.info("DFU, write finished");
                        // Set before the finish value is written, so the control acknowledgement
                        // or a disconnect with no acknowledgement both lead to reboot().
                        isFlashComplete = true;
                        // Success and the cached version are only set after the firmware phase, so
                        // finishing the stack alone never reports completion.
                        if (!flashingStack) {
                            currentFirmwareVersion = firmwareFile.version().versionName();
                            CtrlMainThread.dispatch(new Runnable() {
                                @Override public void run() {
                                    listener.onFlashCompletedSuccessfully();
                                }
                            });
                        }
                        BluetoothGattCharacteristic controlCharacteristic = obtainControlCharacteristic(gatt);
                        controlCharacteristic.setValue(OTA_FINISH_CONTROL_VALUE);
                        if (!gatt.writeCharacteristic(controlCharacteristic)) {
                            log.warning("DFU, cannot write control characteristic, attempting to force rebooting");
                            // If the finish write cannot even be started, no acknowledgement will
                            // arrive, so the reboot is requested at once.
                            reboot();
                        }
                    }
                } else {
                    log.error("DFU, write to data characteristic failed");
                    deliverErrorAndReboot(CtrlFirmwareError.BLUETOOTH_OPERATION_FAILED);
                }
            }
        }

        @Nullable
        private BluetoothGattCharacteristic obtainControlCharacteristic(@NonNull BluetoothGatt gatt) {
            BluetoothGattService service = gatt.getService(CtrlUuids.OTA_SERVICE);
            return service != null ? service.getCharacteristic(CtrlUuids.OTA_CONTROL_CHARACTERISTIC) : null;
        }

        @Nullable
        private BluetoothGattCharacteristic obtainDataCharacteristic(@NonNull BluetoothGatt gatt) {
            BluetoothGattService service = gatt.getService(CtrlUuids.OTA_SERVICE);
            return service != null ? service.getCharacteristic(CtrlUuids.OTA_DATA_CHARACTERISTIC) : null;
        }

        /**
         * Loads the next packet into the data characteristic and adds its length to written before
         * the write is made, so progress counts bytes sent, not bytes acknowledged; returns false
         * when the image is exhausted.
         */
        private boolean applyData() {
            boolean hasData = iterator.hasNext();
            if (hasData) {
                byte[] data = iterator.next();
                written += data.length;
                dataCharacteristic.setValue(data);
            }
            return hasData;
        }

        /**
         * Returns percent written rounded to one decimal and clamped to 0..100. For example, 1234
         * of 3000 bytes gives 41.133..., times 10 is 411.33, rounded to 411, then 41.1.
         */
        private float writtenPercent() {
            float quotient = (float) written / totalDataLength;
            float value = quotient * 100f;

            value = Math.round(value * 10f) / 10f;
            // Keeps the value within range even if written ever goes past totalDataLength.
            value = Math.max(0f, Math.min(value, 100f));

            return value;
        }

        /**
         * Chooses the next step by the current phase. After an error, all flags are reset and the
         * device reboots to normal with the caller's listener. After the stack, it switches to the
         * firmware iterator and reboots with the stack listener, which re-enters DFU mode. After
         * the firmware, it clears the running flag and reboots with the caller's listener.
         */
        private void reboot() {
            log.info("DFU, requesting reboot in normal mode");
            CtrlMainThread.dispatch(new Runnable() {
                @Override public void run() {
                    listener.onFlashStateChanged(CtrlFlashState.REBOOTING);
                }
            });
            // Cleared first so a later disconnect or control acknowledgement for this phase does
            // not trigger a second reboot.
            isFlashComplete = false;
            if (isError) {
                flashingStack = false;
                isError = false;
                isFlashStarted = false;

                connection.rebootInNormalMode(onFlashDoneConnectionListener);
            } else if (flashingStack) {
                flashingStack = false;
                iterator = createIterator(firmwareFile.firmwareData());
                connection.rebootInNormalMode(connectionListenerStackFlash);
            } else {
                isFlashStarted = false;
                connection.rebootInNormalMode(onFlashDoneConnectionListener);
            }
        }

        /**
         * Used only between the stack and firmware phases: once the device is back in normal mode,
         * it asks for DFU mode again with this same callback, so written, totalDataLength and the
         * firmware iterator carry over.
         */
        private final CtrlConnection.OnConnectionListener connectionListenerStackFlash = new CtrlConnection.OnConnectionListener() {
            @Override public void onConnectionStarted(@NonNull CtrlConnection connection) {
                log.info("DFU, connection started");
            }

            @Override public void onConnectionOpened(@NonNull CtrlConnection connection) {
                connection.rebootInDfuMode(DfuGattCallbackImpl.this);
            }

            @Override public void onConnectionClosed(@NonNull CtrlConnection connection) {
                log.info("DFU, connection closed whilst trying to reboot after stack update");
            }

            // Reports the failure to the flash listener as FAILED_TO_REBOOT_IN_DFU_MODE, since the
            // firmware phase cannot begin.
            @Override public void onConnectionError(@NonNull CtrlConnection connection, @NonNull CtrlConnectionError error) {
                log.warning("DFU, connectionError: %s after flashing stack", error);
                CtrlMainThread.dispatch(new Runnable() {
                    @Override public void run() {
                        listener.onFlashError(new CtrlFirmwareException(CtrlFirmwareError.FAILED_TO_REBOOT_IN_DFU_MODE));
                    }
                });
            }
        };

        /**
         * Sets isError before calling reboot() so it takes the error branch, and issues the error
         * dispatch before reboot's REBOOTING dispatch.
         */
        private void deliverErrorAndReboot(@NonNull final CtrlFirmwareError error) {
            isError = true;
            CtrlMainThread.dispatch(new Runnable() {
                @Override public void run() {
                    listener.onFlashError(new CtrlFirmwareException(error));
                }
            });
            reboot();
        }

        /**
         * Reads stackData() twice; a null stack adds nothing, so the total is just the firmware
         * length.
         */
        private int calculateTotal(@NonNull CtrlFirmwareFile file) {
            int total = 0;
            if (file.stackData() != null) {
                total += file.stackData().length;
            }
            total += file.firmwareData().length;
            return total;
        }

        /**
         * Each phase gets a new iterator built with the same packet parameters, starting at the
         * beginning of the given array.
         */
        private CtrlFirmwareFileIterator createIterator(@NonNull byte[] data) {
            return new CtrlFirmwareFileIterator(data, PACKET_SIZE, ALIGN_WITH, ALIGNMENT_LENGTH);
        }
    }
}
