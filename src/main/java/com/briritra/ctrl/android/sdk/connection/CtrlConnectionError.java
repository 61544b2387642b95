/*
 * Failure kinds passed to OnConnectionListener.onConnectionError.
 */
package com.briritra.ctrl.android.sdk.connection;

public enum CtrlConnectionError {
	UNKNOWN_ERROR,
	SERVICES_DISCOVERY_FAILED,
	RECONNECT_FAILED,
	CONNECTION_TIMEOUT
}
