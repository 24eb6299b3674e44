/*
 * Builds the on-screen left and right mouse buttons for the trackpad and turns touches on them
 * into remote mouse events at the trackpad's cursor position. Each button has its own
 * GestureDetector. A confirmed tap latches the button (pressLeft/pressRight); a show-press sends a
 * click, or releases a latched button; a double tap releases a latched button. The latch lives in
 * leftPressed/rightPressed and is mirrored by each button view's selected state. inflate2 must run
 * before touches, releaseButtons or getButtonWidth, since they use the button views; setLayout
 * rebuilds the view and reapplies the stored alpha and bottom margin.
 */
package com.galsario.remote.session.trackpad;

import android.content.Context;
import android.graphics.Region;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galsario.classroom.R;
import com.galsario.remote.JNILib;
import com.galsario.remote.gesture.GestureDetector;
import com.galsario.remote.utils.ViewUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MousePanel implements View.OnTouchListener {
    private final static Logger logger = LoggerFactory.getLogger("ST-Trackpad");
    private final RelativeLayout parentLayout;
    private ViewGroup panelView;

    private ImageView leftButton;
    private ImageView rightButton;

    private GestureDetector leftGestureDetector, rightGestureDetector;

    private Context context;

    /**
     * Latch flags: set after a confirmed tap sent code 5 (left) or 8 (right), and cleared wherever
     * code 6 or 9 is sent.
     */
    private boolean leftPressed = false;
    private boolean rightPressed = false;

    /**
     * Stored so that a panel inflated later gets the last alpha that was set.
     */
    private float alpha = 1.0f;

    /**
     * Remembered so setLayout can reapply it to the rebuilt view.
     */
    private int bottomMargin;

    private Trackpad trackpad;
    private Layout layout;

    private OnDoubleClickListener doubleClickListener;

    public interface OnDoubleClickListener {
        public void onDoubleClick(MotionEvent e);
    }

    public enum Layout {
        LAYOUT1,
        LAYOUT2,
        LAYOUT3,
        LAYOUT4,
        LAYOUT5,
    }

    public MousePanel(RelativeLayout topLayout, Trackpad trackpad, Layout layout) {
        this.context = topLayout.getContext();
        this.parentLayout = topLayout;

        this.trackpad = trackpad;
        this.layout = layout;

        leftGestureDetector = new GestureDetector(context);
        // A confirmed tap latches the left button; a show-press sends a full click, or only code 6
        // if the button is already latched.
        leftGestureDetector.setOnTapListener(new GestureDetector.EmptyTapListener() {
            @Override
            public boolean onTapConfirmed(MotionEvent event) {
                pressLeft();
                return true;
            }

            @Override
            public boolean onShowPress(MotionEvent event) {
                sendLeftClick();
                return true;
            }
        });
        // A left double tap goes to the double-click listener (set by Trackpad.init) first, and
        // then a latched left button is released.
        leftGestureDetector.setOnDoubleTapListener(new GestureDetector.EmptyDoubleTapListener() {
            @Override
            public boolean onDoubleTapDown(MotionEvent e) {
                doubleClickListener.onDoubleClick(e);
                if (leftPressed) {
                    leftPressed = false;
                    JNILib.nativeSendMouseEvent(6, (int) MousePanel.this.trackpad.getCursorX(), (int) MousePanel.this.trackpad.getCursorY(), 0);
                    leftButton.setSelected(false);
                }
                return true;
            }
        });

        rightGestureDetector = new GestureDetector(context);
        rightGestureDetector.setOnTapListener(new GestureDetector.EmptyTapListener() {
            @Override
            public boolean onTapConfirmed(MotionEvent event) {
                pressRight();
                return true;
            }

            @Override
            public boolean onShowPress(MotionEvent event) {
                sendRightClick();
                return true;
            }
        });
        // Right double taps have no listener; they only release a latched right button.
        rightGestureDetector.setOnDoubleTapListener(new GestureDetector.EmptyDoubleTapListener() {
            @Override
            public boolean onDoubleTapDown(MotionEvent e) {
                if (rightPressed) {
                    rightPressed = false;
                    JNILib.nativeSendMouseEvent(9, (int) MousePanel.this.trackpad.getCursorX(), (int) MousePanel.this.trackpad.getCursorY(), 0);
                    rightButton.setSelected(false);
                }
                return true;
            }
        });
    }

    /**
     * Picks the layout resource for the current Layout, falling back to the first one.
     */
    public void inflate2() {
        int id;
        switch (layout) {
            case LAYOUT1:
                id = R.layout.trackpad_mousepanel_1;
                break;

            case LAYOUT2:
                id = R.layout.trackpad_mousepanel_2;
                break;

            case LAYOUT3:
                id = R.layout.trackpad_mousepanel_3;
                break;

            case LAYOUT4:
                id = R.layout.trackpad_mousepanel_4;
                break;

            case LAYOUT5:
                id = R.layout.trackpad_mousepanel_5;
                break;

            default:
                id = R.layout.trackpad_mousepanel_1;
                break;
        }
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating against parentLayout without attaching gives the view RelativeLayout layout
        // params, which setBottomMargin casts to; the view is then added explicitly below.
        panelView = (ViewGroup) inflater.inflate(id, parentLayout, false);

        leftButton = (ImageView) panelView.findViewById(R.id.imageLButton);
        // Selection is restored from the latch flags, so a rebuilt panel still shows any latched
        // button.
        leftButton.setSelected(leftPressed);
        leftButton.setOnTouchListener(this);

        rightButton = (ImageView) panelView.findViewById(R.id.imageRButton);
        rightButton.setSelected(rightPressed);
        rightButton.setOnTouchListener(this);

        // The panel starts hidden; show() or setLayout makes it visible.
        panelView.setVisibility(View.GONE);
        this.setAlpha(this.alpha);

        parentLayout.addView(panelView);
    }

    public void detachView() {
        parentLayout.removeView(panelView);
        // Clearing the reference makes isPanelShown false and setBottomMargin a no-op until
        // inflate2 runs again.
        panelView = null;
    }

    public boolean isPanelShown() {
        return panelView != null ? panelView.isShown() : false;
    }

    public boolean isLeftPressed() {
        return leftPressed;
    }

    public boolean isRightPressed() {
        return rightPressed;
    }

    public void setAlpha(float percent) {
        this.alpha = percent;
        // View.setAlpha exists only from API level 11; on older versions the value is only stored.
        if (Build.VERSION.SDK_INT >= 11) {
            if (panelView != null) {
                panelView.setAlpha(percent);
            }
        }
    }

    public void setBottomMargin(final int margin) {
        // With no panel, the margin is not stored either, so setLayout later reapplies the earlier
        // value.
        if (panelView == null) return;

        this.bottomMargin = margin;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) panelView.getLayoutParams();
        params.bottomMargin = margin;
        panelView.setLayoutParams(params);
    }

    /**
     * Only layouts 1 and 2 take space on the left, the fixed 50 dp default inset; other layouts
     * and a hidden panel give 0.
     */
    public int getLeftInset() {
        if (isPanelShown()) {
            switch (layout) {
                case LAYOUT1:
                case LAYOUT2:
                    return getDefaultInset();
                case LAYOUT3:
                case LAYOUT4:
                case LAYOUT5:
            }
        }
        return 0;
    }

    /**
     * Layouts 3 and 5 reserve one button's width on the right; all other layouts, or a hidden
     * panel, give 0.
     */
    public int getRightInset() {
        if (isPanelShown()) {
            switch (layout) {
                case LAYOUT3:
                case LAYOUT5:
                    return getButtonWidth();
            }
        }
        return 0;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.imageLButton:
                // DOWN highlights the button at once; UP clears the highlight unless the tap
                // latched the button, so a latched button stays highlighted.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    v.setSelected(true);
                else if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (!leftPressed)
                        v.setSelected(false);
                }
                // Every event, DOWN and UP included, also goes to the button's detector, which
                // calls the tap, show-press and double-tap listeners set in the constructor.
                leftGestureDetector.onTouch(v, event);
                break;
            case R.id.imageRButton:
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    v.setSelected(true);
                else if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (!rightPressed)
                        v.setSelected(false);
                }
                rightGestureDetector.onTouch(v, event);
                break;
        }
        // Consumes every event, so touches on a button are not passed on from it.
        return true;
    }

    private void sendLeftClick() {
        float x = trackpad.getCursorX(), y = trackpad.getCursorY();
        // A latched button is released with code 6 only; otherwise 5 and then 6 are sent at the
        // same point, and the position is reported through sendZoomState.
        if (leftPressed) {
            leftPressed = false;
            leftButton.setSelected(false);

            JNILib.nativeSendMouseEvent(6, (int) x, (int) y, 0);
        } else {
            JNILib.nativeSendMouseEvent(5, (int) x, (int) y, 0);
            JNILib.nativeSendMouseEvent(6, (int) x, (int) y, 0);

            trackpad.sendZoomState((int) x, (int) y);
        }
    }

    private void sendRightClick() {
        float x = trackpad.getCursorX(), y = trackpad.getCursorY();
        // Same as sendLeftClick with codes 8 and 9, but without reporting the position.
        if (rightPressed) {
            rightPressed = false;
            rightButton.setSelected(false);

            JNILib.nativeSendMouseEvent(9, (int) x, (int) y, 0);
        } else {
            JNILib.nativeSendMouseEvent(8, (int) x, (int) y, 0);
            JNILib.nativeSendMouseEvent(9, (int) x, (int) y, 0);
        }
    }

    public void show() {
        // Any latched or highlighted button is released first, so no latch survives a change of
        // visibility.
        releaseButtons();
        if (panelView != null)
            this.panelView.setVisibility(View.VISIBLE);
    }

    public void hide() {
        releaseButtons();
        if (panelView != null)
            this.panelView.setVisibility(View.GONE);
    }

    private void pressLeft() {
        // The latch is set before code 5 is sent, so later show-presses and double taps see it.
        leftPressed = true;
        JNILib.nativeSendMouseEvent(5, (int) trackpad.getCursorX(), (int) trackpad.getCursorY(), 0);
    }

    private void pressRight() {
        rightPressed = true;
        JNILib.nativeSendMouseEvent(8, (int) trackpad.getCursorX(), (int) trackpad.getCursorY(), 0);
    }

    public int getDefaultInset() {
        return ViewUtil.dpToPx(context, 50);
    }

    public int getButtonWidth() {
        // A view that has not been laid out yet has width 0; in that case 50 dp is used instead.
        int width = leftButton.getWidth();
        if (width == 0) {
            width = ViewUtil.dpToPx(context, 50);
            logger.warn("MousePanel::getWidth getWidth from View failed");
        }
        return width;
    }

    public Region getUiRegion() {
        Region uiRegion = new Region();
        logger.debug("MousePanel::getUiRegion left:" + leftButton.getLeft() + " top:" + leftButton.getTop() + " right:" + leftButton.getRight() + " bottom:" + leftButton.getBottom());
        return uiRegion;
    }

    public Layout getLayout() {
        return layout;
    }

    public void setLayout(Layout layout) {
        // detachView clears panelView, so inflate2 must run before the margin is reapplied; unlike
        // a plain inflate2, the new view is made visible at once.
        this.layout = layout;
        detachView();
        inflate2();
        panelView.setVisibility(View.VISIBLE);

        setBottomMargin(bottomMargin);
    }

    public void releaseButtons() {
        // Checks the views' selected state rather than the flags, so a button highlighted by
        // ACTION_DOWN without a latch also gets code 6 or 9 at the current cursor position.
        float x = trackpad.getCursorX(), y = trackpad.getCursorY();

        if (leftButton.isSelected()) {
            leftPressed = false;
            JNILib.nativeSendMouseEvent(6, (int) x, (int) y, 0);
            leftButton.setSelected(false);
        }
        if (rightButton.isSelected()) {
            rightPressed = false;
            JNILib.nativeSendMouseEvent(9, (int) x, (int) y, 0);
            rightButton.setSelected(false);
        }
    }


    public void setDoubleClickListener(OnDoubleClickListener l) {
        doubleClickListener = l;
    }
}
