/*
 * Forwards key events to a replaceable listener and returns false while none is set, so subclasses
 * can handle a key first and pass the rest on through super.onKey.
 */
package com.galsario.remote.session.support;

import android.view.KeyEvent;
import android.view.View;

public class DelegatingKeyListener implements View.OnKeyListener {

    private View.OnKeyListener delegate;

    public DelegatingKeyListener() {
    }

    public DelegatingKeyListener(View.OnKeyListener delegate) {
        setDelegate(delegate);
    }

    public void setDelegate(View.OnKeyListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Defaults to not handled, so a null delegate lets the event continue to other handlers.
        boolean handled = false;
        if (delegate != null) {
            handled = delegate.onKey(v, keyCode, event);
        }
        return handled;
    }

}
