package com.briritra.ctrl.android.sdk.firmware;

/**
 * Possible states for flash operation.
 *
 */
public enum CtrlFlashState {
	/**
	 * Each state is delivered through OnFirmwareFlashListener.onFlashStateChanged.
	 */
	CHECKING,
	PREPARING,
	REBOOTING,
	FLASHING,
}
