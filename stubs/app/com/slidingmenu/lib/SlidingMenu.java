// Stand-in for the SlidingMenu UI library (com.slidingmenu.lib), which no registry serves: a small
// working replacement written for this project with only the members the app calls.
package com.slidingmenu.lib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Holds a behind view (the menu) and an above view (the content). Opening the menu slides the above
 * view to the right by (width - behind offset), uncovering the behind view.
 */
public class SlidingMenu extends ViewGroup
{
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    private final FrameLayout behind;
    private final FrameLayout above;
    private final Paint fadePaint = new Paint();
    private final int touchSlop, minFlingVelocity, margin;
    private int behindOffset = 0, touchMode = TOUCHMODE_MARGIN, shadowWidth = 0;
    private float behindScrollScale = 0.33f, fadeDegree = 0.0f;
    private boolean fadeEnabled = true, slidingEnabled = true, open = false;
    private Drawable shadowDrawable;
    private boolean tracking = false, dragging = false;
    private float downX, downY, lastX;
    private VelocityTracker velocityTracker;

    public SlidingMenu(Context context)
    {
        super(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 4;
        margin = (int) (48 * context.getResources().getDisplayMetrics().density);
        behind = new FrameLayout(context);
        above = new FrameLayout(context);
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
        above.setBackground(a.getDrawable(0));
        a.recycle();
        addView(behind);
        addView(above);
        above.animate().setUpdateListener(animation -> applyOffset(above.getTranslationX()));
        applyOffset(0);
    }

    public void setContent(View view)
    {
        above.removeAllViews();
        above.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(View view)
    {
        behind.removeAllViews();
        behind.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setBehindScrollScale(float scale) { behindScrollScale = scale; applyOffset(above.getTranslationX()); }
    public void setTouchModeAbove(int mode) { touchMode = mode; }
    public void setFadeEnabled(boolean enabled) { fadeEnabled = enabled; invalidate(); }
    public void setFadeDegree(float degree) { fadeDegree = degree; invalidate(); }
    public void setShadowWidth(int width) { shadowWidth = width; invalidate(); }
    public void setSlidingEnabled(boolean enabled) { slidingEnabled = enabled; }
    public void setShadowDrawable(int resId) { shadowDrawable = getContext().getDrawable(resId); invalidate(); }

    /** The part of the above view that stays visible when the menu is open. */
    public void setBehindOffset(int offset)
    {
        behindOffset = offset;
        requestLayout();
        if (open && !dragging)
        {
            above.animate().cancel();
            applyOffset(maxOffset());
        }
    }

    public boolean isMenuShowing() { return open; }
    /**
     * The menu opens from the left only, while the library also has setMode for a right-hand or
     * two-sided menu, which this replacement lacks.
     */
    public void showMenu() { settle(true); }
    public void showContent() { settle(false); }
    public void toggle() { settle(!open); }

    private int maxOffset()
    {
        return Math.max(0, getWidth() - behindOffset);
    }

    private void settle(boolean toOpen)
    {
        open = toOpen;
        above.animate().cancel();
        // The settle always lasts a fixed 250 ms, while the library's scroller times it by
        // distance and fling speed.
        above.animate().translationX(toOpen ? maxOffset() : 0).setDuration(250).start();
    }

    private void applyOffset(float x)
    {
        above.setTranslationX(x);
        behind.setVisibility(x > 0 ? VISIBLE : INVISIBLE);
        behind.setTranslationX((x - maxOffset()) * behindScrollScale);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = getDefaultSize(0, widthMeasureSpec), height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        behind.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - behindOffset), MeasureSpec.EXACTLY), heightSpec);
        above.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        behind.layout(0, 0, behind.getMeasuredWidth(), b - t);
        above.layout(0, 0, r - l, b - t);
        if (changed && !dragging)
        {
            above.animate().cancel();
            applyOffset(open ? maxOffset() : 0);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);
        int x = (int) above.getTranslationX();
        if (x <= 0)
        {
            return;
        }
        if (fadeEnabled && maxOffset() > 0)
        {
            fadePaint.setARGB((int) (255 * fadeDegree * (1 - Math.min(1f, x / (float) maxOffset()))), 0, 0, 0);
            canvas.drawRect(0, 0, x, getHeight(), fadePaint);
        }
        if (shadowDrawable != null && shadowWidth > 0)
        {
            shadowDrawable.setBounds(x - shadowWidth, 0, x, getHeight());
            shadowDrawable.draw(canvas);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        switch (ev.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                float x = ev.getX(), left = above.getTranslationX();
                downX = lastX = x;
                downY = ev.getY();
                dragging = false;
                // Only touches on the above view start a drag; an open menu closes on a tap there.
                tracking = slidingEnabled && x >= left && (open || touchMode == TOUCHMODE_FULLSCREEN ||
                        (touchMode == TOUCHMODE_MARGIN && x - left < margin));
                velocityTracker = velocityTracker == null ? VelocityTracker.obtain() : velocityTracker;
                velocityTracker.clear();
                velocityTracker.addMovement(ev);
                return tracking && open;
            case MotionEvent.ACTION_MOVE:
                if (tracking)
                {
                    velocityTracker.addMovement(ev);
                    startDragIfHorizontal(ev);
                }
        }
        return dragging;
    }

    private void startDragIfHorizontal(MotionEvent ev)
    {
        float dx = ev.getX() - downX;
        if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY))
        {
            dragging = true;
            lastX = ev.getX();
            above.animate().cancel();
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        if (!tracking)
        {
            return false;
        }
        float x = ev.getX();
        if (ev.getActionMasked() != MotionEvent.ACTION_DOWN)
        {
            velocityTracker.addMovement(ev);
        }
        switch (ev.getActionMasked())
        {
            case MotionEvent.ACTION_MOVE:
                startDragIfHorizontal(ev);
                if (dragging)
                {
                    applyOffset(Math.max(0, Math.min(maxOffset(), above.getTranslationX() + x - lastX)));
                    lastX = x;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging)
                {
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocity = velocityTracker.getXVelocity();
                    settle(Math.abs(velocity) > minFlingVelocity ? velocity > 0 : above.getTranslationX() > maxOffset() / 2f);
                }
                else if (open && ev.getActionMasked() == MotionEvent.ACTION_UP)
                {
                    showContent();
                }
                dragging = tracking = false;
                break;
        }
        return true;
    }
}
