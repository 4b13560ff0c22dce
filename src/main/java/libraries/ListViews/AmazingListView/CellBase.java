/*
 * Vertical LinearLayout that list cells extend and inflate their layout into, with descendant
 * focus blocked.
 */
package libraries.ListViews.AmazingListView;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Base of the list cells: a vertical LinearLayout that the subclass inflates its layout into.
 * Descendants never take focus, so a checkbox or button inside a cell does not swallow the
 * list's item clicks (the control itself still gets its own taps).
 */
public class CellBase extends LinearLayout {
    /**
     * Set by subclasses to their inflated layout; this class never reads it.
     */
    protected View view;

    public CellBase(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }
}
