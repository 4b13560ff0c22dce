/*
 * Runs each network requestor class the way the app's screens call it, against the test server
 * from AppTestBase, and checks the callbacks and the rows the requestors write to the local
 * database. listen gives a requestor a proxy listener that appends every callback as
 * "name[arguments]" to the shared calls list. callback waits for the oldest entry and removes it,
 * so every httpPost that answers must be matched by one callback() read, in order. ids and article
 * read the stored pages and articles back. lastRequest and sent show the JSON bodies the server
 * received, and login waits on the session listener before it asserts anything.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tools.Enumerators.PageType.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import background.SettingsManager;
import com.brinovik.brinovik.R;
import database.data.Article;
import database.data.Page;
import database.datasources.ArticlesDataSource;
import database.datasources.PagesDataSource;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.*;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import network.*;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import tools.Enumerators.AppType;
import tools.Enumerators.PageType;
import tools.Session.SessionManager;

/**
 * The app's requestors against the stand-in web service, called as the fragments call them.
 */
public class NetworkTest extends AppTestBase {

    /**
     * The test account's e-mail: login() and the server's favourites lookup both use it.
     */
    private static final String ANNA = "anna.keller@example.com";
    /**
     * Proxy listeners fill this list from whatever thread the requestor calls back on, so it is
     * synchronized. callback() takes entries from the front and requestEachFamily copies and
     * clears it, so an unread entry left by one step would shift the next assertion.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    @Test
    public void scrolledToTheEndOfLatestTheAppLoadsPage1() {
        // launch() shows Latest, whose article list shownList finds on screen.
        launch();
        ListView list = shownList(activity.getWindow().getDecorView());
        // Selecting the last row scrolls the list to its end, which is what makes Latest load its
        // next page. The wait then looks for that page's rows in the adapter rather than for a
        // request.
        list.setSelection(list.getCount() - 1);
        // Page 1 comes whole; 6 is its last article.
        waitFor("page 1 in Latest", () -> IntStream.range(0, list.getCount()).mapToObj(list::getItemAtPosition)
                .anyMatch(row -> row instanceof Article && ((Article) row).getIdArticle() == 6));
    }

    @Test
    public void latestPagesAndPullToRefresh() {
        launch();
        // listen returns the same requestor, so the listener is already set when httpPost runs.
        JSONRequestor_getLatest latest = listen(new JSONRequestor_getLatest());
        // The success callback carries back the page number and the refresh flag that were passed
        // here, as the recorded string shows.
        latest.httpPost(-1, 2, false);
        assertEquals("getLatestPageSucceed[2, false]", callback());
        // ids sorts the stored ids, so the expected list does not depend on the order in which the
        // server returned them.
        assertEquals(Arrays.asList(2, 3, 4, 5), ids(PageTypeLatest, "latest", 2));
        // Without a session the stored article has an empty text and a non-empty resume. After
        // login the same kind of fetch stores the full text (see
        // loginStoresTheSessionAndOpensFullTexts).
        assertEquals("", article(5).getText()); // logged out: the resume only
        assertFalse(article(5).getResume().isEmpty());

        // This refresh passes the stored latest article id where the first call passed -1. The
        // request body checked below carries it as latestArticleId, 42, and page 0 then holds the
        // eight ids listed.
        latest.httpPost(SettingsManager.getInstance().getLatestArticleID(), 0, true);
        assertEquals("getLatestPageSucceed[0, true]", callback());
        // lastRequest is used because the app may send get_latest requests of its own around this
        // one.
        assertEquals(42, lastRequest("get_latest").optInt("latestArticleId"));
        assertEquals(Arrays.asList(25, 26, 27, 37, 38, 39, 40, 41), ids(PageTypeLatest, "latest", 0));
    }

    @Test
    public void filteredListsPageUntilTheEnd() {
        launch();
        // The static app type is set before the filtered requests, so they run with AppTypeGMT.
        SettingsManager.appType = AppType.AppTypeGMT;
        JSONRequestor_getFilteredList filtered = listen(new JSONRequestor_getFilteredList());
        filtered.httpPost(new Page(PageTypeCategory, "Markets", 0), false);
        assertEquals("getFilteredListSucceed[0, false]", callback());
        assertEquals(Arrays.asList(1, 34, 47, 48, 49, 50, 51, 52, 53, 54), ids(PageTypeCategory, "Markets", 0));
        // Page 1 is the last page. Its articles 45 and 46 are still stored, but the listener hears
        // getFilteredListEndReached, which has no arguments, instead of the success callback.
        filtered.httpPost(new Page(PageTypeCategory, "Markets", 1), false);
        assertEquals("getFilteredListEndReached", callback());
        assertEquals(Arrays.asList(45, 46), ids(PageTypeCategory, "Markets", 1));
        // A refresh reloads page 0 through the success callback, end reached or not.
        filtered.httpPost(new Page(PageTypeRegion, "Asia", 0), true);
        // Page 0 of Asia is reported through the success callback with the refresh flag true.
        assertEquals("getFilteredListSucceed[0, true]", callback());
        assertEquals(Arrays.asList(8, 30, 48, 52), ids(PageTypeRegion, "Asia", 0));
    }

    @Test
    public void searchByKeywordsDatesAndFiltersInPages() {
        launch();
        JSONRequestor_search search = listen(new JSONRequestor_search());
        // No keywords, no dates (-1L each) and no filters: every article matches. The callback
        // carries back the page and, last, the boolean passed last here.
        search.httpPost(null, -1L, -1L, null, 0, true);
        // Here the second value is the result count, 10. In the three searches of this test, the
        // third value is false only for this full page of ten.
        assertEquals("getSearchPageSucceed[0, 10, false, true]", callback());
        // Page 2 is asked for straight after page 0, and its four ids are stored under the search
        // page named "search", number 2.
        search.httpPost(null, -1L, -1L, null, 2, false);
        assertEquals("getSearchPageSucceed[2, 4, true, false]", callback());
        assertEquals(Arrays.asList(2, 3, 4, 5), ids(PageTypeSearch, "search", 2));
        // Every keyword (any case), the dates (2024) and the categories; a new search drops the old pages.
        search.httpPost(Collections.singleton("Storage"), 1704067200000L, 1735603200000L,
                Arrays.asList(new Page(PageTypeCategory, "Storage"), new Page(PageTypeCategory, "Markets")), 0, true);
        // The narrowed search finds three articles, 3, 5 and 15. The last argument was true, so
        // the stored page 2 of the previous search is emptied, as the next assertion checks.
        assertEquals("getSearchPageSucceed[0, 3, true, true]", callback());
        assertEquals(Arrays.asList(3, 5, 15), ids(PageTypeSearch, "search", 0));
        assertTrue(ids(PageTypeSearch, "search", 2).isEmpty());
    }

    @Test
    public void articleByIdAndIssues() {
        launch();
        JSONRequestor_getArticle get = listen(new JSONRequestor_getArticle());
        get.httpPost(14, true);
        // After this fetch, article 14 is stored with a history value above zero.
        assertEquals("getArticleSucceed[14]", callback());
        assertTrue(article(14).getHistory() > 0);
        // An id the server does not know gives getArticleFailed, with no arguments.
        get.httpPost(999, false);
        assertEquals("getArticleFailed", callback());

        // Asks for issues 1 and 2 of 2024. Afterwards the stored articles are linked to them: 2
        // and 7 to issue 1, 11 and 16 to issue 2.
        listen(new JSONRequestor_getIssues()).httpPost(Arrays.asList(1, 2), 2024);
        assertEquals("getIssuesSucceed[2024]", callback());
        assertEquals(Arrays.asList(1, 1, 2, 2), Arrays.asList(article(2).getIdIssue(), article(7).getIdIssue(), article(11).getIdIssue(), article(16).getIdIssue()));
        // The seed's issues get the server's cover URLs.
        listen(new JSONRequestor_getAllIssuesInformation()).httpPost();
        assertEquals("getAllIssuesInformationSucceed[false, true]", callback());
    }

    @Test
    public void loginStoresTheSessionAndOpensFullTexts() {
        launch();
        // A refused login is reported in a dialog, not through a listener. dialogTexts waits for
        // that dialog and closes it, so later dialog checks start clean.
        SessionManager.getInstance().login("Anna.Keller@example.com", "wrong");
        assertTrue(dialogTexts().contains("The e-mail address or the password is not correct."));
        login();
        SettingsManager settings = SettingsManager.getInstance();
        // The session values the server returned are now in SettingsManager: user id 1 and the
        // account JSON.
        assertEquals(1, settings.getIdUser());
        assertEquals("Anna", settings.getAccount().optString("firstName"));
        // Logging in marks the account's server-side favourites, 2, 23 and 37, in the local
        // articles.
        assertTrue(article(2).isFavourite() && article(23).isFavourite() && article(37).isFavourite());

        JSONRequestor_getArticle get = listen(new JSONRequestor_getArticle());
        get.httpPost(14, false);
        assertEquals("getArticleSucceed[14]", callback());
        // While logged in, the article request carries the stored token.
        assertEquals(settings.getToken(), lastRequest("get_article").optString("token"));
        // Unlike the logged-out fetch in latestPagesAndPullToRefresh, the full text is now stored.
        assertTrue(article(14).getText().contains("contractors were returning"));
    }

    @Test
    public void myFiltersAreKeptPerUser() {
        launch();
        login();
        JSONRequestor_getMyFilters get = listen(new JSONRequestor_getMyFilters());
        // The first fetch replaces the stored filters with the server's two pages for the account.
        get.httpPost();
        assertEquals("getMyFiltersSucceed[true]", callback());
        assertEquals(Arrays.asList(new Page(PageTypeCategory, "Storage"), new Page(PageTypeRegion, "Asia")),
                SettingsManager.getInstance().getMyFilters());

        List<Page> europe = Arrays.asList(new Page(PageTypeRegion, "Europe"));
        // setMyFilters on the requestor sends the filters held in SettingsManager, so the local
        // list has to be set before the request is sent.
        SettingsManager.getInstance().setMyFilters(europe);
        new JSONRequestor_setMyFilters().httpPost();
        // The local list is emptied so that the next fetch can only bring Europe back from the
        // server.
        SettingsManager.getInstance().setMyFilters(new ArrayList<Page>());
        get.httpPost();
        assertEquals("getMyFiltersSucceed[true]", callback());
        assertEquals(europe, SettingsManager.getInstance().getMyFilters());
        // A third fetch, with nothing changed since the previous one, reports false.
        get.httpPost();
        assertEquals("getMyFiltersSucceed[false]", callback());
    }

    @Test
    public void favouriteOperationsAndPushRegistrationReachTheServer() {
        launch();
        login();
        // Adds 14 and removes 37. The account held 2, 23 and 37, so the server ends with 23, 2 and
        // 14 in that order.
        new JSONRequestor_favouriteOpertion().httpPost(Arrays.asList(14), Arrays.asList(37));
        waitFor("the favourites", () -> server.favourites(ANNA).equals(Arrays.asList(23, 2, 14)));
        // Push registration is sent by the app itself after login; the wait then expects exactly
        // one push id on the server, equal to the stored one.
        idle(3000);
        waitFor("the push id", () -> !server.pushIds().isEmpty());
        assertEquals(Arrays.asList(SettingsManager.getInstance().getPushId()), server.pushIds());
    }

    @Test
    public void anExpiredSessionIsToldToEveryListener() {
        launch();
        login();
        drain(); // Latest's reload after the login, answered before the session ends
        // From here the server answers every request with an expired session.
        server.expireSessions();
        // All seven request families report sessionExpired through their own listener instead of
        // their failure callbacks.
        assertEquals(Collections.nCopies(7, "sessionExpired"), requestEachFamily());
    }

    @Test
    public void anUnreachableServiceOrANonJSONAnswerFails() throws Exception {
        launch();
        // Binds a free local port and closes it again, so the first URL below points at a port
        // where nothing is listening.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        socket.close();
        // The second URL reaches the server but an image path, so the answer is not JSON.
        for (String url : new String[] { "http://127.0.0.1:" + socket.getLocalPort() + "/service", server.url().replace("service", "image/x.png") }) {
            SettingsManager.webService = url;
            // The url is the assertion message, so a failure names the case. The two families that
            // carry the refresh flag report it as false, as it was passed.
            assertEquals(url, Arrays.asList("getAllIssuesInformationFailed", "getArticleFailed", "getFilteredListFailed[false]",
                    "getIssuesFailed", "getLatestPageFailed[false]", "getMyFiltersFailed", "getSearchPageFailed"), requestEachFamily());
            // A failed login is reported in a dialog rather than through a listener.
            SessionManager.getInstance().login(ANNA, "Winter2025");
            assertTrue(dialogTexts().contains("An unexpected error occurred. Please try again later."));
        }
    }

    /** One request of each family that has a listener; their callbacks, sorted (getAllIssuesInformation answers from its own thread). */
    private List<String> requestEachFamily() {
        // The order of the requests does not matter: the callbacks are sorted before they are
        // returned.
        listen(new JSONRequestor_getLatest()).httpPost(-1, 1, false);
        listen(new JSONRequestor_getFilteredList()).httpPost(new Page(PageTypeRegion, "Europe", 0), false);
        listen(new JSONRequestor_search()).httpPost(Collections.singleton("gas"), -1L, -1L, null, 0, true);
        listen(new JSONRequestor_getArticle()).httpPost(14, false);
        listen(new JSONRequestor_getIssues()).httpPost(Arrays.asList(1), 2024);
        listen(new JSONRequestor_getAllIssuesInformation()).httpPost();
        listen(new JSONRequestor_getMyFilters()).httpPost();
        // All seven callbacks must arrive before the list is copied. A callback arriving later
        // would be left in calls for the next read.
        waitFor("7 callbacks", () -> calls.size() == 7);
        List<String> result = new ArrayList<String>(calls);
        calls.clear();
        Collections.sort(result);
        return result;
    }

    private void login() {
        // The login state as the app tells its listeners, not later (a request under way may log out again).
        Boolean[] logged = { null };
        // Keeps only the first value the listener sees, so a later call after a logout cannot
        // overwrite it.
        SessionManager.getInstance().addLoggedListener(() -> logged[0] = logged[0] != null ? logged[0] : SettingsManager.getInstance().getLogged());
        SessionManager.getInstance().login(ANNA, "Winter2025");
        // Waiting on the listener rather than on SettingsManager checks the state at the moment
        // the app announces the login.
        waitFor("the login", () -> logged[0] != null);
        assertTrue(logged[0]);
    }

    /** Gives the requestor a listener of its interface that records each callback as "name[arguments]". */
    private <T> T listen(T requestor) {
        // Takes the first nested type declared by the requestor's class as its listener interface.
        Class<?> type = requestor.getClass().getDeclaredClasses()[0];
        Object listener = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            // Object methods such as equals, hashCode and toString are answered by the test
            // instance, so the proxy behaves normally as a map key or in log output.
            if (method.getDeclaringClass() == Object.class)
                return method.invoke(this, args);
            // args is null for methods without parameters, which are then recorded with no
            // brackets, e.g. "getFilteredListEndReached".
            calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
            return null;
        });
        try {
            // Every public method whose only parameter is the listener type is called with the
            // proxy, whatever the setter is named.
            for (Method setter : requestor.getClass().getMethods())
                if (Arrays.equals(setter.getParameterTypes(), new Class<?>[] { type }))
                    setter.invoke(requestor, listener);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return requestor;
    }

    private String callback() {
        // Blocks until some callback has arrived, then returns the oldest and removes it.
        waitFor("a callback", () -> !calls.isEmpty());
        return calls.remove(0);
    }

    /** The texts of the dialog that the app shows (no other being open); it is then closed. */
    private List<String> dialogTexts() {
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        List<String> texts = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The dialog is dismissed so that the next wait in dialogTexts cannot find it still
        // showing.
        ShadowDialog.getLatestDialog().dismiss();
        return texts;
    }

    /** The last request of the family: the app's own requests (push registration, Latest's pages) may follow it. */
    private JSONObject lastRequest(String request) {
        List<JSONObject> requests = sent(request);
        // Fails if the server has received no request of that family.
        return requests.get(requests.size() - 1);
    }

    private static List<Integer> ids(PageType type, String name, int page) {
        PagesDataSource pages = new PagesDataSource();
        pages.open();
        // Opens and closes its own data source for each read and sorts the ids in ascending order,
        // as the expected lists in the tests are.
        List<Integer> ids = pages.getArticleInPage(type, name, page).stream().map(Article::getIdArticle).sorted().collect(Collectors.toList());
        pages.close();
        return ids;
    }

    private static Article article(int id) {
        ArticlesDataSource articles = new ArticlesDataSource();
        articles.open();
        Article article = articles.getArticleWithId(id);
        articles.close();
        return article;
    }

    /** The article list on screen (each list screen has one with this id). */
    private static ListView shownList(View view) {
        // Searches depth-first and stops at the first match. Subtrees that are not shown are
        // skipped, so the list of a screen that is not visible is never returned; the result is
        // null if none matches.
        ListView found = view.isShown() && view.getId() == R.id.listArticles ? (ListView) view : null;
        for (int i = 0; found == null && view.isShown() && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            found = shownList(((ViewGroup) view).getChildAt(i));
        return found;
    }
}
