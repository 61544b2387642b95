package com.briritra.ctrl.android.sdk;

import android.content.Context;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.briritra.ctrl.android.sdk.connection.CtrlConnection;
import com.briritra.ctrl.android.sdk.connection.CtrlConnectionError;
import com.briritra.ctrl.android.sdk.operation.CtrlAction;
import com.briritra.ctrl.android.sdk.operation.CtrlOperationException;
import com.briritra.ctrl.host.device.Spinner;
import com.briritra.ctrl.host.device.SpinnerHost;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test base: the stand-in spinner in range, what the SDK answered (heard), and one connection
 * listener (link) that keeps the connection it is given.
 */
public abstract class SdkRun {

    protected final Context context = RuntimeEnvironment.getApplication();
    protected final List<String> heard = new CopyOnWriteArrayList<>();
    protected final Link link = new Link();
    protected Spinner spinner;
    protected CtrlConnection connection;

    @Before
    public void spinnerInRange() {
        spinner = SpinnerHost.install();
    }

    /** Opens a connection to the spinner by its address and waits until it is open. */
    protected void connect() {
        CtrlConnection.open(context, "C0:FF:EE:00:00:01", link);
        until(() -> heard.contains("opened"));
    }

    /** Runs the main looper for the given app time. */
    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, for at most 10 seconds of real time. */
    protected static void until(BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(50);
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** An action that adds "label value" or "label error E" to heard. */
    protected <T> CtrlAction<T> answer(String label) {
        return new CtrlAction<T>() {
            @Override
            public void onSuccess(@NonNull T value) {
                heard.add(label + " " + value);
            }

            @Override
            public void onError(@NonNull CtrlOperationException e) {
                heard.add(label + " error " + e.operationError());
            }
        };
    }

    protected class Link implements CtrlConnection.OnConnectionListener {
        @Override
        public void onConnectionStarted(@NonNull CtrlConnection c) {
            connection = c;
            heard.add("started");
        }

        @Override
        public void onConnectionOpened(@NonNull CtrlConnection c) {
            heard.add("opened");
        }

        @Override
        public void onConnectionClosed(@NonNull CtrlConnection c) {
            heard.add("closed");
        }

        @Override
        public void onConnectionError(@NonNull CtrlConnection c, @NonNull CtrlConnectionError error) {
            heard.add("error " + error);
        }
    }
}
