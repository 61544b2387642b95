/*
 * Wraps a private SharedPreferences file whose name the caller supplies, and exposes one boolean,
 * enabled, with a getter and a chained setter. Callers can register MaquetaListeners to hear about
 * changes to that key. The first register attaches a single SharedPreferences change listener, and
 * it is detached whenever the listener list becomes empty. The list also serves as the lock for
 * all listener state. Notification walks the list from the end, and an unregisterAll made from
 * inside a callback only sets a flag, so the list is cleared after the walk finishes.
 */
package com.briritra.ctrl.popoff.state;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.noties.maqueta.MaquetaListener;

@SuppressWarnings("unused")
public class AudioPref {
    public static AudioPref create(@NonNull Context context, @NonNull String name) {
        return new AudioPref(context, name);
    }
    private final SharedPreferences preferences;
    private AudioPref(@NonNull Context context, @NonNull String name) {
        this.preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
    public boolean enabled() {
        // Returns true when the key has never been written or after clear has removed it.
        return preferences.getBoolean(KEY_ENABLED, true);
    }
    public AudioPref enabled(boolean value) {
        // apply updates the in-memory values at once and writes to disk in the background, so an
        // immediate enabled() sees the new value; returning this allows chaining.
        preferences.edit()
                .putBoolean(KEY_ENABLED, value)
                .apply();
        return this;
    }
    public void clear() {
        // Removes only the enabled key, so enabled() reads true again afterwards.
        preferences.edit()
                .remove(KEY_ENABLED)
                .apply();
    }
    private static final String KEY_ENABLED = "enabled";

    /**
     * {@link List} of registered {@link MaquetaListener}s, also used as the lock object.
     */
    private final List<MaquetaListener<AudioPref>> observeWithListenerListeners = new ArrayList<>(2);

    /**
     * Non-null exactly while attached to preferences: set in observeWithEnsureRegistered and reset
     * to null in observeWithUnregister.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener observeWithSharedPreferencesListener;
    /**
     * True only while observeWithListenerNotifyChange is calling listeners.
     */
    private boolean observeWithListenerIterating;
    /**
     * Set by unregisterAll during that loop; the loop clears the list and resets this flag once
     * every listener has been called.
     */
    private boolean observeWithListenerRemoveAll;

    private static final Set<String> OBSERVE_WITH_KEYS = Collections.unmodifiableSet(new HashSet<String>(1) {
        {
            this.add(KEY_ENABLED);
        }
    });

    private void observeWithListenerNotifyChange() {
        synchronized (observeWithListenerListeners) {
            // mark iteration so that unregisterAll defers clearing the list
            observeWithListenerIterating = true;
            // we must always iterate back, so even if new entries are added the newly added will
            // not get any notifications about this change
            for (int i = observeWithListenerListeners.size() - 1; i > -1; i--) {
                observeWithListenerListeners.get(i).apply(this);
            }
            // Runs the clear deferred by unregisterAll; because the list is now empty, the check
            // that follows also detaches from preferences.
            if (observeWithListenerRemoveAll) {
                observeWithListenerListeners.clear();
                observeWithListenerRemoveAll = false;
                observeWithListenerCheckIfShouldUnregister();
            }
            observeWithListenerIterating = false;
        }
    }


    private void observeWithEnsureRegistered() {
        // This guard keeps at most one preferences listener attached, however many
        // MaquetaListeners register.
        if (observeWithSharedPreferencesListener == null) {
            observeWithSharedPreferencesListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    // The callback fires for any key written in this file; keys other than enabled
                    // are ignored.
                    if (OBSERVE_WITH_KEYS.contains(key)) {
                        observeWithListenerNotifyChange();
                    }
                }
            };
            preferences.registerOnSharedPreferenceChangeListener(observeWithSharedPreferencesListener);
        }
    }


    private void observeWithUnregister() {
        if (observeWithSharedPreferencesListener != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(observeWithSharedPreferencesListener);
            observeWithSharedPreferencesListener = null;
        }
    }


    /**
     * Attaches to preferences before adding, so the first registration starts observing; adding
     * the same listener twice stores it twice, and it is then called twice per change.
     */
    public void register(@NonNull MaquetaListener<AudioPref> listener) {
        synchronized (observeWithListenerListeners) {
            observeWithEnsureRegistered();
            observeWithListenerListeners.add(listener);
        }
    }

    public void unregister(@NonNull MaquetaListener<AudioPref> listener) {
        synchronized (observeWithListenerListeners) {
            // Drops only the first equal entry; an absent listener changes nothing, but the empty
            // check still runs.
            observeWithListenerListeners.remove(listener);
            observeWithListenerCheckIfShouldUnregister();
        }
    }

    public void unregisterAll() {
        synchronized (observeWithListenerListeners) {
            if (observeWithListenerIterating) {
                // to prevent concurrent modification
                observeWithListenerRemoveAll = true;
            } else {
                observeWithListenerListeners.clear();
                observeWithListenerCheckIfShouldUnregister();
            }
        }
    }

    private void observeWithListenerCheckIfShouldUnregister() {
        // synchronized is reentrant, so this works when called from methods already holding the
        // lock.
        synchronized (observeWithListenerListeners) {
            if (observeWithListenerListeners.size() == 0) {
                observeWithUnregister();
            }
        }
    }
}
