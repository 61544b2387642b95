/*
 * Lets libGDX run against a supplied Context, Window and ApplicationListener by implementing its
 * Android application interface. The constructor builds graphics, files and input, then installs
 * itself, graphics and files into the process-wide Gdx statics. Work posted through postRunnable
 * is queued in a locked list that the libGDX graphics backend reads through the runnable getters.
 * Logging goes to Debug. pause and resume drive the graphics through AndroidGraphicsDelegate, with
 * pause temporarily forcing continuous rendering and then restoring it.
 */
package com.briritra.ctrl.popoff.game;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.ApplicationLogger;
import com.badlogic.gdx.Audio;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.LifecycleListener;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.backends.android.AndroidApplicationBase;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidFiles;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.backends.android.AndroidGraphicsDelegate;
import com.badlogic.gdx.backends.android.AndroidInput;
import com.badlogic.gdx.backends.android.AndroidInputNoOp;
import com.badlogic.gdx.backends.android.AndroidPreferences;
import com.badlogic.gdx.backends.android.surfaceview.FillResolutionStrategy;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Clipboard;
import com.badlogic.gdx.utils.SnapshotArray;
import com.ironz.unsafe.UnsafeAndroid;

import ru.noties.debug.Debug;

class LibgdxImpl extends Libgdx implements AndroidApplicationBase {

    private final Window window;
    private final Context context;
    private final ApplicationListener applicationListener;

    /**
     * Queue filled by postRunnable. The libGDX graphics backend reads both lists through the
     * getters below, moving queued runnables into executedRunnables and running them on its render
     * thread, with runnables as the lock.
     */
    private final Array<Runnable> runnables = new Array<>();
    private final Array<Runnable> executedRunnables = new Array<>();

    private final AndroidGraphics graphics;
    private final AndroidFiles files;
    private final AndroidInput input;

    /**
     * A SnapshotArray lets the backend iterate over listeners from a snapshot while one is being
     * added or removed.
     */
    private final SnapshotArray<LifecycleListener> lifecycleListeners = new SnapshotArray<>(LifecycleListener.class);

    private boolean firstResume;

    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread whichever
     * thread built this object.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    LibgdxImpl(@NonNull Context context, @NonNull Window window, @NonNull ApplicationListener applicationListener) {
        this.context = context;
        this.window = window;
        this.applicationListener = applicationListener;

        // AndroidGraphics receives this object before the Gdx statics are set and creates its GL
        // surface view here. FillResolutionStrategy sizes that view to fill the space it is given.
        graphics = new AndroidGraphics(this, new AndroidApplicationConfiguration(), new FillResolutionStrategy());
        // Internal files are read from the app assets, and local files are rooted at the app's
        // private files directory.
        files = new AndroidFiles(context.getAssets(), context.getFilesDir().getAbsolutePath());

        // allocate input without running its constructor, fall back to a regular instance
        AndroidInput input;
        try {
            input = new UnsafeAndroid().allocateInstance(AndroidInputNoOp.class);
        } catch (InstantiationException e) {
            Debug.e(e);
            input = new AndroidInputNoOp(this, context, null, new AndroidApplicationConfiguration());
        }
        this.input = input;

        // These are assigned last, so the Gdx statics only ever point at fully built objects. They
        // are process-wide, so a later instance overwrites them.
        Gdx.app = this;
        Gdx.graphics = graphics;
        Gdx.files = files;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public Array<Runnable> getRunnables() {
        return runnables;
    }

    @Override
    public Array<Runnable> getExecutedRunnables() {
        return executedRunnables;
    }

    @Override
    public void runOnUiThread(Runnable runnable) {
        Debug.e("runnable: %s", runnable);
    }

    @Override
    public void startActivity(Intent intent) {
        Debug.e("intent: %s", intent);
    }

    @Override
    public ApplicationListener getApplicationListener() {
        return applicationListener;
    }

    @Override
    public Graphics getGraphics() {
        return graphics;
    }

    @Override
    public Audio getAudio() {
        return null;
    }

    @Override
    public AndroidInput getInput() {
        return input;
    }

    @Override
    public Files getFiles() {
        return files;
    }

    @Override
    public Net getNet() {
        throw new RuntimeException();
    }

    @Override
    public void log(String tag, String message) {
        Debug.i(tag, message);
    }

    @Override
    public void log(String tag, String message, Throwable throwable) {
        Debug.i(throwable, tag, message);
    }

    @Override
    public void error(String tag, String message) {
        Debug.e(tag, message);
    }

    @Override
    public void error(String tag, String message, Throwable throwable) {
        Debug.e(throwable, tag, message);
    }

    @Override
    public void debug(String tag, String message) {
        Debug.d(tag, message);
    }

    @Override
    public void debug(String tag, String message, Throwable throwable) {
        Debug.d(throwable, tag, message);
    }

    @Override
    public void setLogLevel(int logLevel) {
        Debug.i("logLevel: %s", logLevel);
    }

    @Override
    public int getLogLevel() {
        // Always LOG_NONE, whatever setLogLevel received, because setLogLevel only logs the value.
        return LOG_NONE;
    }

    @Override
    public void setApplicationLogger(ApplicationLogger applicationLogger) {
        Debug.i("applicationLogger: %s", applicationLogger);
    }

    @Override
    public ApplicationLogger getApplicationLogger() {
        return null;
    }

    @Override
    public ApplicationType getType() {
        return ApplicationType.Android;
    }

    @Override
    public int getVersion() {
        return Build.VERSION.SDK_INT;
    }

    @Override
    public long getJavaHeap() {
        // Bytes currently in use on the Java heap. For example, with 64 MB total and 20 MB free
        // this gives 44 MB.
        return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
    }

    @Override
    public long getNativeHeap() {
        return android.os.Debug.getNativeHeapAllocatedSize();
    }

    @Override
    public Preferences getPreferences(String name) {
        // A new wrapper is made on every call. Wrappers with the same name read and write the same
        // private SharedPreferences file, so they see each other's data.
        return new AndroidPreferences(context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    @Override
    public Clipboard getClipboard() {
        throw new RuntimeException();
    }

    @Override
    public void postRunnable(Runnable runnable) {
        // Locks the same list the render loop drains. requestRendering asks for a frame even when
        // rendering is not continuous, so the runnable runs on the next frame instead of waiting
        // for some other redraw.
        synchronized (runnables) {
            runnables.add(runnable);
            Gdx.graphics.requestRendering();
        }
    }

    @Override
    public void exit() {
        throw new RuntimeException();
    }

    @Override
    public void addLifecycleListener(LifecycleListener listener) {
        Debug.e("listener: %s", listener);
        synchronized (lifecycleListeners) {
            lifecycleListeners.add(listener);
        }
    }

    @Override
    public void removeLifecycleListener(LifecycleListener listener) {
        Debug.e("listener: %s", listener);
        synchronized (lifecycleListeners) {
            // Identity match: only the first element that is the very same reference is removed,
            // not one that merely equals it. An absent listener leaves the array unchanged.
            lifecycleListeners.removeValue(listener, true);
        }
    }

    @Override
    public SnapshotArray<LifecycleListener> getLifecycleListeners() {
        return lifecycleListeners;
    }

    @Override
    public Window getApplicationWindow() {
        return window;
    }

    @Override
    public WindowManager getWindowManager() {
        // Looked up from the context on every call instead of being cached.
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    @Override
    public void useImmersiveMode(boolean b) {
        Debug.e("b: %s", b);
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    // question - should we throw setting naughty exception if its not set here?
    @Override
    @NonNull
    public View view() {
        // The GL surface view that AndroidGraphics created in the constructor.
        return graphics.getView();
    }

    @Override
    public void pause(boolean finishing) {
        // Both the instance mode and the global enforcement flag are read before either is forced
        // on, so the saved values can be put back after the delegate pause.
        final boolean isContinuous = graphics.isContinuousRendering();
        final boolean isContinuousEnforced = AndroidGraphicsDelegate.enforceContinuousRendering();

        AndroidGraphicsDelegate.enforceContinuousRendering(true);
        graphics.setContinuousRendering(true);
        AndroidGraphicsDelegate.pause(graphics);

        // When finishing, managed caches are dropped and this instance stays continuous. Only a
        // non-finishing pause gets the saved mode back; the global enforcement is always restored,
        // as it holds for every later instance too.
        if (finishing) {
            graphics.clearManagedCaches();
        }

        AndroidGraphicsDelegate.enforceContinuousRendering(isContinuousEnforced);
        if (!finishing) {
            graphics.setContinuousRendering(isContinuous);
        }

        // The GL surface is paused last, after the rendering flags have been restored.
        graphics.onPauseGLSurfaceView();
    }

    @Override
    public void resume() {
        // Only delegates. Continuous mode needs no handling here because a non-finishing pause has
        // already restored it.
        AndroidGraphicsDelegate.resume(graphics);
    }

    @Override
    public @NonNull ApplicationListener applicationListener() { return applicationListener; }
}
