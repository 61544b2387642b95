/*
 * EGL stand-in, not app code (test scope): the EGL10 that the EGLContext stand-in hands out. It
 * offers one config for any request; every other call succeeds and returns nothing. Uses javax
 * types only, as it may be loaded outside Robolectric's sandbox.
 */
package com.briritra.ctrl.host.gpu;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;

public final class GpuEgl {

    public static EGL10 create() {
        final EGLConfig config = new EGLConfig() {
        };
        return (EGL10) Proxy.newProxyInstance(EGL10.class.getClassLoader(), new Class<?>[]{EGL10.class},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return objectMethod(proxy, method.getName(), args);
                    }
                    if (method.getName().equals("eglChooseConfig")) {
                        final EGLConfig[] configs = (EGLConfig[]) args[2];
                        if (configs != null && configs.length > 0) {
                            configs[0] = config;
                        }
                        ((int[]) args[4])[0] = 1;
                    }
                    final Class<?> type = method.getReturnType();
                    return type == boolean.class ? Boolean.TRUE : type == int.class ? 0 : null;
                });
    }

    /**
     * equals, hashCode and toString of a stand-in made as a Proxy.
     */
    static Object objectMethod(Object proxy, String name, Object[] args) {
        return name.equals("equals") ? proxy == args[0]
                : name.equals("hashCode") ? System.identityHashCode(proxy) : "GPU stand-in";
    }

    private GpuEgl() {
    }
}
