/*
 * Shows up to four tags for an article and decides which to hide. setupTags supplies the article
 * and issue, setDisplayTags the list's sort type and filter page; each call redraws, and nothing
 * shows until an article is set. A tag is hidden when its text is null or empty, or when the list
 * is sorted by it. The region and category tags are also hidden when the list is filtered by a
 * page of that type. The click listeners are set once and read the current article; setTagEnabled
 * only switches whether they can fire.
 */
package ui.CustomView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinovik.brinovik.R;

import database.data.Article;
import database.data.Issue;
import database.data.Page;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import tools.Enumerators.ArticlesSortType;
import tools.Enumerators.PageType;

import ui.Activities.BaseActivity;

/**
 * An article's date, issue, region and category tags (view_tags). The tag the list is grouped or
 * filtered by is hidden. While enabled, tapping the date, region or category tag fills Search with
 * it and opens Search; the issue tag only shows the issue's title.
 */
public class TagsView extends LinearLayout {
    private final View layoutDate, layoutIssue, layoutRegion, layoutCategory;
    private Article article;
    private Issue issue;
    /**
     * Defaults to no sort, so before setDisplayTags every tag that has text may show.
     */
    private ArticlesSortType sortType = ArticlesSortType.ArticleSortTypeNone;
    private Page page;

    public TagsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_tags, this, true);
        layoutDate = findViewById(R.id.LinearLayout_links_date);
        layoutIssue = findViewById(R.id.LinearLayout_links_issue);
        layoutRegion = findViewById(R.id.LinearLayout_links_region);
        layoutCategory = findViewById(R.id.LinearLayout_links_category);
        // The published value is in seconds and is multiplied by 1000 as a long, so large values
        // cannot overflow int.
        layoutDate.setOnClickListener(v -> search(new Date(article.getDatePublished() * 1000L), null, null));
        layoutRegion.setOnClickListener(v -> search(null, null, article.getRegion()));
        layoutCategory.setOnClickListener(v -> search(null, article.getCategory(), null));
        // Setting the click listeners made the tags clickable; this turns them off until
        // setTagEnabled(true).
        setTagEnabled(false);
    }

    private void search(Date date, String category, String region) {
        // Search is filled first, then the menu shows it. From these tags, only one of the three
        // values is ever non-null.
        BaseActivity.getInstance().searchFragment.populateWith(date, category, region);
        BaseActivity.getInstance().menuFragment.showSearchView();
    }

    public void setupTags(Article article, Issue issue) {
        this.article = article;
        this.issue = issue;
        refresh();
    }

    public void setDisplayTags(ArticlesSortType sortType, Page page) {
        this.sortType = sortType;
        this.page = page;
        refresh();
    }

    public void setTagEnabled(boolean enabled) {
        layoutDate.setClickable(enabled);
        layoutRegion.setClickable(enabled);
        layoutCategory.setClickable(enabled);
    }

    private void refresh() {
        // setDisplayTags may be called first; drawing waits until an article is set.
        if (article == null)
            return;
        PageType filter = page == null ? null : page.getPageType();
        // Locale.UK keeps English month abbreviations whatever the device language is.
        String date = new SimpleDateFormat("dd MMM yyyy", Locale.UK).format(new Date(article.getDatePublished() * 1000L));
        show(layoutDate, R.id.TextView_date, date, sortType != ArticlesSortType.ArticlesSortTypeDate);
        // With no issue the text is null, which hides the issue tag.
        show(layoutIssue, R.id.TextView_issue, issue == null ? null : issue.getTitle(), sortType != ArticlesSortType.ArticlesSortTypeIssue);
        // The region tag hides when the list is sorted by region or is a region page.
        show(layoutRegion, R.id.TextView_region, article.getRegion(), sortType != ArticlesSortType.ArticlesSortTypeRegion && filter != PageType.PageTypeRegion);
        show(layoutCategory, R.id.TextView_category, article.getCategory(), sortType != ArticlesSortType.ArticlesSortTypeCategory && filter != PageType.PageTypeCategory);
    }

    private void show(View layout, int textViewId, String text, boolean visible) {
        ((TextView) findViewById(textViewId)).setText(text);
        // Shown only when allowed and the text is non-empty, so a null region hides its tag even
        // when it is allowed.
        layout.setVisibility(visible && text != null && !text.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
