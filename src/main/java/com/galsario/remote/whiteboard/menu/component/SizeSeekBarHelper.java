package com.galsario.remote.whiteboard.menu.component;

import android.content.SharedPreferences;
import android.widget.SeekBar;

import com.galsario.remote.whiteboard.WBMenuPreview;
import com.galsario.remote.whiteboard.menu.ToolMenu;
import com.galsario.remote.whiteboard.paintstate.AbstractPaintState;

/**
 * The size slider of a menu: sizes from min to max, kept in the paint state prefs under prefKey.
 */
public class SizeSeekBarHelper {
    private final String prefKey;
    private final int min;
    private final int max;
    private int size;
    private SeekBar seekBar;
    private AbstractPaintState state;
    private WBMenuPreview preview;

    public SizeSeekBarHelper(String prefKey, int min, int max) {
        this.prefKey = prefKey;
        this.min = min;
        this.max = max;
    }

    /** With nothing stored, the state's own size is taken, brought into range. */
    public void restore(SharedPreferences preferences, AbstractPaintState state) {
        size = Math.max(min, Math.min(max, preferences.getInt(prefKey, state.getSize())));
        state.setSize(size);
    }

    public void attach(SeekBar seekBar, AbstractPaintState state, WBMenuPreview preview, ToolMenu menu) {
        this.seekBar = seekBar;
        this.state = state;
        this.preview = preview;
        seekBar.setMax(max - min);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                size = min + progress;
                SizeSeekBarHelper.this.state.setSize(size);
                SizeSeekBarHelper.this.preview.refresh(SizeSeekBarHelper.this.state);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        bindMenu(menu);
    }

    public void save(SharedPreferences preferences) {
        preferences.edit().putInt(prefKey, size).commit();
    }

    /** Shows the kept size on the slider and in the preview as the menu opens. */
    public void bindMenu(ToolMenu menu) {
        if (seekBar != null) {
            seekBar.setProgress(size - min);
            preview.refresh(state);
        }
    }
}
