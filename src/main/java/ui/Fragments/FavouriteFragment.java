/*
 * Builds the favourites screen: a sectioned article list fed by reloadData, which reads the
 * favourites from ArticlesDataSource and keeps those matching the search text. The search field's
 * watcher, the sort popover's callback and viewWillAppear all lead into reloadData, so the list is
 * rebuilt from the database on every keystroke, every sort change and every appearance. The
 * adapter's sort type and order decide the sections. The same search words are handed on to the
 * article screen when an article is opened.
 */
package ui.Fragments;

import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import background.SettingsManager;

import com.flurry.android.FlurryAgent;
import com.brinovik.brinovik.R;

import database.data.Article;
import database.datasources.ArticlesDataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import libraries.ListViews.AmazingListView.adapters.CellArticleAdapter;
import libraries.ListViews.PullToRefresh_SectionsAndScrollListView.PullToRefresh_SectionsAndScrollListView;

import tools.Enumerators.AppType;
import tools.Enumerators.AppViewMode;
import tools.Enumerators.ArticlesSortOrder;
import tools.Enumerators.ArticlesSortType;
import tools.KeyboardManager;

import ui.Activities.BaseActivity;
import ui.CustomView.CellArticle;
import ui.CustomView.SectionView;
import ui.Popovers.PopoverSort;

/**
 * Lists the favourite articles (hidden ones left out) under the sections of the sort chosen in the
 * sort popover, filtered live by the search field. Favourites exist only when logged in, so a tap
 * opens the article.
 */
public class FavouriteFragment extends BaseFragment implements PopoverSort.PopoverSortListener
{
    private View view;
    private PullToRefresh_SectionsAndScrollListView listArticles;
    /**
     * Null until onCreateView runs; viewWillAppear uses it to tell whether the views exist yet.
     */
    private CellArticleAdapter adapter = null;
    private FrameLayout layoutSearch;
    private EditText editTextSearch;
    private ImageButton buttonSearch;
    private ImageButton buttonSort;
    /**
     * Created once per view with the default sort. Its choices arrive in sortChanged and its
     * closing in sortPopoverWillDismiss.
     */
    private PopoverSort popoverSort;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.fragment_favourite, container, false);

        // NavigationBar
        TextView navigationBarTitle = (TextView) view.findViewById(R.id.navigationbar_title);
        Typeface fontNavigationBar = Typeface.createFromAsset(BaseActivity.getInstance().getAssets(), "ApexNew-Book.ttf");
        navigationBarTitle.setTypeface(fontNavigationBar);

        buttonBack = (Button) view.findViewById(R.id.button_back);
        buttonBack.setTypeface(fontNavigationBar);
        buttonBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (BaseActivity.getInstance().canGoBack())
                {
                    BaseActivity.getInstance().goBack();
                }
            }
        });

        // Same default sort as Latest: date for GMT, issue for the others, newest first.
        ArticlesSortType defaultSortType = SettingsManager.getInstance().getAppType() == AppType.AppTypeGMT ? ArticlesSortType.ArticlesSortTypeDate : ArticlesSortType.ArticlesSortTypeIssue;
        // The popover starts on the same type and order that are given to the adapter below, so
        // the two agree until the user picks another sort.
        popoverSort = new PopoverSort(defaultSortType, ArticlesSortOrder.ArticlesSortOrderDESC);
        popoverSort.setListener(this);

        buttonSort = (ImageButton) view.findViewById(R.id.navigationbar_button_sort);
        buttonSort.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Anchor: the button's horizontal centre minus 3, at the button's height.
                buttonSort.setImageResource(R.drawable.button_sort_pressed);
                // Example: a button at screen x 200, 48 wide and 48 high, gives the point (221,
                // 48).
                int[] displayCoordinates = new int[2];
                v.getLocationOnScreen(displayCoordinates);
                popoverSort.showPopover(new Point(displayCoordinates[0] + v.getWidth() / 2 - 3, v.getHeight()));
            }
        });

        buttonSearch = (ImageButton) view.findViewById(R.id.navigationbar_button_search);
        buttonSearch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Hiding the field also clears it, which reloads the unfiltered list.
                if (layoutSearch.getVisibility() != View.VISIBLE)
                {
                    layoutSearch.setVisibility(View.VISIBLE);
                    KeyboardManager.showKeyboard(editTextSearch);
                    // The pressed image stays until hideSearchField restores the normal one.
                    buttonSearch.setImageResource(R.drawable.button_search_pressed);
                }
                else
                {
                    hideSearchField();
                }
            }
        });

        listArticles = (PullToRefresh_SectionsAndScrollListView) view.findViewById(R.id.listArticles);
        adapter = new CellArticleAdapter();
        adapter.setSortType(defaultSortType);
        adapter.setSortOrder(ArticlesSortOrder.ArticlesSortOrderDESC);
        listArticles.setAdapter(adapter);
        // A section view supplies the header pinned at the top of the list while scrolling.
        listArticles.setPinnedHeaderView(new SectionView(BaseActivity.getInstance()).findViewById(R.id.ItemHeader_LinearLayout));
        View emptyView = View.inflate(view.getContext(), R.layout.view_emptylist, null);
        TextView emptyTextView = (TextView) emptyView.findViewById(R.id.emptyView_message);
        emptyTextView.setText("No favourites");
        emptyTextView.setVisibility(View.VISIBLE);
        emptyView.findViewById(R.id.emptyView_dot).setVisibility(View.GONE);
        // The "No favourites" view, with its dot hidden, is what the list shows when it has no
        // data.
        listArticles.setHeaderNoDatasView(emptyView);
        listArticles.setCurrentState(PullToRefresh_SectionsAndScrollListView.State.DISABLED);
        listArticles.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // getClass().equals matches only exact CellArticle rows, so section headers and
                // any other row types ignore taps.
                if (view.getClass().equals(CellArticle.class))
                {
                    openArticle(((CellArticle) view).idArticle);
                }
            }
        });

        layoutSearch = (FrameLayout) view.findViewById(R.id.layout_search_field);
        // The search bar starts hidden; the search button toggles it.
        layoutSearch.setVisibility(View.GONE);
        editTextSearch = (EditText) view.findViewById(R.id.editText_search);
        editTextSearch.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                // An empty query shows the hint and hides the delete button, any text the reverse.
                boolean empty = editTextSearch.getText().length() == 0;
                view.findViewById(R.id.editText_search_delete).setVisibility(empty ? View.GONE : View.VISIBLE);
                view.findViewById(R.id.hint_search).setVisibility(empty ? View.VISIBLE : View.GONE);
                // Each edit rereads the favourites from the database and filters them again.
                reloadData();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {}

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {}
        });
        // Sets the initial hint and delete-button state and performs the first load.
        editTextSearch.setText("");

        view.findViewById(R.id.editText_search_delete).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clearing fires the watcher, which hides this button and reloads the full list.
                editTextSearch.setText("");
            }
        });

        KeyboardManager.setupUI(view);

        return view;
    }

    /**
     * Logs the event, adds the article to history and opens it, passing the searched words as
     * keywords.
     */
    private void openArticle(int idArticle)
    {
        // The data source is opened only for the lookup and the history entry, and it is closed
        // before anything else runs.
        ArticlesDataSource articleManager = new ArticlesDataSource();
        articleManager.open();
        Article article = articleManager.getArticleWithId(idArticle);
        articleManager.addToHistory(idArticle);
        articleManager.close();

        Map<String, String> flurryParams = new HashMap<String, String>();
        flurryParams.put("Title", article.getTitle());
        flurryParams.put("LoggedIn", Boolean.toString(SettingsManager.getInstance().getLogged()));
        FlurryAgent.logEvent("Favourite - Open Article", flurryParams);

        // Stays null when the search field is blank, so the article screen gets null rather than
        // an empty list.
        List<String> searchedKeywords = null;
        // Example: "  LNG  Price " trims and lowercases to "lng  price", which splits on single
        // spaces into lng, an empty string and price. The empty piece is skipped, giving [lng,
        // price].
        for (String searchWord : editTextSearch.getText().toString().trim().toLowerCase(Locale.UK).split(" "))
        {
            if (searchWord.length() == 0)
                continue;
            if (searchedKeywords == null)
                searchedKeywords = new ArrayList<String>();
            searchedKeywords.add(searchWord);
        }

        BaseActivity.getInstance().pushFragment(AppViewMode.AppViewModeArticle, idArticle, searchedKeywords, true, true);
    }

    private void hideSearchField()
    {
        layoutSearch.setVisibility(View.GONE);
        // Clearing the text runs the watcher, which reloads the unfiltered list.
        editTextSearch.setText("");
        KeyboardManager.dismissKeyboard();
        buttonSearch.setImageResource(R.drawable.button_search);
    }

    /**
     * Reloads the list so an article unticked elsewhere is gone. With no favourites, search and sort
     * are disabled and the search field is hidden and reset.
     */
    @Override
    public void viewWillAppear()
    {
        // Null until onCreateView has run.
        if (adapter != null)
        {
            // Reloaded on every appearance, since favourites can change on other screens.
            reloadData();

            ArticlesDataSource datasource = new ArticlesDataSource();
            datasource.open();
            // Asked of the database rather than the adapter, because the adapter may be empty only
            // because of the current search.
            boolean hasFavourites = datasource.isFavouriteEmpty() == false;
            datasource.close();
            buttonSearch.setEnabled(hasFavourites);
            buttonSort.setEnabled(hasFavourites);
            if (hasFavourites == false)
            {
                // With nothing to search, an open search bar is closed and emptied.
                hideSearchField();
            }
        }

        if (buttonBack != null)
        {
            if (BaseActivity.getInstance().canGoBack())
            {
                buttonBack.setVisibility(View.VISIBLE);
            }
            else
            {
                buttonBack.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A non-empty query keeps the favourites whose title, text or resume contains the whole trimmed
     * query, ignoring case.
     */
    private void reloadData()
    {
        ArticlesDataSource articleManager = new ArticlesDataSource();
        articleManager.open();
        List<Article> articles = articleManager.getFavouriteArticles();
        articleManager.close();

        // The whole trimmed query must appear as one piece: "gas price" matches "Gas prices rise"
        // but not "price of gas". Text and resume are skipped when null; the title is read without
        // a check.
        String search = editTextSearch.getText().toString().trim().toLowerCase(Locale.UK);
        List<Article> filteredArticles = new ArrayList<Article>();
        for (Article article : articles)
        {
            if (search.equals("") || article.getTitle().toLowerCase(Locale.UK).contains(search) || (article.getText() != null && article.getText().toLowerCase(Locale.UK).contains(search)) || (article.getResume() != null && article.getResume().toLowerCase(Locale.UK).contains(search)))
            {
                filteredArticles.add(article);
            }
        }
        // The adapter receives only the filtered articles and lays them out under its current
        // sort.
        adapter.replaceCurrentDataBy(filteredArticles);
    }

    // ------------------------------------------------------------------------
    //  PopoverSortListener
    // ------------------------------------------------------------------------

    @Override
    public void sortPopoverWillDismiss()
    {
        // Restores the normal icon that the sort button swapped out when it opened the popover.
        buttonSort.setImageResource(R.drawable.button_sort);
    }

    @Override
    public void sortChanged(ArticlesSortType sortType, ArticlesSortOrder sortOrder)
    {
        // A null type means only the order changed.
        if (sortType != null)
        {
            adapter.setSortType(sortType);
        }
        // The order always applies, and the list is then rebuilt so the new sections show.
        adapter.setSortOrder(sortOrder);
        reloadData();
    }
}
