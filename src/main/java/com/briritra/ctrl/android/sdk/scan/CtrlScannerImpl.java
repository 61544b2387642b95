/*
 * Runs a Bluetooth LE scan, keeps results whose advertised service UUIDs match, and hands them to
 * one listener in batches. The system scan callback feeds deliverScanResult, which stores the
 * latest result per device in a set and arms a delayed delivery. That delivery sends the whole
 * accumulated set, sorted by RSSI, then clears its flag so the next result arms another. The
 * listener field is the scanning state: startScan sets it, and stopScan flushes pending results,
 * stops the system scan, notifies the listener and nulls it. An optional timer calls stopScan
 * after the configured duration.
 */
package com.briritra.ctrl.android.sdk.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.briritra.ctrl.android.sdk.CtrlDevice;
import com.briritra.ctrl.android.sdk.CtrlLog;
import com.briritra.ctrl.android.sdk.CtrlMainThread;
import com.briritra.ctrl.android.sdk.annotations.PrivateApi;
import com.briritra.ctrl.android.sdk.connection.CtrlDeviceInfo;
import com.briritra.ctrl.android.sdk.internal.CtrlApi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * {@link CtrlScanner} implementation using Android Bluetooth API in order to scan for devices.
 */
@PrivateApi
class CtrlScannerImpl extends CtrlScanner {

    /**
     * Batching window in milliseconds: results arriving within it are delivered together in one
     * onScanResults call.
     */
    private static final long SCAN_RATE_LIMIT = 500L;
    private final Context context;
    private final Collection<UUID> uuids;
    private final CtrlDeviceInfo deviceInfo;
    private final ScanCallback scanCallback = new ScanCallbackImpl();

    private OnScanResultListener onScanResultListener;

    private final Handler scanHandler = CtrlMainThread.newHandler();

    /**
     * CtrlScanResult equality uses only the Bluetooth device, so this holds one entry per device
     * for the whole scan; it is emptied only by stopScan.
     */
    private final Set<CtrlScanResult> scanResults = new HashSet<>(3);

    private final CtrlLog log = CtrlLog.getLogger(CtrlScanner.class);

    /**
     * Per-scan memo of address to CTRL device, which may hold null for addresses deviceInfo does
     * not resolve.
     */
    private final Map<String, CtrlDevice> deviceCache = new HashMap<>(4);

    private final long duration;

    /**
     * Constructs Bluetooth LE scanner.
     *
     * @param context context in order to detect Bluetooth state and perform scanning operation
     * @param uuids   UUIDs that are expected to be found by scan operation
     * @param duration duration of scan operation in millis
     */
    CtrlScannerImpl(@NonNull final Context context,
                    @Nullable final Collection<UUID> uuids,
                    final long duration) {
        this.context = context;
        this.uuids = uuids;
        this.deviceInfo = CtrlDeviceInfo.create(context);
        this.duration = duration;
    }

    @Override
    public void startScan(@NonNull final OnScanResultListener onScanResultListener) {
        // The API key check runs before any scanner state or listener is touched.
        CtrlApi.instance(context).validateApiKey();

        // check for scanning already started
        if (isScanning()) {
            log.warning("startScan requested, but scanning is already in process, stopping previous");
            // Restarting stops the previous scan first, so the old listener receives its pending
            // results and onScanStopped before the new listener is stored.
            stopScan();
        }

        if (log.isLoggable(CtrlLog.Level.INFO)) {
            log.info("startScan requested, service UUIDs: " + this.uuids);
        }
        this.onScanResultListener = onScanResultListener;

        // Clearing the cache makes each scan look devices up again through deviceInfo.
        this.deviceCache.clear();

        // onScanStarted fires before the Bluetooth check, so with Bluetooth off the listener sees
        // onScanStarted, then onScanFailed, then onScanStopped from the stopScan below.
        onScanResultListener.onScanStarted();

        final BluetoothLeScanner leScanner = leScanner();
        if (leScanner == null) {
            log.error("Cannot execute scan operation as Bluetooth adapter is turned off. Terminating");
            onScanResultListener.onScanFailed(CtrlScanError.BLUETOOTH_IS_OFF);

            // make sure scanner is in stopped state
            stopScan();
        } else {
            final ScanSettings scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                    .build();

            // A duration of zero or less schedules no automatic stop, so the scan runs until
            // stopScan is called.
            if (this.duration > 0) {
                scanHandler.postDelayed(stopScanRunnable, this.duration);
            }

            //postDelayed may not be executed in same period, so make sure this runnable is scheduled
            scanResultsDeliverScheduled = true;
            // Arms the first delivery; if no result arrives within 500 ms, it delivers an empty
            // list.
            scanHandler.postDelayed(deliverScanResultsRunnable, SCAN_RATE_LIMIT);

            // No system filters are passed, so every advertiser is reported and UUID matching
            // happens in the callback.
            leScanner.startScan(null, scanSettings, this.scanCallback);
        }
    }

    @Override
    public void stopScan() {
        // stop this scanning operation, remove delayed runnable if needed before
        scanHandler.removeCallbacksAndMessages(null);

        // make sure remaining results be delivered before clearance
        if (onScanResultListener != null && scanResults.size() > 0) {
            // Runs the delivery synchronously because the pending delayed delivery was just
            // removed, and this also resets the scheduled flag.
            deliverScanResultsRunnable.run();
        }

        scanResults.clear();

        // If Bluetooth was turned off mid-scan, the system stop is skipped but the listener is
        // still told the scan stopped.
        if (isScanning()) {
            final BluetoothLeScanner leScanner = leScanner();
            if (leScanner != null) {
                leScanner.stopScan(scanCallback);
            }

            this.onScanResultListener.onScanStopped();
            // Nulling the listener ends scanning, so a second stopScan does not call onScanStopped
            // again.
            onScanResultListener = null;
        }
    }

    @Override
    public boolean isScanning() {
        return onScanResultListener != null;
    }

    @Nullable
    private BluetoothLeScanner leScanner() {
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter bluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        // Returns null when there is no manager, no adapter or the adapter is disabled; startScan
        // treats each of these as Bluetooth being off.
        return bluetoothAdapter == null || !bluetoothAdapter.isEnabled() ? null : bluetoothAdapter.getBluetoothLeScanner();
    }

    private boolean isScanResultMatchesServiceUuid(@NonNull final ScanResult scanResult) {
        // A null UUID collection accepts every result.
        if (this.uuids == null) {
            return true;
        }

        final ScanRecord record = scanResult.getScanRecord();
        final List<ParcelUuid> serviceUuids = record == null ? null : record.getServiceUuids();
        // Results whose record has no service UUIDs are rejected; one UUID present in the
        // collection is enough to accept.
        if (serviceUuids != null && serviceUuids.size() > 0) {
            for (final ParcelUuid uuid : serviceUuids) {
                // it is enough to find single entry for uuid for scan result to be accepted
                if (this.uuids.contains(uuid.getUuid())) {
                    return true;
                }
            }
        }

        // no UUIDs found in scan result
        return false;
    }

    private void deliverScanResult(@Nullable final ScanResult result) {
        if (onScanResultListener != null) {
            // check device info validity
            final BluetoothDevice device = result == null ? null : result.getDevice();
            if (device != null) {
                final CtrlScanResult scanResult = new CtrlScanResult(device, result.getRssi(),
                        cachedDevice(device.getAddress())
                );
                // HashSet.add keeps an existing equal element, so the stale entry is removed first
                // to let the new RSSI replace it.
                if (scanResults.remove(scanResult)) {
                    // to make sure that latest value is considered
                    scanResults.add(scanResult);
                } else {
                    scanResults.add(scanResult);
                }

                // Only the first result after a delivery arms the timer. For example, results at
                // 100, 200 and 300 ms after the timer is armed all arrive in one callback 500 ms
                // after arming.
                if (!scanResultsDeliverScheduled) {
                    scanHandler.postDelayed(deliverScanResultsRunnable, SCAN_RATE_LIMIT);

                    // make sure runnable is scheduled here to avoid delay when results are added one by one
                    scanResultsDeliverScheduled = true;
                }
            }
        }
    }

    private void deliverScanError(@NonNull final CtrlScanError error) {
        if (onScanResultListener != null) {
            onScanResultListener.onScanFailed(error);
        }
    }

    @Nullable
    private CtrlDevice cachedDevice(@NonNull final String address) {
        final CtrlDevice ctrlDevice;
        // containsKey is used instead of a null check on get, so an address that resolved to null
        // is cached and not looked up again.
        if (deviceCache.containsKey(address)) {
            ctrlDevice = deviceCache.get(address);
        } else {
            ctrlDevice = deviceInfo.get(address);
            deviceCache.put(address, ctrlDevice);
        }
        return ctrlDevice;
    }

    private static CtrlScanError parseError(final int errorCode) {
        final CtrlScanError error;
        switch (errorCode) {
            case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                error = CtrlScanError.SCAN_ALREADY_STARTED;
                break;
            case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                error = CtrlScanError.APPLICATION_REGISTRATION_FAILED;
                break;
            case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
            // Any code not listed above is reported as INTERNAL_ERROR.
            default:
                error = CtrlScanError.INTERNAL_ERROR;
                break;
        }
        return error;
    }

    /**
     * True while a delivery is posted; it keeps deliverScanResult from posting duplicates.
     */
    private boolean scanResultsDeliverScheduled;

    private final Runnable deliverScanResultsRunnable = new Runnable() {
        @Override
        public void run() {
            if (onScanResultListener != null) {
                final List<CtrlScanResult> scanResultsCopy;
                // The set is not cleared after delivery, so each callback carries every device
                // seen since the scan started, with its latest RSSI.
                if (scanResults.size() == 0) {
                    // to avoid extra memory allocation
                    scanResultsCopy = Collections.emptyList();
                } else {
                    // make a copy of scan results collection
                    scanResultsCopy = new ArrayList<>(scanResults);

                    // sort for rssi signal if able
                    Collections.sort(scanResultsCopy, new ScanResultsComparator());

                }
                // A copy is passed, so the listener never sees later changes to the internal set.
                onScanResultListener.onScanResults(scanResultsCopy);
            }
            // Cleared even without a listener, so the next result can arm a new delivery.
            scanResultsDeliverScheduled = false;
        }
    };

    private final Runnable stopScanRunnable = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    private class ScanCallbackImpl extends ScanCallback {

        @Override
        public void onScanResult(final int callbackType, final ScanResult result) {
            if (log.isLoggable(CtrlLog.Level.INFO)) {
                log.info("onScanResult, callbackType: %d, scanResult: %s", callbackType, result);
            }
            if (isScanResultMatchesServiceUuid(result)) {
                deliverScanResult(result);
            }
        }

        @Override
        public void onBatchScanResults(final List<ScanResult> results) {
            if (log.isLoggable(CtrlLog.Level.INFO)) {
                log.info("onBatchScanResults, results: %s", results);
            }
            if (results != null) {
                for (final ScanResult result : results) {
                    if (isScanResultMatchesServiceUuid(result)) {
                        deliverScanResult(result);
                    }
                }
            }
        }

        @Override
        public void onScanFailed(final int errorCode) {
            // A failure does not stop the scan or clear the listener, so isScanning stays true
            // until stopScan or the timer runs.
            final CtrlScanError error = parseError(errorCode);
            log.warning("onScanFailed, errorCode: %d, scanError: %s", errorCode, error);
            deliverScanError(error);
        }
    }

}
