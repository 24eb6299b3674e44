/*
 * Maps Menu and Back keys that arrive from a mouse source to native mouse button codes, sending a
 * press on key down and a release on key up. Other keys and other actions leave the button at -1.
 * Those events go to the delegate, as does every event when this class sends nothing.
 */
package com.galsario.remote.session.support;

import android.os.Build;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;

import com.galsario.remote.JNILib;
import com.galsario.remote.utils.InputEventHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NavigationKeySupport extends DelegatingKeyListener {

    private final Logger log = LoggerFactory.getLogger("ST-View");

    public NavigationKeySupport() {
    }

    public NavigationKeySupport(View.OnKeyListener delegate) {
        super(delegate);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean handled = false;
        if (Build.VERSION.SDK_INT >= 9) {
            if (InputEventHelper.isFromSource(event.getSource(), InputDevice.SOURCE_MOUSE)) {
                // -1 means no mapping; the button > 0 check below relies on every mapped code
                // being positive.
                int button = -1;

                switch (keyCode) {
                    // Menu down sends 14 and up sends 15; Back down sends 8 and up sends 9. These
                    // are the codes TouchMouseSupport uses for the tertiary and secondary mouse
                    // buttons.
                    case KeyEvent.KEYCODE_MENU:
                        switch (event.getAction()) {
                            case KeyEvent.ACTION_DOWN:
                                button = 14;
                                break;
                            case KeyEvent.ACTION_UP:
                                button = 15;
                                break;
                        }
                        break;
                    case KeyEvent.KEYCODE_BACK:
                        switch (event.getAction()) {
                            case KeyEvent.ACTION_DOWN:
                                button = 8;
                                break;
                            case KeyEvent.ACTION_UP:
                                button = 9;
                                break;
                        }
                        break;
                }

                if (button > 0) {
                    handled = sendPackedMouseEvent(button, 0, 0, 0);
                }
            }
        }
        return handled || super.onKey(v, keyCode, event);
    }

    // x goes into the low 16 bits, y into the high 16 bits
    private boolean sendPackedMouseEvent(int button, int x, int y, int scroll) {
        // Masking keeps x within 16 bits: x 3 and y 2 give 0x00020003, while x -1 contributes only
        // 0xffff. The one caller here passes zeros, which gives 0.
        JNILib.nativeSendMouseEventX(button, (x & 0xffff) | ((y << 16) & ~0xffff), scroll);
        return true;
    }

}
