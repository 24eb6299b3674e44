/*
 * Bridges an Android IME to the remote desktop through native keyboard events. Committed text goes
 * out one Unicode code point at a time with event type 0x40, and key events go out as key action +
 * 1 with the key code. Composing text is kept locally in composingText and sent only when
 * finishComposingText is called or when setComposingRegion splits it; commitText discards it
 * unsent. An optional OnSingleKeyListener can take over single committed characters and is told
 * about key events that came from a KeyEvent rather than from deletions.
 */
package com.galsario.remote.hotkey;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;

import com.galsario.remote.JNILib;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DesktopInputConnection extends BaseInputConnection {
	private final Logger logger = LoggerFactory.getLogger("ST-View");

	private OnSingleKeyListener keyListener;
	/**
	 * Pending composition that has not reached the remote side yet; null when nothing is being
	 * composed. Subclasses read and rewrite it.
	 */
	protected CharSequence composingText = null;

	public DesktopInputConnection(View view, boolean fullEditor) {
		super(view, fullEditor);
	}

	public interface OnSingleKeyListener {

		/**
		 * Handle the ime character key
		 * 
		 * @param singleChar
		 * @return {@code false} want to continue send the character code
		 */
		public boolean onCharKey(char singleChar);

		/**
		 * Handle the ime action key
		 * 
		 * @param keyCode
		 * @param keyAction
		 * @return {@code true} if the key was handled
		 */
		public boolean onKeyAction(int keyCode, int keyAction);
	};

	public void setKeyListener(OnSingleKeyListener listener) {
		keyListener = listener;
	}

	/**
	 * Walks the text by code point so a surrogate pair goes out as one event: for "a" followed by
	 * an emoji, i goes 0, 1, 3 and two events are sent. Null or empty text sends nothing.
	 */
	protected void sendString(CharSequence text) {
		logger.trace("DesktopInputConnection::doSendString text:<" + text + ">");
		if (!TextUtils.isEmpty(text)) {
			for (int i = 0; i < text.length(); ) {
				int codePoint = Character.codePointAt(text, i);
				JNILib.nativeSendKeyboardEvent(0x40, codePoint, -1);
				i += Character.charCount(codePoint);
			}
		}
	}

	protected void sendKey(int keyCode, int keyAction, boolean physical) {
		logger.trace("DesktopInputConnection::doSendKey code:" + keyCode + " action:" + keyAction);

		// ACTION_DOWN (0) is sent as 1 and ACTION_UP (1) as 2; no scan code is available here,
		// hence -1.
		JNILib.nativeSendKeyboardEvent(keyAction + 1, keyCode, -1);

		// Only key events that arrived as KeyEvents reach the listener; synthetic deletions pass
		// false and stay silent.
		if (keyListener != null && physical) {
			keyListener.onKeyAction(keyCode, keyAction);
		}
	}

	@Override
	public boolean commitText(final CharSequence text, int newCursorPosition /* not actionPos */) {
		logger.trace("DesktopInputConnection::commitText text:<" + text + "> newCursorPosition:"
				+ newCursorPosition);
		// Whatever was being composed is dropped without being sent; only the committed text goes
		// out.
		composingText = null;

		// A single character is first offered to the listener, which may send it as real key
		// presses; a true result means it already went out, so it is not sent again as a string.
		if (text != null && text.length() == 1) {
			if (keyListener != null && keyListener.onCharKey(text.charAt(0))) {
				return true;
			}
		}

		sendString(text);
		return true;
	}

	@Override
	public boolean deleteSurroundingText(int beforeLength /* not actionPos */, int afterLength) {
		logger.trace("DesktopInputConnection::deleteSurroundingText left:" + beforeLength
				+ " right:" + afterLength);

		// Each character to delete becomes a full down/up pair, e.g. beforeLength 2 and
		// afterLength 1 send four DEL events then two FORWARD_DEL events.
		for (int i = 0; i < beforeLength; i++) {
			sendKey(KeyEvent.KEYCODE_DEL, KeyEvent.ACTION_DOWN, false);
			sendKey(KeyEvent.KEYCODE_DEL, KeyEvent.ACTION_UP, false);
		}
		for (int i = 0; i < afterLength; i++) {
			sendKey(KeyEvent.KEYCODE_FORWARD_DEL, KeyEvent.ACTION_DOWN, false);
			sendKey(KeyEvent.KEYCODE_FORWARD_DEL, KeyEvent.ACTION_UP, false);
		}

		return true;
	}

	@Override
	public boolean setComposingText(final CharSequence text, int newCursorPosition /* not actionPos */) {
		logger.trace("DesktopInputConnection::setComposingText text:<" + text
				+ "> newCursorPosition:" + newCursorPosition);
		// Only stored; nothing is sent until the composition is finished or split.
		composingText = text;
		return true;
	}

	@Override
	public boolean finishComposingText() {
		logger.trace("DesktopInputConnection::finishComposingText");
		if (composingText != null) {
			sendString(composingText);
			composingText = null;
		}
		return true;
	}

	@Override
	public boolean setComposingRegion(int startPos, int endPos) {
		logger.trace("DesktopInputConnection::setComposingRegion start:" + startPos + " end:"
				+ endPos);

		// Reversed bounds are swapped and both are clamped to the composition length. The text
		// outside the region is sent and the region stays composing: for "hello" and region (3,
		// 1), "hlo" is sent and "el" remains.
		if (composingText != null) {
			int start = startPos;
			int end = endPos;
			CharSequence oldText;
			CharSequence newText;

			if (startPos > endPos) {
				start = endPos;
				end = startPos;
			}

			int length = composingText.length();
			if (start > length) {
				start = length;
			}
			if (end > length) {
				end = length;
			}

			oldText = composingText.subSequence(start, end);
			newText = TextUtils.concat(composingText.subSequence(0, start),
					composingText.subSequence(end, composingText.length()));

			sendString(newText);
			composingText = oldText;
		}
		return true;
	}

	@Override
	public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
		// The reported text is only the local composition, or empty when there is none, never the
		// remote desktop's text; the selection is a caret at its end.
		CharSequence currentComposingText = "";
		ExtractedText et = null;

		if (!TextUtils.isEmpty(composingText)) {
			currentComposingText = composingText;
		}

		et = new ExtractedText();
		et.text = currentComposingText;
		et.selectionStart = et.text.length() ;
        et.selectionEnd = et.text.length();
        
        return et;
	}

	@Override
	public CharSequence getTextBeforeCursor(int n, int flags) {
		// With no composition there is no known text, so null is returned; otherwise the last n
		// characters, e.g. "hello" with n 2 gives "lo".
		if (composingText == null) {
			return null;
		}

		int length = composingText.length();
		if (n >= length) {
			return composingText;
		}

		return composingText.subSequence(length - n, length);
	}

	@Override
	public CharSequence getTextAfterCursor(int n, int flags) {
		// The cursor is always treated as sitting at the end of the composition, so nothing
		// follows it.
		return null;
	}

	@Override
	public boolean sendKeyEvent(KeyEvent event) {

		int code = event.getKeyCode();
		int action = event.getAction();

		// Events without a known key code are reported unhandled instead of being sent.
		if (code != KeyEvent.KEYCODE_UNKNOWN) {
			sendKey(code, action, true);
			return true;
		}

		return false;
	}
}
