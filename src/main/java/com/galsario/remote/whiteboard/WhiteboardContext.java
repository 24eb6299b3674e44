/*
 * Drives the whiteboard annotation overlay of a remote session: it finds the canvas and toolbar
 * views under a root view, routes touches through a gesture detector, and switches among screen
 * layouts tracked by an integer mode code in currentMode. Mode events from the session enter at
 * onModeEvent, which calls a layout method that sets view visibility and records the code;
 * restoreGestureState, isModeInteractive and saveState read it later. Outgoing requests are packed
 * into SessionCmdBean objects by sendSessionCommand or sendPluginCommand and handed to JNILib. The
 * chosen tool is kept in fields and saved by name in a private preferences file so restoreLastTool
 * can rebuild it. enable() only sends a plugin request; the overlay appears when onEnabled runs,
 * from handleAnnoModeAck or from message 2 on messageHandler.
 */
package com.galsario.remote.whiteboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.galsario.classroom.R;
import com.galsario.remote.JNILib;
import com.galsario.remote.bean.ServerInfoBean;
import com.galsario.remote.bean.SessionCmdBean;
import com.galsario.remote.gesture.GestureDetector;
import com.galsario.remote.hotkey.Softkeyboard;
import com.galsario.remote.session.gesture.WhiteboardHdOnGestureListener;
import com.galsario.remote.utils.Common;
import com.galsario.remote.utils.IrisMsgConsts;
import com.galsario.remote.utils.TypeConversion;
import com.galsario.remote.whiteboard.menu.ToolMenu;
import com.galsario.remote.whiteboard.paintstate.AbstractPaintState;
import com.galsario.remote.whiteboard.tool.AbstractTool;
import com.galsario.remote.whiteboard.tool.EraserTool;
import com.galsario.remote.whiteboard.tool.HighlighterTool;
import com.galsario.remote.whiteboard.tool.LaserTool;
import com.galsario.remote.whiteboard.tool.PenTool;
import com.galsario.remote.whiteboard.tool.RecordTool;
import com.galsario.remote.whiteboard.tool.ShapesTool;
import com.galsario.remote.whiteboard.tool.StampTool;
import com.galsario.remote.zoom.ZoomControl;
import com.galsario.remote.zoom.ZoomState;

import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as an observer of the zoom control while enabled, so every zoom notification reaches
 * update and clears the canvas.
 */
public class WhiteboardContext implements Observer {

	private ViewGroup widgetFrame;
	private WBCanvasView canvasView;
	private ViewGroup toolbar;
	/**
	 * Toolbar button currently drawn as selected; paired with selectedTool and changed together
	 * only in selectTool.
	 */
	private ImageView selectedToolView;
	private ImageView lastPickedView;
	/**
	 * Tool last chosen on the full toolbar; saveLastTool persists its class as a name and
	 * restoreLastTool reuses it when non-null.
	 */
	private AbstractTool selectedTool;
	/**
	 * Tool last passed to setCurrentTool; touchListener and isToolActive consult it even when it
	 * was never selected.
	 */
	private AbstractTool currentTool;
	private ViewGroup minimizedToolbar;
	private ViewGroup readonlyToolbar;
	private View rootView;
	private WBNotifyViewInterface notifyView;
	private View anchorView;
	private ZoomControl zoomControl;
	private Handler handler;
	private Context context;
	/**
	 * Set true by onEnabled and restoreState, false by disable and hideWithoutSwitch.
	 */
	private Boolean enabled = false;
	private ServerInfoBean serverInfo;
	private GestureDetector gestureDetector;
	private WhiteboardHdOnGestureListener gestureListener;
	private WhiteboardHdOnGestureListener.OnSimpleTapListener tapListener;
	private SharedPreferences statePrefs;
	private WhiteboardToolbar toolManager;
	private WhiteboardNavigator navigator;
	private SharedPreferences prefs = null;
	/**
	 * Gates messages 4 to 7 in messageHandler; restoreGestureState clears it while locked and
	 * rereads the ISGESTUREON preference on unlock.
	 */
	private boolean gestureEnabled = false;
	/**
	 * Remembered separately from the widget so restoreGestureState can hide the navigation widget
	 * while locked and bring it back afterwards.
	 */
	private boolean pageNavEnabled = false;

	// Code of the current layout, saved and restored with the instance state.
	private int currentMode;
	// Layout to return to once the whiteboard is shown again.
	private int pendingMode;

	private static final String PAINT_STATE_PREFS_NAME = "paint_state_share_file";
	private static final String LAST_TOOL_PREF_KEY = "wb_last_painter_tool";
	private static final Logger LOG = LoggerFactory.getLogger("ST-WB");
	/**
	 * True while restoreGestureState(true) has hidden the toolbars; saved in the bundle so
	 * restoreState can reapply the locked look.
	 */
	private boolean msgBoxShown = false;

	/**
	 * The views must exist under rootView with the ids looked up here; they are used without null
	 * checks by most layout methods.
	 */
	public WhiteboardContext(View rootView, View anchorView, WBNotifyViewInterface notifyView,
			ZoomControl softZoomControl, ServerInfoBean serverInfo, boolean isGalleryMode) {
		this.rootView = rootView;
		this.anchorView = anchorView;
		this.notifyView = notifyView;
		this.zoomControl = softZoomControl;
		context = rootView.getContext();
		this.serverInfo = serverInfo;

		canvasView = (WBCanvasView) rootView.findViewById(R.id.wb_canvas);
		widgetFrame = (ViewGroup) rootView.findViewById(R.id.wb_widget_frame);
		toolbar = (ViewGroup) rootView.findViewById(R.id.wb_toolbar);
		minimizedToolbar = (ViewGroup) rootView.findViewById(R.id.wb_minimized_toolbar);
		readonlyToolbar = (ViewGroup) rootView.findViewById(R.id.wb_gallery_readonly_toolbar);

		// messageHandler and touchListener are field initializers, which run before this
		// constructor body, so messageHandler already exists when initGestures gives it to the
		// gesture listener.
		initGestures(context, softZoomControl);
		// Must be assigned before initToolbar, which attaches the click listener to this view.
		lastPickedView = (ImageView) this.minimizedToolbar.findViewById(R.id.wb_minimizedToolbar_lastPicked);
		statePrefs = context.getSharedPreferences(PAINT_STATE_PREFS_NAME, Context.MODE_PRIVATE);

		initToolbar();
		this.prefs = Common.getPreferences(context);
		// Gestures count as on when the preference has never been written.
		gestureEnabled = this.prefs.getBoolean("ISGESTUREON", true);
		// restoreLastTool looks tools up through toolManager, so no layout method may run before
		// this assignment.
		toolManager = new WhiteboardToolbar(rootView, this, isGalleryMode);

		navigator = new WhiteboardNavigator(this);

		setAnnotationClickListener(anchorView);
	}

	/**
	 * True only when a current tool exists and its menu is showing; with no tool it is false, and
	 * touchListener then passes every touch to the detector.
	 */
	public boolean isToolActive() {
		return currentTool != null ? currentTool.isMenuVisible() : false;
	}

	/**
	 * Edge taps are turned off; a simple tap goes to the canvas together with the current zoom
	 * state, and other gestures are reported as messages to messageHandler.
	 */
	private void initGestures(Context context, ZoomControl softZoomControl) {
		gestureDetector = new GestureDetector(context);
		gestureDetector.setEdgeTapsEnabled(false);
		tapListener = new WhiteboardHdOnGestureListener.OnSimpleTapListener() {
			@Override
			public boolean onSimpleTap(int pointerCount, MotionEvent ev) {
				return canvasView.handleTouch(ev, zoomControl.getState());
			}
		};
		gestureListener = new WhiteboardHdOnGestureListener(context);
		gestureListener.setZoomControl(softZoomControl);
		gestureListener.setHandler(messageHandler);
		gestureListener.setTapListener(tapListener);
		gestureListener.registerListeners(gestureDetector);
	}

	public ServerInfoBean getServerInfo() {
		return serverInfo;
	}

	public WhiteboardToolbar getToolManager() {
		return toolManager;
	}

	public WhiteboardNavigator getNavigator() {
		return navigator;
	}

	public Resources getResources() {
		return context.getResources();
	}

	public View getRootView() {
		return rootView;
	}

	public View findChildView(int viewId) {
		return rootView.findViewById(viewId);
	}

	public void setLastPickedImage(int resId) {
		lastPickedView.setImageResource(resId);
	}

	/**
	 * Clicking the last-picked button forwards the click to the tool stored in the view tag, which
	 * openMinimizedToolbar sets; with no tag the click does nothing.
	 */
	private void initToolbar() {
		canvasView.initPaint();
		lastPickedView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AbstractTool tool = (AbstractTool) v.getTag();
				if (tool != null) {
					tool.onClick(v);
				}

			}
		});
	}

	/**
	 * Clicks on the anchor send message 110 to the annotation handler; before setAnnotationHandler
	 * is called they are dropped.
	 */
	private void setAnnotationClickListener(View view) {
		if (view != null) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View viewArg) {
					LOG.trace("WBContext::onClick Annotation");
					if (handler != null) {
						handler.sendEmptyMessage(110);
					}
				}
			});
		}

	}

	public SharedPreferences getStatePrefs() {
		return statePrefs;
	}

	/**
	 * With a null parent the inflated view is not attached to anything, so the caller has to add
	 * it to a container.
	 */
	public View inflateLayout(int resourceId) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return inflater.inflate(resourceId, null);
	}

	/**
	 * Screen position of the anchor moved down by the toolbar height; an anchor at (40, 100) with
	 * a 60 px toolbar yields (40, 160).
	 */
	public int[] getAnchorLocation(View anchor) {
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		location[1] += toolbar.getHeight();
		return location;
	}

	public void applyPaintState(AbstractPaintState state) {
		canvasView.setPaintState(state);
	}

	/**
	 * Handles an unrequested mode report: state 0 sends message 110, option 1 shows the default
	 * layout, and options 0, 2, 3, 4 or any other value change nothing.
	 */
	private void handleAnnoModeAuto(WBConsts.ModeParam modeParam) {
		if (modeParam == null) {
			return;
		}
		if (modeParam.state == 0) {
			LOG.warn("WBContext::handleAnnoModeAuto: State = off, Streamer had exit WB");
			if (handler != null) {
				handler.sendEmptyMessage(110);
			}
			return;
		}
		switch (modeParam.option) {
		case 0:
			break;
		case 1:
			this.showDefaultLayout();
			break;
		case 2:
			break;
		case 3:
			break;
		case 4:
			break;
		}
	}

	/**
	 * Handles the reply to an enable request. State 0 or a zero first ext byte sends message 110;
	 * a non-zero first byte sends 601 at once and shows the overlay. A non-zero state with null
	 * ext does nothing.
	 */
	private void handleAnnoModeAck(WBConsts.ModeParam modeParam) {
		if (modeParam == null) {
			return;
		}
		if (modeParam.state == 0) {
			LOG.warn("WBContext::handAnnoModeAck: State = off, Streamer not support WB");
			if (handler != null) {
				handler.sendEmptyMessage(110);
			}
		} else {
			if (null != modeParam.ext) {
				if (modeParam.ext[0] == 0) {
					LOG.warn("WBContext::handAnnoModeAck: Ext = 0, Streamer not support WB");
					if (handler != null) {
						handler.sendEmptyMessage(110);
					}
				} else {
					LOG.debug("WBContext::handleAnnoModeAck, OK");
					if (handler != null) {
						handler.sendEmptyMessageDelayed(601, 0);
					}
					onEnabled();
				}
			}
		}
	}

	/**
	 * what picks the event kind. For kind 0, lparam 0 means an unrequested report and 32768 an
	 * acknowledgment; any other lparam is ignored. Kinds 3 and 4 save currentMode in pendingMode
	 * before hiding, and on state 0 return to it only for codes 0, 513 and 256; any other saved
	 * code leaves the hidden or suspended layout in place.
	 */
	public void onModeEvent(int what, WBConsts.ModeParam modeParam, int lparam) {
		switch (what) {
		case 0:
			if (0 == lparam) {
				handleAnnoModeAuto(modeParam);
			} else if (32768 == lparam) {
				handleAnnoModeAck(modeParam);
			}
			break;
		case 1:
			// State 0 with mode 0 only hides the flipchart switch; with mode 1 it returns to
			// layout 256. A non-zero state passes mode to setLayoutMode, where 0 gives 256 and any
			// other value gives 257.
			if (modeParam.state == 0) {
				if (modeParam.mode == 0) {
					setFlipchartSwitchVisible(false);
				} else if (modeParam.mode == 1) {
					setLayoutMode(0);
				}
			} else {
				setLayoutMode(modeParam.mode);
				zoomControl.applyPolicy();
			}
			break;
		case 2:
			if (modeParam.state != 0) {
				applyModeLayout(modeParam.mode, modeParam.option);
				zoomControl.applyPolicy();
			}
			break;
		case 3:
			if (modeParam.state == 0) {
				if (gestureListener != null) {
					gestureListener.setPinchMode(false);
				}
				if (pendingMode == 0) {
					showDefaultLayout();
				} else if (513 == pendingMode) {
					applyModeLayout(1, 2);
				} else if (256 == pendingMode) {
					setLayoutMode(0);
				}
			} else {
				// Stored before showHiddenLayout overwrites currentMode with 768, so the later
				// state 0 event knows where to return.
				pendingMode = currentMode;
				showHiddenLayout();
				zoomControl.applyPolicy();
				if (gestureListener != null) {
					gestureListener.setPinchMode(true);
				}
			}
			break;
		case 4:
			if (modeParam.state == 0) {
				if (pendingMode == 0) {
					showDefaultLayout();
				} else if (513 == pendingMode) {
					applyModeLayout(1, 2);
				} else if (256 == pendingMode) {
					setLayoutMode(0);
				}
			} else {
				pendingMode = currentMode;
				showSuspendedLayout();
				zoomControl.applyPolicy();
			}
			break;
		case 5:
			if (modeParam.state == 0) {
				// State 0 reselects the saved tool and undoes the lock; a non-zero state first
				// turns hover off and then hides the toolbars.
				restoreLastTool();
				restoreGestureState(false);
			} else {
				setGesturesEnabled(false);
				restoreGestureState(true);
				zoomControl.applyPolicy();
			}
			break;
		}
		// Runs after every event kind: these five codes are exactly the ones isModeInteractive
		// rejects, and in them hover gestures stay off.
		if (currentMode == 514 || currentMode == 512 || currentMode == 257 || currentMode == 768
				|| currentMode == 1024) {
			setGesturesEnabled(false);
		}
	}

	/**
	 * Mode 0: canvas and full toolbar visible, minimized and read-only toolbars hidden, and the
	 * flipchart and snapshot buttons shown instead of the gallery edit buttons.
	 */
	private void showDefaultLayout() {
		canvasView.setVisibility(View.VISIBLE);
		widgetFrame.setVisibility(View.VISIBLE);

		setToolbarVisible(true);
		setMinimizedToolbarVisible(false);
		setReadonlyToolbarVisible(false);
		setGalleryToolsVisible(false);

		restoreLastTool();
		currentMode = 0;
	}

	/**
	 * 0 gives code 256 with the flipchart switch and page navigation on; any other value gives 257
	 * with canvas, frame and every toolbar hidden. Both branches reselect the last tool.
	 */
	private void setLayoutMode(int state) {
		if (state == 0) {
			canvasView.setVisibility(View.VISIBLE);
			widgetFrame.setVisibility(View.VISIBLE);

			setToolbarVisible(true);
			setMinimizedToolbarVisible(false);
			setReadonlyToolbarVisible(false);
			setGalleryToolsVisible(false);
			setFlipchartSwitchVisible(true);
			setPageNavigationVisible(true);
			currentMode = 256;
		} else {
			canvasView.setVisibility(View.GONE);
			widgetFrame.setVisibility(View.GONE);

			setMinimizedToolbarVisible(false);
			setReadonlyToolbarVisible(false);
			setToolbarVisible(false);
			setGalleryToolsVisible(false);
			setFlipchartSwitchVisible(false);
			currentMode = 257;
		}
		restoreLastTool();
	}

	/**
	 * Posts message 111 carrying the normal keyboard type and arg1 1; nothing is sent before a
	 * handler has been set.
	 */
	public void requestKeyboard() {
		if (handler != null) {
			Message me = handler.obtainMessage(111);
			me.obj = Softkeyboard.VirtualKeyboardType.KEYBOARD_TYPE_NORMAL;
			me.arg1 = 1;
			me.sendToTarget();
		}
	}

	/**
	 * Same shape as requestKeyboard but with message 112.
	 */
	public void requestKeyboardHide() {
		Handler repeater = handler;
		if (repeater != null) {
			Message me = repeater.obtainMessage(112);
			me.obj = Softkeyboard.VirtualKeyboardType.KEYBOARD_TYPE_NORMAL;
			me.arg1 = 1;
			me.sendToTarget();
		}
	}

	/**
	 * mode 1 with reserved 2 gives 513 (canvas plus toolbar with gallery close and save buttons),
	 * mode 1 with reserved 3 gives 514 (read-only toolbar, canvas hidden but frame shown), and any
	 * other mode gives 512 with everything hidden. Mode 1 with another reserved value changes
	 * nothing and keeps the old code.
	 */
	private void applyModeLayout(int mode, int reserved) {
		if (mode == 1) {
			if (reserved == 2) {
				canvasView.setVisibility(View.VISIBLE);
				widgetFrame.setVisibility(View.VISIBLE);

				setToolbarVisible(true);
				setMinimizedToolbarVisible(false);
				setReadonlyToolbarVisible(false);
				setGalleryToolsVisible(true);
				setFlipchartSwitchVisible(false);
				currentMode = 513;
			} else if (reserved == 3) {
				canvasView.setVisibility(View.GONE);
				widgetFrame.setVisibility(View.VISIBLE);

				setReadonlyToolbarVisible(true);
				setToolbarVisible(false);
				setMinimizedToolbarVisible(false);
				setGalleryToolsVisible(false);
				setFlipchartSwitchVisible(false);
				currentMode = 514;
			}
		} else {
			canvasView.setVisibility(View.GONE);
			widgetFrame.setVisibility(View.GONE);

			setToolbarVisible(false);
			setMinimizedToolbarVisible(false);
			setReadonlyToolbarVisible(false);
			setGalleryToolsVisible(false);
			setFlipchartSwitchVisible(false);
			currentMode = 512;
		}
		// Only the editable gallery layout needs a tool; the read-only and hidden layouts skip the
		// restore.
		if (currentMode == 513)
			restoreLastTool();
	}

	/**
	 * Code 768. Gallery buttons, flipchart switch and page navigation are left as they were, so
	 * returning to the saved layout finds them unchanged.
	 */
	private void showHiddenLayout() {
		canvasView.setVisibility(View.GONE);
		widgetFrame.setVisibility(View.GONE);
		setToolbarVisible(false);
		setMinimizedToolbarVisible(false);
		setReadonlyToolbarVisible(false);

		currentMode = 768;
	}

	/**
	 * Only the hover setting of the gesture listener changes; selectTool and restoreLastTool turn
	 * it on for StampTool and off for other tools.
	 */
	public void setGesturesEnabled(boolean enabled) {
		if (gestureListener != null) {
			gestureListener.setHoverEnabled(enabled);
		}

	}

	/**
	 * Code 1024; hides the same views as showHiddenLayout and differs only in the code it records.
	 */
	private void showSuspendedLayout() {
		canvasView.setVisibility(View.GONE);
		widgetFrame.setVisibility(View.GONE);

		setToolbarVisible(false);
		setMinimizedToolbarVisible(false);
		setReadonlyToolbarVisible(false);
		currentMode = 1024;
	}

	/**
	 * true hides every toolbar, the read-only one only in mode 514, clears gestureEnabled and
	 * hides the navigation widget without clearing pageNavEnabled. false reshows per mode: 512 is
	 * turned into 513 through applyModeLayout(1, 2), while 257, 768 and 1024 get no toolbar.
	 */
	private void restoreGestureState(boolean isScreenLocked) {
		if (isScreenLocked) {
			if (currentMode == 514) {
				setReadonlyToolbarVisible(false);
			}
			setToolbarVisible(false);
			setMinimizedToolbarVisible(false);
			setFlipchartSwitchVisible(false);
			gestureEnabled = false;
			if (pageNavEnabled) {
				setPageNavWidgetVisible(false);
			}
			msgBoxShown = true;
		} else {
			switch (currentMode) {
			case 0:
				setToolbarVisible(true);
				break;
			case 256:
				setFlipchartSwitchVisible(true);
				setToolbarVisible(true);
				break;
			case 512:
				applyModeLayout(1, 2);
				break;
			case 513:
				setToolbarVisible(true);
				break;
			case 514:
				setReadonlyToolbarVisible(true);
				break;
			default:
				break;
			}
			gestureEnabled = this.prefs.getBoolean("ISGESTUREON", true);
			if (pageNavEnabled) {
				setPageNavWidgetVisible(true);
			}
			msgBoxShown = false;
		}
	}

	/**
	 * Only sends a request with the opposite of the switch's current visibility; nothing on screen
	 * changes in this method.
	 */
	public void toggleFlipchartList() {
		if (rootView.findViewById(R.id.wb_flipchart_list_switch).getVisibility() == View.VISIBLE) {
			sendFlipchartToggle(false);
		} else {
			sendFlipchartToggle(true);
		}
	}

	/**
	 * Sends state 1 with mode 1, whereas sendFlipchartToggle always sends mode 0.
	 */
	public void showFlipchartList() {
		sendNavToggle(true);
	}

	/**
	 * currentTool is replaced in every case, but the highlight moves only when the new tool
	 * reports itself selected.
	 */
	public void setCurrentTool(AbstractTool tool, View toolView) {
		if (tool != currentTool) {
			isToolActive();
		}
		currentTool = tool;
		if (currentTool != null && currentTool.isSelected())
			selectTool(currentTool, toolView);
	}

	/**
	 * A null view is ignored, and the last-picked button is never made the selected view, so the
	 * minimized shortcut cannot take the highlight from the full toolbar button. The old button is
	 * unselected before the new one, then the choice is saved.
	 */
	private void selectTool(AbstractTool tool, View toolView) {
		if (toolView == null) {
			return;
		}
		if (tool != null && tool.isSelected()) {
			if (toolView == lastPickedView) {
				return;
			}
			if (selectedTool != null) {
				selectedToolView.setSelected(false);
			}
			selectedTool = tool;
			selectedToolView = (ImageView) toolView;
			selectedToolView.setSelected(true);
			if (selectedTool instanceof StampTool) {
				setGesturesEnabled(true);
			} else {
				setGesturesEnabled(false);
			}
			saveLastTool();
		}
	}

	/**
	 * Maps the tool class to the name restoreLastTool looks up. Any other class stores null, which
	 * SharedPreferences treats as removing the key, so the next restore falls back to "pen".
	 * commit writes synchronously.
	 */
	private void saveLastTool() {
		if (selectedTool == null) {
			return;
		}

		String lastToolName = null;

		if (selectedTool instanceof PenTool) {
			lastToolName = "pen";
		} else if (selectedTool instanceof HighlighterTool) {
			lastToolName = "highlighter";
		} else if (selectedTool instanceof ShapesTool) {
			lastToolName = "shapes";
		} else if (selectedTool instanceof StampTool) {
			lastToolName = "text";
		} else if (selectedTool instanceof EraserTool) {
			lastToolName = "eraser";
		} else if (selectedTool instanceof LaserTool) {
			lastToolName = "laser";
		}

		statePrefs.edit().putString(LAST_TOOL_PREF_KEY, lastToolName).commit();
	}

	/**
	 * With no tool in memory, the saved name (default "pen") is looked up in toolManager, its menu
	 * icon goes on the last-picked button, a laser without a menu gets the fixed laser icon, and
	 * the tool is selected. Then the paint state is pushed to both canvas and tool; a laser gets a
	 * null state.
	 */
	private void restoreLastTool() {
		AbstractTool tool = selectedTool;
		if (tool == null) {
			SharedPreferences p = statePrefs;
			String lastToolName = p.getString(LAST_TOOL_PREF_KEY, "pen");

			if (lastToolName.equalsIgnoreCase("text")) {
				setGesturesEnabled(true);
			}
			tool = toolManager.getButtonByName(lastToolName);

			ToolMenu menu = tool.getMenu();

			if (menu == null && lastToolName.equalsIgnoreCase("laser")) {
				lastPickedView.setImageResource(R.drawable.wb_toolbar_laser_d);
			} else {
				menu.getPaintState();
				int iconRes = menu.getIconRes();
				lastPickedView.setImageResource(iconRes);
			}
			selectTool(tool, tool.getView());
		} else {
			if (tool instanceof StampTool)
				setGesturesEnabled(true);
		}
		// Exceptions here are only logged, so a tool can stay selected without its paint state
		// applied.
		try {
			if (tool instanceof LaserTool) {
				tool.applyState((AbstractPaintState) null);
			} else {
				AbstractPaintState paintState = tool.getMenu().getPaintState();
				if (paintState != null) {
					applyPaintState(paintState);
					tool.applyState(paintState);
				}
			}
		} catch (Exception e) {
			LOG.error("WBContext::restoreLastPickedTool", e);
		}
	}

	/**
	 * Returns early when the toolbar is already in the requested state, so the slide animation
	 * never replays; showing uses push_bottom_in and hiding push_top_out, with GONE rather than
	 * INVISIBLE.
	 */
	private void setToolbarVisible(boolean visbile) {
		if (visbile && toolbar.getVisibility() == View.VISIBLE) {
			return;
		} else if (!visbile && toolbar.getVisibility() != View.VISIBLE) {
			return;
		}
		toolbar.setVisibility(visbile ? View.VISIBLE : View.GONE);
		toolbar.startAnimation(AnimationUtils.loadAnimation(context,
				visbile ? R.anim.push_bottom_in : R.anim.push_top_out));
	}

	/**
	 * Same early return and animations as setToolbarVisible, applied to the minimized toolbar.
	 */
	private void setMinimizedToolbarVisible(boolean visble) {
		if (visble && minimizedToolbar.getVisibility() == View.VISIBLE) {
			return;
		} else if (!visble && minimizedToolbar.getVisibility() != View.VISIBLE) {
			return;
		}
		minimizedToolbar.setVisibility(visble ? View.VISIBLE : View.GONE);
		minimizedToolbar.startAnimation(AnimationUtils.loadAnimation(context,
				visble ? R.anim.push_bottom_in : R.anim.push_top_out));
	}

	/**
	 * Same early return and animations as setToolbarVisible, applied to the read-only toolbar.
	 */
	private void setReadonlyToolbarVisible(boolean visble) {
		if (visble && readonlyToolbar.getVisibility() == View.VISIBLE) {
			return;
		} else if (!visble && readonlyToolbar.getVisibility() != View.VISIBLE) {
			return;
		}
		readonlyToolbar.setVisibility(visble ? View.VISIBLE : View.GONE);
		readonlyToolbar.startAnimation(AnimationUtils.loadAnimation(context, visble ? R.anim.push_bottom_in
				: R.anim.push_top_out));
	}

	/**
	 * Swaps two button pairs: true hides flipchart and snapshot and shows the gallery close and
	 * save buttons; false does the reverse.
	 */
	private void setGalleryToolsVisible(boolean visible) {
		rootView.findViewById(R.id.wb_toolbar_flipchart).setVisibility(visible ? View.GONE : View.VISIBLE);
		rootView.findViewById(R.id.wb_toolbar_snapshot).setVisibility(visible ? View.GONE : View.VISIBLE);
		rootView.findViewById(R.id.wb_toolbar_close_gallery_edit).setVisibility(visible ? View.VISIBLE : View.GONE);
		rootView.findViewById(R.id.wb_toolbar_save_gallery_edit).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * The flipchart button's activated state mirrors the switch visibility; if either view is
	 * missing nothing changes.
	 */
	private void setFlipchartSwitchVisible(boolean visible) {
		View indicator = rootView.findViewById(R.id.wb_flipchart_list_switch);
		ImageView btn = (ImageView) rootView.findViewById(R.id.wb_toolbar_flipchart);
		if (indicator == null || btn == null) {
			return;
		}
		indicator.setVisibility(visible ? View.VISIBLE : View.GONE);
		btn.setActivated(visible);
	}

	/**
	 * The last-picked button is tagged with the selected tool so its click reaches that tool. The
	 * navigator update is posted, so it runs after the current message instead of during the
	 * toolbar swap.
	 */
	public void openMinimizedToolbar() {
		isToolActive();

		if (selectedToolView != null) {
			lastPickedView.setTag(selectedTool);
		}

		setMinimizedToolbarVisible(true);
		setToolbarVisible(false);

		messageHandler.post(new Runnable() {
			@Override
			public void run() {
				navigator.updateLayout(rootView.getWidth());
			}
		});
	}

	/**
	 * The button's activated state serves as the current on or off value.
	 */
	public void togglePageNavigation() {
		View button = rootView.findViewById(R.id.wb_toolbar_pageNavigation);
		setPageNavigationVisible(!button.isActivated());
	}

	/**
	 * pageNavEnabled is recorded even when the views are missing, so saveState still stores the
	 * requested value.
	 */
	public void setPageNavigationVisible(Boolean enabled) {
		View widget = rootView.findViewById(R.id.wb_nav_widget);
		ImageView btn = (ImageView) rootView.findViewById(R.id.wb_toolbar_pageNavigation);

		if (widget != null && btn != null) {
			widget.setVisibility(enabled ? View.VISIBLE : View.GONE);
			btn.setActivated(enabled);
		}
		pageNavEnabled = enabled;
	}

	/**
	 * Changes only the widget, not the button or pageNavEnabled, which lets restoreGestureState
	 * hide it temporarily.
	 */
	public void setPageNavWidgetVisible(boolean enabled) {
		View widget = rootView.findViewById(R.id.wb_nav_widget);
		widget.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	/**
	 * Sends command 16 with lparam 2 and hides the keyboard; no toolbar is changed here.
	 */
	public void showReadonlyToolbar() {
		sendSuspendState(true);
	}

	/**
	 * Sends command 16 with lparam 3 and hides the keyboard.
	 */
	public void hideReadonlyToolbar() {
		sendSuspendState(false);
	}

	/**
	 * Fills the canvas with white at alpha 0x99 (153 of 255, about 60 %), fades it out over 100 ms
	 * and resets the background to transparent when the animation ends.
	 */
	public void flashCanvas() {
		int bkgColor = Color.argb(0x99, 0xff, 0xff, 0xff);
		canvasView.setBackgroundColor(bkgColor);
		Animation anim = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
		anim.setDuration(100);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation anim) {
			}

			@Override
			public void onAnimationRepeat(Animation anim) {
			}

			@Override
			public void onAnimationEnd(Animation anim) {
				canvasView.setBackgroundColor(Color.TRANSPARENT);

			}
		});
		canvasView.startAnimation(anim);
	}

	/**
	 * Sends command 0 with state 1 and lparam 4; stopRecord sends lparam 3.
	 */
	public void startRecord() {
		sendRecordStart();

	}

	public void stopRecord() {
		sendRecordStop();
	}

	/**
	 * Full toolbar back, minimized toolbar hidden; the reverse of openMinimizedToolbar.
	 */
	public void restoreToolbar() {
		isToolActive();
		setToolbarVisible(true);
		setMinimizedToolbarVisible(false);
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Set when the overlay is hidden without leaving annotation or when someone else annotates;
	 * the next enable() then resends the enabled state instead of the plugin request.
	 */
	private boolean suspended = false;

	/**
	 * Stops zoom observation, hides the overlay, drops the touch listener, sends state 0 and turns
	 * recording off if its button is activated. The two native options are reset after the block.
	 */
	public void disable() {
		synchronized (enabled) {
			LOG.trace("WBContext::disable, mState=" + enabled);

			zoomControl.applyPolicy();
			zoomControl.removeObserver(this);
			rootView.setVisibility(View.GONE);
			rootView.setOnTouchListener(null);
			if (anchorView != null) {
				anchorView.setActivated(false);
			}
			sendEnableState(false);

			RecordTool recordTool = (RecordTool) toolManager.getButton(R.id.wb_toolbar_rec);
			if (recordTool != null) {
				if (recordTool.getView() != null && recordTool.getView().isActivated()) {
					recordTool.onToggled(false);
				}
			}
			enabled = false;
		}
		JNILib.nativeSetOption(14, 0);
		JNILib.nativeSetOption(15, 0);
	}

	/**
	 * Acts like disable but sends nothing to the session and marks suspended, so enable() can show
	 * the overlay again with only an enable state; when already disabled only the notify view is
	 * refreshed.
	 */
	public void hideWithoutSwitch() {
		synchronized (enabled) {
			LOG.debug("WBContext::hideWithoutSwitchMode");
			if (enabled) {
				zoomControl.applyPolicy();
				zoomControl.removeObserver(this);
				rootView.setVisibility(View.GONE);
				rootView.setOnTouchListener(null);
				if (anchorView != null) {
					anchorView.setActivated(false);
				}
				enabled = false;
				suspended = true;
			}
			if (notifyView != null) {
				notifyView.refresh();
			}
		}
		JNILib.nativeSetOption(14, 0);
		JNILib.nativeSetOption(15, 0);
	}

	/**
	 * First enable sends the plugin check and waits for the acknowledgment to call onEnabled;
	 * after a suspension it clears the flag and sends state 1 directly.
	 */
	public void enable() {
		if (!suspended) {
			LOG.debug("WBContext::enabling WhiteBoard");
			sendPluginCommand(IrisMsgConsts.HOTSWAP_ENUM.PLUGIN_HOTSWAP_CHECK_AUTH.ordinal());
		} else {
			suspended = false;
			sendEnableState(true);
		}
	}

	/**
	 * Sends enable state 1, then an auto-clear flag taken from auto_clear_switch, default true.
	 */
	public void restartAnnotation() {
		sendEnableState(true);
		sendAutoClear();
	}

	/**
	 * Adds the zoom observer before applyPolicy, shows the overlay, attaches touchListener and
	 * reselects the last tool.
	 */
	private void onEnabled() {
		synchronized (enabled) {
			LOG.trace("WBContext::enabled, mState=" + enabled);
			enabled = true;
			zoomControl.addObserver(this);
			zoomControl.applyPolicy();
			rootView.setVisibility(View.VISIBLE);
			if (anchorView != null) {
				anchorView.setActivated(true);
			}
			if (notifyView != null) {
				notifyView.refresh();
			}
			setToolbarVisible(true);
			rootView.setOnTouchListener(touchListener);
			restoreLastTool();
		}
	}

	/**
	 * Hides the overlay and lets the notify view show who is annotating; enabled is left
	 * unchanged, and suspended makes the next enable() resend the enabled state.
	 */
	public void showAnnotatingNotification(String who) {
		LOG.debug("WBContext::showNotification, " + who + " is annotating");
		rootView.setVisibility(View.GONE);
		rootView.setOnTouchListener(null);
		if (anchorView != null) {
			anchorView.setActivated(false);
		}
		if (notifyView != null) {
			notifyView.showNotification(who);
		}
		suspended = true;
	}

	/**
	 * While a tool menu is open, touches reach the detector only if the current tool is selected;
	 * otherwise all go through. Returning true consumes every touch on the root view.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (isToolActive()) {
				if (currentTool != null && currentTool.isSelected()) {
					gestureDetector.onTouch(v, event);
				}
			} else {
				gestureDetector.onTouch(v, event);
			}
			return true;
		}
	};

	public void release() {
	}

	/**
	 * Every zoom notification clears the canvas regardless of data.
	 */
	@Override
	public void update(Observable observable, Object data) {
		ZoomState zState = (ZoomState) observable;
		canvasView.clear();
	}

	public void setGestureEnabledFlag(boolean enable) {
		gestureEnabled = enable;
	}

	public Handler getMessageHandler() {
		return messageHandler;
	}

	/**
	 * setItemEnabled and setItemActivated post to this handler directly, so it must be set before
	 * they are called.
	 */
	public void setAnnotationHandler(Handler receiver) {
		handler = receiver;
	}

	public Handler getAnnotationHandler() {
		return handler;
	}

	private void stopAnnotation() {
		sendPluginCommand(IrisMsgConsts.HOTSWAP_ENUM.PLUGIN_HOTSWAP_DO_STOP.ordinal());
	}

	/**
	 * Message 2 shows the overlay; 4 to 7 act only when gestures are on and the mode is
	 * interactive; 8 passes arg1 and arg2 to sendSpotlightPinch; 9 and 10 show or hide the
	 * keyboard.
	 */
	private Handler messageHandler = new WhiteboardHandler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				onEnabled();
				break;
			case 4:
				if (gestureEnabled && isModeInteractive())
					openMinimizedToolbar();
				break;
			case 5:
				if (gestureEnabled && isModeInteractive())
					restoreToolbar();
				break;
			case 6:
				if (gestureEnabled && isModeInteractive()) {
					hideReadonlyToolbar();
				}
				break;
			case 7:
				if (gestureEnabled && isModeInteractive()) {
					showReadonlyToolbar();
				}
				break;
			case 8:
				sendSpotlightPinch(msg.arg1, msg.arg2);
				break;
			case 9:
				requestKeyboard();
				break;
			case 10:
				requestKeyboardHide();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * True for 0, 256, 513 and any code not listed here.
	 */
	private boolean isModeInteractive() {
		return currentMode != 257
				&& currentMode != 512
				&& currentMode != 514
				&& currentMode != 768
				&& currentMode != 1024;
	}

	/**
	 * Only the read-only gallery layout, code 514, counts.
	 */
	private boolean isSuspendedMode() {
		return currentMode == 514;
	}

	/**
	 * Command 2 with lparam 1 when auto_clear_switch is on or absent, 0 when off, and no payload.
	 */
	private void sendAutoClear() {
		sendSessionCommand(2, (WBConsts.ToolParamsBase) null,
				prefs.getBoolean("auto_clear_switch", true) ? 1 : 0);
	}

	/**
	 * Command 0 with lparam 0 and a ModeParam whose state is 1 or 0.
	 */
	private void sendEnableState(boolean enable) {
		WBConsts.ModeParam modeParam = new WBConsts.ModeParam();
		modeParam.state = (byte) (enable ? 1 : 0);
		sendSessionCommand(0, modeParam, 0);
	}

	/**
	 * Command 0 with lparam 1; mode stays 0 whatever the visibility.
	 */
	private void sendFlipchartToggle(boolean visible) {
		WBConsts.ModeParam modeParam = new WBConsts.ModeParam();
		modeParam.state = (byte) (visible ? 1 : 0);
		modeParam.mode = 0;
		sendSessionCommand(0, modeParam, 1);
	}

	private void sendNavToggle(boolean visible) {
		WBConsts.ModeParam modeParam = new WBConsts.ModeParam();
		modeParam.state = (byte) (visible ? 1 : 0);
		modeParam.mode = (byte) (visible ? 1 : 0);
		sendSessionCommand(0, modeParam, 1);
	}

	/**
	 * lparam is an enum ordinal, so reordering FILE_TRANSFER_ENUM changes the value sent.
	 */
	private void sendFileTransferProcessing() {
		sendSessionCommand(61436, (WBConsts.ToolParamsBase) null,
				WBConsts.FILE_TRANSFER_ENUM.FILE_TRANSFER_PROCESSING.ordinal());
	}

	private void sendFileTransferDone() {
		sendSessionCommand(61436, (WBConsts.ToolParamsBase) null,
				WBConsts.FILE_TRANSFER_ENUM.FILE_TRANSFER_DONE.ordinal());
	}

	/**
	 * Command 19 with lparam 1, then the keyboard is hidden.
	 */
	public void sendRefresh() {
		sendSessionCommand(19, (WBConsts.ToolParamsBase) null, 1);
		requestKeyboardHide();
	}

	/**
	 * Shares command 16 with sendSuspendState; lparam 1 or 0 here, 2 or 3 there.
	 */
	private void sendRecordState(boolean enabled) {
		sendSessionCommand(16, (WBConsts.ToolParamsBase) null, enabled ? 1 : 0);
	}

	private void sendSuspendState(boolean suspend) {
		sendSessionCommand(16, (WBConsts.ToolParamsBase) null, suspend ? 2 : 3);
		requestKeyboardHide();
	}

	private void sendRecordStart() {
		WBConsts.ModeParam modeParam = new WBConsts.ModeParam();
		modeParam.state = (byte) 1;
		sendSessionCommand(0, modeParam, 4);
	}

	private void sendRecordStop() {
		WBConsts.ModeParam modeParam = new WBConsts.ModeParam();
		modeParam.state = (byte) 1;
		sendSessionCommand(0, modeParam, 3);
	}

	/**
	 * Splits focused into four bytes, in the order TypeConversion.intToBytes returns them, across
	 * state, mode, option and ext[0], and sends them as command 61435 with action as lparam.
	 */
	public void sendSpotlightPinch(int action, int focused) {

		LOG.debug("WBContext::toggleSpotlightPinch:action:" + action);
		WBConsts.ModeParam modeParam = new WBConsts.ModeParam();
		byte[] dstArray = TypeConversion.intToBytes(focused);
		modeParam.state = dstArray[0];
		modeParam.mode = dstArray[1];
		modeParam.option = dstArray[2];
		modeParam.ext[0] = dstArray[3];

		sendSessionCommand(61435, modeParam, action);
	}

	/**
	 * Plugin id 0, message type 21, cmd as wparam and lparam 1, with an AuthAck payload whose
	 * capability and flag bits are ORed in. Callers pass HOTSWAP_ENUM ordinals, so that enum's
	 * order fixes the values sent.
	 */
	public void sendPluginCommand(int cmd) {
		SessionCmdBean sessionCmdBean = new SessionCmdBean();
		WBConsts.AuthAck authAck = new WBConsts.AuthAck();
		authAck.capability |= 2;
		authAck.pluginFlags |= 0x0E200020;
		sessionCmdBean.setPluginId((short) 0);
		sessionCmdBean.setMsgType((short) 21);
		sessionCmdBean.setWparam(cmd);
		sessionCmdBean.setLparam(1);
		byte tempUFOcap[] = authAck.toBytes();
		sessionCmdBean.setRes(tempUFOcap);
		JNILib.nativeSessionCmdSend(sessionCmdBean);
	}

	/**
	 * The plugin id is always 16 and the message type 1; the argument named pluginId becomes the
	 * wparam. Without params the bean carries no payload.
	 */
	public void sendSessionCommand(int pluginId, WBConsts.ToolParamsBase params, int lparam) {
		SessionCmdBean sessionCmdBean = new SessionCmdBean();
		sessionCmdBean.setPluginId((short) 16);
		sessionCmdBean.setMsgType((short) 1);
		sessionCmdBean.setWparam(pluginId);
		sessionCmdBean.setLparam(lparam);
		if (params != null) {
			byte tempUFOcap[] = params.toBytes();
			sessionCmdBean.setRes(tempUFOcap);
		}

		JNILib.nativeSessionCmdSend(sessionCmdBean);
	}

	/**
	 * restoreState reads back these three keys; the key strings must match there.
	 */
	public void saveState(Bundle state) {
		state.putBoolean("mMsgBoxShown", msgBoxShown);
		state.putBoolean("isPagNavEnable", pageNavEnabled);
		state.putInt("mCurrentWBMode", currentMode);
	}

	/**
	 * Marks the overlay enabled without sending anything to the session. The saved code replays
	 * its layout, and an unknown code leaves the views as they are. The gesture state is restored
	 * last because a locked state must hide toolbars the layout call has just shown.
	 */
	public void restoreState(Bundle savedInstanceState) {
		zoomControl.addObserver(this);
		rootView.setVisibility(View.VISIBLE);
		rootView.setOnTouchListener(touchListener);
		if (anchorView != null) {
			anchorView.setActivated(true);
		}
		enabled = true;
		currentMode = savedInstanceState.getInt("mCurrentWBMode");
		switch (currentMode) {
		case 0:
			showDefaultLayout();
			break;
		case 768:
			showHiddenLayout();
			break;
		case 1024:
			showSuspendedLayout();
			break;
		case 256:
			setLayoutMode(0);
			break;
		case 257:
			setLayoutMode(1);
			break;
		case 512:
			applyModeLayout(0, 0);
			break;
		case 513:
			applyModeLayout(1, 2);
			break;
		case 514:
			applyModeLayout(1, 3);
			break;
		default:
			break;
		}
		pageNavEnabled = savedInstanceState.getBoolean("isPagNavEnable");
		setPageNavigationVisible(pageNavEnabled);

		msgBoxShown = savedInstanceState.getBoolean("mMsgBoxShown");
		restoreGestureState(msgBoxShown);

	}

	/**
	 * Runs on the annotation handler's thread; a missing tool or view is skipped.
	 */
	public void setItemEnabled(final boolean enabled, final int viewId) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				AbstractTool button = toolManager.getButton(viewId);
				if (button != null) {
					if (button.getView() != null) {
						button.getView().setEnabled(enabled);
					}
				}
			}
		});
	}

	/**
	 * Same as setItemEnabled but sets the activated state.
	 */
	public void setItemActivated(final boolean activated, final int viewId) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				AbstractTool button = toolManager.getButton(viewId);
				if (button != null) {
					if (button.getView() != null) {
						button.getView().setActivated(activated);
					}
				}
			}
		});

	}
}
