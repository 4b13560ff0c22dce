/*
 * Covers Favourites and History through the UI. login waits until Latest has reloaded, open picks
 * a menu entry, and shown, shownOf, cell and tap find the screen in front of the content frame,
 * its texts and its article cells by title. Favourite changes are checked against the server's
 * lists and the offline queue in SettingsManager, which reconnect sends by announcing a
 * connectivity change. History is checked for order, filtering and eviction, and for how a tap
 * opens an article when logged in or out; nextMillisecond spaces the visits so their timestamps
 * differ.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import background.SettingsManager;
import com.brinovik.brinovik.R;
import database.data.Article;
import database.data.FavouriteOfflineInformation;
import database.datasources.ArticlesDataSource;
import tools.Enumerators.AppType;
import tools.Enumerators.ArticlesSortOrder;
import tools.Enumerators.ArticlesSortType;
import tools.Session.SessionManager;
import ui.CustomView.CellArticle;
import ui.Popovers.PopoverSort;

/**
 * Favourites (sort popover, changes sent or queued offline) and History.
 */
public class FavouritesHistoryTest extends AppTestBase {

    /**
     * Titles of articles the server returns. The ANNA login has favourites and the other login has
     * none.
     */
    static final String ANNA = "anna.keller@example.com", ASIAN = "Asian spot demand rebounds on heatwave",
            BALTIC = "Baltic interconnector reaches full capacity", STORAGE = "Storage targets met despite cold January",
            HUB = "Hub prices converge across Europe", ARGENTINA = "Argentina plans first export terminal";

    private void login(String email, String password) {
        launch();
        SessionManager.getInstance().login(email, password);
        // The logged flag turns true before Latest is reloaded, so the second wait is needed
        // before the list is read.
        waitFor("login", () -> SettingsManager.getInstance().getLogged());
        // The login reloads Latest from the service.
        waitFor("Latest reloaded", () -> activity.menuFragment.getView().findViewById(R.id.Button_Login).getVisibility() != View.VISIBLE
                && cell(shown(), "West African licensing round draws majors") != null);
    }

    private void open(int menuButton) {
        activity.showMenu();
        idle(500);
        activity.menuFragment.getView().findViewById(menuButton).performClick();
        idle(800);
    }

    /** The screen in front: the shown child of the content frame. */
    private View shown() {
        // Screens are children of the content frame and only the one in front is shown; null means
        // none is.
        ViewGroup frame = (ViewGroup) activity.findViewById(ui.Activities.BaseActivity.ID_CONTENTFRAME);
        for (int i = 0; i < frame.getChildCount(); i++)
            if (frame.getChildAt(i).isShown())
                return frame.getChildAt(i);
        return null;
    }

    /** The shown texts that are among the given ones, in screen order. */
    private List<String> shownOf(String... wanted) {
        List<String> w = Arrays.asList(wanted);
        // Texts keep screen order, and a text that occurs twice on screen is listed twice.
        return texts(shown()).stream().filter(w::contains).collect(Collectors.toList());
    }

    private CellArticle cell(View view, String title) {
        // Unlike the view search in ArticleTest, hidden views are searched too, and the first cell
        // whose title matches exactly wins.
        if (view instanceof CellArticle && ((TextView) view.findViewById(R.id.TextView_Article_Title)).getText().toString().equals(title))
            return (CellArticle) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            CellArticle found = cell(((ViewGroup) view).getChildAt(i), title);
            if (found != null)
                return found;
        }
        return null;
    }

    private CellArticle tap(String title) {
        CellArticle cell = cell(shown(), title);
        // The cell's parent must be the ListView, and the click carries the cell's article id.
        ListView list = (ListView) cell.getParent();
        list.performItemClick(cell, list.getPositionForView(cell), cell.idArticle);
        idle(800);
        return cell;
    }

    private void type(String text) {
        ((EditText) shown().findViewById(R.id.editText_search)).setText(text);
        // The 300 ms let the live filter apply.
        idle(300);
    }

    private void back() {
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, null);
        idle(800);
    }

    private void tick(String title) {
        // Ticks the favourite box on the cell itself, without opening the article.
        cell(shown(), title).findViewById(R.id.CheckBox_Article_Favourite).performClick();
    }

    private void reconnect() {
        setOnline(true);
        // Going online alone is not noticed; the broadcast is what makes the app send its queue.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(100);
    }

    private List<JSONObject> favouriteRequests() {
        return sent("favourite_operation");
    }

    @Test
    public void favouritesUnderSortSectionsReSortedByThePopover() {
        login(ANNA, "Winter2025");
        open(R.id.Button_Favourite);
        // Sections are by issue month, newest first, each with its favourites under it.
        assertEquals(Arrays.asList("February 2026", STORAGE, "June 2025", ASIAN, "March 2024", BALTIC),
                shownOf("February 2026", STORAGE, "June 2025", ASIAN, "March 2024", BALTIC));

        shown().findViewById(R.id.navigationbar_button_sort).performClick();
        idle(300);
        View popover = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Sorting by category regroups the same favourites under category sections.
        popover.findViewById(R.id.popover_sort_category).performClick();
        idle(300);
        assertEquals(Arrays.asList("Markets", ASIAN, "Pipelines", BALTIC, "Storage", STORAGE),
                shownOf("Markets", ASIAN, "Pipelines", BALTIC, "Storage", STORAGE).stream().distinct().collect(Collectors.toList()));
        popover.findViewById(R.id.popover_sort_reverse).performClick();
        idle(300);
        // Reverse turns the category order round.
        assertEquals(Arrays.asList(STORAGE, BALTIC, ASIAN), shownOf(STORAGE, BALTIC, ASIAN));
        popover.findViewById(R.id.popover_sort_issue).performClick();
        idle(300);
        // Choosing issue again starts from the oldest month, the opposite of the opening order.
        assertEquals(Arrays.asList("March 2024", BALTIC, "June 2025", ASIAN, "February 2026", STORAGE),
                shownOf("February 2026", STORAGE, "June 2025", ASIAN, "March 2024", BALTIC));
    }

    @Test
    public void noFavouritesShowsTheEmptyView() {
        login("tom.reyes@example.com", "Harbour42");
        open(R.id.Button_Favourite);
        assertTrue(texts(shown()).contains("No favourites"));
        // With nothing to sort, the sort button is disabled.
        assertFalse(shown().findViewById(R.id.navigationbar_button_sort).isEnabled());
    }

    @Test
    public void tapOpensTheArticleAndUntickingItThereReachesTheServiceAndEmptiesTheRow() {
        login(ANNA, "Winter2025");
        open(R.id.Button_Favourite);
        tap(ASIAN);
        assertEquals(ASIAN, ((TextView) shown().findViewById(R.id.TextView_Title)).getText().toString());
        shown().findViewById(R.id.CheckBox_Article_Favourite).performClick();
        // The service's list loses the unticked article and keeps the other two in their order.
        waitFor("removal on the service", () -> server.favourites(ANNA).equals(Arrays.asList(37, 2)));
        back();
        // Back on Favourites, the unticked article's row is gone.
        assertEquals(Arrays.asList(STORAGE, BALTIC), shownOf(STORAGE, ASIAN, BALTIC));
    }

    @Test
    public void offlineChangesAreQueuedAndSentOnceOnReconnection() {
        login(ANNA, "Winter2025");
        setOnline(false);
        open(R.id.menu_latest);
        tick("West African licensing round draws majors");
        tick(STORAGE);
        // Each tick made offline is one queue entry, and nothing is sent.
        assertEquals(2, SettingsManager.getInstance().getFavouriteOfflineQueue().size());
        assertEquals(0, favouriteRequests().size());

        reconnect();
        // One tick added its article and the other removed an existing favourite, so the service
        // ends with 23, 2 and 41 and the queue is emptied.
        waitFor("queue sent", () -> server.favourites(ANNA).equals(Arrays.asList(23, 2, 41)));
        assertTrue(SettingsManager.getInstance().getFavouriteOfflineQueue().isEmpty());
        reconnect();
        // The second reconnect finds an empty queue and sends nothing, so the total stays at one
        // request.
        assertEquals(1, favouriteRequests().size());
    }

    @Test
    public void historyNewestFirstFilteredLiveAndExpandedInPlaceWhenLoggedOut() {
        launch();
        open(R.id.Button_History);
        // History is empty before any visit, so its search button is disabled.
        assertFalse(shown().findViewById(R.id.navigationbar_button_search).isEnabled());
        open(R.id.menu_latest);
        tap(HUB);
        // Visits are stamped in milliseconds; without the gap both visits could share a stamp and
        // the order below would not be fixed.
        nextMillisecond();
        tap(ARGENTINA);
        open(R.id.Button_History);
        // The newest visit comes first.
        assertEquals(Arrays.asList(ARGENTINA, HUB), shownOf(ARGENTINA, HUB));

        View search = shown().findViewById(R.id.navigationbar_button_search);
        search.performClick();
        EditText field = (EditText) shown().findViewById(R.id.editText_search);
        assertTrue(field.isShown());
        // The filter ignores case.
        type("ARGENTINA");
        assertEquals(Arrays.asList(ARGENTINA), shownOf(ARGENTINA, HUB));
        type("spreads"); // in Hub's resume only
        assertEquals(Arrays.asList(HUB), shownOf(ARGENTINA, HUB));
        // A second press hides the field, clears it and shows every visit again.
        search.performClick();
        idle(300);
        assertFalse(field.isShown());
        assertEquals("", field.getText().toString());
        assertEquals(Arrays.asList(ARGENTINA, HUB), shownOf(ARGENTINA, HUB));

        CellArticle cell = tap(HUB);
        // Logged out, the tap expands the cell in place instead of opening the article, and the
        // menu still offers Login.
        assertEquals(View.VISIBLE, cell.findViewById(R.id.expandedView_Article).getVisibility());
        assertEquals(Arrays.asList("Login"), shownOf("Login"));
    }

    @Test
    public void loggedInHistoryTapOpensTheArticleWithTheFilterWordsHighlighted() {
        login(ANNA, "Winter2025");
        open(R.id.Button_Favourite);
        tap(ASIAN);
        back();
        tap(BALTIC);
        open(R.id.Button_History);
        shown().findViewById(R.id.navigationbar_button_search).performClick();
        // The word appears only in the article text, so the filter searches texts as well as
        // titles.
        type("Generators"); // in the text only
        assertEquals(Arrays.asList(ASIAN), shownOf(ASIAN, BALTIC));
        tap(ASIAN);
        String html = shadowOf((WebView) shown().findViewById(R.id.WebView_Text)).getLastLoadDataWithBaseURL().data;
        // The filter word is highlighted in the opened text whatever its case, so Generators
        // matches generators.
        assertTrue(html, html.contains("Power <span style=\"background-color:#008fc5\">generators</span> bought"));
    }

    @Test
    public void reverseFollowsEachSortTypesNaturalOrder() {
        // With this app type the sort popover has no issue choice.
        SettingsManager.appType = AppType.AppTypeGMT;
        launch();
        List<String> changes = new ArrayList<String>();
        // Built directly with date, descending, as the starting sort; the listener records every
        // reported change.
        PopoverSort popoverSort = new PopoverSort(ArticlesSortType.ArticlesSortTypeDate, ArticlesSortOrder.ArticlesSortOrderDESC);
        popoverSort.setListener(new PopoverSort.PopoverSortListener() {
            public void sortPopoverWillDismiss() {}

            public void sortChanged(ArticlesSortType type, ArticlesSortOrder order) {
                changes.add(type + " " + order);
            }
        });
        popoverSort.showPopover(new android.graphics.Point(300, 40));
        View view = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(View.GONE, view.findViewById(R.id.popover_sort_issue).getVisibility());
        for (int id : new int[] { R.id.popover_sort_reverse, R.id.popover_sort_category, R.id.popover_sort_reverse,
                R.id.popover_sort_region, R.id.popover_sort_date })
            view.findViewById(id).performClick();
        // Reverse reports only the new order, with a null type, so from DESC it reports ASC.
        // Choosing a type reports that type with its own order (category DESC, region ASC, date
        // DESC), whatever was reversed before. The second reverse therefore turns category's DESC
        // into ASC.
        assertEquals(Arrays.asList("null ArticlesSortOrderASC", "ArticlesSortTypeCategory ArticlesSortOrderDESC",
                "null ArticlesSortOrderASC", "ArticlesSortTypeRegion ArticlesSortOrderASC",
                "ArticlesSortTypeDate ArticlesSortOrderDESC"), changes);
    }

    @Test
    public void queuedAddWinsOverRemoveAndEntriesWithoutAFlagAreIgnored() {
        login(ANNA, "Winter2025");
        // The first flag asks to add and the second to remove, as the request shows. 41 has both
        // flags and is added, 37 is removed, and 38 has neither and is left out.
        SettingsManager.getInstance().setFavouriteOfflineQueue(Arrays.asList(new FavouriteOfflineInformation(41, true, true),
                new FavouriteOfflineInformation(37, false, true), new FavouriteOfflineInformation(38, false, false)));
        reconnect();
        waitFor("queue sent", () -> favouriteRequests().size() == 1);
        JSONObject request = favouriteRequests().get(0);
        assertEquals("[41]", request.optJSONArray("add").toString());
        assertEquals("[37]", request.optJSONArray("remove").toString());
        // Removing 37 and adding 41 leaves 23, 2 and 41 on the service.
        assertEquals(Arrays.asList(23, 2, 41), server.favourites(ANNA));
    }

    @Test
    public void historyKeepsTheHundredLatestVisitsAndShowsFifty() throws Exception {
        launch();
        ArticlesDataSource articles = new ArticlesDataSource();
        articles.open();
        // Stores 101 visits, 1001 to 1101, one millisecond apart; the last argument true records
        // each one as a visit.
        for (int id = 1001; id <= 1101; id++) {
            nextMillisecond();
            articles.getArticleFromJSON(new JSONObject().put("id", id).put("date", 1700000000).put("title", "Visit " + id)
                    .put("type", "GM").put("category", "Markets").put("region", "Asia"), null, false, true);
        }
        // History keeps 100 visits, so the 101st evicts the oldest, 1001, whose history becomes
        // -1.
        assertEquals(-1, articles.getArticleWithId(1001).getHistory());
        nextMillisecond();
        articles.addToHistory(1002); // a revisit moves it to the top without evicting
        // The revisit adds no entry, so 1003 keeps its place.
        assertTrue(articles.getArticleWithId(1003).getHistory() > 0);
        articles.close();

        open(R.id.Button_History);
        ListView list = (ListView) shown().findViewById(R.id.listArticles);
        // The list adds a header, so rows are counted on the wrapped adapter.
        android.widget.ListAdapter rows = ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // Only 50 of the 100 are shown: 1002 from the revisit, then 1101 down to 1053, which is 49
        // more.
        assertEquals(50, rows.getCount());
        assertEquals(1002, rows.getItemId(0));
        assertEquals(1101, rows.getItemId(1));
        assertEquals(1053, rows.getItemId(49));
    }

    /** Visits are stamped in milliseconds: one per millisecond keeps them ordered. */
    private static void nextMillisecond() {
        long before = System.currentTimeMillis();
        // Spins until the clock ticks over, so the next stamp is at least one millisecond later.
        while (System.currentTimeMillis() == before) {
            Thread.onSpinWait();
        }
    }
}
