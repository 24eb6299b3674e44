/*
 * Base class for whiteboard toolbar buttons, where each tool is a click listener bound to one view
 * and a shared WhiteboardContext. A click clears the controller's paint state and makes the tool
 * current, and subclasses then add their own action. Tools with an options popup build it lazily
 * through createMenu. When that popup closes, its paint state goes to the controller and then to
 * applyState, where subclasses turn it into a session command.
 */
package com.galsario.remote.whiteboard.tool;

import android.view.View;
import android.widget.PopupWindow;

import com.galsario.remote.bean.ServerInfoBean;
import com.galsario.remote.whiteboard.WhiteboardContext;
import com.galsario.remote.whiteboard.menu.ToolMenu;
import com.galsario.remote.whiteboard.paintstate.AbstractPaintState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractTool implements View.OnClickListener {
    private static final Logger LOG = LoggerFactory.getLogger("ST-WB");

    public static class ToolNames {
        public static final String PEN = "pen";
        public static final String HIGHLIGHTER = "highlighter";
        public static final String SHAPES = "shapes";
        public static final String TEXT = "text";
        public static final String ERASER = "eraser";
        public static final String LASER = "laser";
    }

    protected View view = null;
    protected ToolMenu menu = null;

    protected boolean selected = false;
    /**
     * Null until setServerInfo is called; the isAvailable overrides read it, so it must be set
     * before those tools are clicked.
     */
    protected ServerInfoBean serverInfo = null;
    protected WhiteboardContext controller;

    public AbstractTool(WhiteboardContext controller, View view) {
        this.controller = controller;
        this.view = view;
    }

    /**
     * Dismisses the popup if one exists and returns what dismiss reports; returns false when no
     * menu has been created.
     */
    public boolean isMenuVisible() {
        return (menu != null) ? menu.dismiss() : false;
    }

    public boolean isMenuExpanded() {
        return menu != null ? menu.isShowing() : false;
    }

    public View getView() {
        return view;
    }

    public ToolMenu getMenu() {
        return menu;
    }

    /**
     * Builds the menu on first use. Because the base createMenu returns null, a tool that doesn't
     * override it shows no popup. A null anchor leaves the menu built but not shown.
     */
    protected void showMenu(View anchor) {
        if (menu == null) {
            menu = createMenu();
        }
        if (anchor != null && menu != null) {
            // The listener is set again on every call. On dismiss, the menu's paint state goes to
            // the controller first and then to this tool's applyState.
            menu.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    LOG.info("AbstractTool::OnDismissPopupWindow");
                    AbstractPaintState state = menu.getPaintState();
                    controller.applyPaintState(state);
                    applyState(state);
                }
            });

            // location[0] is used as x and location[1] as y for the popup.
            int[] location = controller.getAnchorLocation(anchor);
            menu.show(location[0], location[1]);
        }
    }

    protected ToolMenu createMenu() {
        return null;
    }

    public boolean isAvailable() {
        return true;
    }

    public void setServerInfo(ServerInfoBean serverInfo) {
        this.serverInfo = serverInfo;
    }

    public boolean isSelected() {
        return selected;
    }

    @Override
    public void onClick(View v) {
        // reset the current paint state before switching tools
        if (null!=controller) {
            controller.applyPaintState((AbstractPaintState) null);
            // Subclasses call this first, so the reset and switch happen before their own action;
            // tools that skip super.onClick keep the current tool unchanged.
            controller.setCurrentTool(this, v);
        }
    }

    /**
     * No-op by default; it is reached from the dismiss listener with the menu's state, and menu
     * tools override it to send that state to the session.
     */
    public void applyState(AbstractPaintState state) {

    }

    /**
     * Empty hook; toggle-style tools override it to send their command.
     */
    protected void onToggled(boolean selected) {

    }

}
