/*
 * Watches its adapter through a DataSetObserver: every data change calls sync, which shows or
 * hides the optional views and resets the page-request flags. onScroll calls requestMorePages once
 * each time a visible loading view reaches the edge, and dispatchTouchEvent turns a drag into a
 * fresh check so a list too short to scroll can still ask. dispatchDraw paints the pinned section
 * header over the rows after they are drawn. The header and footer setters add list rows, so on
 * older Android versions they have to run before setAdapter.
 */
package libraries.ListViews.AmazingListView;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import ui.CustomView.SectionView;

/**
 * List with sections and pages. The section of the first visible row is drawn pinned at the top
 * (pushed up by the next section's row). Optional header views: "no data" (shown while the adapter
 * is empty) and a loading view for the previous page; optional footer: a loading view for the
 * next page. A loading view shows while its adapter says more pages may exist, and when the user
 * scrolls it into sight the adapter is asked for that page (SectionsAdapter.requestMorePages).
 */
public class SectionsAndScrollListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * What the list asks of its adapter, when the adapter implements it. Positions are adapter
     * positions (header views excluded).
     */
    public interface SectionsAdapter {
        /** Title of the row's section, or null when the adapter shows no sections. */
        String getSectionTitle(int position);

        /** Icon of the row's section (0 for none). */
        int getSectionIcon(int position);

        /** True while more pages may exist after (or, with previous, before) the loaded rows. */
        boolean hasMorePages(boolean previous);

        /** Called once each time the user scrolls the matching loading view into sight, or drags while it shows. */
        void requestMorePages(boolean previous);
    }

    /** True while the "no data" header view is shown. */
    public boolean noItemsDisplayAttached = false;

    private View pinnedHeaderView, noDatasView, headerLoadingView, footerLoadingView;
    /**
     * List position of the previous-page loading container (header views counted), -1 when there
     * is none; onScroll compares it with firstVisibleItem.
     */
    private int headerLoadingPosition = -1;
    /**
     * Title last bound into the pinned header; null forces a rebind on the next draw.
     */
    private String pinnedTitle = null;
    /**
     * The adapter as given; ListView wraps it once headers or footers exist, so the observer and
     * the SectionsAdapter checks use this reference.
     */
    private ListAdapter rawAdapter;
    /**
     * nextAsked and previousAsked stay true while the matching loading view sits at the edge, so
     * each arrival asks once; lastAskWasPrevious is read by sync; gestureAsked limits a drag to
     * one check.
     */
    private boolean nextAsked = false, previousAsked = false, lastAskWasPrevious = false, gestureAsked = false;
    /**
     * Y of the ACTION_DOWN, measured against the touch slop.
     */
    private float downY;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            sync();
        }

        @Override
        public void onInvalidated() {
            sync();
        }
    };

    public SectionsAndScrollListView(Context context) {
        super(context);
        setOnScrollListener(this);
    }

    public SectionsAndScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    public void setPinnedHeaderView(View view) {
        pinnedHeaderView = view;
        // Clearing the title makes the next draw bind the new view.
        pinnedTitle = null;
        invalidate();
    }

    public void setHeaderNoDatasView(View view) {
        noDatasView = view;
        // The container stays even when its view is hidden, and passing false for isSelectable
        // keeps taps on it from producing item clicks.
        addHeaderView(wrap(view), null, false);
        sync();
    }

    public void setHeaderLoadingView(View view) {
        headerLoadingView = view;
        if (view != null) {
            // The current header count becomes this view's position, for example 1 when the
            // no-data header was added first.
            headerLoadingPosition = getHeaderViewsCount();
            addHeaderView(wrap(view), null, false);
        }
        sync();
    }

    public void setFooterLoadingView(View view) {
        footerLoadingView = view;
        if (view != null)
            addFooterView(wrap(view), null, false);
        sync();
    }

    /**
     * Each optional view sits in a container that stays in the list, so row positions never
     * shift when the view is shown or hidden.
     */
    private View wrap(View view) {
        FrameLayout container = new FrameLayout(getContext());
        container.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (view != null)
            container.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return container;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Detaches from the old adapter so it can no longer trigger sync.
        if (rawAdapter != null)
            rawAdapter.unregisterDataSetObserver(observer);
        rawAdapter = adapter;
        if (adapter != null)
            adapter.registerDataSetObserver(observer);
        super.setAdapter(adapter);
        // Runs after super.setAdapter so the optional views match the new adapter at once.
        sync();
    }

    private SectionsAdapter sections() {
        // Adapters without the interface get no pinned header, no loading views and no page
        // requests.
        return rawAdapter instanceof SectionsAdapter ? (SectionsAdapter) rawAdapter : null;
    }

    /** Shows the optional views that fit the adapter's state; called on every data change. */
    private void sync() {
        int count = rawAdapter == null ? 0 : rawAdapter.getCount();
        SectionsAdapter s = sections();
        // Loading views show only when there are rows; an empty list shows the no-data view
        // instead.
        show(footerLoadingView, count > 0 && s != null && s.hasMorePages(false));
        show(headerLoadingView, count > 0 && s != null && s.hasMorePages(true));
        // The page that answers an ask may drop one at the other end, whose loading view then shows:
        // that end waits for a scroll or a drag, else the two pages would be asked for in turn without end.
        nextAsked = lastAskWasPrevious;
        previousAsked = !lastAskWasPrevious;
        // Rows may have changed under the same first position, so the pinned header is rebound on
        // the next draw.
        pinnedTitle = null;
        if (count > 0) {
            haveItems();
        } else {
            show(noDatasView, true);
            // Stays false when no no-data view was set, even though the list is empty.
            noItemsDisplayAttached = noDatasView != null;
        }
    }

    private static void show(View view, boolean visible) {
        if (view != null)
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Called whenever the adapter has rows: the "no data" view goes away. */
    public void haveItems() {
        // Public, so callers can hide the no-data view before the adapter reports its rows.
        show(noDatasView, false);
        noItemsDisplayAttached = false;
    }

    protected boolean isPreviousLoadingViewVisible() {
        return headerLoadingView != null && headerLoadingView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        SectionsAdapter s = sections();
        if (s == null || visibleItemCount == 0)
            return;
        // totalItemCount includes header and footer rows, so the footer is at the end when the
        // last visible row reaches it.
        boolean atEnd = footerLoadingView != null && footerLoadingView.getVisibility() == View.VISIBLE && firstVisibleItem + visibleItemCount >= totalItemCount;
        // At the start when the previous-page loading container is at or above the first visible
        // row.
        boolean atStart = isPreviousLoadingViewVisible() && firstVisibleItem <= headerLoadingPosition;
        // Asks only on the change from away to at the edge: a scroll that stays at the edge finds
        // the flag already true and asks nothing.
        boolean askNext = atEnd && !nextAsked, askPrevious = atStart && !previousAsked;
        // Tracking the current state re-arms each end as soon as its loading view leaves the edge.
        nextAsked = atEnd;
        previousAsked = atStart;
        if (askNext || askPrevious)
            lastAskWasPrevious = askPrevious;
        if (askNext)
            s.requestMorePages(false);
        if (askPrevious)
            s.requestMorePages(true);
    }

    /** A drag (past the touch slop), even one that can't move the list, asks once for the pages whose loading views show. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            gestureAsked = false;
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !gestureAsked && Math.abs(ev.getY() - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            gestureAsked = true;
            // Clearing both flags makes a loading view already at the edge count as a new arrival.
            nextAsked = previousAsked = false;
            // getCount includes header and footer rows, matching the totalItemCount that onScroll
            // expects.
            onScroll(this, getFirstVisiblePosition(), getChildCount(), getCount());
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        SectionsAdapter s = sections();
        // Adapter position of the first visible row; negative while a header row is on top, in
        // which case nothing is pinned.
        int position = getFirstVisiblePosition() - getHeaderViewsCount();
        if (pinnedHeaderView == null || s == null || position < 0 || position >= rawAdapter.getCount())
            return;
        String title = s.getSectionTitle(position);
        if (title == null)
            return;
        // Binds only when the title changes, not on every frame.
        if (!title.equals(pinnedTitle)) {
            pinnedTitle = title;
            SectionView.bind(pinnedHeaderView, title, s.getSectionIcon(position));
        }
        // Measured and laid out at the list's width before each draw, since the pinned view is not
        // a child of the list.
        pinnedHeaderView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int height = pinnedHeaderView.getMeasuredHeight();
        pinnedHeaderView.layout(0, 0, getWidth(), height);
        // The row starting the next section pushes the pinned header up.
        int top = 0;
        View next = getChildAt(1);
        // Example: header height 40 and the next row, opening another section, at top 25 give top
        // = -15, so the header is drawn 15 px higher.
        if (next != null && position + 1 < rawAdapter.getCount() && !title.equals(s.getSectionTitle(position + 1)) && next.getTop() < height)
            top = next.getTop() - height;
        // save and restore keep the translation from affecting anything drawn later on the canvas.
        canvas.save();
        canvas.translate(0, top);
        pinnedHeaderView.draw(canvas);
        canvas.restore();
    }
}
