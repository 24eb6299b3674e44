/*
 * Keeps a menu of stamp-shape radio buttons in step with a ShapePaintState. Stamp names come from
 * a string-array resource, and each name is paired by position with a selector icon, a menu icon
 * and a stamp subtype ordinal. bindRadioGroup attaches one IconChangeListener to every RadioButton
 * in the group's view tree. When a button is checked, the listener unchecks the previous one,
 * updates selectedIndex, pushes the icon and subtype into the paint state's shape type, and
 * notifies the ToolMenu and preview. loadPreference and savePreference persist selectedIndex under
 * prefKey, and updateSelection checks the matching button.
 */
package com.galsario.remote.whiteboard.menu.component;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.galsario.classroom.R;
import com.galsario.remote.whiteboard.WBConsts;
import com.galsario.remote.whiteboard.WBMenuPreview;
import com.galsario.remote.whiteboard.menu.ToolMenu;
import com.galsario.remote.whiteboard.paintstate.AbstractPaintState;
import com.galsario.remote.whiteboard.paintstate.ShapePaintState;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ShapeStampRadioGroup extends BaseTableRadioGroup {
    /**
     * Per-stamp values looked up by name: iconRes goes to ToolMenu.onIconSelected, menuIconRes is
     * loaded as the Drawable set on the shape type, and iconIndex is the subtype ordinal passed to
     * setIconIndex.
     */
    public class ShapeIconInfo {
        public int iconRes;
        public int menuIconRes;
        public int iconIndex;

        public ShapeIconInfo(int iconRes, int menuIconRes, int iconIndex) {
            this.menuIconRes = menuIconRes;
            this.iconRes = iconRes;
            this.iconIndex = iconIndex;
        }
    }

    /**
     * Keyed by stamp name and filled once by initIconInfos from lists that must line up by index
     * with the name array.
     */
    protected HashMap<String, ShapeIconInfo> iconInfos;
    private IconChangeListener checkListener;

    /**
     * One instance is shared by all stamp buttons; lastChecked keeps a single selection by hand,
     * because RadioGroup only manages direct child buttons and attachListener also reaches buttons
     * nested deeper.
     */
    private class IconChangeListener implements CompoundButton.OnCheckedChangeListener {
        private ShapePaintState paintState;
        private WBMenuPreview preview;
        private CompoundButton lastChecked;
        private ToolMenu menuListener;

        public IconChangeListener(ShapePaintState paintState, WBMenuPreview preview,
                ToolMenu menuListener) {
            super();
            this.paintState = paintState;
            this.preview = preview;
            this.menuListener = menuListener;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            logger.trace("IconChangeListener::onCheckedChanged()+");
            // Uncheck events end here, including the one fired by lastChecked.setChecked(false)
            // below, so unchecking the old button does not re-enter this logic.
            if (!isChecked)
                return;

            // Re-checking the current button is ignored, so the menu and preview are not refreshed
            // twice.
            if(lastChecked==buttonView)
                return;

            if (lastChecked != null)
                lastChecked.setChecked(false);
            lastChecked = buttonView;

            // The tag carries the stamp name; an untagged button only becomes lastChecked and
            // changes nothing else.
            if (buttonView.getTag() != null) {
                String stampName = buttonView.getTag().toString();
                // set selected state to select new
                selectedIndex = getStampNames().indexOf(stampName);

                // A tag that is not among the stamp names gives null here, and reading menuIconRes
                // on the next line then throws NullPointerException.
                ShapeIconInfo iconInfo = getIconInfo(stampName);
                Drawable icon = buttonView.getResources().getDrawable(iconInfo.menuIconRes);
                paintState.getType().setIcon(icon);
                paintState.getType().setIconIndex(iconInfo.iconIndex);

                // The menu receives the selector icon while the shape type holds the menu
                // drawable; the preview refresh runs last so it draws with the new icon.
                menuListener.onIconSelected(iconInfo.iconRes);
                preview.refresh(paintState);
            }
        }
    }

    public ShapeStampRadioGroup(Resources resources, String prefKey, int defaultIndex) {
        super(resources, prefKey, defaultIndex);
        initIconInfos();
    }

    public ShapeStampRadioGroup(Resources resources, RadioGroup group, String prefKey, int defaultIndex) {
        super(resources, group, prefKey, defaultIndex);
        initIconInfos();
    }

    @Override
    public void updateSelection(ToolMenu menuListener) {
        // Needs radioGroup set by bindRadioGroup. The button is looked up by its stamp name, and
        // setChecked(true) also covers nested buttons; if the button was unchecked, this fires
        // IconChangeListener.
        int stampId = getButtonId(radioGroup, getStampNames().get(selectedIndex));
        radioGroup.check(stampId);
        RadioButton radio = (RadioButton) radioGroup.findViewById(stampId);
        if (radio != null) {
            radio.setChecked(true);
        }
        // Called directly because checking an already-checked button fires no listener, yet the
        // menu still needs the icon.
        menuListener.onIconSelected(getSelectedIconRes());
    }

    @Override
    public void bindRadioGroup(RadioGroup group, AbstractPaintState p,
            WBMenuPreview preview, ToolMenu menuListener) {
        // The group is stored even when null, so savePreference later sees null and skips writing.
        this.radioGroup = group;
        if (radioGroup == null)
            return;

        // The cast requires a ShapePaintState; any other subclass throws ClassCastException here.
        checkListener = new IconChangeListener((ShapePaintState) p, preview, menuListener);

        attachListener(radioGroup, checkListener);
    }

    /**
     * Depth-first walk that sets the listener on each RadioButton at any depth; views that are
     * neither buttons nor groups are skipped.
     */
    private void attachListener(View v, IconChangeListener l) {
        if (v instanceof RadioButton) {
            ((RadioButton) v).setOnCheckedChangeListener(l);
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            int count = g.getChildCount();
            for (int i = 0; i < count; i++) {
                attachListener(g.getChildAt(i), l);
            }
        }
    }

    @Override
    public void savePreference(SharedPreferences preferences) {
        // Writes only after a group has been bound; commit() writes synchronously.
        if (radioGroup != null && preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(prefKey, selectedIndex);
            editor.commit();
        }
    }

    @Override
    public void loadPreference(SharedPreferences preferences, AbstractPaintState p) {
        if (preferences != null && p != null) {
            // If isOutOfRange rejects the stored index for the current name count, defaultIndex is
            // used; defaultIndex itself is not checked.
            selectedIndex = preferences.getInt(prefKey, defaultIndex);
            if(isOutOfRange(getStampNames().size(), selectedIndex))
                selectedIndex = defaultIndex;
            
            // Applies the stored stamp to the paint state using resources only, not radio buttons,
            // so this works before a group is bound; updateSelection syncs the buttons later.
            ShapeIconInfo iconInfo = getIconInfo(getStampNames().get(selectedIndex));
            Drawable icon = resources.getDrawable(iconInfo.menuIconRes);
            ShapePaintState shapeState = (ShapePaintState) p;
            shapeState.getType().setIcon(icon);
            shapeState.getType().setIconIndex(iconInfo.iconIndex);
        }
    }

    /**
     * Six ordinals in the same order as the name array; initIconInfos pairs them by index, and
     * subclasses may override the mapping.
     */
    protected List<Integer> getStampSubtypes() {
        return toIntList(new int[] {WBConsts.DRAW_SUBTYPE_STAMP_ENUM.DRAW_SUBTYPE_STAMP_HEART.ordinal(),
                WBConsts.DRAW_SUBTYPE_STAMP_ENUM.DRAW_SUBTYPE_STAMP_STAR.ordinal(),
                WBConsts.DRAW_SUBTYPE_STAMP_ENUM.DRAW_SUBTYPE_STAMP_CHECK.ordinal(),
                WBConsts.DRAW_SUBTYPE_STAMP_ENUM.DRAW_SUBTYPE_STAMP_X.ordinal(),
                WBConsts.DRAW_SUBTYPE_STAMP_ENUM.DRAW_SUBTYPE_STAMP_SMILE.ordinal(),
                WBConsts.DRAW_SUBTYPE_STAMP_ENUM.DRAW_SUBTYPE_STAMP_POINTER.ordinal(),});
    }

    /**
     * Rebuilt from resources on each call; this array's order defines the indices that
     * selectedIndex and the saved preference refer to.
     */
    private List<String> getStampNames() {
        return new catchArrayList<>(Arrays.asList(resources.getStringArray(R.array.wb_stamp_name_table)));
    }

    /**
     * Selector drawables, ordered to match the name array.
     */
    private List<Integer> getStampIconResIds() {
        return toIntList(new int[] {R.drawable.wb_shape_icon_heart_selector,
                R.drawable.wb_shape_icon_star_selector, R.drawable.wb_shape_icon_check_selector,
                R.drawable.wb_shape_icon_x_selector, R.drawable.wb_shape_icon_smile_selector,
                R.drawable.wb_shape_icon_point_selector,});
    }

    /**
     * Menu drawables in the same order; the X stamp uses wb_menu_shape_delete and the pointer uses
     * wb_menu_shape_arrow.
     */
    private List<Integer> getStampMenuIconResIds() {
        return toIntList(new int[] {R.drawable.wb_menu_shape_heart, R.drawable.wb_menu_shape_star,
                R.drawable.wb_menu_shape_check, R.drawable.wb_menu_shape_delete,
                R.drawable.wb_menu_shape_smile, R.drawable.wb_menu_shape_arrow,});
    }

    /**
     * Returns null before initIconInfos has run or for a name with no entry.
     */
    private ShapeIconInfo getIconInfo(String stampName) {
        if (iconInfos != null) {
            return iconInfos.get(stampName);
        }
        return null;
    }

    @Override
    public int getSelectedIconRes() {
        // Throws if selectedIndex is outside the name list or its name has no map entry.
        return getIconInfo(getStampNames().get(selectedIndex)).iconRes;
    }

    private void initIconInfos() {
        // The guard makes the map build run once per instance.
        if (iconInfos != null)
            return;
        
        iconInfos = new HashMap<String, ShapeStampRadioGroup.ShapeIconInfo>();
        for(String name:getStampNames()){
            // indexOf returns the first match, so a repeated name reuses the earlier position's
            // resources and the map keeps one entry per name; a name array longer than the six
            // resource lists throws IndexOutOfBoundsException.
            int index = getStampNames().indexOf(name);
            iconInfos.put(name, new ShapeIconInfo(getStampIconResIds().get(index),
                    getStampMenuIconResIds().get(index),
                    getStampSubtypes().get(index)));
        }
    }
}
