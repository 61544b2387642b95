/*
 * Stand-in for the platform's javax.microedition.khronos.egl.EGLContext, not app code: test scope,
 * ahead of android-all on the class path. The platform class loads EGL natives that the host does
 * not have (Robolectric never instruments javax.*); this one hands out the EGL stand-in.
 */
package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {

    private static final EGL EGL_INSTANCE = com.briritra.ctrl.host.gpu.GpuEgl.create();

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();
}
