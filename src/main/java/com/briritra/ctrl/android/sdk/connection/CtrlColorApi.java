/*
 * Fetches a device's color from a web service, keyed by the device serial number, and hands it to
 * the waiting callbacks. One shared Impl keeps a record per connection, so requests made while a
 * fetch is pending share that fetch. The first request asks the connection for its serial number
 * and then submits an Exec task to CtrlApi. Exec posts the serial as JSON, parses the color and
 * delivers it to every queued action. A delivery, a failure or a dispose of the record all end in
 * cancel, which drops the record and its actions.
 */
package com.briritra.ctrl.android.sdk.connection;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.briritra.ctrl.android.sdk.CtrlColor;
import com.briritra.ctrl.android.sdk.CtrlDisposable;
import com.briritra.ctrl.android.sdk.CtrlLog;
import com.briritra.ctrl.android.sdk.annotations.PrivateApi;
import com.briritra.ctrl.android.sdk.http.HttpResponse;
import com.briritra.ctrl.android.sdk.internal.CtrlApi;
import com.briritra.ctrl.android.sdk.operation.CtrlAction;
import com.briritra.ctrl.android.sdk.operation.CtrlOperationException;
import com.briritra.ctrl.android.sdk.utils.IOUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

@PrivateApi
abstract class CtrlColorApi {

	private static CtrlColorApi instance = null;

	/**
	 * Creates the single instance lazily under the class lock; the context matters only on the
	 * first call.
	 */
	@NonNull
	static CtrlColorApi instance(@NonNull Context context) {
		synchronized (CtrlColorApi.class) {
			if (instance == null) {
				CtrlApi api = CtrlApi.instance(context);
				instance = new Impl(api);
			}
		}
		return instance;
	}

	abstract void enqueue(@NonNull CtrlConnection connection, @NonNull CtrlAction<CtrlColor> action);

	private static class Impl extends CtrlColorApi {

		private final CtrlLog log = CtrlLog.getLogger(CtrlColorApi.class);

		private final CtrlApi api;
		/**
		 * Holds the pending fetch for each connection until cancel removes it.
		 */
		private final Map<CtrlConnection, Item> execution;

		Impl(@NonNull CtrlApi api) {
			execution = Collections.synchronizedMap(new HashMap<CtrlConnection, Item>(3));
			this.api = api;
		}

		synchronized void enqueue(@NonNull final CtrlConnection connection, @NonNull final CtrlAction<CtrlColor> action) {
			Item record = execution.get(connection);
			// A fetch is already pending for this connection, so the action only waits for its
			// result.
			if (record != null) {
				record.actions.add(action);
			} else {
				final Disposable disposable = new Disposable(connection);
				// Registering with the connection lets the connection dispose the record, which
				// cancels the fetch.
				connection.addDisposable(disposable);

				final Item newRecord = new Item(disposable);
				newRecord.actions.add(action);

				connection.serialNumber(new CtrlAction<String>() {
					@Override
					public void onSuccess(@NonNull String result) {
						if (!disposable.isDisposed()) {
							newRecord.future = api.submit(new Exec(connection, result, disposable));
						} else {
							// The record was disposed while the serial number was being read, so
							// no request is sent.
							cancel(connection);
						}
					}

					@Override
					public void onError(@NonNull CtrlOperationException e) {
						// Serial-number errors are not passed to the actions; they are dropped
						// with the record.
						cancel(connection);
					}
				});

				// The record may already have been disposed while requesting the serial number,
				// in that case it must not be registered.
				if (!disposable.isDisposed()) {
					execution.put(connection, newRecord);
				}
			}
		}

		synchronized void cancel(@NonNull CtrlConnection connection) {
			Item record = execution.remove(connection);
			if (record != null) {
				if (record.future != null) {
					// Passing true interrupts an Exec that is already running.
					record.future.cancel(true);
				}
				record.actions.clear();
				// dispose calls cancel again, but the entry is already gone. For example,
				// cancel(c) removes record r, r.disposable.dispose() calls cancel(c), remove
				// returns null, and the disposable then marks itself disposed.
				record.disposable.dispose();
			}
		}

		private synchronized void deliverColor(@NonNull CtrlConnection connection, @NonNull CtrlColor color) {
			Item record = execution.get(connection);
			if (record != null && !record.disposable.isDisposed()) {
				for (CtrlAction<CtrlColor> action : record.actions) {
					action.onSuccess(color);
				}
				// Delivery happens once; cancel removes the record, so a later enqueue for the
				// same connection starts a new fetch.
				cancel(connection);
			}
		}

		private static class Item {

			/**
			 * Touched only inside Impl's synchronized methods.
			 */
			final List<CtrlAction<CtrlColor>> actions;
			final Disposable disposable;

			/**
			 * Null until the serial number arrives and the task is submitted; cancel skips it
			 * while it is null.
			 */
			Future<?> future;

			Item(@NonNull Disposable disposable) {
				actions = new ArrayList<>(3);
				this.disposable = disposable;
			}
		}

		private class Disposable implements CtrlDisposable {

			private boolean disposed;
			private CtrlConnection connection;

			Disposable(@NonNull CtrlConnection connection) {
				this.connection = connection;
			}

			@Override
			public void dispose() {
				// The guard makes repeated calls do nothing, and clearing the field drops the
				// connection reference once the record is gone.
				if (!disposed) {
					cancel(connection);
					connection = null;
				}
				disposed = true;
			}

			@Override
			public boolean isDisposed() {
				return disposed;
			}
		}

		private class Exec implements Runnable {

			private final CtrlConnection connection;
			private final String serial;
			private final Disposable disposable;

			Exec(@NonNull CtrlConnection connection, @NonNull String serial, @NonNull Disposable disposable) {
				this.connection = connection;
				this.serial = serial;
				this.disposable = disposable;
			}


			@Override
			public void run() {
				try {
					runInternal();
				} catch (Throwable t) {
					// Request color should be considered as unrecoverable operation,
					// informing about any failures is not necessary.
					log.error(t);
				} finally {
					// Runs in every case, so this fetch's record is always removed whether the
					// request succeeded, failed or threw. After a delivery, the entry is already
					// gone, and a record that a later enqueue registered meanwhile stays.
					disposable.dispose();
				}
			}

			private void runInternal() throws IOException {
				final byte[] body = prepareBody(serial);
				HttpResponse response = api.post("https://devices.vendor.example/color", body);

				// A null response is ignored; the finally block in run still disposes the record.
				if (response != null) {
					try {
						int statusCode = response.statusCode();
						if (CtrlApi.successfulResponse(statusCode)) {

							CtrlColor color = parseColor(response);
							// A null color, as from an empty body, is not delivered; the waiting
							// actions are dropped when run disposes the record.
							if (color != null) {
								deliverColor(connection, color);
							}

						} else {
							log.error("Error obtaining device color, statusCode: %d, response: %s",
								statusCode, IOUtils.readString(response.errorStream()));
						}
					} finally {
						response.close();
					}
				}
			}

			private byte[] prepareBody(@NonNull String serial) throws IOException {
				try {
					JSONObject object = new JSONObject();
					object.put("serial_number", serial);

					String json = object.toString();
					// The body is a JSON object with a single serial_number field, encoded as
					// UTF-8.
					return json.getBytes(StandardCharsets.UTF_8);
				} catch (JSONException e) {
					throw new IOException(e);
				}
			}

			@Nullable
			private CtrlColor parseColor(@NonNull HttpResponse response) throws IOException {
				CtrlColor color = null;

				String json = response.bodyAsString();
				if (!TextUtils.isEmpty(json)) {
					try {
						JSONObject object = new JSONObject(json);
						// getString throws if the key is missing; that is rethrown as IOException
						// and logged by run.
						String value = object.getString("color");

						color = CtrlColor.forValue(value);
					} catch (JSONException e) {
						throw new IOException(e);
					}
				}
				return color;
			}
		}
	}
}
