package com.briritra.ctrl.android.sdk.firmware;

/**
 * Reasons a firmware check or flash can fail, carried by CtrlFirmwareException.
 */
public enum CtrlFirmwareError {
	/**
	 * Network not available.
	 */
	NETWORK_NO_CONNECTION,
	/**
	 * Network connection error.
	 */
	NETWORK_CONNECTION_ERROR,
	/**
	 * Invalid response format.
	 */
	NETWORK_BAD_RESPONSE_FORMAT,
	/**
	 * Device failed to reboot in dfu mode.
	 */
	FAILED_TO_REBOOT_IN_DFU_MODE,
	/**
	 * OTA service is not available.
	 */
	OTA_SERVICE_IS_NOT_AVAILABLE,
	/**
	 * BLE operation failed by unexpected reason.
	 */
	BLUETOOTH_OPERATION_FAILED,
}
