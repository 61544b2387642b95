package com.briritra.ctrl.android.sdk.scan;

/**
 * Available scan errors. Builds up on original Android BLE scanner callback results used on bare metal
 * Bluetooth LE scanning.
 *
 */
public enum CtrlScanError {

    /**
     * Fails to start scan as scan for the app has already started.
     */
    SCAN_ALREADY_STARTED,

    /**
     * Fails to start scan as app could not be registered.
     */
    APPLICATION_REGISTRATION_FAILED,

    /**
     * Failure due to internal problems unspecified by the system or manufacturer.
     */
    INTERNAL_ERROR,

    /**
     * Failure due to Bluetooth being turned off.
     */
    BLUETOOTH_IS_OFF

}
