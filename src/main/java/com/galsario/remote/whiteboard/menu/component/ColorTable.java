/*
 * Maps the selected index to a colour through three parallel lists that are read on each call:
 * values from a resource int array, names from a resource string array matched against button
 * tags, and five pen icons. loadPreference sets the state's colour even before any menu is shown.
 * The listener set in bindRadioGroup updates the index, colour, toolbar icon and preview together
 * when the user checks a button.
 */
package com.galsario.remote.whiteboard.menu.component;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.View;
import android.widget.RadioGroup;

import com.galsario.classroom.R;
import com.galsario.remote.whiteboard.WBMenuPreview;
import com.galsario.remote.whiteboard.menu.ToolMenu;
import com.galsario.remote.whiteboard.paintstate.AbstractPaintState;

import java.util.Arrays;
import java.util.List;

/**
 * The colour choice of a menu. Values, names (the buttons' tags) and toolbar icons are matched by
 * position; the default tables are the pen's.
 */
public class ColorTable extends BaseTableRadioGroup {

    public ColorTable(Resources resources, String prefKey, int defaultIndex) {
        super(resources, prefKey, defaultIndex);
    }

    protected List<Integer> getValues() {
        return toIntList(resources.getIntArray(R.array.wb_pen_color_value_table));
    }

    protected List<String> getNames() {
        return new catchArrayList<String>(Arrays.asList(resources.getStringArray(R.array.wb_pen_color_name_table)));
    }

    protected List<Integer> getIcons() {
        return toIntList(new int[] {R.drawable.wb_toolbar_pen_black_selector,
                R.drawable.wb_toolbar_pen_red_selector, R.drawable.wb_toolbar_pen_blue_selector,
                R.drawable.wb_toolbar_pen_green_selector, R.drawable.wb_toolbar_pen_yellow_selector});
    }

    @Override
    public void bindRadioGroup(RadioGroup group, final AbstractPaintState state, final WBMenuPreview preview,
            final ToolMenu menu) {
        this.radioGroup = group;
        // No group means no listener, and attach then skips updateSelection too.
        if (radioGroup == null)
            return;

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup g, int checkedId) {
                View button = g.findViewById(checkedId);
                // A missing button, as after a cleared check, or a tag not found among the names
                // gives -1, and the change is ignored.
                int index = button != null ? getNames().indexOf(button.getTag()) : -1;
                if (isOutOfRange(getValues().size(), index))
                    return;
                selectedIndex = index;
                state.setColor(getValues().get(index));
                menu.onIconSelected(getSelectedIconRes());
                preview.refresh(state);
            }
        });
    }

    @Override
    public void updateSelection(ToolMenu menu) {
        // When this moves the check to another button, the listener runs too and sets the same
        // index and colour again.
        radioGroup.check(getButtonId(radioGroup, getNames().get(selectedIndex)));
        menu.onIconSelected(getSelectedIconRes());
    }

    /** A stored index out of the table falls back to defaultIndex. */
    @Override
    public void loadPreference(SharedPreferences preferences, AbstractPaintState state) {
        super.loadPreference(preferences, state);
        // Example: with five values, a stored 7 falls back to defaultIndex before the colour is
        // set.
        if (isOutOfRange(getValues().size(), selectedIndex))
            selectedIndex = defaultIndex;
        state.setColor(getValues().get(selectedIndex));
    }

    @Override
    public int getSelectedIconRes() {
        return getIcons().get(selectedIndex);
    }
}
