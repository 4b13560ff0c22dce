/*
 * Feeds an article list view from the local database: rows are sorted by date, issue, category,
 * region or reading history, and a header is drawn over each run of rows that share a section
 * title. Paged lists load pages in both directions as the user scrolls and drop the page at the
 * far end, so the list stays short. The delegate is the only link to the network. The adapter asks
 * it for a page number, and the caller must then invoke onNextPageRequested or
 * onPreviousPageRequested, which read that page back from storage. Rows added or dropped above the
 * visible ones shift positions, so the adapter reads the view's offset first and then has the
 * delegate scroll by the row difference.
 */
package libraries.ListViews.AmazingListView.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.brinovik.brinovik.R;

import database.data.Article;
import database.data.Issue;
import database.data.Page;
import database.datasources.IssuesDataSource;
import database.datasources.PagesDataSource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import libraries.ListViews.AmazingListView.SectionsAndScrollListView;

import network.JSONRequestor_getLatest;

import tools.Enumerators.ArticlesSortOrder;
import tools.Enumerators.ArticlesSortType;

import ui.CustomView.CellArticle;
import ui.CustomView.SectionView;

/**
 * Rows of CellArticle, grouped in sections by the sort type, for a SectionsAndScrollListView.
 * Paged lists (with a page and a delegate) keep a window of at most MAX_PAGES consecutive pages
 * read from PagesDataSource: pageCurrent is the last page shown, pageNext the one after it and
 * pagePrevious the one before the first (-1 when none). Scrolling to the list's loading views asks
 * the delegate for pageNext or pagePrevious; the delegate's answer comes back through
 * onNextPageRequested / onPreviousPageRequested, which read the page from the database.
 */
public class CellArticleAdapter extends BaseAdapter implements SectionsAndScrollListView.SectionsAdapter {

    /**
     * Implemented by the screen that owns the list. It fetches pages and restores the scroll
     * position after rows change above the visible ones.
     */
    public interface CellArticleAdaptaterDelegate {
        /**
         * Called with pageNext or pagePrevious by requestMorePages. The answer is expected back
         * through onNextPageRequested or onPreviousPageRequested.
         */
        void requestPage(int pageNumber);

        /**
         * Read before rows are added or removed, so the offset of the visible row is captured
         * while positions are still the old ones.
         */
        int getOffsetTop();

        /**
         * This adapter passes the number of rows removed from the top as a positive value, and the
         * number of rows inserted on top as a negative value.
         */
        void scrollToPosition(int minus, int offsetTop);
    }

    /**
     * With 3, loading a fourth page drops the page at the opposite end of the window.
     */
    private static final int MAX_PAGES = 3;

    public int pagePrevious = -1;
    public int pageCurrent = -1;
    public int pageNext = 0;
    /**
     * Once set, every cell drawn afterwards gets setHideButtons(true). A recycled cell is not
     * reset to false here.
     */
    public boolean hideButtons = false;
    /**
     * Makes getSectionTitle return null for every row, so isSectionStart is false everywhere and
     * no header is shown.
     */
    public boolean hideHeader = false;

    private final List<Article> articles = new ArrayList<>();
    /** Row count of each page in the window, first page first. */
    private final List<Integer> pageSizes = new ArrayList<>();
    private final Map<Integer, Issue> issues = new HashMap<>();
    /**
     * The UK locale gives English month names whatever the device language.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.UK);
    private ArticlesSortType sortType = ArticlesSortType.ArticlesSortTypeDate;
    private ArticlesSortOrder sortOrder = ArticlesSortOrder.ArticlesSortOrderDESC;
    private CellArticleAdaptaterDelegate delegate;
    private Page page;
    /**
     * The row whose article id equals this value is set up expanded; it is -1 by default.
     */
    private int idArticleExpanded = -1;
    /**
     * These are what hasMorePages reports to the list, which decides from them whether to show its
     * loading views at either end.
     */
    private boolean moreNext = false, morePrevious = false;
    /** The next page last asked of the delegate, so an empty answer is not asked for again. */
    private int requestedNext = -1;

    public void setSortType(ArticlesSortType sortType) {
        this.sortType = sortType;
    }

    public void setSortOrder(ArticlesSortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setDelegate(CellArticleAdaptaterDelegate delegate) {
        this.delegate = delegate;
    }

    public void setPage(Page page) {
        this.page = page;
    }

    public int getIdArticleExpanded() {
        return idArticleExpanded;
    }

    public void setIdArticleExpanded(int idArticleExpanded) {
        this.idArticleExpanded = idArticleExpanded;
    }

    /** Shows the list's "no data" view: the list shows it whenever there are no rows. */
    public void notifyNoItems() {
        notifyDataSetChanged();
    }

    public void removeAllData() {
        articles.clear();
        pageSizes.clear();
        issues.clear();
        // Resetting this lets the next empty page be asked of the delegate again.
        requestedNext = -1;
        notifyDataSetChanged();
    }

    public void notifyNoMorePages() {
        moreNext = false;
        notifyDataSetChanged();
    }

    public void notifyMayHaveMorePages() {
        moreNext = true;
        notifyDataSetChanged();
    }

    public void notifyNoPreviousPages() {
        morePrevious = false;
        notifyDataSetChanged();
    }

    /** Rows not paged by this adapter (history, issue, library, pull-to-refresh). */
    public void replaceCurrentDataBy(List<Article> list) {
        articles.clear();
        pageSizes.clear();
        articles.addAll(sorted(list));
        notifyDataSetChanged();
    }

    /**
     * Page pageNext is available: it is appended (replacing the rows when no page is current). A
     * page not stored yet is asked of the delegate once; an empty answer means no more pages.
     */
    public void onNextPageRequested(boolean isEndReached) {
        List<Article> rows = load(pageNext);
        if (rows.isEmpty()) {
            // Example: pageNext is 4 and nothing is stored. The first call asks the delegate for
            // page 4 and records requestedNext = 4. If the answer brings the call back still
            // empty, requestedNext equals pageNext, so paging stops instead of asking again.
            if (!isEndReached && requestedNext != pageNext && delegate != null)
                requestMorePages(false);
            else
                notifyNoMorePages();
            return;
        }
        // No page is shown yet, so rows put in by replaceCurrentDataBy are replaced rather than
        // extended.
        if (pageCurrent == -1) {
            articles.clear();
            pageSizes.clear();
        }
        articles.addAll(rows);
        pageSizes.add(rows.size());
        pageCurrent = pageNext;
        pageNext++;
        // isEndReached means the server has no page after this one, so the bottom loading view is
        // hidden.
        moreNext = !isEndReached;
        if (pageSizes.size() > MAX_PAGES) {
            // The first page leaves the window; the list is moved back by its rows.
            int offsetTop = delegate.getOffsetTop();
            // Rows are appended in page order, so the first entry of pageSizes is the number of
            // rows at the head of articles.
            int removed = pageSizes.remove(0);
            articles.subList(0, removed).clear();
            // Example: the window held pages 0, 1 and 2 and page 3 arrives. pageCurrent becomes 3,
            // page 0 is dropped leaving three pages, and pagePrevious = 3 - 3 = 0, the page before
            // page 1.
            pagePrevious = pageCurrent - pageSizes.size();
            morePrevious = true;
            notifyDataSetChanged();
            // The data must change before scrolling, so that the delegate scrolls over the trimmed
            // list.
            delegate.scrollToPosition(removed, offsetTop);
        } else {
            notifyDataSetChanged();
        }
    }

    /** Page pagePrevious is available: it is inserted on top, keeping the visible rows in place. */
    public void onPreviousPageRequested() {
        List<Article> rows = load(pagePrevious);
        if (rows.isEmpty()) {
            notifyNoPreviousPages();
            return;
        }
        // The offset is read before the insert, while the visible row still has its old position.
        int offsetTop = delegate.getOffsetTop();
        articles.addAll(0, rows);
        pageSizes.add(0, rows.size());
        // Example: the window holds pages 1, 2 and 3 and page 0 is inserted. pagePrevious becomes
        // -1, so morePrevious is false and the top loading view goes away.
        pagePrevious--;
        morePrevious = pagePrevious >= 0;
        // Continuing that example: page 3 is dropped from the bottom, pageCurrent goes from 3 to 2
        // and pageNext becomes 3, so scrolling down reloads page 3.
        if (pageSizes.size() > MAX_PAGES) {
            int removed = pageSizes.remove(pageSizes.size() - 1);
            articles.subList(articles.size() - removed, articles.size()).clear();
            pageCurrent--;
            pageNext = pageCurrent + 1;
            moreNext = true;
        }
        notifyDataSetChanged();
        // Rows inserted on top push the visible row down by rows.size(), so the delegate is told
        // to move back by that many.
        delegate.scrollToPosition(-rows.size(), offsetTop);
    }

    private List<Article> load(int pageNumber) {
        List<Article> rows;
        // Not while a requestor rewrites the page (JSONRequestor_getLatest.storeArticles), as on a
        // login change with a page request under way.
        synchronized (JSONRequestor_getLatest.class) {
            // A new data source is opened and closed for each read, all inside the lock.
            PagesDataSource datasource = new PagesDataSource();
            datasource.open();
            rows = datasource.getArticleInPage(page.getPageType(), page.getPageName(), pageNumber);
            datasource.close();
        }
        // Each page is sorted on its own, so ordering holds within a page but not across the
        // window.
        return sorted(rows);
    }

    private List<Article> sorted(List<Article> list) {
        // The caller's list is copied, so sorting never reorders it.
        List<Article> rows = new ArrayList<>(list);
        Comparator<Article> comparator;
        switch (sortType) {
            case ArticlesSortTypeDate: comparator = Comparator.comparingLong(Article::getDatePublished); break;
            // An article whose issue is not found sorts with key 0, which puts it first in
            // ascending order and last in descending order.
            case ArticlesSortTypeIssue: comparator = Comparator.comparingLong(a -> issueOf(a) == null ? 0 : issueOf(a).getDatePublished()); break;
            case ArticlesSortTypeCategory: comparator = Comparator.comparing(a -> a.getCategory().toLowerCase(Locale.UK)); break;
            case ArticlesSortTypeRegion: comparator = Comparator.comparing(a -> a.getRegion().toLowerCase(Locale.UK)); break;
            case ArticlesSortTypeHistory: comparator = Comparator.comparingLong(Article::getHistory); break;
            // An unhandled sort type keeps the rows in the order they came in.
            default: return rows;
        }
        // Stable: rows with the same key keep the order they came in.
        Collections.sort(rows, sortOrder == ArticlesSortOrder.ArticlesSortOrderDESC ? comparator.reversed() : comparator);
        return rows;
    }

    private Issue issueOf(Article article) {
        // containsKey is used instead of a null check, so an issue the database lacks is stored as
        // null and is not looked up again.
        if (!issues.containsKey(article.getIdIssue())) {
            IssuesDataSource datasource = new IssuesDataSource();
            datasource.open();
            issues.put(article.getIdIssue(), datasource.getIssueWithId(article.getIdIssue()));
            datasource.close();
        }
        return issues.get(article.getIdIssue());
    }

    @Override
    public String getSectionTitle(int position) {
        if (hideHeader)
            return null;
        Article article = articles.get(position);
        switch (sortType) {
            // getDatePublished is multiplied by 1000 to turn seconds into the milliseconds Date
            // expects; a value of 1000 becomes 1,000,000 ms.
            case ArticlesSortTypeDate: return dateFormat.format(new Date(article.getDatePublished() * 1000L));
            case ArticlesSortTypeIssue:
                Issue issue = issueOf(article);
                return issue != null ? issue.getTitle() : dateFormat.format(new Date(article.getDatePublished() * 1000L));
            case ArticlesSortTypeCategory: return article.getCategory();
            case ArticlesSortTypeRegion: return article.getRegion();
            // getHistory is passed as is, so it is taken to be in milliseconds already.
            case ArticlesSortTypeHistory: return dateFormat.format(new Date(article.getHistory()));
            default: return null;
        }
    }

    @Override
    public int getSectionIcon(int position) {
        switch (sortType) {
            case ArticlesSortTypeIssue: return R.drawable.tag_issue_white;
            case ArticlesSortTypeCategory: return R.drawable.tag_category_white;
            case ArticlesSortTypeRegion: return R.drawable.tag_region_white;
            // The date and history sort types, and any other type, use the date tag.
            default: return R.drawable.tag_date_white;
        }
    }

    @Override
    public boolean hasMorePages(boolean previous) {
        return previous ? morePrevious : moreNext;
    }

    @Override
    public void requestMorePages(boolean previous) {
        // Without a delegate, reaching a loading view requests nothing.
        if (delegate == null)
            return;
        if (previous) {
            delegate.requestPage(pagePrevious);
        } else {
            // Only next-page requests are recorded, which is what onNextPageRequested checks
            // before asking again.
            requestedNext = pageNext;
            delegate.requestPage(pageNext);
        }
    }

    private boolean isSectionStart(int position) {
        String title = getSectionTitle(position);
        // A row starts a section when it has a title and is either the first row or titled
        // differently from the row above it, so identical titles never repeat on adjacent rows.
        return title != null && (position == 0 || !title.equals(getSectionTitle(position - 1)));
    }

    @Override
    public int getCount() {
        return articles.size();
    }

    @Override
    public Article getItem(int position) {
        return articles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the articles, so each row keeps its id when rows are inserted or removed
        // above it.
        return articles.get(position).getIdArticle();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CellArticle cell;
        if (convertView instanceof CellArticle) {
            cell = (CellArticle) convertView;
            // A recycled cell may have been built under another login state.
            cell.adjustLayoutToCurrentState();
        } else {
            cell = new CellArticle(parent.getContext());
        }
        Article article = articles.get(position);
        // The article id is kept on the cell as its tag.
        cell.setTag(Integer.valueOf(article.getIdArticle()));

        View sectionView = cell.findViewById(R.id.sectionView);
        // When the cell has no section view, no header is drawn for it.
        if (sectionView != null) {
            boolean start = isSectionStart(position);
            sectionView.setVisibility(start ? View.VISIBLE : View.GONE);
            if (start)
                SectionView.bind(sectionView, getSectionTitle(position), getSectionIcon(position));
        }
        // No separator is drawn under the last row, or under a row whose next row opens a new
        // section with its own header.
        boolean showSeparator = position < articles.size() - 1 && !isSectionStart(position + 1);
        // issueOf may return null, and it may query the database once for an issue not yet cached.
        cell.setup(article, issueOf(article), sortType, article.getIdArticle() == idArticleExpanded, showSeparator, page);
        if (hideButtons)
            cell.setHideButtons(true);
        return cell;
    }
}
