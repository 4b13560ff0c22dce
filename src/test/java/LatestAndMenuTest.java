/*
 * Tests the main activity's first start, the Latest list's paging and pull-to-refresh, article
 * taps, back navigation, the sliding menu, the push badge and analytics events. launch, idle,
 * waitFor, drain, setOnline, sent, texts and server come from AppTestBase. The helpers find the
 * visible non-menu fragment and its list again on every call, so they follow navigation between
 * screens. Requests to the service are read back through sent, and the analytics and messaging
 * classes expose static fields that the tests set and inspect.
 */
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.*;
import android.widget.*;

import background.SettingsManager;
import com.brinovik.brinovik.R;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.slidingmenu.lib.SlidingMenu;
import database.data.*;
import database.datasources.*;
import java.util.*;
import java.util.stream.Collectors;
import libraries.ListViews.AmazingListView.adapters.CellArticleAdapter;
import libraries.ListViews.PullToRefresh_SectionsAndScrollListView.PullToRefresh_SectionsAndScrollListView;
import libraries.ListViews.PullToRefresh_SectionsAndScrollListView.PullToRefresh_SectionsAndScrollListView.State;
import org.json.JSONObject;
import org.junit.*;
import org.robolectric.shadows.ShadowDialog;
import tools.Enumerators.*;
import tools.Session.SessionManager;
import ui.CustomView.CellArticle;
import ui.Fragments.*;

/**
 * First start, Latest, the menu, back navigation, badge, push and analytics.
 */
public class LatestAndMenuTest extends AppTestBase {

    @Before
    public void resetStandIns() {
        GooglePlayServicesUtil.available = true;
        FlurryAgent.events.clear();
        FlurryAgent.sessions.clear();
    }

    @Test
    public void offlineStartSeedsNothingUntilTheNetworkComes() {
        // While offline, launch neither completes first initialisation nor stores page 0. A
        // connectivity broadcast after going online starts the seeding.
        setOnline(false);
        launch();
        assertFalse(SettingsManager.getInstance().getFirstInitialisationCompleted());
        assertTrue(page0().isEmpty());
        setOnline(true);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(100);
        assertTrue(SettingsManager.getInstance().getFirstInitialisationCompleted());
        // After seeding, the stored latest id is 42 and the first stored Latest row is article 41.
        assertEquals(42, SettingsManager.getInstance().getLatestArticleID());
        assertEquals(41, page0().get(0).getIdArticle());
        assertTrue(texts(activity.getWindow().getDecorView()).contains("West African licensing round draws majors"));
        // Seeding also stores issues, read here through their own data source.
        IssuesDataSource issues = new IssuesDataSource();
        issues.open();
        assertEquals("June 2025", issues.getIssueWithId(4).getTitle());
        issues.close();
    }

    @Test
    public void latestPagesFromTheServiceThenPullToRefreshOnlineAndOffline() {
        launch();
        // A badge of 3 is set so that the refresh below can be detected by the badge dropping to
        // 0.
        push("3");
        for (int page = 1; page <= 2; page++) {
            // Copied into an effectively final variable so the lambda can use it.
            int n = page;
            // Page n is counted as loaded once n requests exist and more than 6 + 8(n - 1) ids are
            // shown: more than 6 for page 1, more than 14 for page 2.
            waitFor("page " + n, () -> requests().size() == n && ids(null).size() > 6 + 8 * (n - 1));
            assertEquals(n, requests().get(n - 1).optInt("page"));
            // Paging requests send latestArticleId -1, which is how they differ from the refresh
            // request.
            assertEquals(-1, requests().get(n - 1).optInt("latestArticleId"));
            // Selecting a row near the end triggers the next page request.
            list().setSelection(list().getCount() - 2);
        }
        List<Long> ids = ids(null);
        assertEquals(18, ids.size());
        // Two pages give 18 ids, from 41 down to 2.
        assertEquals(Arrays.asList(41L, 2L), Arrays.asList(ids.get(0), ids.get(17)));

        list().setSelection(0);
        idle(100);
        // Dragging down 600 px at the top pulls to refresh, and the badge being reset to 0 marks
        // that it finished.
        drag(list(), 200, 100, 0, 600);
        waitFor("refresh", () -> SettingsManager.getInstance().getBadge() == 0);
        // The refresh request is the only one whose latestArticleId is at least 0; it sends page 0
        // and the latest id, 42.
        JSONObject refresh = requests().stream().filter(r -> r.optInt("latestArticleId") >= 0).findFirst().get();
        assertEquals(42, refresh.optInt("latestArticleId"));
        assertEquals(0, refresh.optInt("page"));
        idle(400);
        assertEquals(0, bubbleHeight());
        assertTrue(ids(null).contains(26L));

        setOnline(false);
        // When offline, the list enters UPDATING at once and returns to PULLDOWN within 600 ms
        // with a No Connection dialog. It sends no second refresh request.
        drag(list(), 200, 100, 0, 600);
        assertEquals(State.UPDATING, list().getCurrentState());
        idle(600);
        assertEquals(State.PULLDOWN, list().getCurrentState());
        assertEquals("No Connection", dialogTitle());
        assertEquals(1, requests().stream().filter(r -> r.optInt("latestArticleId") >= 0).count());
    }

    @Test
    public void pagesDroppedByTheWindowItselfAreAskedAgainOnlyAfterATouch() {
        server.setPageSize(4); // the window's three pages fit on the screen with one of its loading views
        launch();
        drag(list(), 200, 100, 0, 600);
        // Waits for the first refresh to finish before scrolling.
        waitFor("refresh", () -> list().getCurrentState() == State.PULLDOWN && requests().stream().anyMatch(r -> r.optInt("latestArticleId") >= 0));
        CellArticleAdapter adapter = (CellArticleAdapter) ((HeaderViewListAdapter) list().getAdapter()).getWrappedAdapter();
        // Keeps scrolling to the last row until the adapter's window has dropped page 0, at which
        // point pagePrevious equals 0.
        waitFor("page 0 out of the window", () -> {
            list().setSelection(list().getCount() - 1);
            return adapter.pagePrevious == 0;
        });
        int asked = requests().size();
        for (int i = 0; i < 30; i++) { // 3 s with no touch, every answer handled
            drain();
            idle(100);
        }
        // Three seconds with no touch send no request for the dropped page.
        assertEquals(asked, requests().size());
        list().setSelection(0);
        drag(list(), 200, 100, 0, 300); // at the top, where the list can't move
        // The touch alone brings article 41 back to the first row.
        waitFor("article 41 back at the first row", () -> adapter.getItemId(0) == 41 && cell(0).idArticle == 41);
    }

    @Test
    public void adapterKeepsAWindowOfThreePagesAndLoadsPreviousOnes() {
        launch();
        PagesDataSource pages = new PagesDataSource();
        pages.open();
        // Stores pages 0 to 4 of category T, with page i given 41 - i.
        for (int i = 0; i < 5; i++) {
            pages.addPage(PageType.PageTypeCategory, "T", i, 41 - i);
        }
        pages.close();
        List<Integer> asked = new ArrayList<Integer>();
        CellArticleAdapter adapter = new CellArticleAdapter();
        adapter.setPage(new Page(PageType.PageTypeCategory, "T"));
        // The delegate only records the page numbers the adapter asks the service for.
        adapter.setDelegate(new CellArticleAdapter.CellArticleAdaptaterDelegate() {
            public void requestPage(int pageNumber) { asked.add(pageNumber); }
            public int getOffsetTop() { return 0; }
            public void scrollToPosition(int minus, int offsetTop) { }
        });
        // Four next-page calls load pages 0 to 3, and the window keeps only the last three, so ids
        // 40, 39, 38 remain.
        for (int i = 0; i < 4; i++) {
            adapter.onNextPageRequested(false);
        }
        assertEquals(Arrays.asList(40L, 39L, 38L), ids(adapter));
        assertTrue(adapter.hasMorePages(true));
        // Page 0 is requested from the delegate and then loaded back from storage, restoring 41,
        // 40, 39; nothing earlier is left.
        adapter.requestMorePages(true);
        adapter.onPreviousPageRequested();
        assertEquals(Arrays.asList(41L, 40L, 39L), ids(adapter));
        assertFalse(adapter.hasMorePages(true));
        // Moving forward again ends at stored page 4 (37). The adapter asks the delegate for page
        // 5, and then reports no more next pages.
        for (int i = 0; i < 4; i++) {
            adapter.onNextPageRequested(false);
        }
        assertEquals(Arrays.asList(39L, 38L, 37L), ids(adapter));
        assertEquals(Arrays.asList(0, 5), asked);
        assertFalse(adapter.hasMorePages(false));
    }

    @Test
    public void loggedOutTapExpandsInPlaceOneAtATimeWithSessionButtons() {
        launch();
        CellArticle first = cell(0), second = cell(1);
        tap(first);
        assertTrue(expanded(first));
        tap(second);
        assertFalse(expanded(first));
        assertTrue(expanded(second));
        tap(second);
        assertFalse(expanded(second));
        ArticlesDataSource articles = new ArticlesDataSource();
        articles.open();
        // The visible history lists the most recently opened article first.
        assertEquals(Arrays.asList(second.idArticle, first.idArticle),
                articles.getVisibleHistory().stream().map(Article::getIdArticle).collect(Collectors.toList()));
        articles.close();

        // An expanded cell offers login and password recovery buttons, and each opens its own
        // dialog.
        tap(first);
        first.findViewById(R.id.Button_ArticleLoggedOut_Login).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.TextField_login_email));
        first.findViewById(R.id.Button_ArticleLoggedOut_PasswordRecovery).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.TextField_password_recovery_email));
    }

    @Test
    public void loggedInTapOpensTheArticleAndBackWalksTheHistoryThenHome() {
        launch();
        // After login the menu swaps the Login button for Favourite and Account, and Latest
        // reloads before its rows are cells again.
        SessionManager.getInstance().login("anna.keller@example.com", "Winter2025");
        waitFor("login", () -> !shown(R.id.Button_Login));
        assertTrue(shown(R.id.Button_Favourite) && shown(R.id.Button_Account));
        waitFor("Latest reloaded", () -> list().getChildAt(list().getHeaderViewsCount()) instanceof CellArticle);
        tap(cell(0));
        Fragment article = visible();
        assertTrue(article instanceof ArticleFragment);
        // Opening another screen removes the article fragment.
        open(R.id.Button_History);
        assertFalse(article.isAdded());
        open(R.id.Button_Search);

        // Back walks the history: first to History, with its entry highlighted. History's own back
        // button then shows the article again and highlights Latest.
        back();
        Fragment history = visible();
        assertTrue(history instanceof HistoryFragment);
        assertEquals(Arrays.asList(R.id.Button_History), highlighted());
        history.getView().findViewById(R.id.button_back).performClick();
        idle(400);
        assertTrue(visible() instanceof ArticleFragment);
        assertTrue(history.isHidden());
        assertEquals(Arrays.asList(R.id.menu_latest), highlighted());
        back();
        assertTrue(visible() instanceof LatestFragment);
        // Back on Latest starts nothing; one more back starts the home intent.
        assertNull(shadowOf(activity).getNextStartedActivity());
        back();
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void menuOpensByDragAndEachEntryOpensItsScreenHighlighted() {
        launch();
        SlidingMenu menu = activity.getSlidingMenu();
        // Dragging 600 px right from x = 20 opens the menu and shifts the content by the menu's
        // width.
        drag(menu, 20, 400, 600, 0);
        idle(400);
        assertTrue(menu.isMenuShowing());
        assertEquals(menu(R.id.menu_latest).getWidth(), (int) menu.getChildAt(1).getTranslationX());

        // Each row holds a menu id, the fragment it should show, and the suffix of the expected
        // analytics event.
        Object[][] entries = { { R.id.Button_MyFilters, MyFiltersFragment.class, "MyFilters" }, { R.id.Button_Library, LibraryFragment.class, "Library" },
                { R.id.Button_Search, SearchFragment.class, "Search" }, { R.id.Button_History, HistoryFragment.class, "History" },
                { R.id.Button_Glossary, GlossaryFragment.class, "Glossary" }, { R.id.Button_AboutUs, AboutUsFragment.class, "About" },
                { R.id.menu_latest, LatestFragment.class, "Latest" } };
        for (Object[] entry : entries) {
            open((Integer) entry[0]);
            assertEquals(entry[1], visible().getClass());
            assertEquals(Arrays.asList(entry[0]), highlighted());
            assertFalse(menu.isMenuShowing());
            assertEquals("Touched Menu " + entry[2], FlurryAgent.events.get(FlurryAgent.events.size() - 1));
        }
        // While logged out, neither the Favourite nor the Account entry is shown.
        assertFalse(shown(R.id.Button_Favourite) || shown(R.id.Button_Account));
        menu(R.id.Button_Login).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.TextField_login_email));
        setOnline(false);
        // An offline Login tap shows the No Connection dialog. The first Login tap is the eighth
        // event, following the seven menu entries.
        menu(R.id.Button_Login).performClick();
        idle(100);
        assertEquals("No Connection", dialogTitle());
        assertEquals("Touched Menu Login", FlurryAgent.events.get(7));
        // Stopping the activity ends the analytics session it started.
        new Instrumentation().callActivityOnStop(activity);
        assertEquals(Arrays.asList("start", "end"), FlurryAgent.sessions);
    }

    @Test
    public void gmtListsByDateWithoutLibrary() {
        // This app type hides Library and lists Latest under date sections.
        SettingsManager.appType = AppType.AppTypeGMT;
        launch();
        assertFalse(shown(R.id.Button_Library));
        assertTrue(texts(list()).contains("30 January 2026"));
    }

    @Test
    public void pushSetsTheBadgeAndRegistrationReachesTheService3SecondsAfterTheStart() {
        GooglePlayServicesUtil.available = false;
        launch();
        idle(2300);
        // 2.9 s after the start: registration, not run yet, finds the services once they are available
        GooglePlayServicesUtil.available = true;
        // Badge 5 shows its text and gives the bubble its full dimension height, and badge 0
        // collapses the bubble to height 0.
        push("5");
        assertEquals("5", ((TextView) menu(R.id.menu_latest_notification_text)).getText().toString());
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.MenuNotificationBubbleHeight), bubbleHeight());
        push("0");
        assertEquals(0, bubbleHeight());
        waitFor("push id", () -> !server.pushIds().isEmpty());
        // The service ends up with exactly the push id stored in settings.
        assertEquals(Arrays.asList(SettingsManager.getInstance().getPushId()), new ArrayList<String>(server.pushIds()));
    }

    private List<Article> page0() {
        // Reads Latest page 0 straight from the database, opening and closing the data source on
        // each call.
        PagesDataSource pages = new PagesDataSource();
        pages.open();
        List<Article> articles = pages.getArticleInPage(PageType.PageTypeLatest, "latest", 0);
        pages.close();
        return articles;
    }

    private List<JSONObject> requests() {
        // get_latest requests sent to the service, in the order they were sent.
        return sent("get_latest");
    }

    private List<Long> ids(CellArticleAdapter adapter) {
        // Passing null means the visible list's adapter, unwrapped from the header adapter the
        // list adds.
        adapter = adapter != null ? adapter : (CellArticleAdapter) ((HeaderViewListAdapter) list().getAdapter()).getWrappedAdapter();
        List<Long> ids = new ArrayList<Long>();
        for (int i = 0; i < adapter.getCount(); i++) {
            ids.add(adapter.getItemId(i));
        }
        return ids;
    }

    private Fragment visible() {
        // The first visible fragment other than the menu; get throws if there is none.
        return activity.getFragmentManager().getFragments().stream().filter(f -> f.isVisible() && f != activity.menuFragment).findFirst().get();
    }

    private PullToRefresh_SectionsAndScrollListView list() {
        return (PullToRefresh_SectionsAndScrollListView) visible().getView().findViewById(R.id.listArticles);
    }

    private CellArticle cell(int index) {
        // Skips the list's header views, so index 0 is the first article row.
        return (CellArticle) list().getChildAt(list().getHeaderViewsCount() + index);
    }

    private static boolean expanded(CellArticle cell) {
        // Checks only the view's own visibility, not whether its parents are shown.
        return cell.findViewById(R.id.expandedView_Article).getVisibility() == View.VISIBLE;
    }

    private void tap(CellArticle cell) {
        // The article id is passed as the row id.
        list().performItemClick(cell, list().getPositionForView(cell), cell.idArticle);
        idle(400);
    }

    /** A finger put down on the view, moved in 12 steps by (dx, dy) and lifted. */
    private static void drag(View view, int x, int y, int dx, int dy) {
        // All events share one down time, and step i moves by i/12 of the offset using integer
        // division. With dy = 600, step 1 is at +50 and step 12 lands exactly on y + 600.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 12; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 12 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x + dx * i / 12, y + dy * i / 12, 0));
        }
    }

    private void back() {
        // Only the key-up event is sent, since the activity handles back there.
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(400);
    }

    private void push(String badge) {
        // Delivers a message carrying the badge as it would arrive from messaging, and the pause
        // lets the menu update.
        GoogleCloudMessaging.deliverMessage(activity, Collections.singletonMap("badge", badge));
        idle(200);
    }

    private int bubbleHeight() {
        return menu(R.id.menu_latest_notification_bubble).getHeight();
    }

    private boolean shown(int id) {
        return menu(id).getVisibility() == View.VISIBLE;
    }

    private View menu(int id) {
        return activity.menuFragment.getView().findViewById(id);
    }

    private void open(int id) {
        menu(id).performClick();
        idle(400);
    }

    private List<Integer> highlighted() {
        List<Integer> result = new ArrayList<Integer>();
        ViewGroup entries = (ViewGroup) menu(R.id.menu_LinearLayout_Buttons);
        for (int i = 0; i < entries.getChildCount(); i++) {
            // An entry counts as highlighted when its ColorDrawable background matches the
            // highlighted menu colour.
            if (((ColorDrawable) entries.getChildAt(i).getBackground()).getColor() == activity.getColor(R.color.MenuBackgroundHighlighted)) {
                result.add(entries.getChildAt(i).getId());
            }
        }
        return result;
    }

    private String dialogTitle() {
        // Reads the title of the latest generic dialog, such as No Connection.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.TextView_dialog_generic_title)).getText().toString();
    }
}
