/*
 * Lets the view overscroll horizontally by a fixed distance in density-independent pixels, leaving
 * the vertical limit as the caller passes it.
 */
package ui.CustomView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A horizontal scroll view that may be pulled past its ends and springs back.
 */
public class BounceHorizontalScrollView extends HorizontalScrollView {
    /**
     * Converted to pixels on each overscroll; at a density of 2.0 this allows 120 px.
     */
    private static final int MAX_BOUNCE_DP = 60;

    public BounceHorizontalScrollView(Context context) {
        this(context, null);
    }

    public BounceHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Overscroll is allowed even when the content is too short to scroll, so short rows bounce
        // too.
        setOverScrollMode(OVER_SCROLL_ALWAYS);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        int bounce = (int) (MAX_BOUNCE_DP * getResources().getDisplayMetrics().density);
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, bounce, maxOverScrollY, isTouchEvent);
    }
}
