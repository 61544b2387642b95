/*
 * Stand-in for ru.noties:nullsafe, which no reachable registry serves: a chain of mappings that
 * stops at the first null.
 */
package ru.noties.nullsafe;

public final class NullSafe<T> {

    public interface Mapper<T, R> {
        R map(T t);
    }

    public static <T> NullSafe<T> create(T value) {
        return new NullSafe<>(value);
    }

    private final T value;

    private NullSafe(T value) {
        this.value = value;
    }

    public <R> NullSafe<R> map(Mapper<? super T, ? extends R> mapper) {
        return new NullSafe<>(value != null ? mapper.map(value) : null);
    }

    public T get() {
        return value;
    }
}
