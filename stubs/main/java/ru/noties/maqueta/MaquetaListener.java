/*
 * Stand-in for ru.noties:maqueta's listener type, which no reachable registry serves: called with
 * the preferences object after each change.
 */
package ru.noties.maqueta;

public interface MaquetaListener<T> {
    void apply(T t);
}
