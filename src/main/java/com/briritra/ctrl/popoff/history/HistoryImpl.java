/*
 * Backs History with an ArrayList whose last element is the head, meaning the newest entry, and
 * whose first element is the tail. Each mutating method changes the list and then calls the
 * matching Listener method, even when nothing was removed. popTo finds an entry by tag equality
 * and removes everything above it. The iterator walks from head to tail and can remove entries,
 * reporting each one to the listener.
 */
package com.briritra.ctrl.popoff.history;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

class HistoryImpl extends History {

    /**
     * Index 0 is the tail (oldest entry) and index size - 1 is the head (newest entry).
     */
    private final List<Entry> entries = new ArrayList<>(3);

    private final Listener listener;

    HistoryImpl(@NonNull Listener listener) {
        this.listener = listener;
    }

    @Override
    public int length() {
        return entries.size();
    }

    @Nullable
    @Override
    public Entry head() {
        final int size = length();
        return size > 0 ? entries.get(size - 1) : null;
    }

    @Nullable
    @Override
    public Entry tail() {
        final int size = length();
        return size > 0 ? entries.get(0) : null;
    }

    @Nullable
    @Override
    public Entry entryAt(int index) {
        final int size = length();
        return index >= 0 && index < size ? entries.get(index) : null;
    }

    @Nullable
    @Override
    public Entry push(@NonNull String tag) {
        return push(tag, null);
    }

    @Nullable
    @Override
    public Entry push(@NonNull String tag, @Nullable Object state) {
        final int size = length();
        // push returns the previous head, not the new entry, and returns null on an empty history.
        final Entry previous = size > 0 ? entries.get(size - 1) : null;
        final Entry entry = new Entry(tag, state);
        entries.add(entry);
        listener.onEntryPushed(previous, entry);
        return previous;
    }

    @Nullable
    @Override
    public Entry replace(@NonNull String tag) {
        return replace(tag, null);
    }

    @Nullable
    @Override
    public Entry replace(@NonNull String tag, @Nullable Object state) {
        final int size = length();
        // On an empty history this simply adds the entry, and the listener gets a null previous
        // entry.
        final Entry previous = size > 0 ? entries.remove(size - 1) : null;
        final Entry entry = new Entry(tag, state);
        entries.add(entry);
        listener.onEntryReplaced(previous, entry);
        return previous;
    }

    @Nullable
    @Override
    public Entry pop() {
        final int size = length();
        final Entry previous = size > 0 ? entries.remove(size - 1) : null;
        // The listener is called even when the history is empty, with (null, null). Its second
        // argument is the new head after the removal.
        listener.onEntryPopped(previous, head());
        return previous;
    }


    @NonNull
    @Override
    public List<Entry> popTo(@NonNull String tag) {
        // Matches by tag through Entry.equals. The temporary entry's null state is replaced by the
        // stored entry's state if a match is found.
        return popTo(new Entry(tag)); // using equals
    }

    @NonNull
    @Override
    public List<Entry> popTo(@NonNull Entry entry) {
        final int size = length();
        List<Entry> popped;
        if (size == 0) {
            popped = Collections.emptyList();
        } else {
            // indexOf scans from the tail, so with duplicate tags the lowest index wins. For [A,
            // B, A], popTo("A") keeps only the first A.
            final int index = this.entries.indexOf(entry);
            // The listener gets the stored entry, with its state, as base.
            if (index != -1) entry = this.entries.get(index);
            // If the entry is missing or is already the head, nothing is removed.
            if (index == -1 || index == size - 1) {
                popped = Collections.emptyList();
            } else {
                popped = new ArrayList<>((size - 1) - index);
                // Removes from the head downward, so the returned list is ordered head first. For
                // [A, B, C, D], popTo("B") gives index 1 and returns [D, C], leaving [A, B].
                for (int i = size - 1; i > index; i--) {
                    popped.add(this.entries.remove(i));
                }
            }
        }
        // Called in every case, including empty and not found. When there is no match, the base is
        // the argument itself rather than a stored entry.
        listener.onEntriesPopped(popped, entry);
        return popped;
    }

    // iterates from last --> first
    @NonNull
    @Override
    public Iterator<Entry> iterator() {
        return new EntriesIterator();
    }

    private class EntriesIterator implements Iterator<Entry> {

        /**
         * Position of the entry last returned by next. It starts at length(), one past the head.
         */
        private int index;

        EntriesIterator() {
            index = length();
        }

        @Override
        public boolean hasNext() {
            return index - 1 >= 0;
        }

        @Override
        public Entry next() {
            if (index == 0) throw new NoSuchElementException();
            // Decrementing first means the first call returns the head, at index length() - 1.
            return entryAt(--index);
        }

        @Override
        public void remove() {
            // Throws if next has not been called yet. After removing the last entry returned, a
            // second remove in a row throws as well, because index then equals the new length.
            if (index == length()) throw new IllegalStateException();
            listener.onEntryRemoved(entries.remove(index));
        }
    }


}
