/*
 * Exposes one HttpURLConnection as an HttpResponse, reading the status and body only when asked.
 * The body stream is opened once and cached in a field, so bodyAsString, bodyAsBytes and
 * bodyAsInputStream all read from the same stream, and close releases that stream before
 * disconnecting.
 */
package com.briritra.ctrl.android.sdk.http;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.briritra.ctrl.android.sdk.annotations.PrivateApi;
import com.briritra.ctrl.android.sdk.utils.IOUtils;
import com.briritra.ctrl.android.sdk.utils.ObjectUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.Callable;

@PrivateApi
class HttpResponseImpl extends HttpResponse {

    private final HttpURLConnection connection;

    @Nullable
    private InputStream inputStream;

    HttpResponseImpl(@NonNull HttpURLConnection connection) {
        this.connection = connection;
    }

    @Override
    public boolean success() {
        int statusCode = statusCode();
        // Inclusive 2xx range: 204 gives true, while 302 or the fallback status 0 gives false.
        return statusCode >= 200 && statusCode <= 299;
    }

    @Override
    public int statusCode() {
        // Passes 0 as the fallback value when asking ObjectUtils.tryWith for the response code.
        return ObjectUtils.tryWith(new Callable<Integer>() {

            @Override
            public Integer call() throws Exception {
                return connection.getResponseCode();
            }
        }, 0);
    }

    @Nullable
    @Override
    public String bodyAsString() throws IOException {
        return IOUtils.readString(bodyAsInputStream());
    }

    @Nullable
    @Override
    public byte[] bodyAsBytes() throws IOException {
        return IOUtils.readBytes(bodyAsInputStream());
    }

    @Nullable
    @Override
    public InputStream bodyAsInputStream() throws IOException {
        // Returns the cached stream so that later calls do not open a second one.
        if (inputStream != null) {
            return inputStream;
        }

        inputStream = ObjectUtils.tryWith(new Callable<InputStream>() {

            @Override
            public InputStream call() throws Exception {
                return connection.getInputStream();
            }
        }, null);

        return inputStream;
    }

    @Nullable
    @Override
    public InputStream errorStream() {
        // This stream is not cached, so close does not release it.
        return connection.getErrorStream();
    }

    @Override
    public void close() {
        if (this.inputStream != null) {
            try {
                this.inputStream.close();
            } catch (IOException ignore) {
            }
        }

        connection.disconnect();
    }

}
