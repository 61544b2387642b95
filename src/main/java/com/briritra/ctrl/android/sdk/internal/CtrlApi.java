package com.briritra.ctrl.android.sdk.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.briritra.ctrl.android.sdk.CtrlLog;
import com.briritra.ctrl.android.sdk.CtrlMainThread;
import com.briritra.ctrl.android.sdk.annotations.PrivateApi;
import com.briritra.ctrl.android.sdk.http.HttpClient;
import com.briritra.ctrl.android.sdk.http.HttpResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents lite version of CTRL API and application authentication engine in one entity. This
 * interface is not a public API.
 */
@PrivateApi
public abstract class CtrlApi {

    public static boolean successfulResponse(int responseCode) {
        return responseCode >= 200 && responseCode <= 202;
    }

    private static final String META_DATA_KEY = "com.briritra.ctrl.api_key";
    private static final String AUTH_HEADER = "AuthorizationAPIKey";

    @Nullable
    private static CtrlApi instance = null;

    /**
     * Creates and returns default implementation of the {@link CtrlApi}. This implementation will
     * validate application using API key defined in meta-info section, specified in
     * <i>AndroidManifest.xml</i>. If there is no such API key or if it is invalid, a
     * {@link RuntimeException} is thrown on the main thread.
     *
     * @param context application context
     * @return default implementation instance
     */
    @NonNull
    public static CtrlApi instance(@NonNull Context context) {
        synchronized (CtrlApi.class) {
            if (instance == null) {
                final String apiKey = obtainApiKey(context);
                if (TextUtils.isEmpty(apiKey)) {
                    CtrlMainThread.dispatch(new Runnable() {

                        @Override
                        public void run() {
                            throw new RuntimeException("No Acme CTRL API key is provided." +
                                    " Make sure to include it in your AndroidManifest.xml in meta-data" +
                                    " section with key name `com.briritra.ctrl.api_key`");
                        }
                    });

                    instance = new NoOp();
                } else {
                    instance = new Impl(apiKey, Executors.newCachedThreadPool(), HttpClient.create());
                }
            }
        }

        return instance;
    }

    private CtrlApi() {
    }

    /**
     * Schedules validation of the current API key in the background, unless one is already
     * running. If the key is invalid, a {@link RuntimeException} is thrown on the main thread.
     */
    public abstract void validateApiKey();

    /**
     * Submits the task to the internal executor.
     *
     * @param runnable runnable to start in the background
     * @return scheduled call
     */
    @NonNull
    public abstract Future<?> submit(@NonNull Runnable runnable);

    /**
     * The same as {@link HttpClient#executePost(String, Map, byte[])} but with authentication
     * headers.
     *
     * @param url URL to post
     * @param body body data
     * @return response or {@code null} if cannot get a response
     * @throws IOException if a network error occurs
     */
    @Nullable
    public abstract HttpResponse post(@NonNull String url, @NonNull byte[] body) throws IOException;

    @NonNull
    private static Map<String, String> authenticationHeaders(@NonNull String apiKey) {
        final Map<String, String> headers = new HashMap<>(4);
        headers.put(AUTH_HEADER, apiKey);
        headers.putAll(headers());

        return headers;
    }

    @NonNull
    private static Map<String, String> headers() {
        final Map<String, String> headers = new HashMap<>(3);
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json; charset=utf-8");

        return headers;
    }

    @NonNull
    private static String obtainApiKey(@NonNull Context context) {
        ApplicationInfo appInfo = null;
        try {
            appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(),
                    PackageManager.GET_META_DATA
            );
        } catch (PackageManager.NameNotFoundException ignore) {
        }

        Bundle metaData = appInfo != null ? appInfo.metaData : null;
        return metaData != null ? metaData.getString(META_DATA_KEY, "") : "";
    }

    private static void validateAuthResponse(int statusCode) {
        // Unauthorized
        if (statusCode == 401) {
            CtrlMainThread.dispatch(new Runnable() {

                @Override
                public void run() {
                    throw new RuntimeException("Specified Acme CTRL API key is not valid");
                }
            });
        }
    }

    private static class Impl extends CtrlApi {

        private static final String VALIDATE_URL = "https://auth.sdk-vendor.example/application/validate";

        private final CtrlLog log = CtrlLog.getLogger(CtrlApi.class);

        private final String apiKey;
        private final ExecutorService executorService;
        private final HttpClient httpClient;

        @Nullable
        private Future<?> validateCall;

        Impl(
                @NonNull String apiKey,
                @NonNull ExecutorService executorService,
                @NonNull HttpClient httpClient
        ) {
            this.apiKey = apiKey;
            this.executorService = executorService;
            this.httpClient = httpClient;
        }

        @Override
        public void validateApiKey() {
            if (validateCall == null) {
                validateCall = executorService.submit(new ValidateRunnable());
            }
        }

        @NonNull
        @Override
        public Future<?> submit(@NonNull Runnable runnable) {
            return executorService.submit(runnable);
        }

        @Nullable
        @Override
        public HttpResponse post(@NonNull String url, @NonNull byte[] body) throws IOException {
            HttpResponse response = httpClient.executePost(url, authenticationHeaders(apiKey), body);
            if (response != null) {
                validateAuthResponse(response.statusCode());
            }

            return response;
        }

        private void runInternal() throws IOException {
            HttpResponse response = httpClient.executePost(VALIDATE_URL, headers(), prepareBody());
            if (response != null) {
                validateAuthResponse(response.statusCode());
            }
        }

        private byte[] prepareBody() throws IOException {
            try {
                JSONObject json = new JSONObject();
                json.put("api_key", apiKey);

                String data = json.toString();
                return data.getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        private class ValidateRunnable implements Runnable {

            @Override
            public void run() {
                try {
                    runInternal();
                } catch (Throwable t) {
                    // Any exceptions are logged and muted
                    log.error(t);
                } finally {
                    validateCall = null;
                }
            }
        }
    }

    /**
     * Used when no API key is provided. Its methods do nothing and return <i>null</i>.
     */
    private static class NoOp extends CtrlApi {

        @Override
        public void validateApiKey() {
        }

        @NonNull
        @Override
        public Future<?> submit(@NonNull Runnable runnable) {
            return null;
        }

        @Nullable
        @Override
        public HttpResponse post(@NonNull String url, @NonNull byte[] body) throws IOException {
            return null;
        }
    }

}
