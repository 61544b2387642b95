/*
 * Turns each request into an opened HttpURLConnection and wraps it in an HttpResponse, which then
 * holds the connection and is closed by the caller through that response. GET and POST share the
 * same 30-second read and connect timeouts, and POST also copies optional headers and streams the
 * whole body before returning.
 */
package com.briritra.ctrl.android.sdk.http;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.briritra.ctrl.android.sdk.annotations.PrivateApi;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

@PrivateApi
class HttpClientImpl extends HttpClient {

    /**
     * Used for both the connect and read timeouts, in milliseconds; 0 would mean waiting with no
     * limit.
     */
    private static final int BASE_TIMEOUT = 30_000; // 30 sec

    @Override
    public HttpResponse executeGet(@NonNull String url) throws IOException {
        return HttpResponse.create(obtainGetConnection(url));
    }

    @Override
    public HttpResponse executePost(
            @NonNull String url,
            @Nullable Map<String, String> headers,
            @NonNull byte[] body
    ) throws IOException {
        return HttpResponse.create(obtainPostConnection(url, headers, body));
    }

    private static HttpURLConnection obtainGetConnection(@NonNull String url) throws IOException {
        URL destination = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) destination.openConnection();

        connection.setReadTimeout(BASE_TIMEOUT);
        connection.setConnectTimeout(BASE_TIMEOUT);
        connection.connect();

        return connection;
    }

    private static HttpURLConnection obtainPostConnection(
            @NonNull String url,
            @Nullable Map<String, String> headers,
            @NonNull byte[] body
    ) throws IOException {
        URL destination = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) destination.openConnection();

        connection.setReadTimeout(BASE_TIMEOUT);
        connection.setConnectTimeout(BASE_TIMEOUT);

        // A null or empty map leaves the connection's default request properties untouched.
        if (headers != null && headers.size() > 0) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }

        connection.setDoOutput(true);
        // Fixed-length mode must be set before the output stream is opened, and exactly
        // body.length bytes must then be written, so the body is sent without being buffered
        // first.
        connection.setFixedLengthStreamingMode(body.length);
        connection.getOutputStream().write(body);
        connection.connect();

        return connection;
    }

}
