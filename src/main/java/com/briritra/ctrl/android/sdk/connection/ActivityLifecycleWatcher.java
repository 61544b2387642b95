/*
 * Watches the app's activity lifecycle to close a device connection when the root activity stops
 * and reopen it when that activity starts again. The first activity seen by any of these callbacks
 * becomes the root, tracked by its hash code, and that hash is carried across recreation through
 * the saved-state bundle. The connection and listener are held weakly. If the connection was
 * collected while closed, a new one is built from the stored scan result. The watcher unregisters
 * itself when there is nothing left to reconnect or the root activity finishes.
 */
package com.briritra.ctrl.android.sdk.connection;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.briritra.ctrl.android.sdk.CtrlLog;
import com.briritra.ctrl.android.sdk.annotations.PrivateApi;
import com.briritra.ctrl.android.sdk.scan.CtrlScanResult;
import com.briritra.ctrl.android.sdk.utils.ContextUtils;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Monitors activity life cycle and manages BluetoothGatt connection based on where activities go.
 */
@PrivateApi
class ActivityLifecycleWatcher implements Application.ActivityLifecycleCallbacks {

	private final CtrlLog log = CtrlLog.getLogger(CtrlConnection.class);

	// Key under which the root activity hash is saved in the instance state bundle.
	private static final String ARG_PREVIOUS_ROOT_ACTIVITY_HASH_BASE = "arg.PreviousRootActivityHash_%d";

	/**
	 * Includes this watcher's own hash code, so two watchers writing to the same bundle use
	 * different keys.
	 */
	private final String bundleArgKey = createBundleArgKey();

	/**
	 * Hash code of activity that contains root view container.
	 */
	private int rootActivityHash;

	/**
	 * @see #onActivityStopped(Activity)
	 */
	private boolean wasConnectedOnStop;

	/**
	 * Held strongly so a replacement connection can be created after the weak connection reference
	 * is cleared.
	 */
	private final CtrlScanResult scanResult;
	private final WeakReference<CtrlConnection.OnConnectionListener> listenerWeakReference;

	/**
	 * Not final: onActivityStarted replaces it when it has to build a new connection.
	 */
	private WeakReference<CtrlConnection> connectionWeakReference;

	@NonNull
	static ActivityLifecycleWatcher install(@NonNull Context context,
											@NonNull CtrlConnection connection,
											@NonNull CtrlConnection.OnConnectionListener listener) {
		ActivityLifecycleWatcher instance = new ActivityLifecycleWatcher(connection, listener);
		// The cast assumes the application context is the Application, which
		// registerActivityLifecycleCallbacks needs.
		Application application = (Application) ContextUtils.applicationContext(context);
		application.registerActivityLifecycleCallbacks(instance);
		return instance;
	}

	private ActivityLifecycleWatcher(@NonNull CtrlConnection connection,
									 @NonNull CtrlConnection.OnConnectionListener listener) {
		this.connectionWeakReference = new WeakReference<CtrlConnection>(connection);
		this.scanResult = connection.scanResult();
		this.listenerWeakReference = new WeakReference<CtrlConnection.OnConnectionListener>(listener);
	}

	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		if (rootActivityHash != 0 && savedInstanceState != null) {
			// Previous activity instance going to be restored by android and
			// new one is created. Adjust rootActivityHash value since
			// it is now referred by new activity instance.
			int savedHash = savedInstanceState.getInt(bundleArgKey, 0);

			// Example: the root was 12345 and a recreated instance with hash 67890 arrives with
			// 12345 saved, so the root becomes 67890. Other activities never write the key, read 0
			// and leave the root as it is.
			if (savedHash == rootActivityHash) {
				rootActivityHash = activity.hashCode();
			}
		}

		// Runs after the adjustment so a restored root is kept; on a first creation it makes this
		// activity the root.
		ensureRootActivity(activity);
	}

	public void onActivityStarted(Activity activity) {

		ensureRootActivity(activity);

		if (rootActivityHash == activity.hashCode()) {
			CtrlConnection connection = connectionWeakReference.get();

			// A null connection means the weak reference was cleared; a new one is built only if
			// the connection was open when the root stopped.
			if (wasConnectedOnStop && connection == null) {

				connection = CtrlConnection.create(ContextUtils.applicationContext(activity), scanResult);

				connectionWeakReference = new WeakReference<CtrlConnection>(connection);
			}

			if (log.isLoggable(CtrlLog.Level.INFO)) {
				log.info("Root activity `%s` started, will attempt to reconnect: %s", activity.getClass().getSimpleName(),
						wasConnectedOnStop && connection != null && !connection.isOpen());
			}

			boolean unregister = false;

			// If the connection still exists but wasConnectedOnStop is false, nothing is reopened
			// and the watcher stays registered.
			if (connection != null) {
				if (wasConnectedOnStop) {
					CtrlConnection.OnConnectionListener listener = listenerWeakReference.get();

					// Without a listener there is nothing to pass to open, so the watcher
					// unregisters.
					if (listener == null) {
						log.warning("Connection listener is no longer referenced, cannot reconnect");
						unregister = true;
					} else if (!connection.isOpen()) {
						connection.open(listener);
					}

				}
			} else {
				// The connection was collected and there is nothing to reopen, so watching ends.
				unregister = true;
			}

			if (unregister) {
				unregister(activity);
			}
		}
	}

	public void onActivityResumed(Activity activity) {
		ensureRootActivity(activity);
	}

	public void onActivityPaused(Activity activity) {
		ensureRootActivity(activity);
	}

	public void onActivityStopped(Activity activity) {
		ensureRootActivity(activity);

		if (rootActivityHash == activity.hashCode()) {
			CtrlConnection connection = connectionWeakReference.get();

			if (log.isLoggable(CtrlLog.Level.INFO)) {
				log.info("Root activity `%s` stopped, will close connection: %s", activity.getClass().getSimpleName(),
						connection != null && connection.isOpen() && !connection.isInFirmwareUpdateProcess());
			}

			// A connection in a firmware update is left open; the watcher then unregisters instead
			// of waiting to reopen it.
			if (connection != null && connection.isOpen() && !connection.isInFirmwareUpdateProcess()) {
				wasConnectedOnStop = true;
				connection.close();
			} else {
				wasConnectedOnStop = false;
				unregister(activity);
			}
		}
	}

	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		if (rootActivityHash == activity.hashCode()) {
			// Only the root writes this key, which lets onActivityCreated recognise the root's new
			// instance.
			outState.putInt(bundleArgKey, rootActivityHash);
		}
	}

	public void onActivityDestroyed(Activity activity) {
		// isFinishing rules out recreation such as rotation, where the root hash moves to the new
		// instance instead.
		if (rootActivityHash == activity.hashCode() && activity.isFinishing()) {
			activity.getApplication().unregisterActivityLifecycleCallbacks(this);
		}
	}

	void unregister(@NonNull Context context) {
		Application application = (Application) ContextUtils.applicationContext(context);
		application.unregisterActivityLifecycleCallbacks(this);
	}

	/**
	 * Zero means unset; once set, the root changes only through the restore path in
	 * onActivityCreated.
	 */
	private void ensureRootActivity(@NonNull Activity activity) {
		if (rootActivityHash == 0) {
			rootActivityHash = activity.hashCode();
		}
	}

	private String createBundleArgKey() {
		return String.format(Locale.US, ARG_PREVIOUS_ROOT_ACTIVITY_HASH_BASE, hashCode());
	}
}
