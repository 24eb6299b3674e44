/*
 * Builds a bar of session buttons, aligned to the bottom of a given RelativeLayout, and pairs it
 * with a ControlPanelIcon that is shown whenever the bar is hidden. Each button's view id maps to
 * a ButtonAction. onClick looks up that action and runs it: the action posts a code to the session
 * handler, calls JNILib, or changes local UI, and then the base action hides the bar. Role updates
 * from SessionRolesFactory pick a bit mask that decides which buttons are visible, and audio
 * updates show or hide the mute button. Toast feedback goes through the inner ControlHandler, and
 * the trackpad, icon and session manager panel exchange bottom and side offsets so their views do
 * not overlap.
 */
package com.galsario.remote.session;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.galsario.classroom.R;
import com.galsario.remote.JNILib;
import com.galsario.remote.player.SessionEventHandler;
import com.galsario.remote.session.manager.SessionManagerPanel;
import com.galsario.remote.session.scrollbar.ScrollbarController;
import com.galsario.remote.session.support.DelegatingKeyListener;
import com.galsario.remote.session.trackpad.MousePanel;
import com.galsario.remote.session.trackpad.Trackpad;
import com.galsario.remote.utils.Common;
import com.galsario.remote.utils.StToastBuilder;
import com.galsario.remote.utils.ViewUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The panel is the click listener for every button and the touch listener for the bar itself. Both
 * observer callbacks arrive through the single update(Observable, Object) method at the end of the
 * class.
 */
public class ControlPanel
implements View.OnClickListener, View.OnTouchListener,
SessionRolesFactory.AudioChangeObserver,
SessionRolesFactory.InputChangeObserver {
    private static final Logger logger = LoggerFactory.getLogger("ST-View");

    /**
     * Each flag is one bit that stands for one button. buttonMappings pairs each flag with its
     * view id, and the role masks below OR flags together.
     */
    private static int DISCONNECT_FLAG = 0x0001;
    private static int STOP_SHARING_FLAG = 0x0002;
    private static int GRAB_CONTROL_FLAG = 0x0004;
    private static int HINTS_FLAG = 0x0008;
    private static int LOCK_ORIENTATION_FLAG = 0x0010;
    private static int MONITOR_FLAG = 0x0020;
    private static int SCROLL_FLAG = 0x0040;
    private static int TRACKPAD_FLAG = 0x0080;
    private static int MUTE_FLAG = 0x0100;
    private static int CLOSE_FLAG = 0x0200;
    private static int NO_FLAGS = 0x0000;
    /**
     * Worked value: 0x0001|0x0008|0x0010|0x0020|0x0040|0x0080|0x0100|0x0200 = 0x03F9, which is
     * every button except stop sharing and grab control.
     */
    private static int DEFAULT_HOST_MASK;
    
    /**
     * Like the other masks, these are only assigned in the static block below.
     */
    private static int HOST_SHARING_W_CONTROL_MASK;
    private static int HOST_SHARING_WO_CONTROL_MASK;
    private static int AUDIENCE_WO_CONTROL_MASK;
    private static int AUDIENCE_W_CONTROL_MASK;

    static {
        // None of the five masks includes STOP_SHARING_FLAG or GRAB_CONTROL_FLAG, so once a role
        // update has been applied those two buttons are set to GONE. HOST_SHARING_W_CONTROL_MASK
        // is 0x02F9 (the default without mute), AUDIENCE_W_CONTROL_MASK is 0x02D9, and both
        // WO_CONTROL masks are 0x0219.
        DEFAULT_HOST_MASK = DISCONNECT_FLAG | 
                            HINTS_FLAG | LOCK_ORIENTATION_FLAG | MONITOR_FLAG | 
                            SCROLL_FLAG | TRACKPAD_FLAG | MUTE_FLAG |
                            CLOSE_FLAG;
        
        HOST_SHARING_W_CONTROL_MASK = DISCONNECT_FLAG | 
                HINTS_FLAG | LOCK_ORIENTATION_FLAG | MONITOR_FLAG | 
                SCROLL_FLAG | TRACKPAD_FLAG |
                CLOSE_FLAG;
        
        HOST_SHARING_WO_CONTROL_MASK = DISCONNECT_FLAG | 
                HINTS_FLAG | LOCK_ORIENTATION_FLAG |
                CLOSE_FLAG;
        
        AUDIENCE_WO_CONTROL_MASK = DISCONNECT_FLAG | 
                HINTS_FLAG | LOCK_ORIENTATION_FLAG |
                CLOSE_FLAG;
        
        AUDIENCE_W_CONTROL_MASK = DISCONNECT_FLAG | 
                HINTS_FLAG | LOCK_ORIENTATION_FLAG | 
                SCROLL_FLAG | TRACKPAD_FLAG |
                CLOSE_FLAG;
    }
    
    /**
     * This mode is flipped by TrackpadAction, overwritten by setTouchMode and the WIN8 popup, and
     * read by updateTrackpadIcon to pick the button image.
     */
    private SessionEventHandler.TouchMode touchMode = SessionEventHandler.TouchMode.GESTURE_MODE;
    private RelativeLayout layout;
    /**
     * The Handler is created in a field initializer with the no-argument constructor, so it binds
     * to the Looper of the thread that constructs ControlPanel. That thread must have a Looper.
     */
    private ControlHandler controlHandler = new ControlHandler();
    private ControlPanelIcon icon = null;
    private Context context;
    private boolean isWin8Streamer;
    /**
     * These actions are keyed by view id. setupButtons fills the map during construction, and
     * findButton, onClick and the state methods read it.
     */
    private HashMap<Integer, ButtonAction> buttonActions;
    private Handler handler;
    private Trackpad trackpad;
    private SessionManagerPanel sessionManagerPanel;
    /**
     * This holds one bottom margin per item id. setItemOffset stores a value here and then applies
     * the sum of all entries to the bar.
     */
    private final SparseIntArray bottomOffsets = new SparseIntArray();
    private ControlPanelStateChangeListener stateChangeListener;

    /**
     * Each row is {flag, view id}. update walks these rows to show or hide each button against the
     * current role mask.
     */
    private int[][] buttonMappings = {
                {DISCONNECT_FLAG, R.id.controlpanel_disconnect},
                {STOP_SHARING_FLAG, R.id.controlpanel_stop_sharing},
                {GRAB_CONTROL_FLAG, R.id.controlpanel_grab_control},
                {HINTS_FLAG, R.id.controlpanel_hints},
                {LOCK_ORIENTATION_FLAG, R.id.controlpanel_lock_orientation},
                {MONITOR_FLAG, R.id.controlpanel_monitor},
                {SCROLL_FLAG, R.id.controlpanel_scroll},
                {TRACKPAD_FLAG, R.id.controlpanel_trackpad},
                {MUTE_FLAG, R.id.controlpanel_mute},
                {CLOSE_FLAG, R.id.controlpanel_close},
            };

    /**
     * This listener runs on every trackpad show or hide. It refreshes the button image, moves the
     * icon and the session manager panel clear of the trackpad's left offset, and sets the
     * scrollbar's right offset to the trackpad's width on that side.
     */
    private Trackpad.TrackpadStateChangeListener trackpadListener = new Trackpad.TrackpadStateChangeListener() {
        @Override
        public void onStateChanged(boolean shown, MousePanel.Layout layout) {
            updateTrackpadIcon();
            hide(); // Hide the panel when ever trackpad state change
            icon.showTrackpad(shown, trackpad.getLeftOffset());
            if (sessionManagerPanel != null) {
                sessionManagerPanel.updateBottomOffset(R.id.trackpad_pad, trackpad.getLeftOffset());
            }
            // Update the scrollbar offset
            try {
                // Any exception here, including a missing ScrollAction, is logged so that the
                // offsets updated above still stand.
                int offset = trackpad.getRightOffset();
                ScrollAction action = (ScrollAction)findButton(R.id.controlpanel_scroll);
                action.setScrollOffset(offset);
            } catch (Exception e) {
                logger.error("ControlPanel::TrackpadStateChangeListener::onTrackpadStateChanged", e);
            }
        }
    };

    /**
     * When the icon is shown, this reports its height as a bottom offset to the session manager
     * panel, keyed by the icon's layout id. When the icon is hidden it reports 0, so the panel can
     * drop back down.
     */
    private ControlPanelIcon.ControlPanelIconStateChangeListener iconListener = new ControlPanelIcon.ControlPanelIconStateChangeListener() {
        @Override
        public void onStateChanged(ControlPanelIcon icon, boolean shown) {
            int height = icon.getPanelHeight();

            if (sessionManagerPanel != null) {
                sessionManagerPanel.updateBottomOffset(
                        R.layout.session_controlpanel_icon_new,
                        shown ? height : 0);
            }
        }
    };
    
    /**
     * This is the base for every button behaviour. Each action keeps its own button view, and
     * toggle-type actions store their on/off state in that view's selected flag.
     */
    private abstract class ButtonAction {
        protected View view;
        
        public ButtonAction(View aView) {
            view = aView;
        }

        public abstract Object getState();
        
        /**
         * The default action only hides the panel. Subclasses call this last so the panel
         * collapses after their own work has been done.
         */
        public void performAction(View view, Handler handler, ControlHandler controlHandler) {
            hide();
        }

        public void setButtonVisibility(int visibility) {
            view.setVisibility(visibility);
        }

    }
    
    /**
     * Posts code 105 to the session handler and hides the panel.
     */
    private class DisconnectAction extends ButtonAction {
        public DisconnectAction(View aView) {
            super(aView);
        }

        @Override
        public Object getState() {
            return null;
        }
        
        @Override
        public void performAction(View view, Handler handler, ControlHandler controlHandler) {
            // If there is no handler, nothing is sent, but the panel is still hidden by the super
            // call.
            if (handler != null) {
                handler.sendEmptyMessage(105);
            }
            super.performAction(view, handler, controlHandler);
        }
    }

    /**
     * Posts code 100 to the session handler and hides the panel.
     */
    private class HintsAction extends ButtonAction {
        public HintsAction(View aView) {
            super(aView);
        }

        @Override
        public Object getState() {
            return null;
        }
        
        @Override
        public void performAction(View view, Handler handler, ControlHandler controlHandler) {
            if (handler != null) {
                handler.sendEmptyMessage(100);
            }
            
            super.performAction(view, handler, controlHandler);
        }
    }

    /**
     * Posts code 107 to the session handler and hides the panel.
     */
    private class StopSharingAction extends ButtonAction {
        public StopSharingAction(View aView) {
            super(aView);
        }

        @Override
        public Object getState() {
            return null;
        }

        @Override
        public void performAction(View view, Handler handler, ControlHandler controlHandler) {
            if (handler != null) {
                handler.sendEmptyMessage(107);
            }
            super.performAction(view, handler, controlHandler);
        }
    }

    /**
     * Issues a native option call and then hides the panel.
     */
    private class GrabControlAction extends ButtonAction {
        public GrabControlAction(View aView) {
            super(aView);
        }

        @Override
        public Object getState() {
            return null;
        }

        @Override
        public void performAction(View view, Handler handler, ControlHandler controlHandler) {
            if (handler != null) {
                JNILib.nativeSetOption(24, 1);
            }
            super.performAction(view, handler, controlHandler);
        }
    }
    
    /**
     * Toggles orientation locking. The selected state of the view is the single source of truth
     * for whether orientation is locked.
     */
    private class LockOrientationAction extends ButtonAction {
        
        /**
         * Instance initializers run after super(aView) returns, so view is already assigned when
         * this reads it.
         */
        private Boolean checkedState = view.isSelected();
        private OrientationHelper orientationHelper;
        
        public LockOrientationAction(View aView) {
            super(aView);
        }
        
        /**
         * The context is cast to Activity, so this constructor needs an Activity context.
         * setupButtons always uses this form.
         */
        public LockOrientationAction(View aView, Context context) {
            this(aView);
            orientationHelper = new OrientationHelper(((Activity)context));
        }

        @Override
        public Object getState() {
            checkedState = view.isSelected();
            return checkedState;
        }

        @Override
        public void performAction(View view, Handler handler, ControlHandler controlHandler) {
            // Flips the current selected state, so each click alternates between lock and unlock.
            setLocked(!(Boolean)getState(), controlHandler);
            super.performAction(view, handler, controlHandler);
        }

        private void setLocked(boolean locked, ControlHandler controlHandler) {
            // The early return makes setLocked a no-op when the state is unchanged. A restore with
            // the same value therefore shows no toast and does not touch the orientation helper.
            if (locked == (Boolean)getState()) return;
            view.setSelected(locked);
            controlHandler.sendEmptyMessage(locked ? 
                    ControlHandler.MSG_LOCK_ORIENTATION_TOAST : 
                        ControlHandler.MSG_UNLOCK_ORIENTATION_TOAST);
            if (locked) orientationHelper.lock();
            else orientationHelper.unlock();
        }
    }

    /**
     * Sets a native option, posts code 104 to the session handler and hides the panel.
     */
    private class MonitorAction extends ButtonAction {
        public MonitorAction(View aView) {
            super(aView);
        }

        @Override
        public Object getState() {
            return null;
        }

        @Override
        public void performAction(View view, Handler handler, ControlHandler controlHandler) {
            JNILib.nativeSetOption(2, 2);
            if (handler != null) {
                handler.sendEmptyMessage(104);
            }
            super.performAction(view, handler, controlHandler);
        }
    }

    /**
     * Toggles the on-screen scrollbar. Its visibility is mirrored in the view's selected flag, and
     * the user's choice is kept in shared preferences.
     */
    private class ScrollAction extends ButtonAction {
        private Boolean checkedState = view.isSelected();
        private ScrollbarController scrollbar;

        public ScrollAction(View aView) {
            super(aView);
        }

        /**
         * The scrollbar controller is added to the root layout, not to the button bar, so it stays
         * visible after the bar hides. setupButtons always uses this constructor.
         */
        public ScrollAction(View aView, Context context, RelativeLayout root) {
            this(aView);
            scrollbar = new ScrollbarController(context, root);
        }

        /**
         * Called from the trackpad listener so that the scrollbar stays clear of the trackpad's
         * right-side width.
         */
        public void setScrollOffset(int width) {
            scrollbar.setRightOffset(width);
        }

        @Override
        public Object getState() {
            checkedState = view.isSelected();
            return checkedState;
        }

        @Override
        public void performAction(View view, Handler handler, ControlHandler controlHandler) {
            // A user click passes save=true, so the new choice is written to the preference.
            setScrollbarShown(!(Boolean)getState(), true);
            super.performAction(view, handler, controlHandler);
        }
        
        /**
         * Returns early when the view already has the requested state. Otherwise it updates the
         * selected flag and the scrollbar together. Callers that restore or reset state pass
         * save=false so they do not overwrite the user's stored choice.
         */
        private void setScrollbarShown(boolean show, boolean save) {
            if (show == (Boolean)getState()) return;
            view.setSelected(show);

            if (show) {
                scrollbar.show();
            } else {
                scrollbar.hide();
            }

            // Save the visibility state only when the toggle is clicked by user
            if (save) {
                // commit() writes synchronously and returns only after the preference is stored.
                preferences.edit().putBoolean("SP_KEY_SHOW_SCROLLBAR", show).commit();
            }
        }
    }

    /**
     * Switches the touch mode. A regular streamer alternates between gesture and trackpad with
     * each click; a WIN8 streamer opens a popup with a radio choice of modes instead.
     */
    private class TrackpadAction extends ButtonAction {
        private List<GestureModeChoice> choices = null;
        private PopupWindow popup = null;
        /**
         * Computed when the action is constructed, using the outer context, which the ControlPanel
         * constructor assigns before it calls setupButtons.
         */
        private final int popupWidth = ViewUtil.dpToPx(context, 220); //px

        public TrackpadAction(View aView) {
            super(aView);
        }

        @Override
        public Object getState() {
            return touchMode;
        }

        @Override
        public void performAction(View view, Handler handler, ControlHandler controlHandler) {
            // The WIN8 path returns before the super call, so the panel stays up while the popup
            // is open. The panel is hidden later, when a choice is made.
            if (isWin8Streamer) {
                togglePopup(view);
                return;
            }
            
            // Switch between Gesture and Trackpad mode
            // Send the command to session module to handle it
            
            touchMode = (touchMode == SessionEventHandler.TouchMode.GESTURE_MODE) ? 
                    SessionEventHandler.TouchMode.TRACKPAD_MODE : SessionEventHandler.TouchMode.GESTURE_MODE;
            // Message 101 carries arg1 = 1 and the new TouchMode as obj. onClick passes this same
            // handler as the parameter, so both references point to one target.
            ControlPanel.this.handler
            .obtainMessage(101, 1, 0, touchMode)
            .sendToTarget();
            
            super.performAction(view, handler, controlHandler);
        }
        
        // Apply the holo dark radio drawable when it is available
        private void tintRadioButton(RadioButton choice) {
            if (choice == null) return;
            // The drawable is looked up by name. A result of 0 or less means it was not found, and
            // the radio keeps its default look.
            int radio = ViewUtil.getDrawableId("btn_radio_holo_dark");
            if (radio <= 0) return;
            choice.setButtonDrawable(radio);
        }
        
        // If it is WIN8 streamer, the same icon is displayed.  On click, this popup is displayed.
        // After the selection, a new mode is set.
        private void buildPopup() {
            updateTrackpadIcon();
            
            LayoutInflater layoutInflater =(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
            View popupView = layoutInflater.inflate(R.layout.session_gesturemode_choice_list, null);
            RadioGroup choiceList = (RadioGroup) popupView.findViewById(R.id.session_gesturemode_choices);
            choices = new ArrayList<GestureModeChoice>();
            
            for (int i = 0; i < choiceList.getChildCount(); i++) {
                View v = choiceList.getChildAt(i);
                if (v instanceof RadioButton) {
                    // A radio whose id matches none of the three cases is recorded with the mode
                    // that is current when the popup is built.
                    SessionEventHandler.TouchMode mode = touchMode;
                    switch (v.getId()) {
                    case R.id.choices_gesturemode:
                        mode = SessionEventHandler.TouchMode.GESTURE_MODE;
                        break;
                    case R.id.choices_trackpadmode:
                        mode = SessionEventHandler.TouchMode.TRACKPAD_MODE;
                        break;
                    case R.id.choices_win8:
                        mode = SessionEventHandler.TouchMode.WIN8_MODE;
                        break;
                    }
                    
                    tintRadioButton((RadioButton) v);
                    choices.add(new GestureModeChoice(mode, v.getId()));
                }
            }
            // The popup is created as focusable, with a width of popupWidth px and a height that
            // wraps its content.
            popup = new PopupWindow(popupView, 
                    popupWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popup.setBackgroundDrawable(new BitmapDrawable());
        }
        
        /**
         * Runs every time the popup opens, so the checked radio reflects the current touchMode.
         */
        private void bindChoiceListener() {
            View v =  popup.getContentView();
            if (v == null) return;
            RadioGroup choiceList = 
                    (RadioGroup) v.findViewById(R.id.session_gesturemode_choices);
            if (choiceList == null) return;

            // The listener is cleared before check() so that selecting the radio programmatically
            // does not fire the callback and re-send the current mode.
            choiceList.setOnCheckedChangeListener(null);
            
            GestureModeChoice choice = findChoiceByMode(touchMode);
            choiceList.check(choice.choiceId);
            
            choiceList.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    logger.debug("onGestureModeMenu:onChoice:" + checkedId);
                    // Set the touch mode
                    handler.obtainMessage(101, 1, 0, 
                            findChoiceById(checkedId).touchMode)
                            .sendToTarget();

                    touchMode = findChoiceById(checkedId).touchMode;
                    popup.dismiss();
                    hide();
                }
            });
        }

        /**
         * The popup is built once on first use and reused after that. A click while it is open
         * dismisses it.
         */
        private void togglePopup(View anchor) {
            if (popup == null) {
                buildPopup();
            }
            
            if (popup.isShowing()) {
                popup.dismiss();
                
            } else {
                bindChoiceListener();
                
                int[] loc = new int[2];
                anchor.getLocationOnScreen(loc);
                int w = anchor.getWidth();
                // Example: if popupWidth is 440 px, the anchor is 100 px wide and 5 dp converts to
                // 10 px, then borderWidth = (440-100)/2 + 10 = 180. The popup's left edge lands
                // 180 px left of the anchor, centring it with an extra 10 px shift.
                int borderWidth = (popupWidth - w) / 2 + ViewUtil.dpToPx(context, 5);

                // With BOTTOM gravity, using the panel height as the y offset places the popup
                // just above the button bar.
                popup.showAtLocation(anchor, Gravity.LEFT | Gravity.BOTTOM, 
                        loc[0] - borderWidth, panelView.getHeight());
            }
        }
        
        /**
         * Does nothing if the popup was never built or is already closed, so dismissPopups can
         * call it at any time.
         */
        private void dismissPopup() {
            if (popup == null) {
                return;
            }
            if (popup.isShowing()) {
                popup.dismiss();
            }
        }

        /**
         * Links one TouchMode to the id of the radio button that selects it.
         */
        private class GestureModeChoice {
            public SessionEventHandler.TouchMode touchMode;
            public int choiceId;
            
            public GestureModeChoice(SessionEventHandler.TouchMode touchMode, int choiceId) {
                this.touchMode = touchMode;
                this.choiceId = choiceId;
            }
        }
        
        
        /**
         * A linear search over the few choices. It returns null before buildPopup has run or when
         * no choice matches.
         */
        private GestureModeChoice findChoiceByMode(SessionEventHandler.TouchMode mode) {
            if (choices == null) return null;
            
            for (GestureModeChoice choice : choices) {
                if (choice.touchMode == mode) 
                    return choice;
            }
            return null;
        }
        
        private GestureModeChoice findChoiceById(int choiceId) {
            if (choices == null) return null;
            
            for (GestureModeChoice choice : choices) {
                if (choice.choiceId == choiceId) 
                    return choice;
            }
            return null;
        }
    }
    
    /**
     * Toggles session audio. The mute state lives in the view's selected flag.
     */
    private class MuteAction extends ButtonAction {
        private Boolean checkedState = view.isSelected();

        public MuteAction(View aView) {
            super(aView);
        }

        @Override
        public Object getState() {
            checkedState = view.isSelected();
            return checkedState;
        }

        @Override
        public void performAction(View view, Handler handler, ControlHandler controlHandler) {
            setMuted(!(Boolean)getState(), controlHandler);
            super.performAction(view, handler, controlHandler);
        }

        /**
         * Returns early when the state is unchanged, so restoring the same value gives no toast
         * and no native call. Otherwise it shows a toast and stops or starts native audio.
         */
        private void setMuted(boolean mute, ControlHandler controlHandler) {
            if (mute == (Boolean)getState()) return;
            view.setSelected(mute);
            controlHandler.sendEmptyMessage(mute ? 
                        ControlHandler.MSG_MUTE_TOAST : 
                        ControlHandler.MSG_UNMUTE_TOAST);

                if (mute) {
                    JNILib.nativeAudioStop();
                } else {
                    JNILib.nativeAudioStart();
                }
        }
    }

    /**
     * Has no extra behaviour; a click only hides the panel through the base action.
     */
    private class CloseAction extends ButtonAction {
        public CloseAction(View aView) {
            super(aView);
        }

        @Override
        public Object getState() {
            return null;
        }

        @Override
        public void performAction(View view, Handler handler, ControlHandler controlHandler) {
            super.performAction(view, handler, controlHandler);
        }
    }
    
    /**
     * Intercepts the menu key to toggle the panel and passes every other key on to the wrapped
     * listener.
     */
    private class MenuKeyListener extends DelegatingKeyListener {

        public MenuKeyListener() {
        }

        public MenuKeyListener(View.OnKeyListener onKeyListener) {
            super(onKeyListener);
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Keys other than menu go to the delegate, which decides whether they are consumed.
            if (keyCode != KeyEvent.KEYCODE_MENU) {
                return super.onKey(v, keyCode, event);
            }

            // Toggling only on ACTION_UP means one press toggles exactly once. The matching
            // ACTION_DOWN is still consumed by the return below.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                toggle();
            }

            // return true to tell Android to not propagate this action.
            return true;
        }
    }

    /**
     * This is the inflated button bar. It is added to the given layout and starts out GONE.
     */
    private LinearLayout panelView;
    private SharedPreferences preferences;
    /**
     * Every role mask is nonzero, so the first role update always differs from NO_FLAGS and
     * applies button visibility.
     */
    private int currentRoleMask = NO_FLAGS;
    
    /**
     * The constructor builds the view hierarchy, shows the icon and wires up the buttons. The
     * handler passed in receives the session command codes and runs posted UI updates.
     */
    public ControlPanel(Context context, RelativeLayout layout, Handler handler) {
        this.context = context;
        this.layout = layout;
        this.handler = handler;

        preferences = Common.getPreferences(context);
        
        // Establish the control panel view hierarchy.
        // [RelativeLayout] --> [LinearLayout] -[m]> [View]
        {       
            // The RelativeLayout for Control Panel
            // will be align to bottom and fill parent horizontally.
            RelativeLayout.LayoutParams panelParams = new RelativeLayout.LayoutParams(
                      RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Aligned to the bottom of the parent; setItemOffset later raises it through
            // bottomMargin.
            panelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            // Create the contents in LinearLayout, which actually contains
            // all the buttons
            LayoutInflater inflater = 
                    (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            panelView = (LinearLayout)inflater.inflate(R.layout.session_controlpanel, null);
            // The bar starts hidden. Its touch listener swallows touches on the bar so they do not
            // fall through to the views beneath it.
            panelView.setVisibility(View.GONE);
            panelView.setOnTouchListener(this);
    
            layout.addView(panelView, panelParams);
        }
        
        // The icon is the visible entry point while the bar is hidden. Its listener reports its
        // height to the session manager panel.
        icon = new ControlPanelIcon(context, layout, handler);
        icon.setStateChangeListener(iconListener);
        icon.show();

        // Needs panelView to be inflated first, because every button is looked up inside it.
        setupButtons(panelView);
        bottomOffsets.clear();
    }

    /**
     * Returns null for an id that has no registered action.
     */
    private ButtonAction findButton(int id) {
        return buttonActions.get(id);
    }

    /**
     * Each button id must exist in the inflated layout; a missing view would fail at
     * setOnClickListener. Every action is stored under its view id, which is the id onClick later
     * looks up.
     */
    private void setupButtons(ViewGroup aLinearLayout) {
        buttonActions = new HashMap<Integer, ButtonAction>();

        ButtonAction btn;
        View v;

        v = aLinearLayout.findViewById(R.id.controlpanel_disconnect);
        btn = new DisconnectAction(v);
        v.setOnClickListener(this);
        buttonActions.put(v.getId(), btn);
        
        v = aLinearLayout.findViewById(R.id.controlpanel_stop_sharing);
        btn = new StopSharingAction(v);
        v.setOnClickListener(this);
        buttonActions.put(v.getId(), btn);
        
        v = aLinearLayout.findViewById(R.id.controlpanel_grab_control);
        btn = new GrabControlAction(v);
        v.setOnClickListener(this);
        buttonActions.put(v.getId(), btn);

        v = aLinearLayout.findViewById(R.id.controlpanel_hints);
        btn = new HintsAction(v);
        v.setOnClickListener(this);
        buttonActions.put(v.getId(), btn);

        v = aLinearLayout.findViewById(R.id.controlpanel_lock_orientation);
        // This action needs the Activity context for its orientation helper.
        btn = new LockOrientationAction(v, context);
        v.setOnClickListener(this);
        buttonActions.put(v.getId(), btn);

        v = aLinearLayout.findViewById(R.id.controlpanel_monitor);
        btn = new MonitorAction(v);
        v.setOnClickListener(this);
        buttonActions.put(v.getId(), btn);

        v = aLinearLayout.findViewById(R.id.controlpanel_scroll);
        // The scrollbar is attached to the outer layout passed to the constructor.
        btn = new ScrollAction(v, context, layout);
        v.setOnClickListener(this);
        buttonActions.put(v.getId(), btn);

        v = aLinearLayout.findViewById(R.id.controlpanel_trackpad);
        TrackpadAction a = new TrackpadAction(v);
        btn = a;
        v.setOnClickListener(this);
        buttonActions.put(v.getId(), btn);

        v = aLinearLayout.findViewById(R.id.controlpanel_mute);
        btn = new MuteAction(v);
        v.setOnClickListener(this);
        buttonActions.put(v.getId(), btn);
        
        v = aLinearLayout.findViewById(R.id.controlpanel_close);
        btn = new CloseAction(v);
        v.setOnClickListener(this);
        buttonActions.put(v.getId(), btn);
    }
    
    /**
     * Must be called before resetScrollAndTrackpad or restoreScrollbarState, because both use
     * trackpad without a null check.
     */
    public void setTrackpad(Trackpad aTrackpad) {
        trackpad = aTrackpad;
        trackpad.setStateChangeListener(trackpadListener);
        updateTrackpadIcon();
    }

    public void setSessionManagerPanel(SessionManagerPanel aController) {
        sessionManagerPanel = aController;
    }

    /**
     * Close the gesture mode popup
     */
    private void dismissTrackpadMenu() {
        TrackpadAction a = (TrackpadAction) findButton(R.id.controlpanel_trackpad);
        if (null != a)
            a.dismissPopup();
    }

    /**
     * Public entry point that closes the WIN8 gesture mode popup if it is open.
     */
    public void dismissPopups() {
        dismissTrackpadMenu();
    }
    
    /**
     * Finds the action by the clicked view's id and runs it with the session handler and the toast
     * handler. Clicks with no registered action are ignored.
     */
    @Override
    public void onClick(View v) {
        ButtonAction a = findButton(v.getId());
        
        if(a != null) {
            a.performAction(v, handler, controlHandler);
        }
    }

    /**
     * isShown is true only when the bar and all its ancestors are visible, so a hidden parent
     * makes this call show().
     */
    public void toggle() {
        if (panelView.isShown()) {
            hide();
        } else {
            show();
        }
    }
    
    public ControlPanelIcon getIcon() {
        return icon;
    }
    
    public void showIcon() {
        icon.hide();
    }

    public void hideIcon() {
        icon.show();
    }
    
    /**
     * The animation starts before the view becomes visible, and both the bar and its layout are
     * brought to the front. The state listener is posted, so it runs after show() returns, whereas
     * hide() calls it synchronously.
     */
    public void show() {
        panelView.startAnimation(
                AnimationUtils.loadAnimation(context, R.anim.push_top_in));
        panelView.setVisibility(View.VISIBLE);
        panelView.bringToFront();
        layout.bringToFront();
        icon.hide();
        
        if (stateChangeListener != null) {
            handler.post(new Runnable() {                
                @Override
                public void run() {
                    stateChangeListener.onStateChanged(ControlPanel.this, true);
                }
            });
        }
    }
    
    /**
     * @return true, if panel was shown and is now hidden, false otherwise
     */
    public boolean hide() {
        // The isShown guard makes repeat calls no-ops, which lets every button action call hide()
        // whether or not the bar is showing.
        if (panelView.isShown()) {
            panelView.startAnimation(
                    AnimationUtils.loadAnimation(context, R.anim.push_bottom_out));
            panelView.setVisibility(View.GONE);
            icon.show();
            if (stateChangeListener != null) {
                stateChangeListener.onStateChanged(this, false);
            }
            return true;
        }
        
        return false;
    }
    
    /**
     * Adds up all registered offsets to get the bar's margin; storing an id again replaces its
     * earlier value. Example: with entries {A:120, B:80}, calling setItemOffset(B, 40) gives a
     * margin of 120+40 = 160.
     */
    public void setItemOffset(int anId, int aBottomMargin) {
        bottomOffsets.put(anId, aBottomMargin);
        int bottomMargin = 0;
        for(int i = 0; i < bottomOffsets.size(); i++)
            bottomMargin += bottomOffsets.get(bottomOffsets.keyAt(i));

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) panelView.getLayoutParams();
        params.bottomMargin = bottomMargin;
        panelView.setLayoutParams(params);

        // The icon and the session manager panel receive the total margin, not the single item's
        // value. The icon's entry is keyed by the bar's layout id.
        icon.putInset(R.layout.session_controlpanel, bottomMargin);
        if (sessionManagerPanel != null) {
            sessionManagerPanel.updateBottomOffset(anId, bottomMargin);
        }
    }
    
    /**
     * Hides the scrollbar without saving and hides the trackpad. The stored scrollbar preference
     * is left untouched so that restoreScrollbarState can bring it back.
     */
    public void resetScrollAndTrackpad(boolean showScrollbar) {
        // Hide the scrollbar.
        ScrollAction a = (ScrollAction) findButton(R.id.controlpanel_scroll);
        if (null != a) {
            a.setScrollbarShown(false, false);
        }

        // Hide the trackpad.
        trackpad.setVisible(false);
    }

    /**
     * Reapplies the saved scrollbar choice, defaulting to hidden, without writing it again, and
     * lets the trackpad restore its own visibility.
     */
    public void restoreScrollbarState() {
        // Restore the scrollbar from the saved preference.
        ScrollAction a = (ScrollAction) findButton(R.id.controlpanel_scroll);
        if (null != a) {
            a.setScrollbarShown(
                    preferences.getBoolean("SP_KEY_SHOW_SCROLLBAR", false), false);
        }

        // Restore the trackpad visibility.
        trackpad.restoreVisibility();
    }

    public int getPanelHeight() {
        return panelView.getHeight();
    }

    /**
     * Returning true consumes every touch on the bar's background, including empty areas between
     * buttons.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }

    /**
     * Reports false when no mute action is registered; otherwise it reports the mute button's
     * selected flag.
     */
    public boolean isMuted() {
        MuteAction a = (MuteAction) findButton(R.id.controlpanel_mute);
        return a != null ? (Boolean)a.getState() : false;
    }
    
    /**
     * Save the states of control panel that we want to keep.
     */
    public void saveState(Bundle outState) {
        outState.putBoolean("mMuteStatus", 
                (Boolean)((MuteAction) findButton(R.id.controlpanel_mute)).getState());
        outState.putBoolean("mLockOrientation", 
                (Boolean)((LockOrientationAction) findButton(R.id.controlpanel_lock_orientation)).getState());
        outState.putBoolean("mScrollbarPanelShown", 
                (Boolean)((ScrollAction) findButton(R.id.controlpanel_scroll)).getState());
        outState.putBoolean("mIsWin8Streamer", isWin8Streamer);
    }
    
    /**
     * Restore the states of control panel that we want to keep.
     */
    public void restoreState(Bundle savedInstanceState) {
        ((MuteAction) findButton(R.id.controlpanel_mute))
            .setMuted(savedInstanceState.getBoolean("mMuteStatus"), controlHandler);
        
        ((LockOrientationAction) findButton(R.id.controlpanel_lock_orientation))
            .setLocked(savedInstanceState.getBoolean("mLockOrientation"), controlHandler);
        
        ((ScrollAction) findButton(R.id.controlpanel_scroll))
            .setScrollbarShown(savedInstanceState.getBoolean("mScrollbarPanelShown"), false);
        // Runs last, after the mute, lock and scrollbar restores; it also refreshes the trackpad
        // button image for the restored streamer type.
        setWin8Streamer(savedInstanceState.getBoolean("mIsWin8Streamer"));
    }
    
    /**
     * The listener receives true after show() and false after hide().
     */
    public void setStateChangeListener(ControlPanelStateChangeListener listener) {
        stateChangeListener = listener;
    }
    
    /**
     * Wraps the caller's key listener so the menu key toggles this panel and every other key goes
     * to the caller's listener.
     */
    public View.OnKeyListener wrapKeyListener(View.OnKeyListener listener) {
        return new MenuKeyListener(listener);
    }
    
    /**
     * For WIN8 streamer, the gesture mode button functions as a menu activator.
     */
    private void updateTrackpadIcon() {
        // Posted to the handler, so the image changes on that handler's thread after the current
        // call returns.
        ControlPanel.this.handler.post(new Runnable() {            
            @Override
            public void run() {
                ImageView iconView = (ImageView) ControlPanel.this.panelView.findViewById(
                        R.id.controlpanel_trackpad);

                // Set the icon 
                int res = R.drawable.controlpanel_gesture;
                // Only gesture and trackpad modes change the image here. Any other mode keeps the
                // gesture image, and a WIN8 streamer always shows the switch image.
                if (!isWin8Streamer) {
                    switch (touchMode) {
                    case GESTURE_MODE:
                        res = R.drawable.controlpanel_gesture;
                        break;
                    case TRACKPAD_MODE:
                        res = R.drawable.controlpanel_trackpad;
                        break;
                    }
                } else {
                    res = R.drawable.controlpanel_switch_gesture;
                }
                iconView.setImageResource(res);
            }
        });        
    }
    
    /**
     * Only stores the mode; the button image changes on the next updateTrackpadIcon call.
     */
    public void setTouchMode(SessionEventHandler.TouchMode mode) {
        touchMode = mode;
    }
    
    /**
     * Also refreshes the button image, because a WIN8 streamer uses a different icon and opens a
     * popup on click.
     */
    public void setWin8Streamer(boolean isWin8) {
        isWin8Streamer = isWin8;
        updateTrackpadIcon();
    }

    /**
     * Sends arg1 = 1 when control was grabbed and 0 otherwise; ControlHandler treats any positive
     * value as enabled.
     */
    public void showControlToast(boolean isGrab) {
        controlHandler.sendMessage(
                controlHandler.obtainMessage(ControlHandler.MSG_CONTROL_TOGGLE, isGrab ? 1 : 0, 0));
    }

    /**
     * Callback fired after the panel is shown or hidden, reporting the new visibility.
     */
    public interface ControlPanelStateChangeListener {
        public void onStateChanged(ControlPanel controlPanel, boolean show);
    }
    
    /**
     * Maps a control capability to its button mask. Any value not listed falls back to
     * DEFAULT_HOST_MASK.
     */
    private static int getRoleMask(SessionRolesFactory.SessionRolesControlCap ctrl) {
        int mask = DEFAULT_HOST_MASK;
        
        switch (ctrl) {
        case DEFAULT_HOST_MODE:
            mask = DEFAULT_HOST_MASK;
            break;
        case HOST_SHARING_W_CONTROL:
            mask = HOST_SHARING_W_CONTROL_MASK;
            break;
        case HOST_SHARING_WO_CONTROL:
            mask = HOST_SHARING_WO_CONTROL_MASK;
            break;
        case AUDIENCE_W_CONTROL:
            mask = AUDIENCE_W_CONTROL_MASK;
            break;
        case AUDIOENCE_WO_CONTROL:
            mask = AUDIENCE_WO_CONTROL_MASK;
            break;
        }
        return mask;
    }
    
    /**
     * Shows image or text toasts for panel events. The sharp/smooth pairs animate over two
     * messages, and the others are shown in a single step.
     */
    private class ControlHandler extends Handler {

        public static final int MSG_SHARP_TO_SMOOTH_START    = 0x64;  // 100
        public static final int MSG_SHARP_TO_SMOOTH_END      = 0x65;
        public static final int MSG_SMOOTH_TO_SHARP_START    = 0x66;  // 102
        public static final int MSG_SMOOTH_TO_SHARP_END      = 0x67;
        public static final int MSG_LOCK_ORIENTATION_TOAST   = 0x68;
        public static final int MSG_UNLOCK_ORIENTATION_TOAST = 0x69;
        public static final int MSG_MUTE_TOAST               = 0x6a;
        public static final int MSG_UNMUTE_TOAST             = 0x6b;
        public static final int MSG_CONTROL_TOGGLE           = 0x6c; // 108

        private ImageView toastImage;
        private Toast toast = null;

        @Override
        public void handleMessage(Message msg) {
            // Sets the gap in milliseconds between the first and second frame of the sharp/smooth
            // toasts.
            int delay = 500;
            switch (msg.what) {
            // START shows the first image and schedules END 500 ms later. END then swaps the image
            // inside the toast that START created.
            case MSG_SHARP_TO_SMOOTH_START:
                showToastImage(R.drawable.toast_sharp_to_smooth_01);
                sendEmptyMessageDelayed(MSG_SHARP_TO_SMOOTH_END, delay);
                break;
            case MSG_SHARP_TO_SMOOTH_END:
                // This relies on toastImage from the preceding START. Since END is only queued by
                // START, the view exists by the time END runs.
                updateToastImage(R.drawable.toast_sharp_to_smooth_02);
                break;
            case MSG_SMOOTH_TO_SHARP_START:
                showToastImage(R.drawable.toast_smooth_to_sharp_01);
                sendEmptyMessageDelayed(MSG_SMOOTH_TO_SHARP_END, delay);
                break;
            case MSG_SMOOTH_TO_SHARP_END:
                updateToastImage(R.drawable.toast_smooth_to_sharp_02);
                break;
            case MSG_LOCK_ORIENTATION_TOAST:
                showToastImage(R.drawable.toast_switchto_lock_orientation);
                break;
            case MSG_UNLOCK_ORIENTATION_TOAST:
                showToastImage(R.drawable.toast_switchto_unlock_orientation);
                break;
            case MSG_MUTE_TOAST:
                showToastImage(R.drawable.toast_mute);
                break;
            case MSG_UNMUTE_TOAST:
                showToastImage(R.drawable.toast_unmute);
                break;
            case MSG_CONTROL_TOGGLE:
                // Any positive arg1 counts as control enabled.
                boolean isControlling = msg.arg1 > 0;
                // The control-on icon is shown only when enabled; 0 is passed as the icon when
                // disabled, alongside the shared toast background.
                new StToastBuilder(context).showTextWithIconAndBackground(isControlling ? R.string.toast_control_enabled
                        : R.string.toast_control_disabled,
                        isControlling ? R.drawable.session_manager_control_on : 0 ,
                        R.drawable.session_toast_bg);
            default:
                break;
            }
        }

        /**
         * Each call creates a new ImageView and Toast, replacing the references used by
         * updateToastImage.
         */
        private void showToastImage(int imageId) {
            toastImage = new ImageView(context);
            toastImage.setImageResource(imageId);

            toast = new Toast(context);
            toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
            toast.setView(toastImage);
            toast.show();
        }

        private void updateToastImage(int imageId) {
            toastImage.setImageResource(imageId);
        }
    }

    /**
     * Handles both observer feeds. The roles input feed carries a SessionRolesControlCap and sets
     * button visibility; the roles audio feed carries a Boolean and shows or hides the mute
     * button.
     */
    @Override
    public void update(Observable arg0, Object arg1) {
        if (arg0 instanceof SessionRolesFactory.RolesInputObservable) {
            final SessionRolesFactory.SessionRolesControlCap ctrl = (SessionRolesFactory.SessionRolesControlCap) arg1;

            // Example: HOST_SHARING_WO_CONTROL gives 0x0219, so only disconnect, hints, lock
            // orientation and close stay visible.
            int newRoleMask = getRoleMask(ctrl);
            // An unchanged mask skips all view work.
            if (newRoleMask== currentRoleMask)
                return;

            currentRoleMask = newRoleMask;
            final int len = buttonMappings.length;

            // Visibility changes are posted to the handler. currentRoleMask is read when the
            // runnable runs, so if a later update changes the mask first, the newest mask is
            // applied.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < len; ++i) {
                        ButtonAction a = findButton(buttonMappings[i][1]);
                            if (a != null) {
                                
                                // Each flag is a single bit, so this test is true exactly when
                                // that button's bit is set in the mask.
                                if ((currentRoleMask & buttonMappings[i][0]) == 
                                        buttonMappings[i][0]) {
                                    a.setButtonVisibility(View.VISIBLE);
                                } else {
                                    a.setButtonVisibility(View.GONE);
                                }
                            }
                    }

                    ScrollAction scrollAction = (ScrollAction) findButton(R.id.controlpanel_scroll);
                    // Roles that allow control restore the user's saved scrollbar choice, while
                    // roles without control force the scrollbar hidden; neither case writes the
                    // preference.
                    switch (ctrl) {
                    case DEFAULT_HOST_MODE:
                    case HOST_SHARING_W_CONTROL:
                    case AUDIENCE_W_CONTROL:
                        if (null != scrollAction)
                            scrollAction.setScrollbarShown(preferences.getBoolean("SP_KEY_SHOW_SCROLLBAR", false), false);
                        break;
                    case HOST_SHARING_WO_CONTROL:
                    case AUDIOENCE_WO_CONTROL:
                        if (null != scrollAction)
                            scrollAction.setScrollbarShown(false, false);
                        break;
                    }
                }
            });
        } else if (arg0 instanceof SessionRolesFactory.RolesAudioObservable) {
            // The Boolean payload says whether audio is enabled for the session.
            boolean isEnabled = (Boolean) arg1;

            // Only DEFAULT_HOST_MASK contains MUTE_FLAG, so audio changes affect the mute button
            // only in the default host role.
            if ((currentRoleMask & MUTE_FLAG) == MUTE_FLAG) {
                ButtonAction a = findButton(R.id.controlpanel_mute);
                if (a != null) {
                    a.setButtonVisibility(isEnabled ? View.VISIBLE : View.GONE);
                }
            }
        }
        
    }
}
