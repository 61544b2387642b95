/*
 * Stand-in for ru.noties:maqueta's serializer type, which no reachable registry serves: maps a
 * value to the type it is stored as, and back.
 */
package ru.noties.maqueta;

public interface MaquetaSerializer<T, R> {
    R serialize(T t);

    T deserialize(R r);
}
