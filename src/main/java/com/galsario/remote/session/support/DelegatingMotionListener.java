/*
 * Forwards generic motion events such as hover and scroll to a replaceable listener; subclasses
 * intercept first and hand unhandled events to super.onGenericMotion.
 */
package com.galsario.remote.session.support;

import android.view.MotionEvent;
import android.view.View;

public class DelegatingMotionListener implements View.OnGenericMotionListener {

    private View.OnGenericMotionListener delegate;

    public DelegatingMotionListener() {
    }

    public DelegatingMotionListener(View.OnGenericMotionListener delegate) {
        setDelegate(delegate);
    }

    public void setDelegate(View.OnGenericMotionListener delegate) {
        // The delegate may be swapped or cleared at any time; while it is null, onGenericMotion
        // reports every event as unhandled.
        this.delegate = delegate;
    }

    @Override
    public boolean onGenericMotion(View v, MotionEvent event) {
        boolean handled = false;
        if (delegate != null) {
            handled = delegate.onGenericMotion(v, event);
        }
        return handled;
    }

}
