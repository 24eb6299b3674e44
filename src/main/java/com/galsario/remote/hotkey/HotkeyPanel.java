package com.galsario.remote.hotkey;

import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galsario.classroom.R;
import com.galsario.remote.JNILib;
import com.galsario.remote.bean.ServerBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The hot-key bar shown with the soft keyboard. Each HotkeyImage sends its key codes. A modifier
 * (Ctrl, Alt, Shift, Win or Cmd) latches down when tapped and is released after the next key, so
 * the keyboard can type shortcuts; tapping a latched one releases it.
 */
public class HotkeyPanel implements View.OnClickListener {
    private static final int[] MODIFIERS = {KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_ALT_LEFT,
            KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_META_LEFT};

    private final View panelView;
    private final Handler handler;
    private final List<HotkeyImage> latched = new ArrayList<HotkeyImage>();

    public HotkeyPanel(Context context, View view, int serverType, Handler handler) {
        this.handler = handler;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        panelView = inflater.inflate(R.layout.hotkey_panel, (ViewGroup) view, false);
        panelView.setVisibility(View.GONE);
        // A Mac's meta key is Cmd.
        if (serverType == ServerBean.SERVER_TYPE_MAC) {
            ((TextView) panelView.findViewById(R.id.hotkey_meta_label)).setText(R.string.hotkey_cmd);
        }
        // each key is a HotkeyImage under its label
        ViewGroup keys = (ViewGroup) panelView.findViewById(R.id.hotkey_keys);
        for (int i = 0; i < keys.getChildCount(); i++) {
            ((ViewGroup) keys.getChildAt(i)).getChildAt(0).setOnClickListener(this);
        }
        panelView.findViewById(R.id.hotkey_close).setOnClickListener(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        ((RelativeLayout) view).addView(panelView, params);
    }

    public boolean isShowing() {
        return panelView.getVisibility() == View.VISIBLE;
    }

    public void show() {
        panelView.setVisibility(View.VISIBLE);
        panelView.bringToFront();
    }

    public void hide() {
        onKeyUp();
        panelView.setVisibility(View.GONE);
    }

    /**
     * True while a modifier is latched: typed letters then go out as keys, not as text.
     */
    public boolean isActive() {
        return !latched.isEmpty();
    }

    /**
     * With a latched Ctrl or Shift, Space on a hardware keyboard switches the local input language,
     * so it does not end the shortcut.
     */
    public boolean isSpaceKeyReserved() {
        for (HotkeyImage key : latched) {
            int code = key.getKeyCode()[0];
            if (code == KeyEvent.KEYCODE_CTRL_LEFT || code == KeyEvent.KEYCODE_SHIFT_LEFT) {
                return true;
            }
        }
        return false;
    }

    /**
     * A key of the shortcut went up: the latched modifiers are released, last first.
     */
    public void onKeyUp() {
        for (int i = latched.size() - 1; i >= 0; i--) {
            HotkeyImage key = latched.remove(i);
            send(2, key.getKeyCode());
            key.setSelected(false);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.hotkey_close) {
            // the keyboard toggle, as the control icon's keyboard button sends it
            handler.sendEmptyMessage(102);
            return;
        }
        HotkeyImage key = (HotkeyImage) v;
        int[] codes = key.getKeyCode();
        if (codes.length == 0) return;
        if (isModifier(codes[0])) {
            if (latched.remove(key)) {
                send(2, codes);
                key.setSelected(false);
            } else {
                send(1, codes);
                latched.add(key);
                key.setSelected(true);
            }
            return;
        }
        send(1, codes);
        for (int i = codes.length - 1; i >= 0; i--) {
            JNILib.nativeSendKeyboardEvent(2, codes[i], -1);
        }
        onKeyUp();
    }

    private static boolean isModifier(int code) {
        for (int modifier : MODIFIERS) {
            if (modifier == code) return true;
        }
        return false;
    }

    private static void send(int action, int[] codes) {
        for (int code : codes) {
            JNILib.nativeSendKeyboardEvent(action, code, -1);
        }
    }
}
