/*
 * Holds a firmware version together with its firmware bytes and an optional stack byte array. The
 * accessors return the stored references as they are.
 */
package com.briritra.ctrl.android.sdk.firmware;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.briritra.ctrl.android.sdk.annotations.PrivateApi;

/**
 * Container class for file with firmware and stack data, as well as version information.
 */
@PrivateApi
class CtrlFirmwareFile {
	private final CtrlFirmwareVersion version;
	private final byte[] firmwareData;
	/**
	 * May be null when no stack image goes with the firmware.
	 */
	private final byte[] stackData;


	@PrivateApi
	CtrlFirmwareFile(@NonNull CtrlFirmwareVersion version, @NonNull byte[] firmwareData, @Nullable byte[] stackData) {
		this.version = version;
		this.firmwareData = firmwareData;
		this.stackData = stackData;
	}


	@NonNull
	public CtrlFirmwareVersion version() {
		return version;
	}

	@NonNull
	public byte[] firmwareData() {
		// Returns the array itself rather than a copy, so any change made through it is seen by
		// every other holder.
		return firmwareData;
	}

	@Nullable
	public byte[] stackData() {
		return stackData;
	}

	@Override
	public String toString() {
		// Only the version is printed; neither byte array appears.
		return "CtrlFirmwareFile{" +
				"version=" + version +
				'}';
	}
}
