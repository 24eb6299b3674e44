/*
 * An ImageView that reads its key codes from its XML tag: the first character of the tag is
 * dropped, the rest is parsed as an integer resource id, and that integer array becomes the key
 * codes. When the tag is missing or cannot be resolved, the codes stay an empty array and the
 * failure is logged.
 */
package com.galsario.remote.hotkey;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HotkeyImage extends ImageView {
    private static final Logger logger = LoggerFactory.getLogger("ST-View");
    /**
     * Empty by default, so callers receive an empty array rather than null when no tag resolves.
     */
    private int[] keyCodes = new int[0];

    public HotkeyImage(Context context, AttributeSet attrs) {
        super(context, attrs);

        try {
            if (getTag() != null) {
                int id = Integer.parseInt(getTag().toString().substring(1));
                keyCodes = context.getResources().getIntArray(id);
            }
        } catch (Exception e) {
            logger.error("HotkeyImage::constructor tag.string:" + getTag().toString());

        }
    }

    public int[] getKeyCode() {
        return keyCodes;
    }
}
