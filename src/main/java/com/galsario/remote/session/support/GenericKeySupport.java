/*
 * Sends hardware keyboard key events to native code through JNILib. onKey passes on only events
 * whose source includes the keyboard and whose device is not the virtual keyboard. sendKeyEvent
 * then checks keyCodeMap to decide whether a key code is sent, and returns whether it sent it.
 */
package com.galsario.remote.session.support;

import android.os.Build;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;

import com.galsario.remote.JNILib;
import com.galsario.remote.utils.InputEventHelper;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All the fancy stuff for supporting hardware key board are here.
 */
public class GenericKeySupport extends DelegatingKeyListener {
    private static final Logger logger = LoggerFactory.getLogger("ST-View");

    public GenericKeySupport() {
    }

    public GenericKeySupport(View.OnKeyListener keyListener) {
        super(keyListener);
    }

    /**
     * A key code that maps to null is never sent, so the event is left to normal handling; a
     * non-null value would replace the key code before sending.
     */
    private static HashMap<Integer, Integer> keyCodeMap = new HashMap<Integer, Integer>() {
        {
            put(KeyEvent.KEYCODE_UNKNOWN, null);
            put(KeyEvent.KEYCODE_VOLUME_UP, null);  // VOLUME UP, VOLUME DOWN, VOLUME MUTE
            put(KeyEvent.KEYCODE_VOLUME_DOWN, null);
            put(KeyEvent.KEYCODE_VOLUME_MUTE, null);
            put(KeyEvent.KEYCODE_BACK, null);
            put(KeyEvent.KEYCODE_MENU, null);
        }
    };

    public static final boolean sendKeyEvent(final int action, int keyCode) {
        Integer overrideKeyCode = keyCodeMap.get(keyCode);
        if (overrideKeyCode != null) {
            keyCode = overrideKeyCode.intValue();
        }

        boolean handled = false;
        // KEYCODE_VOLUME_UP maps to null and is present, so nothing is sent and false is returned.
        // KEYCODE_A is absent, so it is sent with the action shifted by one, ACTION_DOWN 0
        // becoming 1.
        if (!keyCodeMap.containsKey(keyCode) || overrideKeyCode != null) {
            handled = true;
            JNILib.nativeSendKeyboardEvent(action + 1, keyCode, -1);
        }

        return handled;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        int deviceId = event.getDeviceId();
        boolean result = false;

        // KeyEvent.getSource exists only from API level 9, so older devices always report the key
        // as unhandled.
        if (Build.VERSION.SDK_INT >= 9) {
            if (InputEventHelper.isFromSource(event.getSource(), InputDevice.SOURCE_KEYBOARD)) {
                if (deviceId != KeyCharacterMap.VIRTUAL_KEYBOARD) {
                    result = sendKeyEvent(event.getAction(), event.getKeyCode());
                }
            }
        }
        return result;
    }
}
