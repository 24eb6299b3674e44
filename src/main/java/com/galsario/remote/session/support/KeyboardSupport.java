/*
 * Sends key presses from keyboard sources to the native side, except a short list of system keys,
 * which are reported as unhandled so the platform can still act on them. onKey returns only
 * sendKey's result.
 */
package com.galsario.remote.session.support;

import android.os.Build;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;

import com.galsario.remote.JNILib;
import com.galsario.remote.utils.InputEventHelper;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyboardSupport extends DelegatingKeyListener {

    private static final Logger log = LoggerFactory.getLogger("ST-View");

    public KeyboardSupport() {
    }

    public KeyboardSupport(View.OnKeyListener delegate) {
        super(delegate);
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        boolean handled = false;
        if (Build.VERSION.SDK_INT >= 9) {
            if (InputEventHelper.isFromSource(event.getSource(), InputDevice.SOURCE_KEYBOARD)) {
                // Device id -1 marks a key made by software rather than by a physical device, and
                // such events are not sent.
                if (event.getDeviceId() != -1) {
                    handled = sendKey(event.getAction(), event.getKeyCode());
                }
            }
        }
        return handled;
    }

    static final public boolean sendKey(int action, int keycode) {
        // get returns null both for unlisted keys and for listed keys mapped to null, so
        // containsKey below tells them apart. VOLUME_UP is listed and returns false without
        // sending. KEYCODE_A is absent and is sent, with ACTION_DOWN 0 becoming 1 and ACTION_UP 1
        // becoming 2.
        Integer keycodePassthrough = passThroughKeys.get(keycode);
        if (keycodePassthrough != null) keycode = keycodePassthrough;

        boolean handled = true;
        if (passThroughKeys.containsKey(keycode) && keycodePassthrough == null) {
            handled = false;
        } else {
            JNILib.nativeSendKeyboardEvent(action + 1, keycode, -1);
        }
        return handled;
    }

    /**
     * Mapping a key to null blocks it; a non-null value would replace the keycode before sending.
     */
    private static HashMap<Integer, Integer> passThroughKeys = new HashMap<Integer, Integer>() {{
        put(KeyEvent.KEYCODE_UNKNOWN, null);
        put(KeyEvent.KEYCODE_VOLUME_UP, null);
        put(KeyEvent.KEYCODE_VOLUME_DOWN, null);
        put(KeyEvent.KEYCODE_VOLUME_MUTE, null);
        put(KeyEvent.KEYCODE_BACK, null);
        put(KeyEvent.KEYCODE_MENU, null);
    }};

}
