/*
 * Stand-in for the platform's com.google.android.gles_jni.EGLContextImpl, not app code: test
 * scope, ahead of android-all on the class path. EGL10's constants construct it; the platform
 * class builds a native GL on construction, this one only holds the context pointer.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {

    long mEGLContext;

    public EGLContextImpl(long ctx) {
        mEGLContext = ctx;
    }

    @Override
    public GL getGL() {
        return null;
    }
}
