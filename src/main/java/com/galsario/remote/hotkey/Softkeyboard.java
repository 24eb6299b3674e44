/*
 * Coordinates typing into the remote desktop: it owns the hotkey panel and the composing overlay,
 * and configures the IME connection. createInputConnection builds the EditorInfo from the current
 * keyboardType and returns a DesktopInputConnectionFull that reports keys back here and mirrors
 * composition into the overlay. The show, hide and toggle methods move the IME and the hotkey
 * panel together and call restartInput when the keyboard type changes, so that a new connection
 * with the new input type is requested. Physical keys arrive through onKey, and both paths feed
 * key releases to the hotkey panel through onKeyAction, which acts only while the panel is showing
 * and active.
 */
package com.galsario.remote.hotkey;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.galsario.remote.JNILib;
import com.galsario.remote.utils.Common;
import com.galsario.remote.zoom.ZoomControl;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Softkeyboard implements View.OnKeyListener, DesktopInputConnection.OnSingleKeyListener {
	/**
	 * Used as a set; the values are null and only containsKey is consulted. onKey leaves these
	 * keys unconsumed so the system still handles volume, back and menu.
	 */
	private static HashMap<Integer, Integer> ignoredKeyCodes = new HashMap<Integer, Integer>() {
		{
			put(KeyEvent.KEYCODE_VOLUME_UP, null);
			put(KeyEvent.KEYCODE_VOLUME_DOWN, null);
			put(KeyEvent.KEYCODE_VOLUME_MUTE, null);
			put(KeyEvent.KEYCODE_BACK, null);
			put(KeyEvent.KEYCODE_MENU, null);
		}
	};

	private class ImeRule {
		public String imeName;
		public int inputTypeFlag;

		public ImeRule(String imeName, int inputTypeFlag) {
			this.imeName = imeName;
			this.inputTypeFlag = inputTypeFlag;
		}
	};

	public enum ShowMode {
		MODE_BOTH, MODE_KEYBOARD, MODE_HOTKEY,
	};

	public enum VirtualKeyboardType {
		KEYBOARD_TYPE_NORMAL, KEYBOARD_TYPE_URL, KEYBOARD_TYPE_PASSWORD, KEYBOARD_TYPE_NUMBER
	};

	private final Logger logger = LoggerFactory.getLogger("ST-View");

	private KeyCharacterMap keyCharacterMap = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
	private Context context;
	private View view;
	private HotkeyPanel hotkeyPanel;
	private DesktopInputComposingTextView composingView;
	private boolean hasHardwareKeyboard = false;

	private VirtualKeyboardType keyboardType = VirtualKeyboardType.KEYBOARD_TYPE_NORMAL;

	/**
	 * Checked in order and the first IME id containing imeName wins, so the "." rule must stay
	 * last: it matches any id with a dot that no earlier rule caught.
	 */
	ImeRule imeRules[] = {
			new ImeRule("nuance", InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD),
			new ImeRule("axt9", InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD),
			new ImeRule(".SamsungKeypad", InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD),
			new ImeRule("TouchPalIME", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS),
			new ImeRule("asus", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS),
			new ImeRule("swiftkey", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS),
			// Disable IME prediction for others
			new ImeRule(".", InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS),
	};

	public Softkeyboard(Context context, View view, int kbType, Handler handler) {
		this.context = context;
		this.view = view;

		// The host view is cast to RelativeLayout below, so it must be one.
		this.hotkeyPanel = new HotkeyPanel(this.context, this.view, kbType, handler);
		// Only a KEYBOARD_12KEY configuration counts as a hardware keyboard here; kbType is the
		// server's type, which the hotkey panel reads.
		this.hasHardwareKeyboard = (context.getResources().getConfiguration().keyboard == Configuration.KEYBOARD_12KEY);
		this.composingView = new DesktopInputComposingTextView(context);

		((RelativeLayout) view).addView(composingView, DesktopInputComposingTextView.getDefaultLayoutParams());

	}

	/**
	 * Starts cursor tracking for the overlay; the zoom control must be set before a non-null
	 * position is notified, or update cannot map the point.
	 */
	public void bindZoomControl(ZoomControl zoomControl){
		CursorPositionNotifier.getInstance().addObserver(composingView);
		composingView.setZoomControl(zoomControl);
	}

	public void unbindZoomControl(){
		// Stops cursor tracking; the overlay keeps its last position and zoom control.
		CursorPositionNotifier.getInstance().deleteObserver(composingView);
	}

	/**
	 * Toggles the soft keyboard and hotkey panel.
	 * 
	 * @return whether keyboard visible
	 */
	public boolean toggleSoftKeyboard() {
		InputMethodManager manager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		boolean showKeyboard = false;

		// The hotkey panel's visibility decides the toggle, and the IME follows it.
		if (hotkeyPanel.isShowing()) {
			showKeyboard = false;
			manager.hideSoftInputFromWindow(this.view.getWindowToken(), 0);
			hotkeyPanel.hide();
		} else {
			showKeyboard = true;
			// Showing always resets to the normal keyboard, restarting input only when another
			// type was active.
			if (keyboardType != VirtualKeyboardType.KEYBOARD_TYPE_NORMAL) {
				keyboardType = VirtualKeyboardType.KEYBOARD_TYPE_NORMAL;
				manager.restartInput(this.view);
			}
			manager.showSoftInput(this.view, 0);
			hotkeyPanel.show();
		}
		return showKeyboard;
	}

	/**
	 * Hide the soft keyboard and hotkey panel.
	 */
	public boolean hideSoftKeyboard() {
		boolean ret = false;
		InputMethodManager manager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		// The IME is hidden unconditionally; the result tells only whether the hotkey panel was
		// showing.
		manager.hideSoftInputFromWindow(this.view.getWindowToken(), 0);

		if (hotkeyPanel.isShowing()) {
			ret = true;
			hotkeyPanel.hide();
		} else {
			ret = false;
		}
		return ret;
	}

	/**
	 * Show the softkeyboard with specific type and both keyboard & hotkeypanel
	 * 
	 * @param kbType
	 */
	public void showKeyboard(VirtualKeyboardType kbType) {
		showKeyboardInMode(kbType, ShowMode.MODE_BOTH);
	}

	/**
	 * Show the specific mode with specific type of keyboard
	 * 
	 * @param kbType
	 * @param mode
	 */
	public void showKeyboardInMode(VirtualKeyboardType kbType, ShowMode mode) {
		// MODE_KEYBOARD shows only the IME, MODE_HOTKEY only the panel, and MODE_BOTH both.
		if (ShowMode.MODE_BOTH == mode || ShowMode.MODE_KEYBOARD == mode) {
			InputMethodManager manager = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			
			// Input is restarted only on a real type change, so repeated calls with the same type
			// just re-show the IME.
			if (keyboardType != kbType) {
				keyboardType = kbType;
				manager.restartInput(this.view);
			}
			manager.showSoftInput(this.view, 0);
		}

		if ((ShowMode.MODE_BOTH == mode || ShowMode.MODE_HOTKEY == mode) && !hotkeyPanel.isShowing()) {
			hotkeyPanel.show();
		}

	}

	/**
	 * get lower-cased char code
	 * 
	 * @param ch
	 * @return lower-cased char code
	 */
	private int getLowercaseChar(int ch) {
		return Character.toLowerCase(ch);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnKeyListener#onKey(android.view.View, int,
	 * android.view.KeyEvent)
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean ret = false;

		// Codes above the platform maximum are consumed and dropped.
		if (keyCode > KeyEvent.getMaxKeyCode()) {
			return true;
		}

		String keyChars = event.getCharacters();
		// Events with a known key code, or with no characters, are sent as press/release with the
		// hardware scan code. Only unknown-code events carrying characters take the code-point
		// path below.
		if (keyCode != KeyEvent.KEYCODE_UNKNOWN || keyChars == null) {
			// keyevent->key_pressed/key_released
			if (!ignoredKeyCodes.containsKey(keyCode)) {
				JNILib.nativeSendKeyboardEvent(event.getAction() + 1, keyCode, event.getScanCode());
				ret = true;
			} else {
				ret = false;
			}
		} else {
			ret = false;
			if (!TextUtils.isEmpty(keyChars)) {
				// Each code point is sent as a 0x40 character event, the same way
				// DesktopInputConnection.sendString does.
				for (int i = 0; i < keyChars.length(); ) {
					int codePoint = Character.codePointAt(keyChars, i);
					JNILib.nativeSendKeyboardEvent(0x40, codePoint, -1);
					i += Character.charCount(codePoint);
					ret = true;
				}
			}
		}

		// Let the hotkey panel react to physical key events as well
		onKeyAction(event.getKeyCode(), event.getAction());

		return ret;
	}

	/**
	 * The first parameter holds the key code and the second the key action, as callers pass them.
	 * Only releases while the keyboard is ready reach the panel, and space is withheld when a
	 * hardware keyboard is present and the panel reserves it. Returns whether the panel was
	 * notified.
	 */
	@Override
	public boolean onKeyAction(int action, int event) {
		if (isKeyboardReady() && event == KeyEvent.ACTION_UP) {
			// Affects only UP events
			if (action == KeyEvent.KEYCODE_SPACE && hasHardwareKeyboard && hotkeyPanel.isSpaceKeyReserved()) {
				return false;
			}
			hotkeyPanel.onKeyUp();
			return true;
		} else {
			return false;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.galsario.remote.hotkey.DesktopInputConnection.OnSingleKeyListener
	 * #onCharKey(char)
	 */
	@Override
	public boolean onCharKey(char singleChar) {
		// Letters are lowercased, so "A" is sent as the plain a key without shift.
		char ch = (char) getLowercaseChar(singleChar);
		boolean ret = true;

		// Letters and space become key events only while the panel is ready; a newline always
		// does. Anything else returns false so the connection sends it as text.
		if (isKeyboardReady() && ((ch >= 'a' && ch <= 'z') || ch == ' ')) {
			char chars[] = new char[1];
			chars[0] = ch;
			// The virtual keyboard map turns the character into its press and release events, e.g.
			// "a" into KEYCODE_A down then up.
			KeyEvent keyEvents[] = keyCharacterMap.getEvents(chars);

			if (keyEvents != null) {
				for (int i = 0; i < keyEvents.length; i++) {

					// no scan code, only the key code is sent
					JNILib.nativeSendKeyboardEvent(keyEvents[i].getAction() + 1,
							keyEvents[i].getKeyCode(), -1);

					// Same handling as onKey does
					onKeyAction(keyEvents[i].getKeyCode(), keyEvents[i].getAction());
				}
			}
		} else if (ch == '\n') {
			char chars[] = new char[1];
			chars[0] = ch;
			KeyEvent keyEvents[] = keyCharacterMap.getEvents(chars);
			if (keyEvents != null) {
				for (int i = 0; i < keyEvents.length; i++) {

					// no scan code, only the key code is sent
					JNILib.nativeSendKeyboardEvent(keyEvents[i].getAction() + 1,
							keyEvents[i].getKeyCode(), -1);

					// Same handling as onKey does
					onKeyAction(keyEvents[i].getKeyCode(), keyEvents[i].getAction());
				}
			}
		} else {
			ret = false;
		}
		return ret;
	}

	private boolean isImePredictionDisabled() {
		SharedPreferences pref = Common.getPreferences(context);
		// Prediction counts as enabled unless the preference is explicitly false.
		return !pref.getBoolean("SP_KEY_IME_PREDICTION", true);
	}

	/**
	 * Adds at most one flag: the flag of the first rule whose name appears in the current IME's
	 * id.
	 */
	private void applyImeInputType(EditorInfo outAttrs) {
		if (isImePredictionDisabled()) {
			String currentInputMethod = Settings.Secure.getString(
					context.getContentResolver(),
					Settings.Secure.DEFAULT_INPUT_METHOD);
			for (int i = 0; i < imeRules.length; i++) {
				ImeRule rule = imeRules[i];
				if (currentInputMethod.indexOf(rule.imeName) != -1) {
					outAttrs.inputType |= rule.inputTypeFlag;
					break;
				}
			}
		}
	}

	public InputConnection createInputConnection(View view, EditorInfo outAttrs) {
		// Unknown types fall to the normal case, and only that case applies the IME prediction
		// rules.
		switch (keyboardType) {
			default:
			case KEYBOARD_TYPE_NORMAL:
				outAttrs.inputType = InputType.TYPE_CLASS_TEXT;
				this.applyImeInputType(outAttrs);
				break;
			case KEYBOARD_TYPE_URL:
				outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
				break;
			case KEYBOARD_TYPE_PASSWORD:
				outAttrs.inputType = InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PASSWORD;
				break;
			case KEYBOARD_TYPE_NUMBER:
				outAttrs.inputType = InputType.TYPE_CLASS_NUMBER;
				break;
		}

		// Multi-line is added for every type, number included.
		outAttrs.inputType = outAttrs.inputType | InputType.TYPE_TEXT_FLAG_MULTI_LINE;

		outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		if (Build.VERSION.SDK_INT >= 11/* Build.VERSION_CODES.HONEYCOMB */) {
			// Keeps the IME out of the "fullscreen" dialog in landscape
			outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_FULLSCREEN;
		}
		// Suppresses the IME's enter action; IME_ACTION_DONE is OR'd in after it.
		outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_ENTER_ACTION;
		outAttrs.imeOptions |= EditorInfo.IME_ACTION_DONE;

		// A new connection is created per request, so composition state is never carried over from
		// an earlier connection.
		DesktopInputConnectionFull inputConnection = new DesktopInputConnectionFull(view, false);

		inputConnection.setKeyListener(this);
		inputConnection.setTargetView(composingView);

		return inputConnection;
	}

	public boolean isKeyboardReady() {
		return this.hotkeyPanel.isShowing() && this.hotkeyPanel.isActive();
	}

	/**
	 * The two arguments become the overlay's viewport width and height. notifyPosition then
	 * re-sends the current cursor position so the overlay re-clamps against the new bounds.
	 */
	public void updateComposingPosition(int x, int y) {
		composingView.setViewport(x, y);
		CursorPositionNotifier.getInstance().notifyPosition();
	}
}
