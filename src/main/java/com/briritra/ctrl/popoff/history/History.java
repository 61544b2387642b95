/*
 * Stack of tagged entries, each carrying optional state, that reports every change to a Listener
 * supplied at creation. Callers push, replace and pop entries or pop back down to a tag, and can
 * read the head, the tail or any index. create returns the only implementation shown, HistoryImpl,
 * which sets how positions and return values behave.
 */
package com.briritra.ctrl.popoff.history;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Iterator;
import java.util.List;

public abstract class History implements Iterable<History.Entry> {

    /**
     * Entries compare by tag alone, which is what lets a lookup by tag find a stored entry.
     */
    public static class Entry {

        @NonNull
        public final String tag;

        @Nullable
        public final Object state;

        Entry(@NonNull String tag) {
            this(tag, null);
        }

        Entry(@NonNull String tag, @Nullable Object state) {
            this.tag = tag;
            this.state = state;
        }

        @Override
        public boolean equals(Object o) {
            // The state is ignored, so an entry "menu" with state 1 equals an entry "menu" with
            // null state. hashCode below also uses only the tag, keeping the two consistent.
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            final Entry entry = (Entry) o;
            return tag.equals(entry.tag);
        }

        @Override
        public int hashCode() {
            return tag.hashCode();
        }

        @SuppressWarnings("StringBufferReplaceableByString")
        @Override
        public String toString() {
            return new StringBuilder("Entry{")
                    .append("tag='").append(tag).append('\'')
                    .append(", state=").append(state)
                    .append('}').toString();
        }

    }

    /**
     * Callbacks fire after the change has been applied. The arguments carry the entries on either
     * side of it.
     */
    public interface Listener {
        void onEntryPushed(@Nullable Entry previous, @NonNull Entry entry);
        void onEntryReplaced(@Nullable Entry previous, @NonNull Entry entry);
        void onEntryPopped(@Nullable Entry previous, @Nullable Entry current);
        void onEntriesPopped(@NonNull List<Entry> entries, @Nullable Entry base);
        void onEntryRemoved(@NonNull Entry entry);
    }

    @NonNull
    public static History create(@NonNull Listener listener) {
        return new HistoryImpl(listener);
    }

    public abstract int length();

    @Nullable
    public abstract Entry head();

    @Nullable
    public abstract Entry tail();

    @Nullable
    public abstract Entry entryAt(int index);

    @Nullable
    public abstract Entry push(@NonNull String tag);

    @Nullable
    public abstract Entry push(@NonNull String tag, @Nullable Object state);

    @Nullable
    public abstract Entry replace(@NonNull String tag);

    @Nullable
    public abstract Entry replace(@NonNull String tag, @Nullable Object state);

    @Nullable
    public abstract Entry pop();

    @NonNull
    public abstract List<Entry> popTo(@NonNull String tag);

    @NonNull
    public abstract List<Entry> popTo(@NonNull Entry entry);

    @NonNull
    @Override
    public abstract Iterator<Entry> iterator();
}
