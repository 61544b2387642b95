/*
 * GL stand-ins, not app code (test scope): there is no GPU here. gl10() is what the render thread
 * hands the renderer (it names an OpenGL ES 2.0 driver); gl20() replaces libGDX's native
 * AndroidGL20 as Gdx.gl / Gdx.gl20. Nothing is drawn: generated names and locations count up,
 * shaders compile and link (status 1, one unnamed attribute and uniform), all else returns nothing.
 */
package com.briritra.ctrl.host.gpu;

import com.badlogic.gdx.graphics.GL20;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL10;

public final class GpuGl {

    public static GL10 gl10() {
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return GpuEgl.objectMethod(proxy, method.getName(), args);
                    }
                    if (method.getName().equals("glGetString")) {
                        switch ((Integer) args[0]) {
                            case GL10.GL_VERSION:
                                return "OpenGL ES 2.0";
                            case GL10.GL_VENDOR:
                                return "host";
                            case GL10.GL_RENDERER:
                                return "GPU stand-in";
                            default:
                                return "";
                        }
                    }
                    return null;
                });
    }

    public static GL20 gl20() {
        final AtomicInteger names = new AtomicInteger();
        return (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[]{GL20.class},
                (proxy, method, args) -> {
                    final String name = method.getName();
                    if (method.getDeclaringClass() == Object.class) {
                        return GpuEgl.objectMethod(proxy, name, args);
                    }
                    if (name.equals("glGetShaderiv") || name.equals("glGetProgramiv")) {
                        final IntBuffer params = (IntBuffer) args[2];
                        params.put(params.position(), 1);
                    }
                    final Class<?> type = method.getReturnType();
                    if (type == int.class) {
                        return name.startsWith("glGen") || name.startsWith("glCreate") || name.endsWith("Location")
                                ? names.incrementAndGet() : 0;
                    }
                    return type == String.class ? "" : type == boolean.class ? Boolean.FALSE : null;
                });
    }

    private GpuGl() {
    }
}
