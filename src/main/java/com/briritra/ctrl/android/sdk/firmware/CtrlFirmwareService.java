package com.briritra.ctrl.android.sdk.firmware;

import android.content.Context;
import android.support.annotation.FloatRange;
import android.support.annotation.NonNull;

import com.briritra.ctrl.android.sdk.CtrlDisposable;
import com.briritra.ctrl.android.sdk.annotations.PrivateApi;
import com.briritra.ctrl.android.sdk.connection.CtrlConnection;
import com.briritra.ctrl.android.sdk.http.HttpClient;
import com.briritra.ctrl.android.sdk.utils.ContextUtils;

import java.util.concurrent.Executors;

/**
 * Simple service for checking and obtaining device firmware updates.
 */
public abstract class CtrlFirmwareService {

	/**
	 * CtrlDfuOperation writes this single byte to the OTA control characteristic.
	 */
	@PrivateApi
	static final byte[] OTA_START_CONTROL_VALUE = {0x00};
	@PrivateApi
	static final byte[] OTA_FINISH_CONTROL_VALUE = {0x03};


	/**
	 * Asynchronously checks for available firmware updates for specified device.
	 *
	 * <p>Returns {@link CtrlDisposable} that can be used to cancel request if it already running.</p>
	 *
	 * <p><b>NOTE:</b> This operation requires HTTP access and is performed using {@link HttpClient}.
	 * Any error during this operation will be delivered using one of appropriate callback methods
	 * of {@link OnCheckForFirmwareUpdateListener}.</p>
	 *
	 * @param context  an {@link Context} to use with this device firmware service.
	 * @param device   a {@link CtrlConnection} for device to check with available firmware updates.
	 * @param listener a {@link OnCheckForFirmwareUpdateListener} to notify with result of this operation.
	 * @return a {@link CtrlDisposable} that could be used to cancel operation.
	 */
	@NonNull
	public static CtrlDisposable checkForFirmwareUpdate(@NonNull Context context, @NonNull CtrlConnection device,
														@NonNull OnCheckForFirmwareUpdateListener listener) {
		// Each call builds a new service with its own HTTP client, parser and executor, so
		// separate requests share no state.
		CtrlFirmwareServiceImpl service = create(context, device);
		service.checkForFirmwareUpdate(listener);
		// The service itself is the returned CtrlDisposable. Disposing it is how the caller
		// cancels this request.
		return service;
	}

	/**
	 * Asynchronously checks for firmware updates for specified device and if found performs automatic
	 * update.
	 *
	 * <p>Returns {@link CtrlDisposable} that can be used to cancel request if it already running.</p>
	 *
	 * <p><b>NOTE:</b> This operation requires HTTP access and is performed using {@link HttpClient}.
	 * Any error during this operation will be delivered using one of appropriate callback methods
	 * of {@link OnFirmwareAutomaticCheckListener}.</p>
	 *
	 * @param context  an {@link Context} to use with this device firmware service.
	 * @param device   a {@link CtrlConnection} for device to check with available firmware updates.
	 * @param listener a {@link OnFirmwareAutomaticCheckListener} to notify with result of this operation.
	 * @param onFlashSuccessConnectionListener an {@link CtrlConnection.OnConnectionListener} that will be used to monitor connection status
	 *                                         after a successful flash.
	 * @return a {@link CtrlDisposable} that could be used to cancel operation.
	 */
	@NonNull
	public static CtrlDisposable checkForFirmwareWithAutomaticUpdate(@NonNull Context context, @NonNull CtrlConnection device, @NonNull OnFirmwareAutomaticCheckListener listener, @NonNull CtrlConnection.OnConnectionListener onFlashSuccessConnectionListener) {
		// Built the same way as in checkForFirmwareUpdate. The connection listener is passed on so
		// the caller can follow the device's connection status after a successful flash.
		CtrlFirmwareServiceImpl service = create(context, device);
		service.checkForFirmwareWithAutomaticUpdate(listener, onFlashSuccessConnectionListener);
		return service;
	}

	@PrivateApi
	private static CtrlFirmwareServiceImpl create(@NonNull Context context, @NonNull CtrlConnection device) {
		// A single-thread executor runs this service's background steps one at a time, in the
		// order they are submitted.
		return new CtrlFirmwareServiceImpl(ContextUtils.applicationContext(context), device,
				HttpClient.create(),
				Executors.newSingleThreadExecutor(),
				CtrlFirmwareVersionsParser.create());
	}


	/**
	 * The constructor is package-private, so only classes in this package can subclass it. Callers
	 * use the static entry points instead.
	 */
	CtrlFirmwareService() {
	}


	/**
	 * Object that provides functionality for flashing last {@link CtrlFirmwareVersion} details
	 * of which was handled by {@link OnCheckForFirmwareUpdateListener#onFirmwareUpdateAvailable(FlashController, CtrlFirmwareVersion)}
	 *
	 */
	public interface FlashController {
		/**
		 * Perform flashing of {@link CtrlFirmwareVersion} passed to above method.
		 *
		 * @param version            a {@link CtrlFirmwareVersion} to flash.
		 * @param listener           a {@link OnFirmwareFlashListener} to monitor this flashing
		 *                           operation.
		 * @param onFlashSuccessConnectionListener an {@link CtrlConnection.OnConnectionListener} that will be used to monitor connection status
		 *                          after a successful flash.
		 */
		void flash(@NonNull CtrlFirmwareVersion version, @NonNull OnFirmwareFlashListener listener,
							  @NonNull CtrlConnection.OnConnectionListener onFlashSuccessConnectionListener);
	}

	/**
	 * Listener interface for {@link #checkForFirmwareUpdate(Context, CtrlConnection, OnCheckForFirmwareUpdateListener)}.
	 *
	 */
	public interface OnCheckForFirmwareUpdateListener {
		/**
		 * Invoked when service check has found no applicable updates for target device.
		 */
		void onNoUpdatesAvailable();

		/**
		 * Invoked when the check finds an applicable version. Nothing is flashed until the
		 * listener calls flash on the given controller.
		 */
		void onFirmwareUpdateAvailable(@NonNull FlashController flashController, @NonNull CtrlFirmwareVersion version);

		/**
		 * Invoked when service check has erred for some reason.
		 *
		 * @param exception a {@link CtrlFirmwareException} with check operation error.
		 */
		void onCheckForFirmwareUpdateError(@NonNull CtrlFirmwareException exception);
	}

	/**
	 * Listener interface for returning results of automatic firmware check.
	 *
	 */
	public interface OnFirmwareAutomaticCheckListener extends OnFirmwareFlashListener {
		/**
		 * Invoked when service check has found no applicable updates for target device.
		 */
		void onNoUpdateAvailable();
	}

    /**
     * Listener interface for {@link FlashController#flash(CtrlFirmwareVersion, OnFirmwareFlashListener, CtrlConnection.OnConnectionListener)} operation.
     *
     */
    public interface OnFirmwareFlashListener {
        /**
         * Invoked when flash operation has changed its state.
         */
        void onFlashStateChanged(@NonNull CtrlFlashState flashState);

        /**
         * Invoked when flash operation has changed progress, with value in range [0..100].
         */
        void onFlashProgressChanged(@FloatRange(from = 0d, to = 100d) float progress);

        /**
         * Invoked when flash operation has completed successfully.
         */
        void onFlashCompletedSuccessfully();

        /**
         * Invoked when flash operation has failed with error.
         *
         * @param exception a {@link CtrlFirmwareException} with flash operation error.
         */
        void onFlashError(@NonNull CtrlFirmwareException exception);
    }
}
