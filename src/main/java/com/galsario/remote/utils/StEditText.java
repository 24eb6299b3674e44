/*
 * An EditText with only the XML-inflation constructor, adding no behaviour of its own.
 */
package com.galsario.remote.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class StEditText extends EditText {
	public StEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
