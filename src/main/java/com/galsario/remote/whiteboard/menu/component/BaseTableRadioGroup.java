/*
 * Base for a radio group that picks one entry of a table by index. Subclasses wire the buttons in
 * bindRadioGroup and map the index to a value and an icon. This class keeps the index, loads it in
 * restore, stores it in save and re-checks the button in attach and bindMenu. If the subclass
 * leaves radioGroup null, attach and bindMenu skip the selection and save stores nothing.
 */
package com.galsario.remote.whiteboard.menu.component;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.View;
import android.widget.RadioGroup;

import com.galsario.remote.whiteboard.WBMenuPreview;
import com.galsario.remote.whiteboard.menu.ToolMenu;
import com.galsario.remote.whiteboard.paintstate.AbstractPaintState;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A menu's radio group over a table of choices. Each RadioButton's tag names its entry; the
 * selected index is kept in the paint state prefs under prefKey.
 */
public abstract class BaseTableRadioGroup {
    protected static final Logger logger = LoggerFactory.getLogger("ST-WB");

    protected Resources resources;
    protected RadioGroup radioGroup;
    protected String prefKey;
    protected int defaultIndex;
    /**
     * Starts at defaultIndex, so getters read the default until loadPreference runs.
     */
    protected int selectedIndex;

    /** A list whose get gives null for an index out of range. */
    public static class catchArrayList<T> extends ArrayList<T> {
        public catchArrayList(List<T> list) {
            super(list);
        }

        @Override
        public T get(int index) {
            try {
                return super.get(index);
            } catch (IndexOutOfBoundsException e) {
                return null;
            }
        }
    }

    public BaseTableRadioGroup(Resources resources, String prefKey, int defaultIndex) {
        this.resources = resources;
        this.prefKey = prefKey;
        this.defaultIndex = defaultIndex;
        this.selectedIndex = defaultIndex;
    }

    /**
     * Binds a group up front, so save works before attach is called.
     */
    public BaseTableRadioGroup(Resources resources, RadioGroup group, String prefKey, int defaultIndex) {
        this(resources, prefKey, defaultIndex);
        this.radioGroup = group;
    }

    /** Checks the selected entry's button and shows its icon on the menu's tool. */
    public abstract void updateSelection(ToolMenu menu);

    public abstract void bindRadioGroup(RadioGroup group, AbstractPaintState state, WBMenuPreview preview, ToolMenu menu);

    public abstract int getSelectedIconRes();

    public void savePreference(SharedPreferences preferences) {
        // Nothing is stored until a group is bound, so a menu that was never opened keeps the
        // previously stored index.
        if (radioGroup != null && preferences != null) {
            preferences.edit().putInt(prefKey, selectedIndex).commit();
        }
    }

    public void loadPreference(SharedPreferences preferences, AbstractPaintState state) {
        // Subclasses call this first and then validate the index; the base keeps whatever int is
        // stored.
        selectedIndex = preferences.getInt(prefKey, defaultIndex);
    }

    public void attach(RadioGroup group, AbstractPaintState state, WBMenuPreview preview, ToolMenu menu) {
        // The subclass binds first and may leave radioGroup null, in which case no selection is
        // shown.
        bindRadioGroup(group, state, preview, menu);
        if (radioGroup != null) {
            updateSelection(menu);
        }
    }

    public void restore(SharedPreferences preferences, AbstractPaintState state) {
        loadPreference(preferences, state);
    }

    public void save(SharedPreferences preferences) {
        savePreference(preferences);
    }

    public void bindMenu(ToolMenu menu) {
        if (radioGroup != null) {
            updateSelection(menu);
        }
    }

    public static int getButtonId(RadioGroup group, String tag) {
        View button = group.findViewWithTag(tag);
        // Gives View.NO_ID (-1) when no child carries the tag.
        return button != null ? button.getId() : View.NO_ID;
    }

    public static boolean isOutOfRange(int size, int index) {
        // For size 5, indices 0 to 4 pass, while -1 and 5 are out of range.
        return index < 0 || index >= size;
    }

    public static List<Integer> toIntList(int[] values) {
        List<Integer> list = new ArrayList<Integer>();
        for (int value : values) {
            list.add(value);
        }
        // Wrapped so that get past the end gives null rather than an exception.
        return new catchArrayList<Integer>(list);
    }
}
