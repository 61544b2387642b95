/*
 * Drains an input stream fully into a byte array or a UTF-8 string, reading fixed-size chunks and
 * closing the stream in a finally block, so it is closed even when a read fails. A null stream
 * yields null rather than an empty result. Failures while closing are swallowed, so they cannot
 * replace a read exception or discard an already collected result.
 */
package com.briritra.ctrl.android.sdk.utils;

import android.support.annotation.Nullable;

import com.briritra.ctrl.android.sdk.annotations.PrivateApi;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

@PrivateApi
public abstract class IOUtils {
    private static final int BUFFER_SIZE = 8192;

    @Nullable
    public static byte[] readBytes(@Nullable final InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return null;
        }

        InputStream stream = new BufferedInputStream(inputStream);
        final ByteArrayOutputStream output = new ByteArrayOutputStream();

        try {
            final byte[] buffer = new byte[BUFFER_SIZE];
            // read returns the number of bytes it filled, or -1 at end of stream; only that many
            // bytes are copied, so a short final chunk adds no stale buffer content.
            for (int count; (count = stream.read(buffer)) != -1; ) {
                output.write(buffer, 0, count);
            }
        } finally {
            try {
                stream.close();
            } catch (IOException ignore) {
            }
        }

        return output.toByteArray();
    }

    @Nullable
    public static String readString(@Nullable final InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return null;
        }

        Reader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        final StringBuilder sb = new StringBuilder();

        try {
            final char[] buffer = new char[BUFFER_SIZE];
            for (int count; (count = reader.read(buffer)) != -1; ) {
                sb.append(buffer, 0, count);
            }
        } finally {
            try {
                // Closing the reader also closes the wrapped stream; the second close on
                // inputStream is guarded the same way in case it fails.
                reader.close();
            } catch (IOException ignore) {
            }
            try {
                inputStream.close();
            } catch (IOException ignore) {
            }
        }

        return sb.toString();
    }

    private IOUtils() {
    }
}
