/*
 * Base for a form entry whose validity is recomputed from a raw input of type R by the subclass's
 * checkValue. The stored value of type V is set separately through setValue. validate passes on
 * only real changes: first to the entry's own listener, then, if attached, to the Form through
 * setEntryValid.
 */
package com.galsario.remote.form;

abstract public class ValidatedEntry<V, R> implements Form.Entry<V> {

    private V                            value;
    private boolean                      valid;
    private Form.OnValidationListener<V> validationListener;
    private int                          index;
    private Form                         form;

    public ValidatedEntry(boolean init) {
        this.valid = init;
    }

    @Override
    public V getValue() {
        return value;
    }

    @Override
    public void setValidationListener(Form.OnValidationListener<V> listener) {
        this.validationListener = listener;
        // Registering a listener fires it at once with the current state. The form argument is
        // null if attach has not run yet.
        if (this.validationListener!=null)
            this.validationListener.onValidationChanged(form, this, isValid());
    }

    protected abstract boolean checkValue(R mValue);

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public void attach(Form form, int index) {
        this.form = form;
        this.index = index;
    }

    protected void setValue(V value) {
        this.value = value;
    }

    protected void validate(R v) {
        boolean was = isValid();
        valid = checkValue(v);
        boolean now = isValid();

        // Nothing is sent when the result is unchanged, so repeated validate calls with equally
        // valid input cause no callbacks anywhere.
        if (now!=was) {
            notifyListener(now);
            if (form!=null)
                form.setEntryValid(this, valid);
        }
    }

    protected void notifyListener(boolean valid) {
        if (this.validationListener!=null)
            this.validationListener.onValidationChanged(form, this, valid);
    }
}
