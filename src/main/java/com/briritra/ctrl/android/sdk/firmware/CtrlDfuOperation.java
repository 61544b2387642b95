/*
 * Writes the one-byte start value from CtrlFirmwareService to the OTA control characteristic of
 * the OTA service. It runs as a CtrlOperation against an already connected BluetoothGatt.
 */
package com.briritra.ctrl.android.sdk.firmware;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.support.annotation.NonNull;

import com.briritra.ctrl.android.sdk.CtrlUuids;
import com.briritra.ctrl.android.sdk.annotations.PrivateApi;
import com.briritra.ctrl.android.sdk.operation.CtrlOperation;
import com.briritra.ctrl.android.sdk.operation.CtrlOperationError;
import com.briritra.ctrl.android.sdk.operation.CtrlOperationException;

/**
 * Operation that writes the OTA start value to the OTA control characteristic.
 */
@PrivateApi
public class CtrlDfuOperation extends CtrlOperation {
	@Override
	public void execute(@NonNull BluetoothGatt gatt) throws CtrlOperationException {
		// A missing service and a missing characteristic raise different errors, so a caller can
		// tell a device without OTA support from one whose OTA service lacks the control
		// characteristic.
		BluetoothGattService semifitOtaService = gatt.getService(CtrlUuids.OTA_SERVICE);
		if (semifitOtaService == null) {
			throw new CtrlOperationException(CtrlOperationError.NO_SUCH_SERVICE);
		}
		BluetoothGattCharacteristic otaControlCharacteristic = semifitOtaService.getCharacteristic(CtrlUuids.OTA_CONTROL_CHARACTERISTIC);
		if (otaControlCharacteristic == null) {
			throw new CtrlOperationException(CtrlOperationError.NO_SUCH_CHARACTERISTIC);
		}
		// The value must be set before writeCharacteristic, because that call sends whatever value
		// the characteristic currently holds.
		otaControlCharacteristic.setValue(CtrlFirmwareService.OTA_START_CONTROL_VALUE);
		// writeCharacteristic only reports whether the request could be started. False becomes
		// CANNOT_EXECUTE_OPERATION, and the actual write result arrives later through the GATT
		// callback.
		boolean isSuccess = gatt.writeCharacteristic(otaControlCharacteristic);
		if (!isSuccess) {
			throw new CtrlOperationException(CtrlOperationError.CANNOT_EXECUTE_OPERATION);
		}
	}
}
