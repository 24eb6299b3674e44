/*
 * Extends the base connection to mirror the composition into a target TextView and to let
 * Backspace edit that composition locally. Each composing update is copied into the target first
 * and then stored by the superclass; commits and finishes clear the target before the superclass
 * sends the text. A Backspace press while something is composing trims the last character and
 * records the key in pressedKeys, so its release is swallowed rather than reaching the remote side
 * without a matching press.
 */
package com.galsario.remote.hotkey;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.util.BitSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DesktopInputConnectionFull extends DesktopInputConnection {
    private final Logger logger = LoggerFactory.getLogger("ST-View");
    /**
     * One bit per key code whose press was handled locally; a set bit means the matching release
     * must be swallowed.
     */
    private BitSet pressedKeys = new BitSet(256);

    /**
     * View that displays the composition, normally the composing overlay; null disables mirroring.
     */
    private TextView targetView;

    public DesktopInputConnectionFull(View view, boolean fullEditor) {
        super(view, fullEditor);
    }

    /**
     * Set the text view , which will show the user input text from keyboard.
     * 
     * @param targetView
     */
    public void setTargetView(TextView targetView) {
        this.targetView = targetView;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.inputmethod.BaseInputConnection#commitText(java.lang.CharSequence, int)
     */
    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        logger.trace("DesktopInputConnectionFull::commitText text:<" + text + "> newCursorPosition:"
                + newCursorPosition);
        if (targetView != null) {
            // Clearing the target before the superclass sends the text empties the overlay, which
            // makes it fade out.
            targetView.setText("");
        }
        return super.commitText(text, newCursorPosition);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.inputmethod.BaseInputConnection#finishComposingText()
     */
    @Override
    public boolean finishComposingText() {
        logger.trace("DesktopInputConnectionFull::finishComposingText");
        if (targetView != null) {
            targetView.setText("");
        }
        return super.finishComposingText();
    }

    private void markKeyDown(int keyCode) {
        pressedKeys.set(keyCode);
    }

    /**
     * Returns true only once per recorded press, clearing the bit so the next release of that key
     * is sent normally.
     */
    private boolean consumeKeyUp(int keyCode) {
        if (pressedKeys.get(keyCode)) {
            pressedKeys.clear(keyCode);
            return true;
        }
        return false;
    }

    @Override
    public boolean sendKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        int action = event.getAction();

        if (code != KeyEvent.KEYCODE_UNKNOWN) {

            // Backspace is local only while something is composing. With "ab" composing, the press
            // leaves "a" and sets the DEL bit, then the release clears the bit and is swallowed.
            // With an empty composition both press and release fall through to sendKey.
            if (code == KeyEvent.KEYCODE_DEL) {
                // A release with no recorded press was sent down remotely, so it falls through to
                // be sent as well.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (consumeKeyUp(KeyEvent.KEYCODE_DEL)) {
                        return true;
                    }
                } else {
                    if (!TextUtils.isEmpty(composingText)) {
                        composingText = composingText.subSequence(0, composingText.length() - 1);
                        // The target view shows the shortened composition.
                        if (targetView != null) {
                            targetView.setText(composingText);
                        }
                        markKeyDown(KeyEvent.KEYCODE_DEL);
                        return true;
                    }
                }
            }

            // All other keys, and Backspace with nothing composing, go to the remote side and the
            // key listener.
            sendKey(code, action, true);
            return true;
        }

        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.inputmethod.BaseInputConnection#setComposingRegion(int, int)
     */
    @Override
    public boolean setComposingRegion(int start, int end) {
        logger.trace("DesktopInputConnectionFull::setComposingRegion start:" + start + " end:" + end);

        // The superclass may send part of the composition and shrink composingText, so the target
        // is refreshed only after it returns.
        boolean result = super.setComposingRegion(start, end);

        if (composingText != null && targetView != null) {
            // Shows the composition after super sends the text outside the region and keeps
            // only the region as composing.
            targetView.setText(composingText);
        }

        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.inputmethod.BaseInputConnection#setComposingText(java.lang.CharSequence, int)
     */
    @Override
    public boolean setComposingText(CharSequence text, int newCursorPosition) {
        logger.trace("DesktopInputConnectionFull::setComposingText text:<" + text
                + "> newCursorPosition:" + newCursorPosition);

        if (targetView != null) {
            // The target is updated before the text is stored, so an empty composition hides the
            // overlay straight away.
            targetView.setText(text);
        }
        return super.setComposingText(text, newCursorPosition);
    }
}
