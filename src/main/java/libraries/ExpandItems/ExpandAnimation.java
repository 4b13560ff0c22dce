/*
 * Animates a view's layout height between 0 and its natural height over 300 ms by rewriting
 * LayoutParams.height each frame. The target height is measured once in the constructor, so the
 * content must already be set when the animation is created.
 */
package libraries.ExpandItems;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Opens a view from height 0 to its full height (made VISIBLE at once), or closes it down to 0 and
 * then GONE. At the end the view's height is back to wrap_content.
 */
public class ExpandAnimation extends Animation {
    private final View view;
    private final boolean expand;
    private final int height;

    public ExpandAnimation(View view, boolean expand) {
        this.view = view;
        this.expand = expand;
        setDuration(300);
        View parent = (View) view.getParent();
        // Width available inside the parent's padding; if the parent is not laid out yet (0 or
        // less), the view is measured without a width limit.
        int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        view.measure(width > 0 ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY) : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Expanding aims at the measured full height, collapsing starts from the current on-screen
        // height.
        height = expand ? view.getMeasuredHeight() : view.getHeight();
        if (expand) {
            // The height is set to 0 before the view becomes VISIBLE, so it does not show at full
            // size for a frame.
            setHeight(0);
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        if (interpolatedTime < 1) {
            // Example: height 200 at interpolatedTime 0.25 gives 50 px when expanding and 150 px
            // when collapsing.
            setHeight((int) (height * (expand ? interpolatedTime : 1 - interpolatedTime)));
        } else {
            view.setVisibility(expand ? View.VISIBLE : View.GONE);
            // Restoring wrap_content lets the view follow later content changes instead of keeping
            // a fixed pixel height.
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private void setHeight(int value) {
        view.getLayoutParams().height = value;
        view.requestLayout();
    }
}
