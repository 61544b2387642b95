package com.briritra.ctrl.android.sdk.scan;

import android.content.Context;
import android.support.annotation.NonNull;

import com.briritra.ctrl.android.sdk.CtrlUuids;
import com.briritra.ctrl.android.sdk.utils.ContextUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Bluetooth LE scanner responsible scanning for nearby Bluetooth LE devices.
 */
public abstract class CtrlScanner {

    /**
     * Default scan operation duration in milliseconds.
     */
    public static final long DEFAULT_DURATION = 5 * 1000L;

    /**
     * Callbacks that will be called while scanning process of Bluetooth devices.
     */
    public interface OnScanResultListener {

        /**
         * Called optionally right after scan will start. Not to be used as only possible callback to indicate starting
         * of scan process.
         */
        void onScanStarted();

        /**
         * Called optionally right after scan will stop.
         */
        void onScanStopped();

        /**
         * Called when scan for devices resulted in some available devices.
         *
         * @param devices nearby potential Ctrl devices.
         */
        void onScanResults(@NonNull List<CtrlScanResult> devices);

        /**
         * Called when scan failed with error.
         * Note: This callback may not be called every time when a failure executing scan occured.
         *
         * @param scanError indicates error that failed initializing scan process
         */
        void onScanFailed(@NonNull CtrlScanError scanError);

    }

    /**
     * Creates new instance of scanner with default scan duration time {@link #DEFAULT_DURATION}.
     *
     * @param context context used by the scanner
     * @return scanner
     */
    @NonNull
    public static CtrlScanner create(@NonNull final Context context) {
        // Scans stop themselves after DEFAULT_DURATION, 5000 ms.
        return create(context, DEFAULT_DURATION);
    }

    /**
     * Creates new instance of scanner with having additional filter on scanned devices.
     *
     * @param context      context used by the scanner
     * @param scanDuration duration of scan operation in millis
     * @return created ctrlscanner for devices that matches
     */
    @NonNull
    public static CtrlScanner create(@NonNull final Context context, final long scanDuration) {
        // Both the current and the legacy custom service UUIDs are accepted, so a device
        // advertising either one is reported. A scanDuration of zero or less never stops the scan
        // automatically; only stopScan ends it.
        return new CtrlScannerImpl(
                ContextUtils.applicationContext(context),
                Arrays.asList(
                        CtrlUuids.DEVICE_CUSTOM_SERVICE,
                        CtrlUuids.DEVICE_CUSTOM_SERVICE_LEGACY
                ),
                scanDuration
        );
    }

    /**
     * Starts scanning for nearby devices with Ctrl custom service available. It also initialize saving cache for
     * <code>ctrlDevice</code> so it can return custom device instances for provided scan result.
     *
     * @param callback callback triggered on results
     */
    public abstract void startScan(@NonNull final OnScanResultListener callback);

    /**
     * Tries stopping scan if previously started, otherwise does nothing.
     */
    public abstract void stopScan();

    /**
     * Indicates whether scanning process is currently in progress, so result should arrive on
     * scanner callback.
     *
     * @return <code>true</code> if scanning is in progress and result should arrive to scanner
     * callback, <code>false</code> otherwise
     */
    public abstract boolean isScanning();

}
