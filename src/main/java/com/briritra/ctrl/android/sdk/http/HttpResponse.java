package com.briritra.ctrl.android.sdk.http;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.briritra.ctrl.android.sdk.annotations.PrivateApi;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Represents HTTP response. This interface is not a public API.
 */
@PrivateApi
public abstract class HttpResponse {

    @NonNull
    static HttpResponse create(@NonNull HttpURLConnection connection) {
        return new HttpResponseImpl(connection);
    }

    /**
     * Checks that the status code of the response was successful or not. Successful responses have
     * status code in <i>2xx</i> class.
     *
     * @return <i>true</i> if response is successful, <i>false</i> otherwise
     */
    public abstract boolean success();

    /**
     * Returns status code of the response.
     *
     * @return status code
     */
    public abstract int statusCode();

    /**
     * Returns body as string.
     *
     * @return body as string or <i>null</i> if cannot read from the stream
     * @throws IOException if reading error occurred
     */
    @Nullable
    public abstract String bodyAsString() throws IOException;

    /**
     * Returns body as bytes array. This method may return <i>null</i> if cannot read from the
     * stream.
     *
     * @return body bytes or <i>null</i> if cannot read
     * @throws IOException if reading error occurred
     */
    @Nullable
    public abstract byte[] bodyAsBytes() throws IOException;

    /**
     * Returns body as input stream. This method may return <i>null</i> if cannot read from the
     * stream.
     *
     * @return body as input stream or <i>null</i> if cannot read
     * @throws IOException if reading error occurred
     */
    @Nullable
    public abstract InputStream bodyAsInputStream() throws IOException;

    /**
     * Returns error stream. This method may return <i>null</i> if cannot read from the stream.
     *
     * @return error stream or <i>null</i> if cannot read
     */
    @Nullable
    public abstract InputStream errorStream() throws IOException;

    /**
     * Closes response and cleans up all internal data.
     */
    public abstract void close();

}
