/*
 * GPU stand-in, not app code (test scope): a shadow of android.opengl.GLSurfaceView, registered in
 * src/test/resources/robolectric.properties. Robolectric's GLSurfaceView never calls its renderer;
 * here, as the platform's GL thread does, a render thread of its own creates the surface once the
 * view is attached and laid out (onSurfaceCreated, then onSurfaceChanged with the view's size),
 * then draws frames (continuously, or on request when dirty) until paused or detached. After
 * onSurfaceCreated it sets Gdx.gl / Gdx.gl20 to the GL20 stand-in, as there is no native GL here.
 */
package com.briritra.ctrl.host.gpu;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.badlogic.gdx.Gdx;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

@Implements(GLSurfaceView.class)
public class GpuSurfaceView extends ShadowGLSurfaceView {

    @RealObject
    private GLSurfaceView view;

    private GLSurfaceView.Renderer renderer;
    private RenderThread thread;
    private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private boolean dirty;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        // the platform's GL thread gets a surface while the view is attached, and ends on detach
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                start();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                stop();
            }
        });
        if (view.isAttachedToWindow()) {
            start();
        }
    }

    @Implementation
    protected synchronized void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
        notifyAll();
    }

    @Implementation
    protected synchronized int getRenderMode() {
        return renderMode;
    }

    @Implementation
    protected synchronized void requestRender() {
        dirty = true;
        notifyAll();
    }

    /**
     * Like the platform, returns once the render thread has stopped drawing.
     */
    @Implementation
    @Override
    protected synchronized void onPause() {
        if (thread != null) {
            thread.paused = true;
            while (thread.drawing) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    @Implementation
    @Override
    protected synchronized void onResume() {
        if (thread != null) {
            thread.paused = false;
            notifyAll();
        }
    }

    private synchronized void start() {
        if (thread == null) {
            thread = new RenderThread();
            thread.start();
        }
    }

    private void stop() {
        final RenderThread ending;
        synchronized (this) {
            ending = thread;
            thread = null;
            if (ending == null) {
                return;
            }
            ending.exit = true;
            notifyAll();
        }
        try {
            ending.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private final class RenderThread extends Thread {

        // the run (test) that made the surface: its end ends the thread, as no view is detached then
        private final Object application = RuntimeEnvironment.application;
        boolean exit;
        boolean paused;
        boolean drawing;

        RenderThread() {
            super("GLThread stand-in");
            setDaemon(true);
        }

        @Override
        public void run() {
            final GpuSurfaceView surface = GpuSurfaceView.this;
            final GL10 gl = GpuGl.gl10();
            try {
                synchronized (surface) {
                    while (view.getWidth() == 0 || view.getHeight() == 0) {
                        if (ended()) {
                            return;
                        }
                        surface.wait(5);
                    }
                }
                renderer.onSurfaceCreated(gl, new EGLConfig() {
                });
                Gdx.gl = Gdx.gl20 = GpuGl.gl20();
                renderer.onSurfaceChanged(gl, view.getWidth(), view.getHeight());
                while (true) {
                    synchronized (surface) {
                        while (paused || (renderMode == GLSurfaceView.RENDERMODE_WHEN_DIRTY && !dirty)) {
                            if (ended()) {
                                return;
                            }
                            surface.wait(5);
                        }
                        if (ended()) {
                            return;
                        }
                        dirty = false;
                        drawing = true;
                    }
                    renderer.onDrawFrame(gl);
                    synchronized (surface) {
                        drawing = false;
                        surface.notifyAll();
                    }
                    // about one display refresh
                    Thread.sleep(16);
                }
            } catch (InterruptedException e) {
                // ended
            } catch (RuntimeException | Error e) {
                // as on a device, a failure on the GL thread takes the app down: here the main looper throws it
                new Handler(Looper.getMainLooper()).post(() -> {
                    throw e;
                });
            } finally {
                synchronized (surface) {
                    drawing = false;
                    surface.notifyAll();
                }
            }
        }

        private boolean ended() {
            return exit || RuntimeEnvironment.application != application;
        }
    }
}
