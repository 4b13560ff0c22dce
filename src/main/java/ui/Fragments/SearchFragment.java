/*
 * Builds a search screen with a keywords field, two date fields, removable filter tokens and a
 * paged article list. On creation it restores the last committed criteria from SettingsManager and
 * shows any stored results. The commit button saves the current criteria there and posts page 0
 * through JSONRequestor_search, whose callbacks feed the CellArticleAdapter; the adapter then asks
 * for later pages through requestPage, which reuses the saved criteria. The saved search timestamp
 * does three jobs: it marks a fresh state (-1), throttles commits (a positive value), and marks a
 * finished or failed request (0). A login change wipes both the saved criteria and the screen.
 */
package ui.Fragments;

import android.app.DatePickerDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import background.SettingsManager;

import com.flurry.android.FlurryAgent;
import com.brinovik.brinovik.R;

import database.data.Article;
import database.data.Page;
import database.datasources.ArticlesDataSource;
import database.datasources.PagesDataSource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import libraries.ListViews.AmazingListView.adapters.CellArticleAdapter;
import libraries.ListViews.PullToRefresh_SectionsAndScrollListView.PullToRefresh_SectionsAndScrollListView;

import network.JSONRequestor_search;
import network.utilities.NetworkUtilities;

import tools.Enumerators.AppViewMode;
import tools.Enumerators.PageType;
import tools.KeyboardManager;
import tools.Session.SessionManager;

import ui.Activities.BaseActivity;
import ui.CustomView.CellArticle;
import ui.CustomView.SectionView;
import ui.CustomView.TokenSearchView;
import ui.Dialogs.CustomDialog;
import ui.Dialogs.DialogDatePicker;
import ui.Dialogs.DialogFilterPicker;

/**
 * Listens for many things at once: clicks, the date picker result, login changes, adapter paging
 * requests, search responses, token events and filter-dialog edits. All of them funnel into the
 * fields below and into the search values saved in SettingsManager.
 */
public class SearchFragment extends BaseFragment implements View.OnClickListener, DatePickerDialog.OnDateSetListener, SessionManager.LoginListener, CellArticleAdapter.CellArticleAdaptaterDelegate, JSONRequestor_search.JSONListener_search, TokenSearchView.TokenViewDelegate, DialogFilterPicker.DialogFilterPickerDelegate {

    private Button buttonAddFilters;
    private EditText editTextKeywords;
    private TextView editTextDateStart;
    private TextView editTextDateEnd;
    private LinearLayout layoutTokens = null;
    /**
     * Tells onDateSet which field the shared picker result belongs to; onClick sets it just before
     * opening the picker.
     */
    private boolean isShowingDateFromPicker = false;
    private PullToRefresh_SectionsAndScrollListView listArticles;
    private View view;
    /**
     * Holds the picked start date, pinned to 06:00 GMT, or null. It is saved only when the search
     * is committed.
     */
    private Date dateFrom;
    /**
     * Holds the picked end date, pinned to 20:00 GMT, or null. It is saved only when the search is
     * committed.
     */
    private Date dateTo;
    /**
     * Holds the working filter list. addToken, tokenDelete and removeAllTokens keep it in step
     * with the token views, and the commit saves it.
     */
    private List<Page> filters;
    private CellArticleAdapter adapter;
    private View emptyView = null;
    /**
     * Sends both new-search and paging requests; its replies come back through the
     * JSONListener_search methods below.
     */
    JSONRequestor_search jsonRequestor_search = null;


    /**
     * Registers for login changes, wires every control, restores the saved criteria and ends with
     * reset(true). That call must come last, because it reads both the adapter and emptyView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        SessionManager.getInstance().addLoggedListener(this);

        jsonRequestor_search = new JSONRequestor_search();
        jsonRequestor_search.setDelegate(this);


        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_search, container, false);

        // NAVIGATION BAR -
        // ------------------

        // Set fonts in navigation bars
        TextView navigationBarTitle = (TextView) view.findViewById(R.id.navigationbar_title);
        // Loads the navigation bar font from the app's assets.
        Typeface fontNavigationBar = Typeface.createFromAsset(BaseActivity.getInstance().getAssets(),  "ApexNew-Book.ttf");
        navigationBarTitle.setTypeface(fontNavigationBar);

        buttonBack = (Button) view.findViewById(R.id.button_back);
        buttonBack.setTypeface(fontNavigationBar);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The back button only acts when the activity reports a fragment to return to.
                if(BaseActivity.getInstance().canGoBack())
                    BaseActivity.getInstance().goBack();
            }
        });

        // One watcher is shared by all three fields. It shows each field's delete button when the
        // field has text, and its hint when the field is empty.
        TextWatcher inputTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {

                // Finds which field fired by comparing the edited text's hash code with each
                // field's current text. The null checks matter because setText on an earlier field
                // runs this watcher before the later fields are assigned.
                if (editTextKeywords!=null && s.hashCode() == editTextKeywords.getText().hashCode()) {

                    Button buttonDelete = (Button) view.findViewById(R.id.editText_search_keywords_delete);
                    LinearLayout layoutHint = (LinearLayout) view.findViewById(R.id.hint_search_keywords);

                    if (editTextKeywords.getText().length() == 0)
                    {
                        buttonDelete.setVisibility(View.GONE);
                        layoutHint.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        buttonDelete.setVisibility(View.VISIBLE);
                        layoutHint.setVisibility(View.GONE);
                    }
                }
                else if (editTextDateStart!=null && s.hashCode() == editTextDateStart.getText().hashCode()) {

                    LinearLayout layoutHint = (LinearLayout) view.findViewById(R.id.hint_search_datefrom);
                    Button buttonDelete = (Button) view.findViewById(R.id.editText_search_dateStart_delete);
                    if (editTextDateStart.getText().length() == 0)
                    {
                        layoutHint.setVisibility(View.VISIBLE);
                        buttonDelete.setVisibility(View.GONE);
                    }
                    else
                    {
                        layoutHint.setVisibility(View.GONE);
                        buttonDelete.setVisibility(View.VISIBLE);
                    }
                }
                else if (editTextDateEnd!=null && s.hashCode() == editTextDateEnd.getText().hashCode()) {
                    LinearLayout layoutHint = (LinearLayout) view.findViewById(R.id.hint_search_dateto);
                    Button buttonDelete = (Button) view.findViewById(R.id.editText_search_dateEnd_delete);
                    if (editTextDateEnd.getText().length() == 0)
                    {
                        layoutHint.setVisibility(View.VISIBLE);
                        buttonDelete.setVisibility(View.GONE);
                    }
                    else
                    {
                        layoutHint.setVisibility(View.GONE);
                        buttonDelete.setVisibility(View.VISIBLE);
                    }
                }
            }
        };

        // CUSTOM NAVIGATION FILTERS
        // --------------------------
        layoutTokens = (LinearLayout) view.findViewById(R.id.layout_filters);
        // Rebuilds a token for each saved filter. Each page is already in filters, so the contains
        // check in addToken leaves the list unchanged while this loop iterates it.
        filters = SettingsManager.getInstance().getSearchFilters();
        for (Page page : filters)
        {
            addToken(page);
        }

        // CUSTOM NAVIGATION KEYWORDS
        // --------------------------
        editTextKeywords = (EditText) view.findViewById(R.id.editText_search_keywords);
        editTextKeywords.addTextChangedListener(inputTextWatcher);
        // Joins the saved keyword set into one space-separated string, in the set's iteration
        // order. For example, {storm, coast} becomes "storm coast" or "coast storm". A null or
        // empty set gives "", and the watcher then shows the hint.
        Set<String> keywords = SettingsManager.getInstance().getSearchKeywords();
        String keywordsFormatted = "";
        if(keywords != null && !keywords.isEmpty())
        {
            int counter = 0;
            for(String keyword : keywords)
            {
                if (counter == 0)
                    keywordsFormatted = keyword;
                else
                    keywordsFormatted = keywordsFormatted + " " + keyword;
                counter++;
            }
        }
        editTextKeywords.setText(keywordsFormatted);

        Button buttonDeleteKeywords = (Button) view.findViewById(R.id.editText_search_keywords_delete);
        buttonDeleteKeywords.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clearing the text makes the watcher hide this button and show the hint again.
                editTextKeywords.setText("");
            }
        });


        // CUSTOM NAVIGATION DATE FROM
        // ---------------------------
        editTextDateStart = (TextView) view.findViewById(R.id.editText_search_dateStart);

        // Set date
        Long dateFromTimestamp = SettingsManager.getInstance().getSearchDateFrom();
        String dateFromFormated = "";

        // A missing value or one of -1 or 0 means no start date was saved. A positive value is
        // re-pinned to 06:00 GMT on its GMT day.
        if(dateFromTimestamp != null && dateFromTimestamp > 0)
        {
            dateFrom = prepareDate(new Date(dateFromTimestamp), true);
            dateFromFormated = getDateFormatted(dateFrom);
        }

        // The watcher is attached before setText, so the restored value already sets the hint and
        // delete button correctly.
        editTextDateStart.addTextChangedListener(inputTextWatcher);
        editTextDateStart.setText(dateFromFormated);
        editTextDateStart.setOnClickListener(this);

        Button buttonDeleteDateStart = (Button) view.findViewById(R.id.editText_search_dateStart_delete);
        buttonDeleteDateStart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clears the field text and also drops the unsaved start date, so the next commit
                // saves -1.
                editTextDateStart.setText("");
                dateFrom = null;
            }
        });


        // CUSTOM NAVIGATION DATE TO
        // -------------------------
        editTextDateEnd = (TextView) view.findViewById(R.id.editText_search_dateEnd);
        // Set date
        Long dateToTimestamp = SettingsManager.getInstance().getSearchDateTo();
        String dateToFormated = "";
        if(dateToTimestamp != null && dateToTimestamp > 0)
        {
            // The saved end timestamp is re-pinned to 20:00 GMT on its GMT day.
            dateTo = prepareDate(new Date(dateToTimestamp), false);
            dateToFormated = getDateFormatted(dateTo);
        }

        editTextDateEnd.addTextChangedListener(inputTextWatcher);
        editTextDateEnd.setText(dateToFormated);
        editTextDateEnd.setOnClickListener(this);
        Button buttonDeleteDateEnd = (Button) view.findViewById(R.id.editText_search_dateEnd_delete);
        buttonDeleteDateEnd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clears the end date field and the unsaved end date together.
                editTextDateEnd.setText("");
                dateTo = null;
            }
        });


        // CUSTOM NAVIGATION BUTTON FILTERS
        // --------------------------------
        buttonAddFilters = (Button) view.findViewById(R.id.button_search_add_filters);
        // The add-filters and commit buttons share onClick with the date fields; onClick tells
        // them apart by comparing the clicked view.
        buttonAddFilters.setOnClickListener(this);

        // CUSTOM NAVIGATION BUTTON COMMIT
        // -------------------------------
        Typeface font = Typeface.createFromAsset(BaseActivity.getInstance().getAssets(), "ApexNew-Medium.ttf");
        Button buttonCommitSearch = (Button) view.findViewById(R.id.button_search_commit);
        buttonCommitSearch.setTypeface(font);
        buttonCommitSearch.setOnClickListener(this);


        // LIST VIEW
        // ---------
        listArticles = (PullToRefresh_SectionsAndScrollListView) view.findViewById(R.id.listArticles);
        // Uses the header inside a SectionView as the pinned section header.
        SectionView sectionView = new SectionView(BaseActivity.getInstance());
        listArticles.setPinnedHeaderView(sectionView.findViewById(R.id.ItemHeader_LinearLayout));

        // Sets loading views for the top and bottom of the list, plus the empty view. reset and
        // the search callbacks later switch that empty view between dot, message and spinner.
        listArticles.setFooterLoadingView(View.inflate(view.getContext(), R.layout.view_loading, null));
        listArticles.setHeaderLoadingView(View.inflate(view.getContext(), R.layout.view_loading, null));
        emptyView = View.inflate(view.getContext(), R.layout.view_emptylist, null);
        listArticles.setHeaderNoDatasView(emptyView);

        adapter = new CellArticleAdapter();
        // The adapter works on the page with type PageTypeSearch named "search"; reset checks the
        // same pair in PagesDataSource.
        Page page = new Page(PageType.PageTypeSearch, "search");
        adapter.setPage(page);
        adapter.setDelegate(this);

        listArticles.setAdapter(adapter);
        // Handles taps on the article list.
        listArticles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View view, int position,long id) {
                // The class must match exactly, so headers, loading views and subclasses of
                // CellArticle are ignored.
                if (view.getClass().equals(CellArticle.class)) {

                    // Loads the tapped article from the local database to get its title for the
                    // event log.
                    ArticlesDataSource articleManager = new ArticlesDataSource();
                    articleManager.open();
                    Article article = articleManager.getArticleWithId(((CellArticle) view).idArticle);
                    articleManager.close();


                    // A logged-in user is taken to the full article. Anyone else gets an inline
                    // expand or collapse in the list instead.
                    if(SettingsManager.getInstance().getLogged() ) {

                        // LogEvent
                        Map<String, String> flurryParams = new HashMap<String,String>();
                        flurryParams.put("Title", article.getTitle());
                        flurryParams.put("LoggedIn", Boolean.toString(SettingsManager.getInstance().getLogged()));
                        FlurryAgent.logEvent("Search - Open Article", flurryParams);

                        // Store in DB
                        articleManager.open();
                        // Records the opened article in the history table, reopening the data
                        // source that was closed above.
                        articleManager.addToHistory(((CellArticle) view).idArticle);
                        articleManager.close();

                        // Go to this article
                        List<String> searchedKeywords = new ArrayList<String>();
                        // These keywords come from the last committed search, not from the text
                        // currently in the field, lowercased as the highlighter expects.
                        Set<String> storedKeywords = SettingsManager.getInstance().getSearchKeywords();
                        if (storedKeywords != null) {
                            for (String keyword : storedKeywords) {
                                // Locale.UK keeps the lowercasing independent of the device
                                // language.
                                searchedKeywords.add(keyword.toLowerCase(Locale.UK));
                            }
                        }
                        // Passes the article id and the keyword list so the article screen can use
                        // the search terms.
                        BaseActivity.getInstance().pushFragment(AppViewMode.AppViewModeArticle, ((CellArticle) view).idArticle, searchedKeywords, true, true);
                    }
                    else {

                        // Expand or collapse this article
                        if (adapter.getIdArticleExpanded() != -1 && adapter.getIdArticleExpanded() == ((CellArticle) view).idArticle) {
                            // Tapping the expanded article again collapses it; -1 means no article
                            // is expanded.
                            adapter.setIdArticleExpanded(-1);
                            ((CellArticle) view).expandCell(false);
                        } else {
                            // First, close all others openned articles
                            if (adapter.getIdArticleExpanded() != -1)
                            {
                                // Only one article stays expanded. The previous one is found by
                                // its id tag, and it may be scrolled off screen, hence the null
                                // check.
                                int idToCollapse = adapter.getIdArticleExpanded();
                                adapter.setIdArticleExpanded(-1);
                                CellArticle cellToCollapse = (CellArticle) listArticles.findViewWithTag(idToCollapse);
                                if(cellToCollapse!=null)
                                    cellToCollapse.expandCell(false);
                            }
                            // Second, expand the selected article
                            // LogEvent
                            Map<String, String> flurryParams = new HashMap<String, String>();
                            flurryParams.put("Title", article.getTitle());
                            flurryParams.put("LoggedIn", Boolean.toString(SettingsManager.getInstance().getLogged()));
                            FlurryAgent.logEvent("Search - Open Article", flurryParams);
                            // Store in DB
                            articleManager.open();
                            articleManager.addToHistory(((CellArticle) view).idArticle);
                            articleManager.close();

                            ((CellArticle) view).expandCell(true);
                            // Remembering the id lets the adapter keep this cell expanded when it
                            // is recycled or rebound.
                            adapter.setIdArticleExpanded(((CellArticle) view).idArticle);
                        }
                    }
                }
            }
        });


        // Pull-to-refresh is turned off; paging is driven only by adapter requests.
        listArticles.setCurrentState(PullToRefresh_SectionsAndScrollListView.State.DISABLED);

        // Prepare EditText to hide keyboard when clicking out
        KeyboardManager.setupUI(view);

        // Shows either the stored results of the last search, or the initial empty state.
        reset(true);


        return view;
    }


    /**
     * Empties the adapter and resets its page counters, so the next page wanted is 0 and neither
     * direction has more pages. With full set, it also picks what to show from the saved search
     * state.
     */
    private void reset(boolean full)
    {
        // Collapses any expanded article before the data it refers to is removed.
        adapter.setIdArticleExpanded(-1);
        adapter.removeAllData();

        // Uses -1 for "no page" and 0 as the first page to request.
        adapter.pagePrevious = -1;
        adapter.pageCurrent = -1;
        adapter.pageNext = 0;
        adapter.notifyNoMorePages();
        adapter.notifyNoPreviousPages();

        // Hides the spinner; it is shown only while a commit's request is running.
        ProgressBar emptyProgressBar = (ProgressBar) emptyView.findViewById(R.id.emptyView_spinner);
        emptyProgressBar.setVisibility(View.GONE);

        if (full) {
            // A timestamp of -1 means nothing has been searched since install or the last login
            // change, so the list shows only the dot.
            if (SettingsManager.getInstance().getSearchTimestamp() == -1) {
                TextView emptyTextView = (TextView) emptyView.findViewById(R.id.emptyView_message);
                emptyTextView.setVisibility(View.GONE);
                TextView emptyDotView = (TextView) emptyView.findViewById(R.id.emptyView_dot);
                emptyDotView.setVisibility(View.VISIBLE);
                adapter.notifyNoItems();
            } else {
                // Checks whether the last search stored any results locally before asking the
                // adapter to show them.
                PagesDataSource datasource = new PagesDataSource();
                datasource.open();
                boolean noResult = datasource.isPageTypeEmpty(PageType.PageTypeSearch, "search");
                datasource.close();
                // A search that stored nothing shows "No Results Found" instead of loading pages.
                if (noResult) {
                    TextView emptyTextView = (TextView) emptyView.findViewById(R.id.emptyView_message);
                    emptyTextView.setVisibility(View.VISIBLE);
                    emptyTextView.setText("No Results Found");
                    TextView emptyDotView = (TextView) emptyView.findViewById(R.id.emptyView_dot);
                    emptyDotView.setVisibility(View.GONE);
                    adapter.notifyNoItems();
                } else {
                    // An end page of 0 means page 0 was the last one, so the adapter is told the
                    // end is reached. The value -1 means the end is not yet known.
                    if (SettingsManager.getInstance().getSearchEndPage() == 0)
                        adapter.onNextPageRequested(true);
                    else
                        adapter.onNextPageRequested(false);
                }
            }
        }
    }


    // LOGIN LISTENER
    // --------------

    @Override
    public void loginStateChanged() {

        // Wipes every saved criterion and the throttle timestamp. Setting the timestamp to -1
        // makes reset(true) show the fresh dot state rather than results from another session.
        dateFrom = null;
        dateTo = null;
        filters.clear();
        SettingsManager.getInstance().setSearchDateFrom(-1);
        SettingsManager.getInstance().setSearchDateTo(-1);
        SettingsManager.getInstance().setSearchEndPage(-1);
        SettingsManager.getInstance().setSearchFilters(filters);
        SettingsManager.getInstance().setSearchKeywords(null);
        SettingsManager.getInstance().setSearchTimestamp(-1);

        // Clearing the fields triggers the watcher, which restores their hints.
        editTextKeywords.setText("");
        editTextDateStart.setText("");
        editTextDateEnd.setText("");
        removeAllTokens();

        reset(true);
    }

    /**
     * Refreshes the list rows and shows the back button only when the activity has somewhere to go
     * back to.
     */
    public void viewWillAppear()
    {
        if(adapter!=null)
            adapter.notifyDataSetChanged();

        if(buttonBack!=null){

            if(BaseActivity.getInstance().canGoBack())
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
     * Sizes the filter scroll view to fill the space from the filter frame's left edge up to half
     * the add button, minus 10 pixels.
     */
    public void viewDidAppear()
    {

        //RESIZE layoutFilters
        if(view!=null && buttonAddFilters!=null)
        {
            HorizontalScrollView scrollView = (HorizontalScrollView) view.findViewById(R.id.scrollview_filers);
            DisplayMetrics metrics = new DisplayMetrics();
            BaseActivity.getInstance().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            FrameLayout frameLayout = (FrameLayout) view.findViewById(R.id.frame_filters);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) scrollView.getLayoutParams();
            // For example, with a 1080-pixel screen, a frame left edge of 20 and a 100-pixel
            // button, the width is 1080 - 20 - 50 - 10 = 1000. Before layout, getLeft and getWidth
            // return 0.
            params.width = metrics.widthPixels - frameLayout.getLeft() - buttonAddFilters.getWidth()/2 - 10;
            scrollView.setLayoutParams(params);
        }

    }


    /**
     * Fills in the criteria without committing them. A date becomes a single-day range, and the
     * tokens are replaced by the given category and region; null or empty arguments are skipped.
     */
    public void populateWith(Date date, String category, String region)
    {
        if(date!=null)
        {
            // The same day is pinned twice: from 06:00 GMT and to 20:00 GMT.
            dateFrom = prepareDate(date,true);
            dateTo = prepareDate(date,false);

            // Both fields show the same text, because prepareDate keeps the GMT day that
            // getDateFormatted prints.
            editTextDateStart.setText(getDateFormatted(date));
            editTextDateEnd.setText(getDateFormatted(date));
        }

        else
        {
            dateFrom = null;
            dateTo = null;

            editTextDateStart.setText("");
            editTextDateEnd.setText("");
        }


        // Clears both the token views and the filters list before the new tokens are added.
        removeAllTokens();

        if(category!=null && !category.equals("")){

            Page page = new Page(PageType.PageTypeCategory, category);
            addToken(page);
        }

        if(region!=null && !region.equals("")){

            Page page = new Page(PageType.PageTypeRegion, region);
            addToken(page);
        }
    }


    // onClick LISTENER
    // ----------------

    public void onClick(View view) {

        // Opens the picker on the GMT day of the current start date, or of today when none is set.
        if (view == editTextDateStart)
        {

            // The calendar is read in GMT so the picker's day matches the GMT day stored by
            // prepareDate.
            Calendar myCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            if(dateFrom != null)
                myCalendar.setTime(dateFrom);
            else
                myCalendar.setTime(new Date());

            // The flag must be set before the dialog opens, because onDateSet reads it to route
            // the result.
            isShowingDateFromPicker = true;
            DialogDatePicker.getInstance().showDialog(myCalendar.get(Calendar.DAY_OF_MONTH), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.YEAR), "Date From", this);

        }
        else if(view == editTextDateEnd)
        {

            Calendar myCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            if(dateTo != null)
                myCalendar.setTime(dateTo);
            else
                myCalendar.setTime(new Date());
            isShowingDateFromPicker = false;

            DialogDatePicker.getInstance().showDialog(myCalendar.get(Calendar.DAY_OF_MONTH), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.YEAR), "Date To", this);

        }
        else
        {
            // The parameter hides the field of the same name. Looking up the id inside the clicked
            // view returns the view itself only when the clicked view carries that id, so the
            // comparison tells the buttons apart.
            Button buttonAddFilters = (Button) view.findViewById(R.id.button_search_add_filters);
            if(view == buttonAddFilters)
            {
                DialogFilterPicker.getInstance().showDialog(filters, this);
            }
            else
            {
                // The commit button is identified the same way, through its own id.
                Button buttonCommitSearch = (Button) view.findViewById(R.id.button_search_commit);
                if(view == buttonCommitSearch)
                {
                    // CHECK NETWORK AVAILABLE
                    if (NetworkUtilities.isNetworkAvailableAlert())
                    {

                        // The saved timestamp is in seconds; a positive one marks a commit still
                        // waiting for its first reply.
                        long searchTimestamp = SettingsManager.getInstance().getSearchTimestamp();
                        long nowTimestamp = System.currentTimeMillis() / 1000;
                        // Blocks a second commit within 60 seconds. For a commit at second 1000, a
                        // tap at 1030 (30 < 60) shows the dialog, while one at 1061 goes through.
                        // Any reply or failure sets the timestamp to 0 and lifts the block.
                        if(searchTimestamp > 0 &&  nowTimestamp - searchTimestamp < 60)
                        {
                            CustomDialog.getInstance().showDialogGeneric("Note", "A search is already being performed. Please wait before trying again.", "OK", null, null, null, true);
                        }
                        else
                        {

                            // The end page becomes unknown again, and the timestamp starts the
                            // throttle for this commit.
                            SettingsManager.getInstance().setSearchEndPage(-1);
                            SettingsManager.getInstance().setSearchTimestamp(nowTimestamp);

                            // Saves keywords from the trimmed text; an empty result saves null.
                            String keywordsRaw = editTextKeywords.getText().toString().trim();

                            String keywordFlurry = "";
                            if (keywordsRaw == null || keywordsRaw.isEmpty()){
                                SettingsManager.getInstance().setSearchKeywords(null);
                                keywordFlurry = "/";

                            }
                            else {
                                keywordFlurry = keywordsRaw;
                                // Splits on single spaces and drops empty pieces; the set merges
                                // duplicates. For example, "storm   coast storm" gives {storm,
                                // coast}. The raw text goes only to the event log.
                                String[] keywords = keywordsRaw.split(" ");
                                Set<String> set = new HashSet<String>();

                                for (int i = 0; i < keywords.length; i++) {
                                    String keyword = keywords[i].trim();
                                    if (keyword != null && !keyword.isEmpty())
                                        set.add(keyword);
                                }

                                SettingsManager.getInstance().setSearchKeywords(set);
                            }

                            String dateFromFlurry = "";
                            if(dateFrom!=null) {
                                // Each date is saved in milliseconds, or as -1 when it is unset;
                                // "/" stands for an empty value in the log.
                                SettingsManager.getInstance().setSearchDateFrom(dateFrom.getTime());
                                dateFromFlurry = dateFrom.toString();
                            }
                            else  {
                                SettingsManager.getInstance().setSearchDateFrom(-1);
                                dateFromFlurry = "/";
                            }

                            String dateToFlurry = "";
                            if(dateTo!=null) {
                                SettingsManager.getInstance().setSearchDateTo(dateTo.getTime());
                                dateToFlurry = dateTo.toString();
                            }

                            else  {
                                SettingsManager.getInstance().setSearchDateTo(-1);
                                dateToFlurry = "/";
                            }

                            // A copy of the filters is saved, so later token edits wait for the
                            // next commit.
                            SettingsManager.getInstance().setSearchFilters(filters);

                            String categoryFlurry = "";
                            String regionFlurry = "";

                            // Joins the category names and the region names with ", " for the
                            // event log. Other page types are left out.
                            for(Page page : filters)
                            {
                                if(page.getPageType() == PageType.PageTypeCategory) {
                                    if (categoryFlurry.length() == 0)
                                        categoryFlurry = page.getPageName();
                                    else
                                        categoryFlurry = categoryFlurry + ", " + page.getPageName();
                                }
                                else if(page.getPageType() == PageType.PageTypeRegion) {
                                    if (regionFlurry.length() == 0)
                                        regionFlurry = page.getPageName();
                                    else
                                        regionFlurry = regionFlurry + ", " + page.getPageName();
                                }
                            }

                            // Empty values are logged as "/".
                            if(categoryFlurry.length() == 0)
                                categoryFlurry = "/";

                            if(regionFlurry.length() == 0)
                                regionFlurry = "/";


                            // LogEvent
                            Map<String, String> flurryParams = new HashMap<String,String>();
                            // Logs the committed criteria and the login state as one analytics
                            // event.
                            flurryParams.put("Keywords", keywordFlurry);
                            flurryParams.put("Date From", dateFromFlurry);
                            flurryParams.put("Date To", dateToFlurry);
                            flurryParams.put("Category", categoryFlurry);
                            flurryParams.put("Region", regionFlurry);
                            flurryParams.put("LoggedIn", Boolean.toString(SettingsManager.getInstance().getLogged()));
                            FlurryAgent.logEvent("Search Commit", flurryParams);



                            // TELL THE SERVER TO PERFORM A NEW SEARCH (RESET, AS NEW SEARCH)
                            if (jsonRequestor_search.httpPost(SettingsManager.getInstance().getSearchKeywords(), SettingsManager.getInstance().getSearchDateFrom(), SettingsManager.getInstance().getSearchDateTo(), SettingsManager.getInstance().getSearchFilters(), 0, true)) {

                                // Runs only when httpPost reports the request as started. The list
                                // is then emptied like reset, but with the spinner shown instead
                                // of hidden; the criteria are read back from SettingsManager.
                                TextView emptyTextView = (TextView) emptyView.findViewById(R.id.emptyView_message);
                                emptyTextView.setVisibility(View.GONE);

                                TextView emptyDotView = (TextView) emptyView.findViewById(R.id.emptyView_dot);
                                emptyDotView.setVisibility(View.GONE);

                                ProgressBar emptyProgressBar = (ProgressBar) emptyView.findViewById(R.id.emptyView_spinner);
                                emptyProgressBar.setVisibility(View.VISIBLE);

                                // Collapsing first and resetting the counters means the reply for
                                // page 0 is treated as a fresh first page.
                                adapter.setIdArticleExpanded(-1);
                                adapter.removeAllData();

                                adapter.pagePrevious = -1;
                                adapter.pageCurrent = -1;
                                adapter.pageNext = 0;
                                adapter.notifyNoMorePages();
                                adapter.notifyNoPreviousPages();
                            }
                        }
                    }
                }
            }
        }
    }



    // DATEPICKER UTILITIES
    // --------------------

    private String getDateFormatted(Date date){

        // Formats as a two-digit day, the full month name and a four-digit year.
        Calendar myCalendar = Calendar.getInstance();
        // Dates are formatted in GMT with UK month names, so the shown day is the GMT day that
        // prepareDate pins.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy", Locale.UK);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        myCalendar.setTime(date);
        return sdf.format(myCalendar.getTime());
    }

    /**
     * Takes the year, month and day of the date as seen in GMT, and pins them to the from or to
     * hour.
     */
    public Date prepareDate(Date date, boolean isFrom)
    {
        Calendar myCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        myCalendar.setTime(date);
        return  prepareDate(myCalendar.get(Calendar.YEAR),myCalendar.get(Calendar.MONTH),myCalendar.get(Calendar.DAY_OF_MONTH),isFrom);

    }
    /**
     * Builds the given GMT day at 06:00:00 for a start date or 20:00:00 for an end date. The month
     * is zero-based, as the date picker reports it.
     */
    public Date prepareDate(int year, int month, int day, boolean isFrom)
    {
        Calendar myCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

        myCalendar.set(Calendar.YEAR, year);
        myCalendar.set(Calendar.MONTH, month);
        myCalendar.set(Calendar.DAY_OF_MONTH, day);
        // The minutes and seconds are cleared so that only the hour depends on isFrom.
        myCalendar.set(Calendar.MINUTE,0);
        myCalendar.set(Calendar.SECOND,0);

        if(isFrom)
            myCalendar.set(Calendar.HOUR_OF_DAY,6);
        else
            myCalendar.set(Calendar.HOUR_OF_DAY,20);

        return myCalendar.getTime();
    }

    /**
     * Pins the picked day to the hour matching the field that opened the picker, and stores it and
     * shows it there.
     */
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {


        // For a start date, the picked day becomes 06:00:00 GMT that day; for an end date, it
        // becomes 20:00:00 GMT.
        Date date = prepareDate(year,monthOfYear,dayOfMonth,isShowingDateFromPicker);

        String stringDate = getDateFormatted(date);

        // Sets the delete button and hint directly, in addition to the watcher run by setText.
        if(isShowingDateFromPicker)
        {
            dateFrom = date;
            editTextDateStart.setText(stringDate);

            Button buttonDelete = (Button) this.view.findViewById(R.id.editText_search_dateStart_delete);
            buttonDelete.setVisibility(View.VISIBLE);
            LinearLayout layoutHintDateFrom = (LinearLayout) this.view.findViewById(R.id.hint_search_datefrom);
            layoutHintDateFrom.setVisibility(View.GONE);
        }
        else
        {
            dateTo = date;
            editTextDateEnd.setText(stringDate);

            Button buttonDelete = (Button) this.view.findViewById(R.id.editText_search_dateEnd_delete);
            buttonDelete.setVisibility(View.VISIBLE);
            LinearLayout layoutHintDateTo = (LinearLayout) this.view.findViewById(R.id.hint_search_dateto);
            layoutHintDateTo.setVisibility(View.GONE);
        }

        // The flag returns to false, so a later result without the flag set goes to the end date.
        isShowingDateFromPicker = false;
    }



    // JSONLISTENER_SEARCH DELEGATES
    // ----------------------------

    public void getSearchPageSucceed(int page, int nbArticle, boolean isEndReached, boolean isNewSearch){

        // A new-search reply ends the throttle and may record the last page that holds content.
        if(isNewSearch)
        {
            SettingsManager.getInstance().setSearchTimestamp(0);
            if(isEndReached)
            {
                // An empty page at the end means the content stopped one page earlier. For
                // example, an empty page 3 saves end page 2, while a non-empty page 3 saves 3. An
                // empty page 0 saves -1.
                if(nbArticle == 0)
                    SettingsManager.getInstance().setSearchEndPage(page -1);
                else
                    SettingsManager.getInstance().setSearchEndPage(page);
            }


            // A first page with no articles means the search found nothing, so the spinner is
            // replaced by the message.
            if(page == 0 && nbArticle == 0)
            {
                TextView emptyTextView = (TextView) emptyView.findViewById(R.id.emptyView_message);
                emptyTextView.setVisibility(View.VISIBLE);
                emptyTextView.setText("No Results Found");
                TextView emptyDotView = (TextView) emptyView.findViewById(R.id.emptyView_dot);
                emptyDotView.setVisibility(View.GONE);
                ProgressBar emptyProgressBar = (ProgressBar) emptyView.findViewById(R.id.emptyView_spinner);
                emptyProgressBar.setVisibility(View.GONE);
            }
            else
            {
                // Otherwise the adapter loads page 0, and the end flag stops any further requests.
                adapter.onNextPageRequested(isEndReached);
            }
        }
        else
        {
            // Paging replies are matched to the page the adapter is waiting for in either
            // direction; replies for any other page are ignored.
            if(adapter.pageNext == page)
                adapter.onNextPageRequested(isEndReached);
            else if (adapter.pagePrevious == page)
                adapter.onPreviousPageRequested();
        }
    }
    public void getSearchPageFailed(){

        // The throttle is cleared so the user can retry at once, the window's not-touchable flag
        // is removed so the screen accepts touches again, and the spinner of a commit is hidden.
        SettingsManager.getInstance().setSearchTimestamp(0);
        BaseActivity.getInstance().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        ProgressBar emptyProgressBar = (ProgressBar) emptyView.findViewById(R.id.emptyView_spinner);
        emptyProgressBar.setVisibility(View.GONE);
    }
    /**
     * Clears the throttle, passes the expired session to the activity, and lets the window accept
     * touches again.
     */
    public void sessionExpired(){

        SettingsManager.getInstance().setSearchTimestamp(0);
        BaseActivity.getInstance().sessionExpired();
        BaseActivity.getInstance().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }




    // DialogFilterPickerDelegate
    // ----------------------------
    @Override
    public void filtersChanged(List<Page> filtersAdded, List<Page> filtersRemoved) {

        // Removals run before additions, so a page present in both lists ends up with a token.
        for(Page p : filtersRemoved)
            tokenDelete(p);

        for(Page p : filtersAdded)
            addToken(p);
    }

    // TOKENS
    // ----------------------------
    private void addToken(Page page)
    {
        // The list keeps one entry per page by equals, while a token view is added on each call.
        if(!filters.contains(page))
            filters.add(page);

        // The fragment is set as the token's delegate, so its delete and expand events come back
        // to tokenDelete and tokenWillExpand.
        TokenSearchView tokenView = new TokenSearchView(BaseActivity.getInstance());
        tokenView.delegate = this;
        tokenView.setup(page);
        layoutTokens.addView(tokenView);
    }

    /**
     * Empties the filters and removes only the token views from the layout, leaving its other
     * children in place.
     */
    public void removeAllTokens() {

        filters.clear();
        // Walks backwards so that each removal leaves the indexes still to be visited unchanged.
        for(int i=layoutTokens.getChildCount()-1;i>=0;i--)
        {
            View view = layoutTokens.getChildAt(i);
            if(view.getClass() == TokenSearchView.class)
                layoutTokens.removeViewAt(i);
        }
    }

    // TokenViewDelegate
    // ----------------------------

    public void tokenDelete(Page page) {

        // The list entry is removed by equals. Token views are matched by page type and name
        // instead, and every match is removed.
        filters.remove(page);
        for(int i=layoutTokens.getChildCount()-1;i>=0;i--)
        {
            View view = layoutTokens.getChildAt(i);
            if(view.getClass() == TokenSearchView.class) {
                TokenSearchView tokenView =(TokenSearchView)view;
                if(tokenView.page.getPageType() == page.getPageType() && tokenView.page.getPageName().equals(page.getPageName()))
                    layoutTokens.removeViewAt(i);
            }
        }
    }
    /**
     * Collapses every token except the one whose page type and name match the token about to
     * expand.
     */
    public void tokenWillExpand(Page page)
    {
        for(int i=layoutTokens.getChildCount()-1;i>=0;i--)
        {
            View view = layoutTokens.getChildAt(i);
            if(view.getClass() == TokenSearchView.class) {
                TokenSearchView tokenView =(TokenSearchView)view;
                if(tokenView.page.getPageType() != page.getPageType() || !tokenView.page.getPageName().equals(page.getPageName()))
                {
                   tokenView.collapseToken();
                }
            }
        }
    }


    // CELLARTICLEADAPTATERDELEGATE
    // ----------------------------

    @Override
    public void requestPage(int pageNumber) {

        // Ask the server for the requested page of the current search
        jsonRequestor_search.httpPost(SettingsManager.getInstance().getSearchKeywords(), SettingsManager.getInstance().getSearchDateFrom(), SettingsManager.getInstance().getSearchDateTo(), SettingsManager.getInstance().getSearchFilters(), pageNumber, false);
    }

    /**
     * Returns the top edge of the first visible row, or 0 when the list has no children. It pairs
     * with scrollToPosition to restore the scroll position.
     */
    @Override
    public int getOffsetTop() {

        View v = listArticles.getChildAt(0);
        return v != null ? v.getTop() : 0;
    }

    /**
     * Moves the first visible position back by minus rows and places that row at offsetTop pixels
     * from the top.
     */
    @Override
    public void scrollToPosition(int minus, int offsetTop) {

        // For example, with row 12 first visible and minus 3, row 9 is placed at offsetTop.
        int index = listArticles.getFirstVisiblePosition() - minus;
        listArticles.setSelectionFromTop(index, offsetTop);
        listArticles.invalidate();
    }

}
