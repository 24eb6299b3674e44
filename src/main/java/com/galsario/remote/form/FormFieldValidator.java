package com.galsario.remote.form;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Checks a field on every change and reports when it turns valid or invalid. A field starts
 * invalid.
 */
public abstract class FormFieldValidator<T> implements TextWatcher {
	private boolean valid = false;

	public FormFieldValidator(EditText field) {
		field.addTextChangedListener(this);
	}

	protected abstract boolean validate(T value);

	protected abstract void onValidationChanged(boolean valid);

	@SuppressWarnings("unchecked")
	@Override
	public void afterTextChanged(Editable s) {
		boolean nowValid = validate((T) s.toString());
		if (nowValid != valid) {
			valid = nowValid;
			onValidationChanged(valid);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
