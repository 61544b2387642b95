/*
 * Stand-in for com.ironz:unsafe, which no reachable registry serves: creates an instance of a class
 * without running any of its constructors, through sun.misc.Unsafe.
 */
package com.ironz.unsafe;

import java.lang.reflect.Field;

public class UnsafeAndroid {

    @SuppressWarnings("unchecked")
    public <T> T allocateInstance(Class<T> type) throws InstantiationException {
        try {
            final Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            final Field field = unsafeClass.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            final Object unsafe = field.get(null);
            return (T) unsafeClass.getMethod("allocateInstance", Class.class).invoke(unsafe, type);
        } catch (ReflectiveOperationException e) {
            final InstantiationException exception = new InstantiationException(type.getName());
            exception.initCause(e);
            throw exception;
        }
    }
}
