/*
 * Drives a home screen on which a teacher image, a student image, a navigation panel and two
 * bottom panels slide and fade in response to drags, settling into one of three layouts: home,
 * teacher or student. Touches that reach the activity go to a gesture detector. Its tap listener
 * turns each drag step into scrollUp or scrollDown on PortalViews, and each release into
 * updateState. PortalViews wraps the views and delegates to the current PortalState. Each state's
 * enter computes target positions and alphas from rest positions that are captured once, its
 * scroll methods move views toward limits derived from those targets, and nextState picks the
 * layout to settle in and applies it. Clicks on the navigation texts and on the back and forward
 * buttons jump between states through switchState, and the initial home layout is applied in a
 * runnable posted from the PortalViews constructor.
 */
package com.galsario.remote;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.galsario.classroom.R;
import com.galsario.remote.gesture.GestureDetector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PortalHomeActivity extends FragmentActivity {

    private final Logger logger = LoggerFactory.getLogger("ST-Login");

    private GestureDetector gestureDetector;
    /**
     * Created in initViews during onCreate; every move and release from the tap listener goes
     * through it.
     */
    private PortalViews portalViews;


    /**
     * Routes gesture callbacks to PortalViews; only onTapMove and onTapUp change the layout, while
     * the press callbacks defer to EmptyTapListener and onTapDragStart just returns true.
     */
    private GestureDetector.OnTapListener tapListener = new GestureDetector.EmptyTapListener() {

        @Override
        public boolean onTapConfirmed(MotionEvent e) {
            return super.onTapConfirmed(e);
        }

        @Override
        public boolean onShowPress(MotionEvent e) {
            return super.onShowPress(e);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return super.onDown(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return super.onSingleTapUp(e);
        }

        // A positive horizontal distance becomes scrollDown by that amount and a negative one
        // becomes scrollUp by its magnitude, so the state methods always receive a positive
        // amount; a distance of 0 moves nothing. For example distanceX = -40 calls scrollUp(40).
        @Override
        public boolean onTapMove(MotionEvent e, int distanceX, int distanceY) {
            if (distanceX > 0) {
                portalViews.scrollDown(distanceX);
            } else if (distanceX < 0) {
                portalViews.scrollUp(-distanceX);
            }
            return true;

        }

        // Ending a drag lets the current state decide whether the views crossed its switch
        // threshold; nextState then snaps every view to the chosen state's targets.
        @Override
        public boolean onTapUp(MotionEvent e) {
            logger.trace("PortalHomeActivity::onSingleTapUp");
            portalViews.updateState();

            return true;
        }

        @Override
        public boolean onTapDragStart(MotionEvent e) {
            return true;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shows the logo in place of the title in the action bar.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);


        // The inflated root is kept so that initViews looks up every child view on this same
        // hierarchy.
        View view = getLayoutInflater().inflate(R.layout.portal_home_layout, null);
        setContentView(view);

        initViews(view);
    }


    private void initViews(View root) {
        // The listener is attached right after construction, before onTouchEvent can pass any
        // touch to the detector.
        gestureDetector = new GestureDetector(this);
        gestureDetector.setOnTapListener(tapListener);

        // Runs after setContentView, so the runnable posted by the PortalViews constructor targets
        // a root that is already the activity's content view.
        portalViews = new PortalViews(root);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Activity.onTouchEvent only receives touches that no child view consumed; these go to the
     * gesture detector with no source view, and its result tells Android whether the event was
     * handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouch(null, event);
    }


    /**
     * Wraps the teacher ImageView for horizontal movement; lastX is its rest x position, which
     * every state uses as the origin of its targets.
     */
    private class TeacherImage {
        /**
         * Null until the first moveBy or getLastX call copies the view's current x; setLastX is
         * only called while it is null, so the first captured value stays fixed for the life of
         * the wrapper.
         */
        private Integer lastX = null;
        private ImageView image;

        public TeacherImage(View root) {
            image = root.findViewById(R.id.teacher_portal_img);
        }

        /**
         * Captures the rest position before the first move, so it records the pre-move x. Moves
         * are relative: an offset of 50 on a view at x 120 puts it at 170.
         */
        public void moveBy(int offset) {
            if (lastX == null) {
                setLastX((int) image.getX());
            }

            image.setX(image.getX() + offset);
        }

        /**
         * The first argument, scaled to 0–255, sets the drawable alpha through
         * ImageView.setAlpha(int); the second sets the view's own opacity through
         * View.setAlpha(float), and both apply together. For example, (0.5, 1.0) gives an image
         * alpha of 127 with full view opacity.
         */
        public void setAlphas(float teacher, float student) {
            image.setAlpha((int) (teacher * 255));
            image.setAlpha(student);
        }

        public void setLastX(int x) {
            logger.trace("TeacherImg::setLastPosition=" + x);
            lastX = x;
        }

        /**
         * Lazily captures the rest position. In the posted initial layout HomeState.enter is the
         * first caller, unless a move came earlier.
         */
        public int getLastX() {
            if (lastX == null) {
                setLastX((int) image.getX());
            }
            return lastX;
        }

        /**
         * Truncates the float x to whole pixels; all offset arithmetic in the states works on
         * these integers.
         */
        public int getX() {
            return (int) image.getX();
        }

        public int getWidth() {
            int width = image.getWidth();
            logger.trace("TeacherImg::getWidth=" + width);
            return width;
        }
    }

    /**
     * Same behaviour as TeacherImage, applied to the student ImageView; its rest x also sets the
     * switch threshold in HomeState and TeacherState.
     */
    private class StudentImage {
        private Integer lastX = null;
        private ImageView image;

        public StudentImage(View root) {
            image = root.findViewById(R.id.student_portal_img);
        }

        public void moveBy(int offset) {
            if (lastX == null) {
                setLastX((int) image.getX());
            }

            image.setX(image.getX() + offset);
        }

        public void setAlphas(float teacher, float student) {
            image.setAlpha((int) (teacher * 255));
            image.setAlpha(student);
        }

        public void setLastX(int x) {
            logger.trace("StudentImg::setLastPosition=" + x);
            lastX = x;
        }

        public int getLastX() {
            if (lastX == null) {
                setLastX((int) image.getX());
            }
            return lastX;
        }

        public int getX() {
            return (int) image.getX();
        }

        public int getWidth() {
            int width = image.getWidth();
            logger.trace("StudentImg::getWidth=" + width);
            return width;
        }
    }

    /**
     * Moves the navigation content panel horizontally together with the images, and exposes the
     * teacher and student texts inside it as click targets for switching state.
     */
    private class HomeNavPanel {
        private Integer lastX = null;
        private View panel;
        private View teacherText;
        private View studentText;

        public HomeNavPanel(View root) {
            panel = root.findViewById(R.id.home_nav_content_panel);
            studentText = root.findViewById(R.id.student_txt);
            teacherText = root.findViewById(R.id.teacher_txt);
        }

        public void moveBy(int offset) {
            if (lastX == null) {
                setLastX((int) panel.getX());
            }

            panel.setX(panel.getX() + offset);
        }

        /**
         * Sets opacity on the panel view itself, which Android applies to its children as well,
         * including both texts.
         */
        public void setAlpha(float alpha) {
            panel.setAlpha(alpha);
        }

        public void setLastX(int x) {
            logger.trace("HomeNavImg::setLastPosition=" + x);
            lastX = x;
        }

        public int getLastX() {
            if (lastX == null) {
                setLastX((int) panel.getX());
            }
            return lastX;
        }

        public int getX() {
            return (int) panel.getX();
        }

        public int getWidth() {
            int width = panel.getWidth();
            logger.trace("HomeNavImg::getWidth=" + width);
            return width;
        }

        public void setTeacherClickListener(View.OnClickListener listener){
            teacherText.setOnClickListener(listener);
        }

        public void setStudentClickListener(View.OnClickListener listener){
            studentText.setOnClickListener(listener);
        }
    }

    /**
     * Wraps the back button, whose listener, set by PortalViews, returns from the teacher state to
     * home.
     */
    private class BackButton {
        private ImageView button;

        public BackButton(View root) {
            button = root.findViewById(R.id.nav_back_btn);
        }

        public void setOnClickListener(View.OnClickListener listener) {
            button.setOnClickListener(listener);
        }

        /**
         * The alpha goes to the image alpha as 0–255, and a value that truncates to 0 also removes
         * the button with GONE, so a hidden button cannot be clicked. For example, 0.5 gives 127
         * and VISIBLE, while 0.003 gives 0.765, which truncates to 0 and gives GONE.
         */
        public void setAlpha(float alpha) {
            int alphaInt = (int) (alpha * 255);
            button.setAlpha(alphaInt);
            if (alphaInt == 0) {
                setVisibility(View.GONE);
            } else {
                setVisibility(View.VISIBLE);
            }
        }

        /**
         * Only calls setVisibility when the value differs, so the repeated calls made on every
         * drag step leave an unchanged view alone.
         */
        public void setVisibility(int visibility) {
            if (button.getVisibility() != visibility) {
                button.setVisibility(visibility);
            }
        }

    }

    /**
     * Same alpha and visibility rules as BackButton, for the forward button that leads from the
     * student state to home.
     */
    private class ForwardButton {
        private ImageView button;

        public ForwardButton(View root) {
            button = root.findViewById(R.id.nav_forward_btn);
        }

        public void setOnClickListener(View.OnClickListener listener) {
            button.setOnClickListener(listener);
        }

        public void setAlpha(float alpha) {
            int alphaInt = (int) (alpha * 255);
            button.setAlpha(alphaInt);
            if (alphaInt == 0) {
                setVisibility(View.GONE);
            } else {
                setVisibility(View.VISIBLE);
            }
        }

        public void setVisibility(int visibility) {
            if (button.getVisibility() != visibility) {
                button.setVisibility(visibility);
            }
        }

    }

    /**
     * Wraps the join panel for vertical movement; lastPosition is its rest y, captured once in the
     * same way as the image wrappers' lastX.
     */
    private class JoinLayout {
        private View panel;
        private Integer lastPosition = null;

        public JoinLayout(View root) {
            panel = root.findViewById(R.id.join_content_panel);
        }

        public void moveBy(int offset) {
            if (lastPosition == null) {
                setLastPosition((int) panel.getY());
            }
            panel.setY(panel.getY() + offset);

            // After each move the panel is hidden once it sits at least the larger of its own
            // height and its parent's height below its rest y, and is shown otherwise. For
            // example, with rest y 500, height 300 and parent height 800, it is GONE at any y of
            // 1300 or more.
            if (panel.getY() >= getLastPosition() + Math.max(getHeight2(), getParentHeight())) {
                if (panel.getVisibility() != View.GONE) {
                    panel.setVisibility(View.GONE);
                }
            } else {
                if (panel.getVisibility() != View.VISIBLE) {
                    panel.setVisibility(View.VISIBLE);
                }
            }
        }

        public void setAlpha(float alpha) {
            panel.setAlpha(alpha);
        }

        public void setLastPosition(int y) {
            logger.trace("JoinLayout::setLastPosition=" + y);
            lastPosition = y;
        }

        public int getLastPosition() {
            if (lastPosition == null) {
                setLastPosition((int) panel.getY());
            }
            logger.trace("JoinLayout::setLastPosition=" + lastPosition);
            return lastPosition;
        }

        /**
         * Returns the panel's current y, the same coordinate that moveBy changes, rather than a
         * layout margin.
         */
        public int getTopMargin() {
            int currentMargin = (int) panel.getY();
            logger.trace("JoinLayout::getCurrentTopMargin=" + currentMargin);
            return currentMargin;

        }

        /**
         * This is the measured height, which is 0 until the panel has been laid out.
         */
        public int getHeight2() {
            int height = panel.getHeight();
            logger.trace("JoinLayout::getHeight=" + height);
            return height;
        }

        /**
         * Falls back to 0 when the parent cannot be read as a View, for example when it is null or
         * of another type; it prints the stack trace instead of throwing.
         */
        public int getParentHeight() {

            int height = 0;
            try {
                height = ((View) panel.getParent()).getHeight();
            } catch (Exception e) {
                e.printStackTrace();
            }

            logger.trace("JoinLayout::geParenttHeight=" + height);
            return height;
        }
    }

    /**
     * Same vertical behaviour and hide rule as JoinLayout, applied to the login panel; its parent
     * height also feeds maxExtent.
     */
    private class LoginLayout {
        private View panel;
        private Integer lastPosition = null;

        public LoginLayout(View root) {
            panel = root.findViewById(R.id.login_content_panel);
        }

        public void moveBy(int offset) {
            if (lastPosition == null) {
                setLastPosition((int) panel.getY());
            }
            panel.setY(panel.getY() + offset);
            if (panel.getY() >= getLastPosition() + Math.max(getHeight3(), getParentHeight())) {
                if (panel.getVisibility() != View.GONE) {
                    panel.setVisibility(View.GONE);
                }
            } else {
                if (panel.getVisibility() != View.VISIBLE) {
                    panel.setVisibility(View.VISIBLE);
                }
            }
        }

        public void setAlpha(float alpha) {
            panel.setAlpha(alpha);
        }

        public void setLastPosition(int y) {
            logger.trace("LoginLayout::setLastPosition=" + y);
            lastPosition = y;
        }

        public int getLastPosition() {
            if (lastPosition == null) {
                setLastPosition((int) panel.getY());
            }
            logger.trace("LoginLayout::getLastPosition=" + lastPosition);
            return lastPosition;
        }

        public int getTopMargin() {
            int currentMargin = (int) panel.getY();
            logger.trace("LoginLayout::getCurrentTopMargin=" + currentMargin);
            return currentMargin;

        }

        public int getHeight3() {
            int height = panel.getHeight();
            logger.trace("LoginLayout::getHeight=" + height);
            return height;
        }

        public int getParentHeight() {

            int height = 0;
            try {
                height = ((View) panel.getParent()).getHeight();
            } catch (Exception e) {
                e.printStackTrace();
            }

            logger.trace("LoginLayout::geParenttHeight=" + height);
            return height;
        }
    }

    /**
     * Holds one wrapper per view plus the current state, and turns clicks, scroll steps and
     * releases into calls on that state.
     */
    private class PortalViews {
        public TeacherImage teacherImg;
        public StudentImage studentImg;
        public BackButton backBtn;
        public ForwardButton forwardBtn;

        public HomeNavPanel homeNav;

        public JoinLayout joinPanel;
        public LoginLayout loginPanel;

        /**
         * Replaced only by updateState and switchState. It starts as a HomeState whose targets are
         * filled in later, by the posted runnable.
         */
        private PortalState currentState;

        /**
         * Action codes accepted by switchState; its switch ignores any other value.
         */
        public static final int ACTION_STUDENT = 1;
        public static final int ACTION_HOME = 2;
        public static final int ACTION_TEACHER = 3;

        public PortalViews(View root) {
            teacherImg = new TeacherImage(root);
            studentImg = new StudentImage(root);
            homeNav = new HomeNavPanel(root);
            // The text clicks only act from the home layout; in the other two states they do
            // nothing.
            homeNav.setStudentClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (currentState instanceof HomeState) {
                        switchState(ACTION_STUDENT);
                    }
                }
            });
            homeNav.setTeacherClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (currentState instanceof HomeState) {
                        switchState(ACTION_TEACHER);
                    }
                }
            });
            joinPanel = new JoinLayout(root);
            loginPanel = new LoginLayout(root);

            backBtn = new BackButton(root);
            // Back leads home only from the teacher state, the one state whose applied layout
            // shows the back button.
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (currentState instanceof TeacherState) {
                        switchState(ACTION_HOME);
                    }
                }
            });
            forwardBtn = new ForwardButton(root);
            // Forward leads home only from the student state, the one state whose applied layout
            // shows the forward button.
            forwardBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (currentState instanceof StudentState) {
                        switchState(ACTION_HOME);
                    }
                }
            });

            this.currentState = new HomeState();
            // Deferred with post so that enter and applyLayout run on a later pass of the UI
            // thread's message queue, after onCreate returns, rather than before the views have
            // been measured. Enter must come first because it fills the targets that applyLayout
            // reads.
            root.post(new Runnable() {
                @Override
                public void run() {
                    currentState.enter(PortalViews.this);
                    currentState.applyLayout(PortalViews.this);
                }
            });
        }

        public void scrollUp(int amount) {
            currentState.scrollUp(this, amount);
        }

        public void scrollDown(int amount) {
            currentState.scrollDown(this, amount);
        }

        /**
         * nextState both picks and applies the new layout, so the returned state has already been
         * entered; it may be the same instance.
         */
        public void updateState() {
            currentState = currentState.nextState(this);
        }

        /**
         * Asking for the current state's own kind only re-applies its stored targets, snapping the
         * views back. Any other kind gets a fresh instance that runs enter before applyLayout,
         * because applyLayout reads the targets that enter sets.
         */
        public void switchState(int action) {
            switch (action) {
                case ACTION_HOME:
                    if (currentState instanceof HomeState) {
                        currentState.applyLayout(this);
                    } else {
                        currentState = new HomeState();
                        currentState.enter(this);
                        currentState.applyLayout(this);
                    }
                    break;
                case ACTION_TEACHER:
                    if (currentState instanceof TeacherState) {
                        currentState.applyLayout(this);
                    } else {
                        currentState = new TeacherState();
                        currentState.enter(this);
                        currentState.applyLayout(this);
                    }
                    break;
                case ACTION_STUDENT:
                    if (currentState instanceof StudentState) {
                        currentState.applyLayout(this);
                    } else {
                        currentState = new StudentState();
                        currentState.enter(this);
                        currentState.applyLayout(this);
                    }
                    break;
            }

        }
    }

    /**
     * Base for the three layouts. Each subclass's enter fills the target and alpha fields,
     * applyLayout moves the views onto them, and the scroll methods move views between those
     * targets and limits one maxExtent away.
     */
    private abstract class PortalState {
        /**
         * Target x positions for the images and the navigation panel, and target y positions for
         * the two bottom panels; each is a rest position, plus or minus maxExtent.
         */
        protected int teacherTarget;
        protected int studentTarget;
        protected int navTarget;

        protected int joinTarget;
        protected int loginTarget;

        /**
         * Alphas applied by applyLayout; teacherAlpha and studentAlpha feed the image alpha of the
         * matching image.
         */
        protected float teacherAlpha;
        protected float studentAlpha;
        protected float backAlpha;
        protected float joinAlpha;
        protected float loginAlpha;

        protected float backAlphaDefault;
        protected float forwardAlpha;

        public abstract PortalState nextState(PortalViews views);

        public abstract void scrollUp(PortalViews views, int amount);

        public abstract void scrollDown(PortalViews views, int amount);

        public abstract void enter(PortalViews views);


        protected final void setTeacherTarget(int x) {
            teacherTarget = x;
        }

        protected final void setStudentTarget(int x) {
            studentTarget = x;
        }

        protected final void setNavTarget(int x) {
            navTarget = x;
        }


        protected final void setJoinTarget(int y) {
            joinTarget = y;
        }

        protected final void setLoginTarget(int y) {
            loginTarget = y;
        }

        public void setTeacherAlpha(float teacherAlpha) {
            this.teacherAlpha = teacherAlpha;
        }

        public void setStudentAlpha(float studentAlpha) {
            this.studentAlpha = studentAlpha;
        }

        public void setBackAlpha(float backAlpha) {
            this.backAlpha = backAlpha;
        }

        public void setJoinAlpha(float joinAlpha) {
            this.joinAlpha = joinAlpha;
        }

        public void setLoginAlpha(float loginAlpha) {
            this.loginAlpha = loginAlpha;
        }

        public void setBackAlphaDefault(float backAlphaDefault) {
            this.backAlphaDefault = backAlphaDefault;
        }

        public void setForwardAlpha(float forwardAlpha) {
            this.forwardAlpha = forwardAlpha;
        }

        // Largest of the images' and nav panel's right edges and the login panel's parent height
        public final int maxExtent(PortalViews views) {
            // Used as the distance views travel to leave their place, and as the divisor of every
            // scroll fraction; when it is 0 those float divisions give NaN or Infinity rather than
            // throwing. Example: teacher rest 0 and width 300, student rest 300 and width 300, nav
            // rest 100 and width 400, and parent height 800 give max(300, 600, 500, 800) = 800.
            return Math.max(
                    Math.max(
                            Math.max(
                                    Math.max(
                                            views.teacherImg.getLastX() + views.teacherImg.getWidth(),
                                            views.studentImg.getLastX() + views.studentImg.getWidth()
                                    ),
                                    views.homeNav.getLastX() + views.homeNav.getWidth()
                            ),
                            views.homeNav.getLastX() + views.homeNav.getWidth()
                    ),
                    views.loginPanel.getParentHeight());
        }

        /**
         * Each moveBy offset is target minus current position, so every view lands exactly on its
         * target wherever a drag left it; the panel moves also update their visibility.
         */
        protected final void applyLayout(PortalViews views) {

            // For example, a studentTarget of 300 with the image at 120 moves it by 180.
            views.studentImg.moveBy(studentTarget - views.studentImg.getX());
            views.teacherImg.moveBy(teacherTarget - views.teacherImg.getX());
            views.homeNav.moveBy(navTarget - views.homeNav.getX());
            views.joinPanel.moveBy(joinTarget - views.joinPanel.getTopMargin());
            views.loginPanel.moveBy(loginTarget - views.loginPanel.getTopMargin());


            // Each applied layout leaves both images fully opaque as views, with only the image
            // alpha of each image, the panels' alpha and the buttons' alpha varying per state; the
            // navigation panel is set fully opaque.
            views.studentImg.setAlphas(studentAlpha, 1.0f);
            views.teacherImg.setAlphas(teacherAlpha, 1.0f);
            views.homeNav.setAlpha(1.0f);
            views.joinPanel.setAlpha(joinAlpha);
            views.loginPanel.setAlpha(loginAlpha);
            views.backBtn.setAlpha(backAlphaDefault);
            views.forwardBtn.setAlpha(forwardAlpha);
        }
    }

    /**
     * Home layout: images and navigation at rest, both bottom panels one maxExtent below rest and
     * transparent, and both buttons hidden. scrollUp steps lead toward the teacher layout and
     * scrollDown steps toward the student layout, each first undoing any movement toward the other
     * side.
     */
    private class HomeState extends PortalState {

        @Override
        public void scrollUp(PortalViews views, int amount) {

            // If an earlier scrollDown pushed the teacher image right of its target, this step
            // first pulls it and the navigation back. Only once the teacher image is at its target
            // does the student image start moving.
            if (views.teacherImg.getX() > teacherTarget) {
                int offset = views.teacherImg.getX() - teacherTarget;
                // delta is the smaller of the remaining distance and the step, so the view never
                // overshoots its target.
                int delta = offset < amount ? offset : amount;

                views.teacherImg.moveBy(-delta);
                views.homeNav.moveBy(-delta);

                // fraction is the share of maxExtent still left to travel after this step, and it
                // is 0 once the target is reached. Example: teacher x 500, target 0, amount 120
                // and maxExtent 800 move the image to 380 and give 380 / 800 = 0.475.
                float fraction = (float) (offset - delta) / maxExtent(views);

                views.teacherImg.setAlphas(0.0f, 1.0f - fraction);
                views.studentImg.setAlphas(fraction, 1.0f);

                views.homeNav.setAlpha(1.0f - fraction);

                views.forwardBtn.setAlpha(fraction);
            } else {
                // The student image may travel one maxExtent left of its rest x, the position that
                // TeacherState.enter targets; fraction falls to 0 there, which shows the back
                // button in full and makes the navigation transparent.
                int limit = studentTarget - maxExtent(views);
                if (views.studentImg.getX() > limit) {
                    int offset = views.studentImg.getX() - limit;
                    int delta = offset < amount ? offset : amount;

                    views.studentImg.moveBy(-delta);
                    views.homeNav.moveBy(-delta);


                    float fraction = (float) (offset - delta) / maxExtent(views);

                    views.teacherImg.setAlphas(1.0f - fraction, 1.0f);
                    views.studentImg.setAlphas(0.0f, fraction);

                    views.homeNav.setAlpha(fraction);
                    views.backBtn.setAlpha(1.0f - fraction);
                }
            }

            // Vertically, a join panel raised by an earlier scrollDown is first pushed back down
            // to its target; otherwise the login panel rises to one maxExtent above its home
            // target, which is its rest y. This vertical step uses the same amount as the
            // horizontal one, independently.
            if (views.joinPanel.getTopMargin() < joinTarget) {
                int offset = joinTarget - views.joinPanel.getTopMargin();
                int delta = offset < amount ? offset : amount;


                views.joinPanel.moveBy(delta);

                float fraction = (float) (offset - delta) / maxExtent(views);
                views.joinPanel.setAlpha(fraction);
            } else {
                int limit = loginTarget - maxExtent(views);
                if (views.loginPanel.getTopMargin() > limit) {
                    int offset = views.loginPanel.getTopMargin() - limit;
                    int delta = offset < amount ? offset : amount;


                    views.loginPanel.moveBy(-delta);

                    float fraction = (float) (offset - delta) / maxExtent(views);
                    views.loginPanel.setAlpha(1.0f - fraction);
                }
            }
        }

        /**
         * Mirror of scrollUp. It first returns a student image that was pulled left, then moves
         * the teacher image and navigation right toward the student layout. Vertically it first
         * lowers a raised login panel, then raises the join panel.
         */
        @Override
        public void scrollDown(PortalViews views, int amount) {

            if (views.studentImg.getX() < studentTarget) {
                int offset = studentTarget - views.studentImg.getX();
                int delta = offset < amount ? offset : amount;


                views.studentImg.moveBy(delta);
                views.homeNav.moveBy(delta);

                float fraction = (float) (offset - delta) / maxExtent(views);


                views.teacherImg.setAlphas(fraction, 1.0f);
                views.studentImg.setAlphas(0.0f, 1.0f - fraction);

                views.homeNav.setAlpha(1.0f - fraction);

                views.backBtn.setAlpha(fraction);
            } else {
                // The teacher image may travel one maxExtent right of its rest x, the target set
                // by StudentState.enter; the forward button reaches full alpha there.
                int limit = teacherTarget + maxExtent(views);
                if (views.teacherImg.getX() < limit) {
                    int offset = limit - views.teacherImg.getX();
                    int delta = offset < amount ? offset : amount;


                    views.teacherImg.moveBy(delta);
                    views.homeNav.moveBy(delta);

                    float fraction = (float) (offset - delta) / maxExtent(views);


                    views.teacherImg.setAlphas(0.0f, fraction);
                    views.homeNav.setAlpha(fraction);
                    views.studentImg.setAlphas(1.0f - fraction, 1.0f);
                    views.forwardBtn.setAlpha(1.0f - fraction);
                }
            }

            if (views.loginPanel.getTopMargin() < loginTarget) {
                int offset = loginTarget - views.loginPanel.getTopMargin();
                int delta = offset < amount ? offset : amount;

                views.loginPanel.moveBy(delta);


                float fraction = (float) (offset - delta) / maxExtent(views);
                views.loginPanel.setAlpha(fraction);
            } else {
                // The join panel rises until it reaches its rest y, which is joinTarget minus
                // maxExtent, becoming fully opaque there.
                int limit = joinTarget - maxExtent(views);
                if (views.joinPanel.getTopMargin() > limit) {
                    int offset = views.joinPanel.getTopMargin() - limit;
                    int delta = offset < amount ? offset : amount;


                    views.joinPanel.moveBy(-delta);

                    float fraction = (float) (offset - delta) / maxExtent(views);
                    views.joinPanel.setAlpha(1.0f - fraction);
                }
            }
        }

        /**
         * On release, chooses a layout by how far the images have moved from rest, then enters and
         * applies it, so the views snap into place.
         */
        @Override
        public PortalState nextState(PortalViews views) {
            // Both tests use half the student image's rest x. Example: a rest x of 300 gives a
            // threshold of 150, and a student image now at 120 has moved 180 left, so the teacher
            // layout is chosen. A rest x of 0 or 1 gives a threshold of 0, so any movement
            // switches.
            int threshold = views.studentImg.getLastX() / 2;

            PortalState state = null;
            // The student movement is checked first, so if both images moved past the threshold
            // the teacher layout is chosen.
            if ((views.studentImg.getLastX() - views.studentImg.getX()) > threshold) {
                logger.trace("PortalHomeStatePage::switch to teacher page");
                //switch to teacher state
                state = new TeacherState();
            } else if ((views.teacherImg.getX() - views.teacherImg.getLastX()) > threshold) {
                logger.trace("PortalHomeStatePage::switch to student page");
                //switch to student state
                state = new StudentState();
            } else {
                //stay home state
                logger.trace("PortalHomeStatePage::stage the home page");
                // Staying reuses this instance; the enter call below recomputes its targets from
                // the fixed rest positions, and applyLayout snaps the views back.
                state = this;
            }

            state.enter(views);
            state.applyLayout(views);
            return state;
        }


        /**
         * Home targets: the horizontal views at rest and both panels one maxExtent below rest.
         * Every alpha is 0, so applyLayout hides both buttons and makes both panels and the
         * images' drawables transparent.
         */
        @Override
        public void enter(PortalViews views) {
            setTeacherTarget(views.teacherImg.getLastX());
            setStudentTarget(views.studentImg.getLastX());

            setNavTarget(views.homeNav.getLastX());

            setJoinTarget(views.joinPanel.getLastPosition() + maxExtent(views));
            setLoginTarget(views.loginPanel.getLastPosition() + maxExtent(views));


            setTeacherAlpha(0.0f);
            setStudentAlpha(0.0f);
            setBackAlpha(0.0f);
            setJoinAlpha(0.0f);
            setLoginAlpha(0.0f);
            setBackAlphaDefault(0f);
            setForwardAlpha(0.0f);
        }
    }

    /**
     * Teacher layout: teacher image at rest, student image and navigation one maxExtent left of
     * rest, login panel at rest and opaque, and the back button shown. scrollDown moves toward
     * home and scrollUp undoes that movement.
     */
    private class TeacherState extends PortalState {

        @Override
        public void scrollUp(PortalViews views, int amount) {


            // Only undoes movement toward home: the student image and navigation return left to
            // their target if a scrollDown moved them right.
            if (views.studentImg.getX() > studentTarget) {
                int offset = views.studentImg.getX() - studentTarget;
                int delta = offset < amount ? offset : amount;


                views.studentImg.moveBy(-delta);
                views.homeNav.moveBy(-delta);


                float fraction = (float) (offset - delta) / maxExtent(views);

                views.teacherImg.setAlphas(1.0f - fraction, 1.0f);
                views.studentImg.setAlphas(0.0f, fraction);
                views.homeNav.setAlpha(fraction);
                views.backBtn.setAlpha(1.0f - fraction);
            }

            // Likewise, a login panel that was lowered returns up to its rest y and back to full
            // alpha.
            if (views.loginPanel.getTopMargin() > loginTarget) {
                int offset = views.loginPanel.getTopMargin() - loginTarget;
                int delta = offset < amount ? offset : amount;

                views.loginPanel.moveBy(-delta);

                float fraction = (float) (offset - delta) / maxExtent(views);
                views.loginPanel.setAlpha(1.0f - fraction);
            }
        }

        @Override
        public void scrollDown(PortalViews views, int amount) {
            // The student image may travel back to one maxExtent right of its target, which is its
            // home rest x. As fraction falls, the back button fades out and the navigation becomes
            // opaque.
            int studentLimit = studentTarget + maxExtent(views);
            if (views.studentImg.getX() < studentLimit) {
                int offset = studentLimit - views.studentImg.getX();
                int delta = offset < amount ? offset : amount;


                views.studentImg.moveBy(delta);
                views.homeNav.moveBy(delta);


                float fraction = (float) (offset - delta) / maxExtent(views);

                views.teacherImg.setAlphas(fraction, 1.0f);
                views.studentImg.setAlphas(0.0f, 1.0f - fraction);
                views.homeNav.setAlpha(1.0f - fraction);
                views.backBtn.setAlpha(fraction);
            }

            // The login panel may sink to one maxExtent below its rest y, its home target, fading
            // to alpha 0 as it goes.
            int loginLimit = loginTarget + maxExtent(views);
            if (views.loginPanel.getTopMargin() < loginLimit) {
                int offset = loginLimit - views.loginPanel.getTopMargin();
                int delta = offset < amount ? offset : amount;

                views.loginPanel.moveBy(delta);

                float fraction = (float) (offset - delta) / maxExtent(views);
                views.loginPanel.setAlpha(fraction);
            }
        }


        @Override
        public PortalState nextState(PortalViews views) {
            // Uses half the student image's rest x as the threshold. Example: rest 300 and target
            // 300 - 800 = -500 give a threshold of 150; a release with the student image at -300
            // has moved 200 right, so home is chosen.
            int threshold = views.studentImg.getLastX() / 2;

            PortalState state = null;
            if ((views.studentImg.getX() - studentTarget) > threshold) {
                logger.trace("PortalTeacherStatePage::switch to home page");
                //switch to home state
                state = new HomeState();
            } else {
                //stay teacher state
                logger.trace("PortalTeacherStatePage::stay the teacher page");
                state = this;
            }

            state.enter(views);
            state.applyLayout(views);
            return state;
        }


        @Override
        public void enter(PortalViews views) {

            setTeacherTarget(views.teacherImg.getLastX());
            // Example: a student rest x of 300 and a maxExtent of 800 give a target x of -500.
            setStudentTarget(views.studentImg.getLastX() - maxExtent(views));

            setNavTarget(views.homeNav.getLastX() - maxExtent(views));
            setJoinTarget(views.joinPanel.getLastPosition() + maxExtent(views));
            // Only the login panel comes back to its rest y; the join panel stays one maxExtent
            // below.
            setLoginTarget(views.loginPanel.getLastPosition());


            // A teacherAlpha of 1 gives the teacher image full image alpha, and backAlphaDefault
            // shows the back button.
            setTeacherAlpha(1.0f);
            setStudentAlpha(0.0f);
            setBackAlpha(0.0f);
            setJoinAlpha(0.0f);
            setLoginAlpha(1.0f);
            setBackAlphaDefault(1.0f);
            setForwardAlpha(0.0f);
        }
    }

    /**
     * Student layout: student image at rest, teacher image and navigation one maxExtent right of
     * rest, join panel at rest and opaque, and the forward button shown. scrollUp moves toward
     * home and scrollDown undoes that movement.
     */
    private class StudentState extends PortalState {
        /**
         * Moves toward home: the teacher image and navigation slide left to the teacher image's
         * rest x, which is teacherTarget minus maxExtent. The join panel sinks to one maxExtent
         * below its rest y, and both it and the forward button fade as fraction reaches 0.
         */
        @Override

        public void scrollUp(PortalViews views, int amount) {

            int teacherLimit = teacherTarget - maxExtent(views);
            if (views.teacherImg.getX() > teacherLimit) {
                int offset = views.teacherImg.getX() - teacherLimit;
                int delta = offset < amount ? offset : amount;


                views.teacherImg.moveBy(-delta);
                views.homeNav.moveBy(-delta);

                float fraction = (float) (offset - delta) / maxExtent(views);

                views.teacherImg.setAlphas(0.0f, 1.0f - fraction);
                views.studentImg.setAlphas(fraction, 1.0f);

                views.homeNav.setAlpha(1.0f - fraction);
                views.forwardBtn.setAlpha(fraction);
            }

            int joinLimit = joinTarget + maxExtent(views);
            if (views.joinPanel.getTopMargin() < joinLimit) {
                int offset = joinLimit - views.joinPanel.getTopMargin();
                int delta = offset < amount ? offset : amount;

                views.joinPanel.moveBy(delta);

                float fraction = (float) (offset - delta) / maxExtent(views);
                views.joinPanel.setAlpha(fraction);
            }
        }

        /**
         * Only undoes movement toward home: the teacher image and navigation go back right to
         * their target, and the join panel rises back to its rest y.
         */
        @Override
        public void scrollDown(PortalViews views, int amount) {

            if (views.teacherImg.getX() < teacherTarget) {
                int offset = teacherTarget - views.teacherImg.getX();
                int delta = offset < amount ? offset : amount;


                views.teacherImg.moveBy(delta);
                views.homeNav.moveBy(delta);

                float fraction = (float) (offset - delta) / maxExtent(views);


                views.teacherImg.setAlphas(0.0f, fraction);
                views.studentImg.setAlphas(1.0f - fraction, 1.0f);

                views.homeNav.setAlpha(fraction);

                views.forwardBtn.setAlpha(1.0f - fraction);
            }

            if (views.joinPanel.getTopMargin() > joinTarget) {
                int offset = views.joinPanel.getTopMargin() - joinTarget;
                int delta = offset < amount ? offset : amount;


                views.joinPanel.moveBy(-delta);

                float fraction = (float) (offset - delta) / maxExtent(views);
                views.joinPanel.setAlpha(1.0f - fraction);
            }


        }

        @Override
        public PortalState nextState(PortalViews views) {
            // The threshold is half the teacher image's rest x; with a rest x of 0 or 1 it is 0,
            // so any leftward movement from the target returns home. Example: rest 200 with
            // maxExtent 800 gives target 1000 and threshold 100; a release with the image at 850
            // has moved 150 left, so home is chosen.
            int threshold = views.teacherImg.getLastX() / 2;

            PortalState state = null;
            if ((teacherTarget - views.teacherImg.getX()) > threshold) {
                logger.trace("PortalStudentStatePage::switch to home page");
                //switch to home state
                state = new HomeState();
            } else {
                //stay student state
                logger.trace("PortalStudentStatePage::stay the student page");
                state = this;
            }

            state.enter(views);
            state.applyLayout(views);
            return state;
        }

        @Override
        public void enter(PortalViews views) {
            // Mirrors TeacherState.enter with sides swapped: the teacher image and navigation move
            // one maxExtent right, and the login panel moves one maxExtent below its rest y.
            setTeacherTarget(views.teacherImg.getLastX() + maxExtent(views));
            setStudentTarget(views.studentImg.getLastX());

            setNavTarget(views.homeNav.getLastX() + maxExtent(views));
            setJoinTarget(views.joinPanel.getLastPosition());
            setLoginTarget(views.loginPanel.getLastPosition() + maxExtent(views));


            // studentAlpha and joinAlpha at 1 make the student image and join panel opaque, and
            // forwardAlpha shows the forward button.
            setTeacherAlpha(0.0f);
            setStudentAlpha(1.0f);
            setBackAlpha(0.0f);
            setJoinAlpha(1.0f);
            setLoginAlpha(0.0f);
            setBackAlphaDefault(0.0f);
            setForwardAlpha(1.0f);
        }
    }

    /**
     * Implements every ViewPager.OnPageChangeListener callback with an empty body, so any page
     * scroll, state change or selection it receives causes no action.
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageSelected(int arg0) {

        }

    }

}
