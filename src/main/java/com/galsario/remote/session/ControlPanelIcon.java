/*
 * Shows a floating panel of session buttons inside a RelativeLayout and lets the user long-press
 * any button to drag it. A full-size overlay view gets the drag events, snaps the panel into a
 * band along the bottom of the container, moves the panel by margins and saves its place as
 * fractions in shared preferences. Clicks become messages on the supplied Handler. Role changes
 * arrive through update() and enable or disable buttons by bit flags. show() and hide() report
 * visibility to an optional listener.
 */
package com.galsario.remote.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.RegionIterator;
import android.os.Build;
import android.os.Handler;
import android.util.SparseIntArray;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.galsario.classroom.R;
import com.galsario.remote.utils.Common;
import com.galsario.remote.utils.ViewUtil;

import java.util.Observable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ControlPanelIcon implements SessionRolesFactory.InputChangeObserver {
    private static final Logger logger = LoggerFactory.getLogger("ST-View");
    private final Context context;
    /**
     * Bit flags, one per gated button. FLAG_ALL is 0xF and FLAG_NO_WHITEBOARD is 0x7.
     */
    private static int FLAG_TRACKPAD = 0x1;
    private static int FLAG_CONTROL = 0x2;
    private static int FLAG_KEYBOARD = 0x4;
    private static int FLAG_WHITEBOARD = 0x8;
    private static int FLAG_ALL = FLAG_TRACKPAD | FLAG_CONTROL | FLAG_KEYBOARD | FLAG_WHITEBOARD;
    private static int FLAG_NO_WHITEBOARD = FLAG_TRACKPAD | FLAG_CONTROL | FLAG_KEYBOARD;
    /**
     * Bottom insets keyed by an id. Putting an id again replaces its value rather than adding to
     * it. The sum is kept in totalInset.
     */
    private final SparseIntArray insetsById = new SparseIntArray();
    private DragShadowView dragShadowView;
    private SizeObserverableLinearLayout panelView;
    /**
     * How far above the overlay's bottom edge the allowed band sits. It is read each time
     * DragShadowView rebuilds its region.
     */
    private int totalInset;
    /**
     * Pairs of flag and button id walked by update(). controlicon_mobile is not listed, so role
     * changes never enable or disable it.
     */
    private int[][] flagToViewIds = {
            {FLAG_TRACKPAD, R.id.controlicon_trackpad_settings},
            {FLAG_CONTROL, R.id.controlicon_control},
            {FLAG_KEYBOARD, R.id.controlicon_keyboard},
            {FLAG_WHITEBOARD, R.id.controlicon_wb}
    };

    private Handler handler;

    public interface ControlPanelIconStateChangeListener {
        void onStateChanged(ControlPanelIcon cpi, boolean visible);
    }

    private ControlPanelIconStateChangeListener stateChangeListener;

    /**
     * Starts as FLAG_ALL, so a first update that also maps to FLAG_ALL returns early and leaves
     * the buttons as inflated.
     */
    private int currentFlags = FLAG_ALL;

    private View.OnClickListener clickListener = new View.OnClickListener() {

        // The numeric message codes are read by the handler's owner. Only the trackpad button
        // passes the clicked view as the message object.
        @Override
        public void onClick(View view) {
            // Forward the button action to the session handler as a UI command message
            switch (view.getId()) {
                case R.id.controlicon_wb:
                    handler.sendEmptyMessage(110);
                    break;

                case R.id.controlicon_control:
                    handler.sendEmptyMessage(108);
                    break;

                case R.id.controlicon_trackpad_settings:
                    handler.obtainMessage(113, view)
                            .sendToTarget();
                    break;

                case R.id.controlicon_keyboard:
                    handler.sendEmptyMessage(102);
                    break;
            }
        }
    };

    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

        // Any wired button starts the drag. Returning true consumes the long press, so no click
        // fires on release.
        @Override
        public boolean onLongClick(View v) {
            startDrag();
            return true;
        }
    };
    private OnPositionUpdateListener positionListener = new OnPositionUpdateListener() {
        // Takes a panel centre in overlay coordinates and turns it into top-left margins. For
        // example, with an overlay of 1000x600, a panel of 200x50 and a centre of (950,580): left
        // is 850, clamped to 800, and top is 555, clamped to 550.
        @Override
        public void onPositionUpdate(int x, int y) {
            SizeObserverableLinearLayout view = panelView;

            int sizeWidth = view.getWidth();
            int sizeHeight = view.getHeight();
            // Fresh params drop the ALIGN_PARENT_RIGHT and ALIGN_PARENT_BOTTOM rules set in the
            // constructor. From the first update on, the panel is placed only by its left and top
            // margins.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );

            // (-1,-1) means the overlay's bottom-right corner. Clamping below then pins the panel
            // flush into that corner.
            if (x == -1 && y == -1) {
                x = dragShadowView.getWidth();
                y = dragShadowView.getHeight();

            }


            // The right margin is set to minus the panel width and the bottom margin to minus its
            // height.
            int marginButton = -sizeWidth;
            int marginRight = -sizeHeight;

            int left = x - sizeWidth / 2;

            int top = y - sizeHeight / 2;

            if (left < 0) left = 0;
            if (left > (dragShadowView.getWidth() - sizeWidth)) left = dragShadowView.getWidth() - sizeWidth;

            if (top < 0) top = 0;
            if (top > (dragShadowView.getHeight() - sizeHeight)) top = dragShadowView.getHeight() - sizeHeight;


            params.setMargins(left, top, marginButton, marginRight);

            view.setLayoutParams(params);

        }
    };


    /**
     * Transparent overlay that matches the container. It receives drag events, computes the
     * allowed band and, during a drag, paints that band in translucent orange.
     */
    class DragShadowView extends View {

        private boolean dragging = false;
        /**
         * The panel's size, taken from the panel's size callback through setSize.
         */
        private int shadowWidth;
        private int shadowHeight;
        private int offsetX;
        private int offsetY;
        /**
         * Centre of the last snapped drag location. -1 means no location has been recorded.
         */
        private float lastX = -1;
        private float lastY = -1;
        private Paint shadowPaint = new Paint();
        private OnPositionUpdateListener updateListener;
        private DragShadowRegion region = new DragShadowRegion();
        private Rect regionRect = new Rect();

        /**
         * Rebuilds the region as a full-width strip one panel high whose bottom is totalInset
         * above the overlay bottom. It then restores the panel from the saved horizontal fraction
         * (default 1.0, far right) and snaps it into the strip.
         */
        private Runnable updateTask = new Runnable() {
            @Override
            public void run() {

                region.setEmpty();
                region.set(new Rect(
                        0,
                        getHeight() - shadowHeight - totalInset, getWidth(),
                        getHeight() - totalInset));

                if (updateListener != null) {

                    SharedPreferences prefs = Common.getPreferences(getContext());

                    float horizontalScale = prefs.getFloat("CONTROL_PANEL_ICON_POSITION_HORIZONTAL", 1.0f);
                    prefs.getFloat("CONTROL_PANEL_ICON_POSITION_VERTICAL", 1.0f);


                    // Example: an overlay 1000x600, a panel 200x50, a fraction of 0.5 and an inset
                    // of 100. posX is 0.5*800+100=500 and posY is 575. The strip spans y 450..500,
                    // so snapInto moves the rect up by 100 and its centre y becomes 475.
                    int posX = (int) ((horizontalScale * (getWidth() - shadowWidth)) + (shadowWidth / 2));
                    // the vertical position always starts at the bottom of the region
                    int posY = (int) (((getHeight() - shadowHeight) * 1.0f) + (shadowHeight / 2));

                    // snap the position into the allowed region
                    Rect resultRect = createRect(posX, posY);

                    region.snapInto(resultRect);


                    updateListener.onPositionUpdate(resultRect.centerX(), resultRect.centerY());
                }
            }
        };

        public DragShadowView(Context context) {
            super(context);
            shadowPaint.setColor(0x88FF6C00);
        }

        /**
         * Rect of the panel's size centred on the point. Halves use integer division, so an odd
         * width such as 201 gives a rect 200 wide.
         */
        private Rect createRect(int posX, int posY) {

            int left = posX - (shadowWidth / 2);
            int right = posX + (shadowWidth / 2);
            int top = posY - (shadowHeight / 2);
            int bottom = posY + (shadowHeight / 2);

            return new Rect(left, top, right, bottom);

        }

        /**
         * Posting defers the work to the view's message queue, so getWidth and getHeight are read
         * when the task runs rather than at the call.
         */
        public void updatePosition() {
            post(updateTask);
        }

        /**
         * Called from the panel's size callback. A new panel size changes both the strip height
         * and the placement, so placement is recomputed.
         */
        public void setSize(int width, int height) {
            shadowWidth = width;
            shadowHeight = height;
            offsetX = (shadowWidth) - (width / 2);
            offsetY = (shadowHeight) - (height / 2);
            updatePosition();
        }

        public void setPositionListener(OnPositionUpdateListener updateListener) {
            this.updateListener = updateListener;
        }

        @Override
        public boolean onDragEvent(DragEvent event) {
            // Returning true on ACTION_DRAG_STARTED is what makes this view receive the later
            // events of the same drag.
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    // Only drags started by startDrag, which passes this ControlPanelIcon as local
                    // state, are followed. Other drags clear the last position and are refused.
                    if (!ControlPanelIcon.this.equals(event.getLocalState())) {
                        lastX = -1;
                        lastY = -1;
                        return false;
                    }
                    dragging = true;
                    invalidate();
                    return true;

                case DragEvent.ACTION_DRAG_ENTERED:
                    break;

                case DragEvent.ACTION_DRAG_EXITED:
                    break;

                case DragEvent.ACTION_DRAG_LOCATION: {

                    // The pointer is treated as the panel centre. Snapping keeps the panel inside
                    // the strip while the finger moves anywhere.
                    Rect resultRect = createRect((int) event.getX(), (int) event.getY());

                    region.snapInto(resultRect);

                    if (updateListener != null) {
                        updateListener.onPositionUpdate(resultRect.centerX(), resultRect.centerY());
                    }

                    lastX = resultRect.centerX();
                    lastY = resultRect.centerY();

                    break;
                }
                case DragEvent.ACTION_DROP:
                    break;

                case DragEvent.ACTION_DRAG_ENDED:

                    dragging = false;
                    invalidate();

                    // With no recorded location there is nothing to save, and the stored position
                    // is kept.
                    if (lastX < 0 && lastY < 0) break;


                    // This inverts the placement formula in updateTask. For example, lastX 500 on
                    // a 1000-wide overlay with a 200-wide panel gives (500-100)/800 = 0.5.
                    float horizontalScale = (lastX - (shadowWidth / 2)) / (getWidth() - shadowWidth);
                    float verticalScale = (lastY - (shadowHeight / 2)) / (getHeight() - shadowHeight);

                    // commit writes synchronously, so the position is saved before the next drag
                    // or restore reads it.
                    Common.getPreferences(getContext())
                            .edit()
                            .putFloat("CONTROL_PANEL_ICON_POSITION_HORIZONTAL", horizontalScale)
                            .putFloat("CONTROL_PANEL_ICON_POSITION_VERTICAL", verticalScale)
                            .commit();

                    break;

                default:
                    break;
            }
            return true;
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // A new overlay size moves the strip and the panel's allowed travel, so both are
            // rebuilt.
            updatePosition();
            super.onSizeChanged(w, h, oldw, oldh);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // invalidate on drag start and end switches this painting on and off.
            if (dragging) {
                RegionIterator iterator = new RegionIterator(region);
                while (iterator.next(regionRect)) {
                    canvas.drawRect(regionRect, shadowPaint);
                }
            }
            super.onDraw(canvas);
        }

    }


    public static class DragShadowRegion extends Region {

        /**
         * Moves r in place by the smallest offset that fits it into one of the region's rectangles
         * and returns whether it moved. quickContains only short-cuts when the region is a single
         * rectangle holding r. Otherwise a rectangle that already holds r yields a zero offset in
         * the loop. An empty region leaves r unchanged.
         */
        public boolean snapInto(Rect r) {

            if (this.quickContains(r)) return false;

            int deltaX = 0;
            int deltaY = 0;
            int deltaDistance = -1;

            RegionIterator iterator = new RegionIterator(this);
            Rect inRect = new Rect();

            while (iterator.next(inRect)) {
                int checkDeltaX = 0;
                int checkDeltaY = 0;

                if (r.left < inRect.left) {
                    checkDeltaX = inRect.left - r.left;
                }

                // When r is larger than inRect, the right and bottom checks override the left and
                // top ones, so r ends up aligned to the right or bottom edge.
                if (r.right > inRect.right) {
                    checkDeltaX = inRect.right - r.right;
                }

                if (r.top < inRect.top) {
                    checkDeltaY = inRect.top - r.top;
                }

                if (r.bottom > inRect.bottom) {
                    checkDeltaY = inRect.bottom - r.bottom;
                }

                // Example: inRect (0,450,1000,500) and r (900,520,1100,570) give an offset of
                // (-100,-70) and a squared distance of 14900. The closest rectangle by this
                // measure wins.
                int checkDeltaDistance = checkDeltaX * checkDeltaX + checkDeltaY * checkDeltaY;

                if (deltaDistance < 0 || checkDeltaDistance < deltaDistance) {
                    deltaX = checkDeltaX;
                    deltaY = checkDeltaY;
                    deltaDistance = checkDeltaDistance;
                }

            }

            r.offset(deltaX, deltaY);

            return deltaX != 0 || deltaY != 0;
        }
    }

    /**
     * Receives the panel centre in the overlay's coordinate space.
     */
    public interface OnPositionUpdateListener {
        public void onPositionUpdate(int centerX, int centerY);
    }

    public ControlPanelIcon(Context context, RelativeLayout containerView, Handler handler) {
        this.context = context;

        this.handler = handler;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null root ignores any layout params on the XML root. The panel gets its
        // params from addView below.
        panelView = (SizeObserverableLinearLayout) inflater.inflate(R.layout.session_controlpanel_icon_new, null);

        panelView.setOnSizeChangeListener(new SizeObserverableLinearLayout.OnSizeChangeListener() {

            @Override
            public void onSizeChanged2(int w, int h, int oldw, int oldh) {
                // The overlay needs the panel size to build its strip and to centre the panel.
                // This callback is its only source.
                dragShadowView.setSize(w, h);
            }
        });


        RelativeLayout.LayoutParams controlViewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        controlViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        controlViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        containerView.addView(panelView, controlViewParams);

        // The overlay is added after the panel and fills the container, so it sits above the panel
        // until show() brings the panel to the front.
        dragShadowView = new DragShadowView(context);
        dragShadowView.setPositionListener(positionListener);
        containerView.addView(dragShadowView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        int[] buttonIds = {
                R.id.controlicon_trackpad_settings,
                R.id.controlicon_mobile,
                R.id.controlicon_control,
                R.id.controlicon_keyboard,
                R.id.controlicon_wb};
        for (int i = 0; i < buttonIds.length; i++) {
            View button = panelView.findViewById(buttonIds[i]);
            // Ids absent from the inflated layout are skipped.
            if (button != null) {
                button.setOnClickListener(clickListener);
                button.setOnLongClickListener(longClickListener);
            }
        }

        // The trackpad button starts hidden until showTrackpad(true, ...) is called.
        setTrackpadVisible(false);
    }


    public void startDrag() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The local state passed here is what DragShadowView checks at drag start. Below
            // Honeycomb nothing is dragged and a line is logged.
            panelView.startDrag(null, new View.DragShadowBuilder(panelView), this, 0);
        } else {
            logger.info("ControlPanelIcon::doStartDrag drag not supported");
        }
    }

    public void show() {
        panelView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.push_top_in));
        panelView.setVisibility(View.VISIBLE);
        // Raises the panel above the full-size overlay, which was added later.
        panelView.bringToFront();


        if (stateChangeListener != null) {
            // The visible callback is posted to the handler and runs later. hide() notifies
            // synchronously.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    stateChangeListener.onStateChanged(ControlPanelIcon.this, true);
                }
            });

        }
    }

    public void hide() {
        panelView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.push_bottom_out));

        panelView.setVisibility(View.GONE);

        if (stateChangeListener != null) {
            stateChangeListener.onStateChanged(this, false);
        }


    }

    public View getView() {
        return panelView;
    }

    public int getPanelHeight() {
        int height = panelView.getHeight();
        // Before the first layout the height is 0, so a fixed 46dp estimate is returned.
        if (0 == height) {
            height = ViewUtil.dpToPx(context, 46);
            logger.warn("ControlPanelIcon::getHeight getHeight from View failed");
        }
        return height;
    }



    public void showTrackpad(boolean show, int inset) {
        setTrackpadVisible(show);

        // The trackpad's inset is stored under the trackpad layout id, so it adds to any other
        // inset and replaces only its own earlier value.
        putInset(R.layout.trackpad, inset);
    }

    public void putInset(int id, int inset) {
        this.insetsById.put(id, inset);

        int resultInset = 0;

        // Example: insets of 120 and 40 sum to 160. Putting 0 for the first id gives 40, and the
        // strip is rebuilt through updatePosition.
        for (int i = 0; i < insetsById.size(); i++) {
            resultInset += insetsById.get(insetsById.keyAt(i));
        }

        this.totalInset = resultInset;
        this.dragShadowView.updatePosition();

    }

    public void setStateChangeListener(ControlPanelIconStateChangeListener changeListener) {
        this.stateChangeListener = changeListener;
    }



    private void setTrackpadVisible(boolean visible) {
        // The layout must contain this button, as the result is used without a null check.
        View trackPaddButton = panelView.findViewById(R.id.controlicon_trackpad_settings);
        trackPaddButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            View whiteboardButton = panelView.findViewById(R.id.controlicon_wb);
            if (whiteboardButton != null) {
                whiteboardButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Caps not listed keep FLAG_ALL. A null cap throws when the switch reads it.
     */
    private int getFlagsForCap(SessionRolesFactory.SessionRolesControlCap cap) {

        int flag = FLAG_ALL;
        switch (cap) {
            case DEFAULT_HOST_MODE:
            case HOST_SHARING_W_CONTROL:
            case AUDIENCE_W_CONTROL:
                flag = FLAG_ALL;
                break;
            case HOST_SHARING_WO_CONTROL:
            case AUDIOENCE_WO_CONTROL:
                flag = FLAG_CONTROL;
                break;
            case RDP_MODE:
                flag = FLAG_NO_WHITEBOARD;
                break;
        }

        return flag;
    }

    @Override
    public void update(Observable observable, Object o) {

        // The notification object must be a SessionRolesControlCap, or the cast throws.
        SessionRolesFactory.SessionRolesControlCap newCap = (SessionRolesFactory.SessionRolesControlCap) o;

        int newFlag = getFlagsForCap(newCap);

        if (newFlag == currentFlags) return;

        currentFlags = newFlag;

        for (int i=0,length =flagToViewIds.length; i <length ; i++) {
            View targetView = panelView.findViewById(flagToViewIds[i][1]);

            if(targetView == null) continue;

            // A button is enabled only if all of its flag bits are set. For example,
            // HOST_SHARING_WO_CONTROL gives 0x2, so only the control button stays enabled.
            // RDP_MODE gives 0x7, which disables just the whiteboard button.
            if ((currentFlags & flagToViewIds[i][0]) == flagToViewIds[i][0]) {
                targetView.setEnabled(true);
            } else {
                targetView.setEnabled(false);
            }

        }
    }
}
