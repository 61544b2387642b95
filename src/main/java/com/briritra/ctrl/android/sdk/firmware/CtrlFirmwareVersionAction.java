/*
 * Turns the characteristic from a read into a String for a parent CtrlAction. The value is decoded
 * from offset 0 and passed on, while an empty value and every error are sent to the parent's
 * onError.
 */
package com.briritra.ctrl.android.sdk.firmware;

import android.bluetooth.BluetoothGattCharacteristic;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.briritra.ctrl.android.sdk.annotations.PrivateApi;
import com.briritra.ctrl.android.sdk.operation.CtrlAction;
import com.briritra.ctrl.android.sdk.operation.CtrlOperationError;
import com.briritra.ctrl.android.sdk.operation.CtrlOperationException;

/**
 * Simple adapter action for converting the characteristic read by device info operation into firmware version string.
 */
@PrivateApi
public class CtrlFirmwareVersionAction implements CtrlAction<BluetoothGattCharacteristic> {

	private final CtrlAction<String> parent;

	public CtrlFirmwareVersionAction(@NonNull CtrlAction<String> parent) {
		this.parent = parent;
	}

	@Override
	public void onSuccess(@NonNull BluetoothGattCharacteristic characteristic) {
		// TextUtils.isEmpty catches both a null and a zero-length result, so a characteristic with
		// no readable text becomes OPERATION_FAILED instead of reaching the parent.
		String version = characteristic.getStringValue(0);
		if (TextUtils.isEmpty(version)) {
			// Routed through this class's onError, so the parent gets exactly one callback on
			// either path.
			onError(new CtrlOperationException(CtrlOperationError.OPERATION_FAILED));
		} else {
			parent.onSuccess(version);
		}
	}

	@Override
	public void onError(@NonNull CtrlOperationException exception) {
		parent.onError(exception);
	}
}
