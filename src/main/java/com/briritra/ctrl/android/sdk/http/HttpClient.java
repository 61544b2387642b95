package com.briritra.ctrl.android.sdk.http;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.briritra.ctrl.android.sdk.annotations.PrivateApi;

import java.io.IOException;
import java.util.Map;

/**
 * Represents lite version of the HTTP Client. This interface is not a public API.
 */
@PrivateApi
public abstract class HttpClient {

    @NonNull
    public static HttpClient create() {
        return new HttpClientImpl();
    }

    /**
     * Executes GET request.
     *
     * @param url URL
     * @return response
     * @throws IOException if some network error happened
     */
    public abstract HttpResponse executeGet(@NonNull String url) throws IOException;

    /**
     * Executes POST request.
     *
     * @param url URL
     * @param headers headers (may be <i>null</i>)
     * @param body request body
     * @return response
     * @throws IOException if some network error happened
     */
    public abstract HttpResponse executePost(
            @NonNull String url,
            @Nullable Map<String, String> headers,
            @NonNull byte[] body
    ) throws IOException;

}
