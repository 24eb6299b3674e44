/*
 * Tracks whether a group of entries is complete. Each added entry gets an index and a bit in
 * validMask. Entries report changes through setEntryValid using the index they received in attach.
 * The form-level listener fires only when overall completeness flips.
 */
package com.galsario.remote.form;

import java.util.ArrayList;
import java.util.BitSet;

public class Form {

    public interface Entry<V> {

        void attach(Form form, int index);

        int getIndex();

        boolean isValid();

        V getValue();

        void setValidationListener(OnValidationListener<V> listener);
    }

    public interface OnValidationListener<V> {
        void onValidationChanged(Form form, Entry<V> entry, boolean valid);
    }

    private final BitSet                    validMask = new BitSet();
    private final ArrayList<Entry<?>>       entries   = new ArrayList<>();
    private       OnValidationListener<?>   validationListener;

    public Form() {
    }

    public void addEntry(Entry<?> entry) {
        entries.add(entry);
        // The index is read after the add, so the first entry gets 1 and the second gets 2. Bit 0
        // is never set, and the bit count still matches the entry count.
        int index = entries.size();
        entry.attach(this, index);
        validMask.set(index, entry.isValid());
    }

    // Complete when every added entry has its valid bit set
    public boolean isComplete() {
        // With no entries both sides are 0, so an empty form counts as complete.
        return validMask.cardinality() == entries.size();
    }

    public void setValidationListener(OnValidationListener<?> listener) {
        this.validationListener = listener;
    }

    public void setEntryValid(Entry<?> entry, boolean valid) {
        boolean old = isComplete();
        this.validMask.set(entry.getIndex(), valid);
        boolean cy = isComplete();
        // The listener fires only on a flip between complete and incomplete, and it gets null as
        // the entry. With two valid entries, invalidating one fires false; invalidating the second
        // then fires nothing.
        if (old != cy && this.validationListener!=null)
            this.validationListener.onValidationChanged(this, null, cy);
    }
}
