/*
 * Starts a read of the firmware version characteristic in the device information service. The
 * value arrives asynchronously, and CtrlFirmwareVersionAction can turn that read into a version
 * string.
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
 * Operation for retrieving firmware version of device.
 *
 */
@PrivateApi
public class CtrlFirmwareVersionOperation extends CtrlOperation {
	@Override
	public void execute(@NonNull BluetoothGatt gatt) throws CtrlOperationException {
		// A missing service and a missing characteristic raise different errors, so a caller can
		// see which part the device lacks.
		BluetoothGattService deviceInfoService = gatt.getService(CtrlUuids.DEVICE_INFORMATION_SERVICE);
		if (deviceInfoService == null) {
			throw new CtrlOperationException(CtrlOperationError.NO_SUCH_SERVICE);
		}
		BluetoothGattCharacteristic firmwareRevision = deviceInfoService.getCharacteristic(CtrlUuids.DEVICE_INFORMATION_FIRMWARE_VERSION_CHARACTERISTIC);
		if (firmwareRevision == null) {
			throw new CtrlOperationException(CtrlOperationError.NO_SUCH_CHARACTERISTIC);
		}
		// readCharacteristic only reports whether the read could be started. False becomes
		// CANNOT_EXECUTE_OPERATION, and the value comes later through the GATT callback.
		boolean isSuccess = gatt.readCharacteristic(firmwareRevision);
		if (!isSuccess) {
			throw new CtrlOperationException(CtrlOperationError.CANNOT_EXECUTE_OPERATION);
		}
	}
}
