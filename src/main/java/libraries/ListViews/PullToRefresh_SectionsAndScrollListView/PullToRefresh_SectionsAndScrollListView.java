/*
 * Adds a pull-to-refresh header to a sectioned list view, driven by touch events and a small state
 * machine. On ACTION_DOWN, onInterceptTouchEvent records the starting Y. On each move while the
 * list is at its top, dispatchTouchEvent resizes the header to a third of the drag distance.
 * changeHeaderHeight flips between PULLDOWN and RELEASE as the height crosses headerHeight,
 * rotating the arrow and changing the text. On ACTION_UP, onTouchEvent either animates to full
 * height and starts a refresh (UPDATING, listener notified) or collapses the header. The caller
 * ends a refresh with finishRefreshing, which collapses the header and returns to PULLDOWN.
 */
package libraries.ListViews.PullToRefresh_SectionsAndScrollListView;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brinovik.brinovik.R;

import java.util.Date;

import libraries.ListViews.AmazingListView.SectionsAndScrollListView;

import ui.Activities.BaseActivity;

public class PullToRefresh_SectionsAndScrollListView extends SectionsAndScrollListView {

    /**
     * The drag distance is divided by this: a 90 px drag opens the header 30 px.
     */
    private final static int RESISTANCE = 3;
    /**
     * Duration in milliseconds of both the arrow rotation and the header resize animations.
     */
    private final static int DURATION = 300;

    /**
     * Header height in dp; init converts it to pixels in headerHeight.
     */
    private final static int HEADER_HEIGHT = 60;

    private LayoutInflater inflater;
    private View container;
    private RelativeLayout header;
    private ImageView arrow;
    private ProgressBar progress;
    private TextView comment;

    /**
     * Pixel height the header must exceed to arm a refresh, and the height it is held at while
     * UPDATING.
     */
    private int headerHeight;
    /**
     * Y of the latest ACTION_DOWN; the baseline for every drag distance and direction check.
     */
    private float currentY;
    private State currentState;
    private OnRefreshListener refreshListener;

    /**
     * When true and the inherited noItemsDisplayAttached is set, isAllowedToShowHeader refuses to
     * open the header.
     */
    public boolean disablePullToRefreshWhileEmpty;

    /**
     * While true, the whole activity window ignores touches until haveItems clears the flag.
     */
    private boolean disableGlobalUserInteractionWhileEmpty;
    public PullToRefresh_SectionsAndScrollListView(Context context) {
        super(context);
        init(context);
    }

    public PullToRefresh_SectionsAndScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * The header must exist before init runs changeHeaderHeight(0), which reads the container's
     * layout params. BaseActivity.getInstance() must be non-null when the view is constructed,
     * because the font is loaded from its assets.
     */
    private void init(Context context) {

        disableGlobalUserInteractionWhileEmpty = false;

        // initialize the parameters
        inflater = LayoutInflater.from(context);

        container = inflater.inflate(R.layout.layout_refreshlistview_header, null);
        header = (RelativeLayout) container.findViewById(R.id.header);
        arrow = (ImageView) container.findViewById(R.id.arrow);
        progress = (ProgressBar) container.findViewById(R.id.progress);
        comment = (TextView) container.findViewById(R.id.comment);

        Typeface font = Typeface.createFromAsset(BaseActivity.getInstance().getAssets(), "ApexNew-Medium.ttf");
        comment.setTypeface(font);

        container.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        header.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        addHeaderView(container);

        // With density 2.0, 60 dp becomes 120 px.
        headerHeight = (int) (HEADER_HEIGHT * getContext().getResources().getDisplayMetrics().density);

        // Height 0 marks the header GONE and sets its top margin to -headerHeight, so the list
        // starts with no header visible.
        changeHeaderHeight(0);

        comment.setVisibility(View.VISIBLE);
        comment.setText(getResources().getString(R.string.refreshlistview_pulldown));

        setCurrentState(State.PULLDOWN);
    }
    /**
     * Passing true sets FLAG_NOT_TOUCHABLE on the activity window at once. Passing false only
     * updates the field; the flag is cleared only in haveItems.
     */
    public void setDisableGlobalUserInteractionWhileEmpty(boolean disableGlobalUserInteractionWhileEmpty) {
        this.disableGlobalUserInteractionWhileEmpty = disableGlobalUserInteractionWhileEmpty;
        if (this.disableGlobalUserInteractionWhileEmpty)
            BaseActivity.getInstance().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

    }
    /**
     * Clears the window flag once and resets the field, so later calls leave the window's flags
     * untouched.
     */
    @Override
    public void haveItems()
    {
        super.haveItems();

        if (disableGlobalUserInteractionWhileEmpty)
        {
            BaseActivity.getInstance().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            this.disableGlobalUserInteractionWhileEmpty = false;
        }
    }
    /**
     * The down position is recorded here, before any move reaches dispatchTouchEvent.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            currentY = ev.getY();
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * On ACTION_UP: RELEASE animates to full headerHeight and starts a refresh, while PULLDOWN or
     * DISABLED collapses to 0. UPDATING animates back to headerHeight, so the header stays open at
     * its normal size however far it was dragged. The event is always passed on to super.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP) {
                                    if (getCurrentState() != State.UPDATING) {
                                    if (getCurrentState() == State.RELEASE) {
                                        header.startAnimation(new ResizeHeaderAnimation(headerHeight));
                                        startRefreshing();
                                    } else
                                            header.startAnimation(new ResizeHeaderAnimation(0));
                                    }
            else
            header.startAnimation(new ResizeHeaderAnimation(headerHeight));
        }
        return super.onTouchEvent(ev);
    }

    /**
     * On each move, the header is resized before super handles the event, and only when the state
     * is not DISABLED, the first row is visible, the previous-loading view is hidden and the drag
     * is allowed. For example, a finger moving from Y 100 to 400 gives (400-100)/3 = 100 px. With
     * headerHeight 120, that is still PULLDOWN.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (getCurrentState() != State.DISABLED && ev.getAction() == MotionEvent.ACTION_MOVE && getFirstVisiblePosition() == 0 && !super.isPreviousLoadingViewVisible() && isAllowedToShowHeader(ev.getY()))
            changeHeaderHeight(getHeightWithScrollResistance(ev.getY()));

        return super.dispatchTouchEvent(ev);
    }

    /**
     * clearAnimation drops the rotation that fillAfter kept on the arrow. The state becomes
     * UPDATING only after onRefresh returns.
     */
    private void startRefreshing() {
        arrow.clearAnimation();
        arrow.setVisibility(View.INVISIBLE);
        progress.setVisibility(View.VISIBLE);
        comment.setVisibility(View.GONE);
        comment.setText("");

        if (refreshListener != null)
            refreshListener.onRefresh(this);

        setCurrentState(State.UPDATING);
    }

    public void finishRefreshing() {
        finishRefreshing(null, null);
    }

    /**
     * Collapses the header, swaps the progress bar back to the arrow and shows description, or the
     * default pull-down text when description is null. The state is reset to PULLDOWN so the next
     * drag can arm a refresh again.
     */
    public void finishRefreshing(Date updateDate, String description) {
        header.startAnimation(new ResizeHeaderAnimation(0));

        progress.setVisibility(View.INVISIBLE);
        arrow.setVisibility(View.VISIBLE);
        comment.setVisibility(View.VISIBLE);

        if (description == null)
            comment.setText(getResources().getString(R.string.refreshlistview_pulldown));
        else
            comment.setText(description);

        setCurrentState(State.PULLDOWN);

        invalidate();
    }

    /**
     * Sets the container to height and shifts the header up by the hidden part. With headerHeight
     * 120 and height 40, topMargin is -80, so only the header's bottom 40 px show. Unless
     * UPDATING, crossing above headerHeight in PULLDOWN turns the arrow and moves to RELEASE, and
     * dropping below it in RELEASE turns it back to PULLDOWN. A height exactly equal to
     * headerHeight changes no state.
     */
    private void changeHeaderHeight(int height) {
        hideOrShowHeader(height);

        AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) container.getLayoutParams();
        layoutParams.height = height;
        container.setLayoutParams(layoutParams);

        LinearLayout.LayoutParams headerLayoutParams = (LinearLayout.LayoutParams) header.getLayoutParams();
        headerLayoutParams.topMargin = height - headerHeight;
        header.setLayoutParams(headerLayoutParams);

        if (getCurrentState() != State.UPDATING) {
            if (height > headerHeight && getCurrentState() == State.PULLDOWN) {
                arrow.startAnimation(getRotationAnimation(Rotation.ANTICLOCKWISE));
                comment.setVisibility(View.VISIBLE);
                comment.setText(getResources().getString(R.string.refreshlistview_release));
                setCurrentState(State.RELEASE);
            } else if (height < headerHeight && getCurrentState() == State.RELEASE) {
                arrow.startAnimation(getRotationAnimation(Rotation.CLOCKWISE));
                comment.setVisibility(View.VISIBLE);
                comment.setText(getResources().getString(R.string.refreshlistview_pulldown));
                setCurrentState(State.PULLDOWN);
            }
        }
    }

    /**
     * All three conditions must hold. The header is not blocked while empty. The finger has moved
     * past the touch slop. While UPDATING, the finger must be below its start, so pushing up
     * during a refresh never resizes the header.
     */
    private boolean isAllowedToShowHeader(float newY) {
        return (!disablePullToRefreshWhileEmpty || !noItemsDisplayAttached) && isScrollingEnough(newY) && (getCurrentState() != State.UPDATING || (getCurrentState() == State.UPDATING && newY - currentY > 0));
    }

    /**
     * The distance is absolute, so an upward drag past the slop also passes;
     * getHeightWithScrollResistance then clamps it to 0.
     */
    private boolean isScrollingEnough(float newY) {
        float deltaY = Math.abs(currentY - newY);

        ViewConfiguration config = ViewConfiguration.get(getContext());

        return deltaY > config.getScaledTouchSlop();
    }

    /**
     * The distance is truncated to int before integer division, and upward drags clamp to 0: a
     * drag of -50 gives 0.
     */
    private int getHeightWithScrollResistance(float newY) {
        return Math.max(((int) (newY - currentY)) / RESISTANCE, 0);
    }

    /**
     * Zero or negative heights hide the header entirely instead of leaving a zero-height view.
     */
    private void hideOrShowHeader(int height) {
        if (height <= 0)
            header.setVisibility(View.GONE);
        else
            header.setVisibility(View.VISIBLE);
    }

    public void setRefreshListener(OnRefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    /**
     * ANTICLOCKWISE turns the arrow 0→180 degrees and CLOCKWISE turns it 180→0, both around its
     * centre. setFillAfter keeps the final angle until the next rotation or clearAnimation.
     */
    private Animation getRotationAnimation(Rotation rotation) {
        Animation anim;

        float start = 0;
        float end = 0;
        if (rotation == Rotation.ANTICLOCKWISE)
            end = 180;
        else
            start = 180;

        anim = new RotateAnimation(start, end, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(DURATION);
        anim.setFillAfter(true);

        return anim;
    }

    /**
     * Only shows a short toast; the header state and any running refresh are left as they are.
     */
    public void errorInRefresh(String content) {
        Toast.makeText(getContext(), content, Toast.LENGTH_SHORT).show();
    }

    public State getCurrentState() {
        return currentState;
    }

    public void setCurrentState(State currentState) {
        this.currentState = currentState;
    }

    private enum Rotation {
        CLOCKWISE, ANTICLOCKWISE
    }

    /**
     * DISABLED stops dispatchTouchEvent from resizing the header. UPDATING blocks the
     * PULLDOWN/RELEASE switch in changeHeaderHeight.
     */
    public enum State {
        PULLDOWN, RELEASE, UPDATING, DISABLED
    }

    public interface OnRefreshListener {
        void onRefresh(PullToRefresh_SectionsAndScrollListView listView);
    }

    /**
     * Empty on purpose, so the list view itself never takes a pressed state.
     */
    @Override
    public void setPressed(boolean pressed) {
    }


    /**
     * Animates the container height toward toHeight. Each frame interpolates from the container's
     * current measured height, not a fixed start, so the remaining gap shrinks on every frame.
     */
    public class ResizeHeaderAnimation extends Animation {

        private int toHeight;

        public ResizeHeaderAnimation(int toHeight) {
            this.toHeight = toHeight;

            setDuration(DURATION);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {

            // For a current height of 120, toHeight 0 and interpolatedTime 0.5, this gives 60.
            float height = (toHeight - container.getHeight()) * interpolatedTime + container.getHeight();

            AbsListView.LayoutParams lp = (AbsListView.LayoutParams) container.getLayoutParams();

            LinearLayout.LayoutParams headerlp = (LinearLayout.LayoutParams) header.getLayoutParams();
            headerlp.topMargin = (int) height - headerHeight;

            lp.height = (int) height;
            lp.width = container.getWidth();

            // The params objects were changed in place, so requestLayout is enough to apply them.
            container.requestLayout();

        }

        /**
         * Visibility follows the target height on every frame: when collapsing to 0, the header is
         * hidden from the first frame while the container still shrinks.
         */
        @Override
        public boolean getTransformation(long currentTime, Transformation outTransformation) {

            hideOrShowHeader(toHeight);

            return super.getTransformation(currentTime, outTransformation);
        }

    }

}
