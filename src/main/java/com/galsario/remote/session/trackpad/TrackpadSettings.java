/*
 * Builds a non-focusable popup from R.layout.trackpad_settings whose three seek bars and radio
 * group read from and write to an ITrackpadSettingsChanger. The constructor wires each seek bar to
 * setValue once. show reloads every bar and the checked layout from the changer before displaying,
 * so values changed elsewhere appear on each opening. setBottomOffset can move an open popup, and
 * the offset is kept for later shows. The changer owns the values; this class keeps only the
 * offset and the last anchor.
 */
package com.galsario.remote.session.trackpad;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.galsario.classroom.R;

/**
 * Popup with the trackpad's settings: button transparency, cursor acceleration and sensitivity
 * (0 to 100 each), and which of the mouse button layouts is used. Changes apply at once.
 */
public class TrackpadSettings {

    /**
     * Implemented by the trackpad's owner; getLayoutIndex must be a valid child index of the radio
     * group, or show fails on a null child.
     */
    public interface ITrackpadSettingsChanger {
        enum TYPE {
            TRANSPARENCY,
            ACCELERATION,
            SENSITIVITY
        }

        void setValue(TYPE type, int value);

        int getValue(TYPE type);

        void setLayoutIndex(int index);

        int getLayoutIndex();
    }

    /**
     * Pairs each seek bar's view id with the TYPE ordinal it edits; TYPE.values()[ordinal] turns
     * it back, so the pairing follows the enum even if its order changes.
     */
    private static final int[][] SEEK_BARS = {
            {R.id.trackpad_settings_transparency, ITrackpadSettingsChanger.TYPE.TRANSPARENCY.ordinal()},
            {R.id.trackpad_settings_acceleration, ITrackpadSettingsChanger.TYPE.ACCELERATION.ordinal()},
            {R.id.trackpad_settings_sensitivity, ITrackpadSettingsChanger.TYPE.SENSITIVITY.ordinal()},
    };

    private final ITrackpadSettingsChanger changer;
    private final View contentView;
    private final RadioGroup layouts;
    private final PopupWindow popup;
    private int bottomOffset = 0;
    private View shownAnchor;

    public TrackpadSettings(Context context, ITrackpadSettingsChanger changer) {
        this.changer = changer;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.trackpad_settings, null);
        layouts = (RadioGroup) contentView.findViewById(R.id.trackpad_settings_layouts);
        popup = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        // A background lets the popup close on outside touches.
        popup.setBackgroundDrawable(new ColorDrawable(0));
        popup.setOutsideTouchable(true);

        for (final int[] bar : SEEK_BARS) {
            ((SeekBar) contentView.findViewById(bar[0])).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // setProgress in show also fires this listener, with fromUser false; the check
                    // keeps that reload from writing the same values back to the changer.
                    if (fromUser) {
                        TrackpadSettings.this.changer.setValue(ITrackpadSettingsChanger.TYPE.values()[bar[1]], progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
    }

    public boolean isShowing() {
        return popup.isShowing();
    }

    /**
     * Shows the popup above the bottom edge, with the stored values and layout checked.
     */
    public void show(View anchor) {
        for (int[] bar : SEEK_BARS) {
            ((SeekBar) contentView.findViewById(bar[0])).setProgress(
                    changer.getValue(ITrackpadSettingsChanger.TYPE.values()[bar[1]]));
        }
        // The listener is removed before the programmatic check so loading the stored index does
        // not call setLayoutIndex, then reattached for the user's taps.
        layouts.setOnCheckedChangeListener(null);
        layouts.check(layouts.getChildAt(changer.getLayoutIndex()).getId());
        layouts.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                changer.setLayoutIndex(group.indexOfChild(group.findViewById(checkedId)));
            }
        });
        shownAnchor = anchor;
        // With BOTTOM gravity the y offset lifts the popup up from the bottom edge: an anchor 120
        // px tall and an offset of 300 put its bottom 420 px above the screen's.
        popup.showAtLocation(anchor, Gravity.BOTTOM | Gravity.RIGHT, 0, anchor.getHeight() + bottomOffset);
    }

    public void dismiss() {
        popup.dismiss();
    }

    /**
     * Raises the popup by this much, for example above the soft keyboard.
     */
    public void setBottomOffset(int offset) {
        bottomOffset = offset;
        if (popup.isShowing()) {
            // The -1 width and height keep the popup's size; the anchor is the one from the last
            // show.
            popup.update(0, shownAnchor.getHeight() + offset, -1, -1);
        }
    }
}
