/*
 * Public entry point for battery-level updates. observe builds the implementation, which
 * subscribes at once and reports levels from 0 to 100 to the listener until the returned handle is
 * disposed.
 */
package com.briritra.ctrl.android.sdk.battery;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

import com.briritra.ctrl.android.sdk.CtrlDisposable;
import com.briritra.ctrl.android.sdk.connection.CtrlConnection;

public abstract class CtrlBatteryService {

	public interface OnBatteryLevelUpdatedListener {
		@UiThread
		void onBatteryLevelUpdated(@IntRange(from = 0, to = 100) int batteryLevel);
	}

	@NonNull
	public static CtrlDisposable observe(@NonNull CtrlConnection connection,
										 @NonNull OnBatteryLevelUpdatedListener listener) {
		return new CtrlBatteryServiceImpl(connection, listener);
	}

	/**
	 * Package-private, so only classes in this package can extend it.
	 */
	CtrlBatteryService() {

	}
}
