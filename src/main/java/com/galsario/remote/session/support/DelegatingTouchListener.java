/*
 * Passes every touch event straight to the listener given at construction; subclasses override
 * onTouch and call super to reach it.
 */
package com.galsario.remote.session.support;

import android.view.MotionEvent;
import android.view.View;

public class DelegatingTouchListener implements View.OnTouchListener {

    private View.OnTouchListener delegate;

    public DelegatingTouchListener(View.OnTouchListener delegate) {
        super();
        // The delegate is fixed here, since this class has no setter.
        this.delegate = delegate;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return delegate.onTouch(v, event);
    }

}
