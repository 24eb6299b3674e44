/*
 * Builds the whiteboard's toolbar by finding each button view in a given layout, binding it to a
 * tool object that becomes its click listener, and recording that tool in a map keyed by view id.
 * The constructor calls createButtons and then initNameMap. createButtons ends by disabling the
 * views whose flag is missing from a bit mask; the mask is either the shared static currentMode or
 * defaultMask. getButtonByName turns a short name such as "pen" into a view id through idsByName,
 * then into a tool through buttonsById. The eraser view also gets a gesture detector and touch
 * listener, so a tap selects it and a double tap requests a refresh.
 */
package com.galsario.remote.whiteboard;

import android.view.MotionEvent;
import android.view.View;

import com.galsario.classroom.R;
import com.galsario.remote.gesture.GestureDetector;
import com.galsario.remote.whiteboard.tool.AbstractTool;
import com.galsario.remote.whiteboard.tool.ClearPageTool;
import com.galsario.remote.whiteboard.tool.DisplayTool;
import com.galsario.remote.whiteboard.tool.EraserTool;
import com.galsario.remote.whiteboard.tool.ExportTool;
import com.galsario.remote.whiteboard.tool.HandlerTool;
import com.galsario.remote.whiteboard.tool.HideGridTool;
import com.galsario.remote.whiteboard.tool.HighlighterTool;
import com.galsario.remote.whiteboard.tool.LaserTool;
import com.galsario.remote.whiteboard.tool.PenTool;
import com.galsario.remote.whiteboard.tool.PrintTool;
import com.galsario.remote.whiteboard.tool.RecordTool;
import com.galsario.remote.whiteboard.tool.RedoTool;
import com.galsario.remote.whiteboard.tool.ResetAllTool;
import com.galsario.remote.whiteboard.tool.ResetTool;
import com.galsario.remote.whiteboard.tool.SaveTool;
import com.galsario.remote.whiteboard.tool.ShapesTool;
import com.galsario.remote.whiteboard.tool.ShowGridTool;
import com.galsario.remote.whiteboard.tool.StampTool;
import com.galsario.remote.whiteboard.tool.TextInputTool;
import com.galsario.remote.whiteboard.tool.TextTool;
import com.galsario.remote.whiteboard.tool.ToggleLockTool;
import com.galsario.remote.whiteboard.tool.ToggleOverlayTool;
import com.galsario.remote.whiteboard.tool.UndoTool;

import java.util.HashMap;

public class WhiteboardToolbar {
    /**
     * Computed once, by the static block, from the flag values as they stand at class load.
     */
    public static int defaultMask;

    /**
     * Read here but not written anywhere in this class. Because it is static, one value is shared
     * by every toolbar instance.
     */
    public static int currentMode = 0;

    /**
     * Each flag is a distinct power of two, from bit 0 through bit 18. Flags therefore combine
     * with | into a mask and are tested with &. flagToViewIdTable pairs each flag with one view.
     */
    public static int  MINIMIZE_FLAG        = 1,
                        FLIPCHART_FLAG      = 2,
                        SNAPSHOT_FLAG       = 4,
                        GALLERY_FLAG        = 8,
                        PEN_FLAG            = 16,
                        HIGHLIGHTER_FLAG    = 32,
                        SHAPE_FLAG          = 64,
                        TEXT_FLAG           = 128,
                        ERASER_FLAG         = 256,
                        LASER_FLAG          = 512,
                        UNDO_FLAG           = 1024,
                        REDO_FLAG           = 2048,
                        PAGE_NAVIGATION_FLAG= 4096,
                        SCREEN_EFFECT_FLAG  = 8192,
                        SETTING_FLAG        = 16384,
                        EXIT_FLAG           = 32768,
                        PREV_PAGE_FLAG      = 65536,
                        NEXT_PAGE_FLAG      = 131072,
                        REC_FLAG            = 262144;

    static {
        // Worked sum: 1+16+32+64+128+256+512+1024+2048+32768+65536+131072 = 233457. The flipchart,
        // snapshot, gallery, rec, page navigation, screen effect and setting bits are absent, so
        // those views are disabled whenever this mask is applied.
        defaultMask = MINIMIZE_FLAG | PEN_FLAG | HIGHLIGHTER_FLAG | SHAPE_FLAG | TEXT_FLAG | ERASER_FLAG
                | LASER_FLAG | UNDO_FLAG | REDO_FLAG | EXIT_FLAG | PREV_PAGE_FLAG | NEXT_PAGE_FLAG;

    }

    /**
     * Keyed by View.getId() of each view found in createButtons and filled only there, once per
     * instance.
     */
    private HashMap<Integer, AbstractTool> buttonsById;
    private HashMap<String, Integer> idsByName;

    public WhiteboardToolbar(View toolbarView, WhiteboardContext context, boolean isInitialized) {
        // When isInitialized is true the mask equals currentMode, so the final check in
        // createButtons fails and no view is disabled by the mask. When it is false, defaultMask
        // is applied unless currentMode already equals it.
        int btnMask = isInitialized == true ? currentMode : defaultMask;
        createButtons(toolbarView, context, btnMask);
        initNameMap();
    }

    /**
     * Returns null for an id that createButtons never registered.
     */
    public AbstractTool getButton(int viewId) {
        return buttonsById.get(viewId);
    }

    /**
     * The map holds Integer values, so an unknown name yields null and the unboxing to int throws
     * NullPointerException. Only the six names put in initNameMap resolve.
     */
    public int getButtonId(String nameTag) {
        return idsByName.get(nameTag);
    }

    public AbstractTool getButtonByName(String name) {

        // The same unboxing rule as getButtonId applies: an unknown name throws here instead of
        // returning null.
        int viewId = idsByName.get(name);
        return buttonsById.get(viewId);
    }

    private void initNameMap() {
        // Makes a second call a no-op, so the map is built once per instance.
        if (idsByName != null)
            return;
        idsByName = new HashMap<String, Integer>();
        idsByName.put("pen", R.id.wb_toolbar_pen);
        idsByName.put("highlighter", R.id.wb_toolbar_highlighter);
        idsByName.put("shapes", R.id.wb_toolbar_shape);
        idsByName.put("text", R.id.wb_toolbar_text);
        idsByName.put("eraser", R.id.wb_toolbar_eraser);
        idsByName.put("laser", R.id.wb_toolbar_laser);
    }

    /**
     * Instance field initializers run before the constructor body, so this table is ready when the
     * constructor calls createButtons. Column 0 is a flag and column 1 the view it controls. The
     * minimized-toolbar, flipchart-list, gallery-edit and read-only views have no row, so the mask
     * never disables them.
     */
    private int[][] flagToViewIdTable = {
            {MINIMIZE_FLAG, R.id.wb_toolbar_minimize},
            {FLIPCHART_FLAG, R.id.wb_toolbar_flipchart},
            {SNAPSHOT_FLAG, R.id.wb_toolbar_snapshot},
            {GALLERY_FLAG, R.id.wb_toolbar_gallery},
            {REC_FLAG, R.id.wb_toolbar_rec},
            {PEN_FLAG, R.id.wb_toolbar_pen},
            {HIGHLIGHTER_FLAG, R.id.wb_toolbar_highlighter},
            {SHAPE_FLAG, R.id.wb_toolbar_shape},
            {TEXT_FLAG, R.id.wb_toolbar_text},
            {ERASER_FLAG, R.id.wb_toolbar_eraser},
            {LASER_FLAG, R.id.wb_toolbar_laser},
            {UNDO_FLAG, R.id.wb_toolbar_undo},
            {REDO_FLAG, R.id.wb_toolbar_redo},
            {PAGE_NAVIGATION_FLAG, R.id.wb_toolbar_pageNavigation},
            {SCREEN_EFFECT_FLAG, R.id.wb_toolbar_screenEffect},
            {SETTING_FLAG, R.id.wb_toolbar_setting},
            {EXIT_FLAG, R.id.wb_toolbar_exit},
            {PREV_PAGE_FLAG, R.id.wb_nav_pre_page},
            {NEXT_PAGE_FLAG, R.id.wb_nav_next_page}
    };

    private void createButtons(View toolbarView, final WhiteboardContext context, int initMask) {
        AbstractTool toolButton = null;

        // A repeat call returns here, leaving the existing listeners and map entries in place.
        if (buttonsById != null)
            return;

        buttonsById = new HashMap<Integer, AbstractTool>();

        // Main Toolbar
        View button = toolbarView.findViewById(R.id.wb_toolbar_minimize);
        // Every block follows one pattern: find the view, create a tool bound to the context and
        // the view, register it under the view's id, and make the tool the click listener. Each id
        // looked up must exist in toolbarView; otherwise getId is called on null and throws.
        toolButton = new RedoTool(context, button);
        buttonsById.put(button.getId(), toolButton);
        button.setOnClickListener(toolButton);

        button = toolbarView.findViewById(R.id.wb_toolbar_flipchart);
        toolButton = new ClearPageTool(context, button);
        buttonsById.put(button.getId(), toolButton);
        button.setOnClickListener(toolButton);

        button = toolbarView.findViewById(R.id.wb_toolbar_snapshot);
        toolButton = new ResetAllTool(context, button);
        buttonsById.put(button.getId(), toolButton);
        button.setOnClickListener(toolButton);


        // Tool classes used for more than one view, such as HideGridTool, ResetAllTool and
        // ToggleLockTool, get a separate instance and map entry per view.
        button = toolbarView.findViewById(R.id.wb_toolbar_close_gallery_edit);
        toolButton = new HideGridTool(context, button);
        buttonsById.put(button.getId(), toolButton);
        button.setOnClickListener(toolButton);

        button = toolbarView.findViewById(R.id.wb_toolbar_save_gallery_edit);
        toolButton = new ResetTool(context, button);
        buttonsById.put(button.getId(), toolButton);
        button.setOnClickListener(toolButton);

        button = toolbarView.findViewById(R.id.wb_toolbar_gallery);
        toolButton = new ToggleLockTool(context, button);
        buttonsById.put(button.getId(), toolButton);
        button.setOnClickListener(toolButton);

        button = toolbarView.findViewById(R.id.wb_toolbar_rec);
        // RecordTool here, and LaserTool below, receive the context's server info right after
        // construction, before any click can reach them.
        toolButton = new RecordTool(context, button);
        ((RecordTool) toolButton).setServerInfo(context.getServerInfo());
        buttonsById.put(button.getId(), toolButton);
        button.setOnClickListener(toolButton);

        button = toolbarView.findViewById(R.id.wb_toolbar_pen);
        toolButton = new PenTool(context, button);
        buttonsById.put(button.getId(), toolButton);
        button.setOnClickListener(toolButton);

        button = toolbarView.findViewById(R.id.wb_toolbar_highlighter);
        toolButton = new HighlighterTool(context, button);
        buttonsById.put(button.getId(), toolButton);
        button.setOnClickListener(toolButton);

        button = toolbarView.findViewById(R.id.wb_toolbar_shape);
        toolButton = new ShapesTool(context, button);
        buttonsById.put(button.getId(), toolButton);
        button.setOnClickListener(toolButton);

        button = toolbarView.findViewById(R.id.wb_toolbar_text);
        toolButton = new StampTool(context, button);
        buttonsById.put(button.getId(), toolButton);
        button.setOnClickListener(toolButton);

        // Declared final so the anonymous listeners below can use it.
        final View fButton = toolbarView.findViewById(R.id.wb_toolbar_eraser);
        toolButton = new EraserTool(context, fButton);
        buttonsById.put(fButton.getId(), toolButton);
        fButton.setOnClickListener(toolButton);
        // Created with the view's Android context. It is fed every touch event by the touch
        // listener below, which is its only input here.
        final GestureDetector gd = new GestureDetector(fButton.getContext());
        gd.setOnDoubleTapListener(new GestureDetector.EmptyDoubleTapListener() {
            @Override
            public boolean onDoubleTapDown(MotionEvent e)
            {
                // Guards the refresh call against a null context at the time of the double tap.
                if (context != null)
                    context.sendRefresh();
                return true;
            }
        });
        gd.setOnTapListener(new GestureDetector.EmptyTapListener() {

            @Override
            public boolean onShowPress(MotionEvent e)
            {
                // The touch listener below always returns true, so the view's own click handling
                // never runs. This performClick is what reaches the EraserTool listener set above.
                fButton.performClick();
                return true;
            }
        });
        // Returning true consumes every event, so the view's own touch handling never runs. The
        // pressed state is therefore set by hand on down and cleared on up or cancel.
        fButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View touchedView, MotionEvent event)
            {
                // The event goes to the detector first, whatever its action, before the
                // pressed-state update.
                gd.onTouch(touchedView, event);
                int action = event.getAction();
                switch(action) {
                    case MotionEvent.ACTION_DOWN :
                        touchedView.setPressed(true);
                        break;

                    case MotionEvent.ACTION_UP :
                    case MotionEvent.ACTION_CANCEL :
                        touchedView.setPressed(false);
                        break;
                }
                return true;
            }
        });


        button = toolbarView.findViewById(R.id.wb_toolbar_laser);
        toolButton = new LaserTool(context, button);
        ((LaserTool)toolButton).setServerInfo(context.getServerInfo());
        buttonsById.put(button.getId(), toolButton);
        button.setOnClickListener(toolButton);
        // Availability is checked only once, at creation; nothing in this class enables the view
        // again later.
        if(((LaserTool)toolButton).isAvailable() == false) {
            button.setEnabled(false);
        }

        button = toolbarView.findViewById(R.id.wb_toolbar_undo);
        toolButton = new ToggleOverlayTool(context, button);
        buttonsById.put(button.getId(), toolButton);
        button.setOnClickListener(toolButton);

        button = toolbarView.findViewById(R.id.wb_toolbar_redo);
        toolButton = new DisplayTool(context, button);
        buttonsById.put(button.getId(), toolButton);
        button.setOnClickListener(toolButton);

        button = toolbarView.findViewById(R.id.wb_toolbar_pageNavigation);
        toolButton = new ExportTool(context, button);
        buttonsById.put(button.getId(), toolButton);
        button.setOnClickListener(toolButton);

        button = toolbarView.findViewById(R.id.wb_toolbar_screenEffect);
        toolButton = new TextTool(context, button);
        buttonsById.put(button.getId(), toolButton);
        button.setOnClickListener(toolButton);

        button = toolbarView.findViewById(R.id.wb_toolbar_setting);
        toolButton = new TextInputTool(context, button);
        buttonsById.put(button.getId(), toolButton);
        button.setOnClickListener(toolButton);

        button = toolbarView.findViewById(R.id.wb_toolbar_exit);
        toolButton = new HandlerTool(context, button);
        buttonsById.put(button.getId(), toolButton);
        button.setOnClickListener(toolButton);


        // Minimize Toolbar
        button = toolbarView.findViewById(R.id.wb_minimizedToolbar_maximize);
        // The minimized toolbar's maximize view is handled outside the mask table, so the mask
        // never disables it.
        toolButton = new UndoTool(context, button);
        buttonsById.put(button.getId(), toolButton);
        button.setOnClickListener(toolButton);

        // FlipChart List
        button = toolbarView.findViewById(R.id.wb_flipchart_list_switch);
        toolButton = new ShowGridTool(context, button);
        buttonsById.put(button.getId(), toolButton);
        button.setOnClickListener(toolButton);

        // Page Navigation
        button = toolbarView.findViewById(R.id.wb_nav_pre_page);
        toolButton = new PrintTool(context, button);
        buttonsById.put(button.getId(), toolButton);
        button.setOnClickListener(toolButton);

        button = toolbarView.findViewById(R.id.wb_nav_next_page);
        toolButton = new SaveTool(context, button);
        buttonsById.put(button.getId(), toolButton);
        button.setOnClickListener(toolButton);

        // ReadOnly
        button = toolbarView.findViewById(R.id.wb_gallery_readonly_exit);
        toolButton = new HideGridTool(context, button);
        buttonsById.put(button.getId(), toolButton);
        button.setOnClickListener(toolButton);

        button = toolbarView.findViewById(R.id.wb_gallery_readonly_snapshot);
        toolButton = new ResetAllTool(context, button);
        buttonsById.put(button.getId(), toolButton);
        button.setOnClickListener(toolButton);

        button = toolbarView.findViewById(R.id.wb_gallery_readonly_gallery);
        toolButton = new ToggleLockTool(context, button);
        buttonsById.put(button.getId(), toolButton);
        button.setOnClickListener(toolButton);

        // Each view whose flag is not fully set in initMask is disabled. This step only disables
        // views and never enables them, so a view turned off earlier, such as the laser, stays
        // off.
        final int count = flagToViewIdTable.length;
        // Skipped entirely when the mask equals currentMode, which is always the case when
        // isInitialized was true.
        if(currentMode != initMask) {
            for(int i = 0; i < count; i++) {
                button = toolbarView.findViewById(flagToViewIdTable[i][1]);
                // A view stays enabled only if all bits of its flag are in the mask, and rows
                // whose view isn't found are skipped. Example: SETTING_FLAG 16384 & 233457 = 0,
                // which differs from 16384, so the setting view is disabled.
                if(button != null && ((flagToViewIdTable[i][0] &  initMask) != flagToViewIdTable[i][0])) {
                    button.setEnabled(false);
                }
            }
        }
    }
}
