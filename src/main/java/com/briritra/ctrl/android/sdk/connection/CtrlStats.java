/*
 * Uploads one usage record for each connection it is given. When the device has network, process
 * lazily builds a shared uploader and hands it the connection. The uploader chains two
 * asynchronous reads, serial number then data, and then submits an HTTP POST of a JSON body on the
 * CtrlApi executor. A ConnectionDisposableBridge added to the connection's disposables carries the
 * pending future and an alive flag. Each stage checks that flag before continuing, and disposing
 * the bridge cancels an unfinished upload; failures along the way are logged.
 */
package com.briritra.ctrl.android.sdk.connection;

import android.content.Context;
import android.support.annotation.NonNull;

import com.briritra.ctrl.android.sdk.CtrlDisposable;
import com.briritra.ctrl.android.sdk.CtrlLog;
import com.briritra.ctrl.android.sdk.annotations.PrivateApi;
import com.briritra.ctrl.android.sdk.data.CtrlData;
import com.briritra.ctrl.android.sdk.http.HttpResponse;
import com.briritra.ctrl.android.sdk.internal.CtrlApi;
import com.briritra.ctrl.android.sdk.operation.CtrlAction;
import com.briritra.ctrl.android.sdk.operation.CtrlOperationException;
import com.briritra.ctrl.android.sdk.utils.IOUtils;
import com.briritra.ctrl.android.sdk.utils.NetworkUtils;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@PrivateApi
abstract class CtrlStats {

    /**
     * Created on the first process call that has network, then reused for every later connection.
     */
    private static CtrlStats instance = null;

    private CtrlStats() {
    }

    static void process(@NonNull Context context, @NonNull CtrlConnection connection) {

        // Without network nothing runs: no instance is created and the connection is not touched.
        if (NetworkUtils.isConnected(context)) {

            // The null check and the assignment share the class lock so only one Impl is ever
            // built; apply runs outside the lock.
            synchronized (CtrlStats.class) {

                if (instance == null) {

                    CtrlApi api = CtrlApi.instance(context);
                    instance = new Impl(api);
                }
            }

            instance.apply(connection);
        }
    }

    abstract void apply(@NonNull CtrlConnection connection);

    private static class NoOp extends CtrlStats {

        private NoOp() {

            super();
        }

        @Override
        void apply(@NonNull CtrlConnection connection) {

        }
    }

    private static class Impl extends CtrlStats {

        private static final String STATS_URL = "https://api.vendor.example/stats/save";

        private final CtrlApi api;

        private final CtrlLog log = CtrlLog.getLogger(CtrlStats.class);

        private Impl(@NonNull CtrlApi api) {

            super();

            this.api = api;
        }

        @Override
        void apply(@NonNull final CtrlConnection connection) {

            // Registered with the connection before the first read, so disposing it can stop the
            // chain at any later stage.
            final ConnectionDisposableBridge bridge = new ConnectionDisposableBridge();
            connection.addDisposable(bridge);

            // The chain advances only on success; an error from either read is logged and ends it.
            connection.serialNumber(new CtrlAction<String>() {
                @Override
                public void onSuccess(@NonNull String serialNumber) {

                    proceedWithSerialNumber(bridge, connection, serialNumber);
                }

                @Override
                public void onError(@NonNull CtrlOperationException exception) {

                    log.error(exception);
                }
            });
        }

        private void proceedWithSerialNumber(@NonNull final ConnectionDisposableBridge bridge,
                                             @NonNull final CtrlConnection connection,
                                             @NonNull final String serial) {

            // Stops if the bridge was disposed while the serial number was being read.
            if (!bridge.alive) {

                return;
            }

            connection.data(new CtrlAction<CtrlData>() {
                @Override
                public void onSuccess(@NonNull CtrlData data) {

                    proceedWithSerialAndData(bridge, connection, serial, data);
                }

                @Override
                public void onError(@NonNull CtrlOperationException exception) {

                    log.error(exception);
                }
            });
        }

        private void proceedWithSerialAndData(@NonNull final ConnectionDisposableBridge bridge,
                                              @NonNull final CtrlConnection connection,
                                              @NonNull final String serial,
                                              @NonNull final CtrlData data) {

            // Second alive check, for disposal during the data read.
            if (!bridge.alive) {

                return;
            }

            // The upload runs on the executor behind api.submit; its Future is stored in the
            // bridge afterwards so dispose can cancel it.
            Future<?> future = api.submit(new Runnable() {

                @Override
                public void run() {

                    // Skips the request if disposal happened between submit and the task starting.
                    if (bridge.isDisposed()) {

                        return;
                    }

                    try {

                        runInternal();
                    } catch (Throwable throwable) {

                        log.error(throwable);
                    } finally {

                        // Clearing future first keeps dispose from calling cancel(true) on this
                        // still-running task, which would interrupt the current thread; dispose
                        // then only sets alive to false.
                        bridge.future = null;
                        bridge.dispose();
                    }
                }

                private void runInternal() throws Throwable {

                    byte[] body = preparePostBody(serial, data);

                    HttpResponse response = api.post(STATS_URL, body);
                    // A null response skips status handling and close.
                    if (response != null) {

                        int statusCode = response.statusCode();
                        if (CtrlApi.successfulResponse(statusCode)) {
                            if (!bridge.isDisposed()) {

                            }
                        } else if (!response.success()) {

                            // Logs the status code and the body read from the error stream.
                            log.error("Error executing stats request. Status: %d, response: %s",
                                    response.statusCode(),
                                    IOUtils.readString(response.errorStream()));
                        }

                        response.close();
                    }
                }
            });

            // Set after submit returns; if the task has already finished, this stores a done
            // future, and a later dispose skips cancelling it.
            bridge.future = future;
        }

        /**
         * Builds {"stats":[{...}]} with a single record, encoded as UTF-8. The timestamp is whole
         * Unix seconds as a string, e.g. 12345 ms gives "12", and max_rpm, max_mph and freefall
         * are fixed zero values.
         */
        @NonNull
        private static byte[] preparePostBody(@NonNull String serial, @NonNull CtrlData data) throws JSONException {

            JSONObject statObj = new JSONObject();
            statObj.put("timestamp", Long.toString(System.currentTimeMillis() / 1000));
            statObj.put("device_serial", serial);
            statObj.put("revolutions", data.revolutions());
            statObj.put("spins", data.spinCount());
            statObj.put("distance_traveled", data.distance().feet());
            statObj.put("max_rpm", 0);
            statObj.put("max_mph", 0.0);
            statObj.put("freefall", 0);

            JSONArray jsonArray = new JSONArray();
            jsonArray.put(statObj);

            JSONObject object = new JSONObject();
            object.put("stats", jsonArray);

            String payload = object.toString();
            return payload.getBytes(StandardCharsets.UTF_8);
        }

        private static class ConnectionDisposableBridge implements CtrlDisposable {

            /**
             * Written by the task thread and read by dispose, hence volatile; null before submit
             * returns and after the task ends.
             */
            volatile Future<?> future;

            /**
             * Starts true and is set false by dispose; nothing sets it back, so a disposed bridge
             * stays disposed.
             */
            volatile boolean alive = true;

            @Override
            public void dispose() {

                final Future<?> future = this.future;
                // Only an unfinished future is cancelled; a null or done one needs nothing.
                if (future != null && !future.isDone()) {

                    future.cancel(true);
                    this.future = null;
                }

                alive = false;
            }

            @Override
            public boolean isDisposed() {

                return !alive;
            }
        }
    }
}
