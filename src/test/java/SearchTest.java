/*
 * Drives the search screen through its views: open reaches it from the side menu, and the helpers
 * click views and fill the date picker and filter picker dialogs. commit types keywords, taps
 * Search and waits until a new search request has reached the server and the stored search
 * timestamp is back at 0, which it is once the answer has been handled. Assertions combine the
 * on-screen texts, the JSON bodies of the search requests and the search fields in
 * SettingsManager. One test changes the JVM default time zone, and restoreTimeZone puts it back
 * after every test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import background.SettingsManager;
import com.brinovik.brinovik.R;
import database.data.Page;
import tools.Session.SessionManager;

/**
 * Search, its date and filter pickers and tokens, commit, result pages and opening a result.
 */
public class SearchTest extends AppTestBase {

    /**
     * The search screen's root view. Each open() reads it again, because a relaunch creates new
     * fragment views.
     */
    private View search;
    /**
     * Read when the test instance is created, before any test changes the zone.
     */
    private final TimeZone zone = TimeZone.getDefault();

    private void open() {
        // Launches only when no activity exists yet, so an open() after login() reuses the running
        // activity.
        if (activity == null)
            launch();
        activity.showMenu();
        idle(500);
        // The Search entry is tapped in the menu fragment that showMenu brought up.
        activity.menuFragment.getView().findViewById(R.id.Button_Search).performClick();
        idle(500);
        search = activity.searchFragment.getView();
    }

    private View v(int id) {
        return search.findViewById(id);
    }

    private boolean shown(int id) {
        return v(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        v(id).performClick();
        idle(300);
    }

    private View dialog(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private List<String> dialogTexts() {
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private void pickDate(int field, int year, int month, int day) {
        // Clicking the date field opens the picker dialog. DatePicker months count from 0, so 4 is
        // May.
        click(field);
        ((DatePicker) dialog(R.id.DatePickerDialog_DatePicker)).updateDate(year, month, day);
        dialog(R.id.DatePickerDialog_Button_set).performClick();
        idle(300);
    }

    /** Taps the named rows of the filter picker, then Set. */
    private void pickFilters(String... names) {
        // Each row whose page name is among the names gets one item click. Names that are not in
        // the list are ignored.
        click(R.id.button_search_add_filters);
        ListView list = (ListView) dialog(R.id.listArticles);
        for (int i = 0; i < list.getCount(); i++) {
            if (Arrays.asList(names).contains(((Page) list.getItemAtPosition(i)).getPageName()))
                list.performItemClick(null, i, i);
        }
        dialog(R.id.FilterPickerDialog_Button_Set).performClick();
        idle(300);
    }

    private void commit(String keywords) {
        ((EditText) v(R.id.editText_search_keywords)).setText(keywords);
        // The request count is taken before the tap, so the wait needs a new request and its
        // handled answer before returning.
        int before = searches().size();
        click(R.id.button_search_commit);
        waitFor("search answer", () -> searches().size() > before && SettingsManager.getInstance().getSearchTimestamp() == 0);
        idle(300);
    }

    private List<JSONObject> searches() {
        return sent("search");
    }

    private JSONObject lastSearch() {
        return searches().get(searches().size() - 1);
    }

    private List<String> screen() {
        return texts(search);
    }

    private View token(int index) {
        // Tokens are the children of layout_filters, in the order they are shown.
        return ((LinearLayout) v(R.id.layout_filters)).getChildAt(index);
    }

    private View result(String title) {
        ListView list = (ListView) v(R.id.listArticles);
        // Only rows that are currently laid out are searched, so the title has to be visible on
        // screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (texts(child).contains(title)) {
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                idle(1000);
                return child;
            }
        }
        // The failure lists what the screen showed, to tell a missing result from a scrolling
        // issue.
        throw new AssertionError(title + " not in " + screen());
    }

    private void login() {
        SessionManager.getInstance().login("anna.keller@example.com", "Winter2025");
        // The menu's Login entry turns GONE once the app has taken in the login.
        waitFor("login", () -> activity.menuFragment.getView().findViewById(R.id.Button_Login).getVisibility() == View.GONE);
    }

    @Test
    public void keywordsDatePickersAndFilterTokens() throws Exception {
        open();
        ((EditText) v(R.id.editText_search_keywords)).setText("storage");
        // Typed text hides the keyword hint. The delete button then clears the text, brings the
        // hint back and hides itself.
        assertFalse(shown(R.id.hint_search_keywords));
        click(R.id.editText_search_keywords_delete);
        assertTrue(shown(R.id.hint_search_keywords) && !shown(R.id.editText_search_keywords_delete));

        click(R.id.editText_search_dateStart);
        assertTrue(dialogTexts().toString(), dialogTexts().containsAll(Arrays.asList("Date From", "Cancel", "Set")));
        // Cancelling leaves the start date empty, so its hint stays and its delete button stays
        // hidden.
        dialog(R.id.DatePickerDialog_Button_cancel).performClick();
        assertTrue(shown(R.id.hint_search_datefrom) && !shown(R.id.editText_search_dateStart_delete));
        pickDate(R.id.editText_search_dateStart, 2025, 4, 10);
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo")); // 20:00 GMT is the next day there
        pickDate(R.id.editText_search_dateEnd, 2025, 4, 20);
        // Both fields show the picked days, even though the zone changed between the two picks.
        assertTrue(screen().toString(), screen().containsAll(Arrays.asList("10 May 2025", "20 May 2025")));
        click(R.id.editText_search_dateEnd);
        // Reopening the end picker starts from the stored day, 20.
        assertEquals(20, ((DatePicker) dialog(R.id.DatePickerDialog_DatePicker)).getDayOfMonth());
        dialog(R.id.DatePickerDialog_Button_cancel).performClick();
        assertFalse(shown(R.id.hint_search_datefrom) || shown(R.id.hint_search_dateto));

        pickFilters("Europe", "Asia", "LNG");
        assertEquals(Arrays.asList("Asia", "Europe", "LNG"), texts(v(R.id.layout_filters)));
        // Tapping a token shows its delete control, and tapping another token hides the first
        // one's control again.
        token(0).findViewById(R.id.token_main_layout).performClick();
        assertTrue(token(0).findViewById(R.id.token_layout_delete).isShown());
        token(2).findViewById(R.id.token_main_layout).performClick();
        assertFalse(token(0).findViewById(R.id.token_layout_delete).isShown());
        // Deleting the third token leaves Asia and Europe.
        token(2).findViewById(R.id.token_layout_delete).performClick();
        assertEquals(Arrays.asList("Asia", "Europe"), texts(v(R.id.layout_filters)));

        commit("");
        JSONObject sent = lastSearch();
        // Dates are sent in seconds: the start day is sent at 06:00 GMT and the end day at 20:00
        // GMT, with the Tokyo zone not moving the end day.
        assertEquals(1746856800L, sent.getLong("dateFrom")); // 10 May 2025 06:00 GMT
        assertEquals(1747771200L, sent.getLong("dateTo")); // 20 May 2025 20:00 GMT
        // SettingsManager keeps the same start in milliseconds, hence the division by 1000.
        assertEquals(1746856800L, SettingsManager.getInstance().getSearchDateFrom() / 1000);
        assertEquals("[\"Asia\",\"Europe\"]", sent.getJSONArray("regions").toString());
        // The two remaining tokens are sent as regions, and categories goes out empty.
        assertEquals(0, sent.getJSONArray("categories").length());
        assertTrue(screen().toString(), screen().contains("Asian spot demand rebounds on heatwave"));

        click(R.id.editText_search_dateStart_delete);
        assertTrue(shown(R.id.hint_search_datefrom));
        // With the start date cleared, dateFrom is sent as -1.
        commit("");
        assertEquals(-1, lastSearch().getLong("dateFrom"));
    }

    @Test
    public void commitShowsSectionsPagesToTheEndAndNoResults() throws Exception {
        open();
        commit("");
        // A commit always asks for page 0 first.
        assertEquals(0, lastSearch().getInt("page"));
        List<String> first = screen();
        pickFilters("Europe"); // not committed: the pages keep the committed search
        // Rows 7 and 8 are a date header followed by the title of an article under it.
        assertEquals(Arrays.asList("30 January 2026", "West African licensing round draws majors"), first.subList(7, 9));
        ListView list = (ListView) v(R.id.listArticles);
        for (int page = 1; page <= 2; page++) {
            int count = list.getCount();
            for (int i = 0; i < 5; i++) {
                // Five scrolls of 2000 px reach the end of the list and make it ask for the next
                // page.
                list.scrollListBy(2000);
                idle(50);
            }
            waitFor("page " + page, () -> list.getCount() > count);
            assertEquals(page, lastSearch().getInt("page"));
            // Every page request keeps the committed search, so Europe, picked but not committed,
            // never reaches regions.
            assertEquals(0, lastSearch().getJSONArray("regions").length());
        }
        for (int i = 0; i < 5; i++) {
            list.scrollListBy(2000);
            idle(50);
        }
        // After page 2 the scrolls bring no further request and no loading row: the three requests
        // were pages 0, 1 and 2.
        assertTrue(screen().toString(), screen().contains("Baltic interconnector reaches full capacity"));
        assertFalse(screen().contains("Loading…"));
        assertEquals(3, searches().size());

        commit("zzzz");
        // "zzzz" matches nothing, so the screen shows the empty-results text.
        assertTrue(screen().toString(), screen().contains("No Results Found"));
    }

    @Test
    public void secondCommitWithinAMinuteShowsTheNoteAndOfflineTheAlert() {
        open();
        v(R.id.button_search_commit).performClick();
        // The second click comes within a minute of the first, so the app shows a Note dialog and
        // sends nothing; only one request reaches the server.
        v(R.id.button_search_commit).performClick();
        assertEquals("Note", dialogTexts().get(0));
        waitFor("answer", () -> SettingsManager.getInstance().getSearchTimestamp() == 0);
        assertEquals(1, searches().size());
        // Once the answer has reset the timestamp, going offline gives the No Connection dialog
        // and still sends nothing.
        setOnline(false);
        click(R.id.button_search_commit);
        assertEquals("No Connection", dialogTexts().get(0));
        assertEquals(1, searches().size());
        setOnline(true);
        // With the server stopped the request fails. The timestamp is still reset to 0 and the
        // spinner is hidden.
        server.stop();
        click(R.id.button_search_commit);
        waitFor("the failure", () -> SettingsManager.getInstance().getSearchTimestamp() == 0);
        assertFalse(shown(R.id.emptyView_spinner));
    }

    @After
    public void restoreTimeZone() {
        // The default zone is JVM-wide, so without this the Tokyo zone would carry over into the
        // tests that follow.
        TimeZone.setDefault(zone);
    }

    @Test
    public void resultsExpandLoggedOutAndOpenHighlightedLoggedIn() throws Exception {
        open();
        commit("Interconnector");
        // Logged out, tapping a result expands the cell in place, with a login form showing the
        // Forgotten password link.
        View cell = result("Baltic interconnector reaches full capacity");
        assertTrue(cell.findViewById(R.id.expandedView_Article).isShown());
        assertTrue(texts(cell).contains("Forgotten password"));

        login();
        open();
        commit("Interconnector");
        result("Baltic interconnector reaches full capacity");
        // Logged in, the same tap opens the article in a WebView, and the keyword is wrapped in a
        // highlight span around the text as written in the article.
        WebView web = (WebView) activity.findViewById(R.id.WebView_Text);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(
                "The Baltic <span style=\"background-color:#008fc5\">interconnector</span> ran"));
    }

    @Test
    public void lastSearchComesBackOnRestartAndLoginOrLogoutClearsIt() {
        open();
        pickFilters("Europe");
        commit("storage");
        List<String> results = screen();
        assertTrue(results.toString(), results.contains("Salt cavern storage expansion approved"));
        int sent = searches().size();
        // A relaunch shows the last results again from storage, with no new request sent.
        launch();
        open();
        assertEquals(results, screen());
        assertEquals(sent, searches().size());

        login();
        open();
        // The login has cleared the keywords, dates and filters, so only the fixed labels remain.
        assertEquals(Arrays.asList("Back", "Search", "Keywords", "Date from", "Date to", "Filters", "Search", "•"), screen());
        assertNull(SettingsManager.getInstance().getSearchKeywords());
        pickFilters("Europe");
        commit("storage");
        // A logout clears the saved search the same way, filters included.
        SessionManager.getInstance().doLogout();
        idle(500);
        open();
        assertEquals("•", screen().get(screen().size() - 1));
        assertTrue(SettingsManager.getInstance().getSearchFilters().isEmpty());
    }

    @Test
    public void keywordSplittingAndDateBounds() throws Exception {
        // A saved range is re-pinned to 06:00 and 20:00 GMT of its GMT days on the next start.
        launch();
        // Stored in milliseconds, at times away from 06:00 and 20:00, so the relaunch has
        // something to re-pin.
        SettingsManager.getInstance().setSearchDateFrom(1746919800000L); // 10 May 2025 23:30 GMT
        SettingsManager.getInstance().setSearchDateTo(1747702800000L); // 20 May 2025 01:00 GMT
        launch();
        open();
        assertTrue(screen().toString(), screen().containsAll(Arrays.asList("10 May 2025", "20 May 2025")));
        // Keywords are split on runs of spaces and duplicates are dropped: "  gas   gas  Europe "
        // gives the set {gas, Europe}, and two keywords are sent.
        commit("  gas   gas  Europe ");
        assertEquals(new java.util.HashSet<>(Arrays.asList("gas", "Europe")), SettingsManager.getInstance().getSearchKeywords());
        assertEquals(2, lastSearch().getJSONArray("keywords").length());
        assertEquals(1746856800L, lastSearch().getLong("dateFrom"));
        assertEquals(1747771200L, lastSearch().getLong("dateTo"));
        // Spaces alone leave the stored keywords null and send an empty keywords array.
        commit("   ");
        assertNull(SettingsManager.getInstance().getSearchKeywords());
        assertEquals(0, lastSearch().getJSONArray("keywords").length());
    }

    @Test
    public void endPageBookkeepingAndThrottle() {
        open();
        commit("zzzz");
        // The end page is -1 for no results, 0 for storage, whose results end on page 0, and -1
        // again for the empty search, which runs on past page 0.
        assertEquals(-1, SettingsManager.getInstance().getSearchEndPage());
        commit("storage");
        assertEquals(0, SettingsManager.getInstance().getSearchEndPage());
        commit("");
        assertEquals(-1, SettingsManager.getInstance().getSearchEndPage());

        // The timestamp is in seconds. 55 seconds after the last commit the Note appears and no
        // fourth request is sent; at 61 seconds the commit goes through.
        long now = System.currentTimeMillis() / 1000;
        SettingsManager.getInstance().setSearchTimestamp(now - 55);
        click(R.id.button_search_commit);
        assertEquals("Note", dialogTexts().get(0));
        assertEquals(3, searches().size());
        SettingsManager.getInstance().setSearchTimestamp(now - 61);
        commit("storage");
        assertEquals(4, searches().size());
    }
}
