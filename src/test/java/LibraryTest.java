/*
 * Tests the Library and Issue screens on the app and web service run by AppTestBase, mostly by
 * editing the app's SQLite database between launch and opening the Library. The helpers work in
 * layers: sql reads or writes the database directly, issue seeds an issue with one article, start
 * waits until the seed data from the service is stored, and openLibrary goes through the side
 * menu. The view helpers (shown, tokens, highlighted, cover, articles, dialog) read the visible
 * state back. requests turns the recorded requests of one kind into the text of their issues
 * field, so "[4]" means one request for issue 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import background.ApplicationContext;
import background.SettingsManager;
import com.brinovik.brinovik.R;
import database.datasources.IssuesDataSource;
import database.helpers.DataBaseHelper;
import pl.polidea.coverflow.CoverFlow;
import tools.Enumerators.AppType;
import tools.Enumerators.AppViewMode;
import ui.Activities.BaseActivity;

/**
 * The Library (year tokens, cover flow, downloads of missing articles, refresh) and the Issue screen.
 */
public class LibraryTest extends AppTestBase {

    /**
     * Token and issue titles exactly as the UI shows them; FEB_ARTICLES is in screen order.
     */
    static final String LAST = "Last 12 months", FEB = "February 2026", JUNE = "June 2025";
    static final List<String> FEB_ARTICLES = Arrays.asList("Storage targets met despite cold January",
            "Argentina plans first export terminal", "Hub prices converge across Europe",
            "Hydrogen blending trial on transmission grid", "West African licensing round draws majors");
    /** Ten days ago, in seconds: in the last 12 months whatever today is. */
    static final long RECENT = System.currentTimeMillis() / 1000 - 10 * 86400;

    /**
     * Opens a fresh writable database for each call and closes it on return, so each write is in
     * place before the app reads. A statement starting with SELECT returns the first column of its
     * first row; any other statement runs with args and returns 0.
     */
    private long sql(String sql, Object... args) {
        try (SQLiteDatabase db = new DataBaseHelper(ApplicationContext.getContext()).getWritableDatabase()) {
            if (sql.startsWith("SELECT"))
                return DatabaseUtils.longForQuery(db, sql, null);
            db.execSQL(sql, args);
            return 0;
        }
    }

    /** An issue with its one article. */
    private void issue(int id, long date, String title, int hide) {
        // Values follow the table's column order, so the statement breaks if the Issues table
        // gains or loses a column.
        sql("INSERT INTO Issues VALUES (?, ?, ?, '', 1)", id, date, title);
        // The article id is id * 10, so issue 101 gets article 1010. hide goes into the third
        // column (1 marks the article hidden, see the last-12-months test), and the last value
        // links the article to its issue.
        sql("INSERT INTO Articles VALUES (?, ?, ?, ?, 'GM', '', '', '', '', 0, -1, ?)", id * 10, date, hide, title + " article", id);
    }

    /** Starts the app and waits for Latest's second page (articles of issues 4, 2 and 1). */
    private void start() {
        launch();
        waitFor("Latest's second page", () -> sql("SELECT count(*) FROM Articles WHERE idArticle = 6") == 1);
        drain(); // the rest of that page, stored on the request's thread
        idle(300);
    }

    private void openLibrary() {
        // Each idle lets the menu's animation and fragment change finish before the next step, or
        // the click would land on a view not yet shown.
        activity.showMenu();
        idle(500);
        activity.menuFragment.getView().findViewById(R.id.Button_Library).performClick();
        idle(800);
    }

    private View shown() {
        // The loop ends only by returning; if no child is shown, getChildAt yields null and the
        // call throws, which fails the test.
        ViewGroup frame = (ViewGroup) activity.findViewById(BaseActivity.ID_CONTENTFRAME);
        for (int i = 0; ; i++)
            if (frame.getChildAt(i).isShown())
                return frame.getChildAt(i);
    }

    private List<TextView> tokenViews() {
        // Each token cell must contain a token_textview, or the cast throws.
        ViewGroup layout = (ViewGroup) activity.findViewById(R.id.layout_token);
        return IntStream.range(0, layout.getChildCount()).mapToObj(i -> (TextView) layout.getChildAt(i).findViewById(R.id.token_textview))
                .collect(Collectors.toList());
    }

    private List<String> tokens() {
        return tokenViews().stream().map(t -> t.getText().toString()).collect(Collectors.toList());
    }

    private String highlighted() {
        // The selected token is the one drawn in white; get() throws NoSuchElementException when
        // none is.
        return tokenViews().stream().filter(t -> t.getCurrentTextColor() == Color.WHITE).findFirst().get().getText().toString();
    }

    /** Taps a token and lets the app run for ms (0: not at all, a request's answer stays unhandled). */
    private void tapToken(String text, long ms) {
        ((View) tokenViews().get(tokens().indexOf(text)).getParent().getParent()).performClick();
        // With ms 0, the test can look at the state right after the click, such as the progress
        // dialog before a download ends.
        if (ms > 0)
            idle(ms);
    }

    private CoverFlow coverflow() {
        return (CoverFlow) activity.findViewById(R.id.coverflowReflect);
    }

    /** The drawable the selected cover's image comes from, -1 once loaded from its URL. */
    private int cover() {
        // Goes from the selected view to its ImageView, then its BitmapDrawable, then the shadow's
        // source resource id; any other drawable type makes the cast throw.
        return shadowOf(((BitmapDrawable) ((ImageView) coverflow().getSelectedView()).getDrawable()).getBitmap()).getCreatedFromResId();
    }

    private String title(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String shownIssue() {
        return title(shown(), R.id.library_issue_title);
    }

    /** The shown article titles, in order. */
    private static List<String> articles(View view) {
        // Collected in pre-order, so the titles come top to bottom as the views are laid out.
        List<String> titles = new ArrayList<String>();
        if (view.getId() == R.id.TextView_Article_Title && view.isShown())
            titles.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            titles.addAll(articles(((ViewGroup) view).getChildAt(i)));
        return titles;
    }

    private List<String> requests(String request) {
        // opt gives null for a missing field, which String.valueOf turns into "null"; a JSON array
        // [4] becomes "[4]".
        return sent(request).stream().map(r -> String.valueOf(r.opt("issues"))).collect(Collectors.toList());
    }

    /** The title of the shown dialog ("" for the progress dialog), null when none shows. */
    private String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView title = dialog == null ? null : (TextView) dialog.findViewById(R.id.TextView_dialog_generic_title);
        // getLatestDialog still returns a dialog after it is dismissed, hence the isShowing check.
        return dialog == null || !dialog.isShowing() ? null : title == null ? "" : title.getText().toString();
    }

    @Test
    public void yearTokensSwitchTheCoverFlowAndTheSelectedCoverOpensItsIssue() {
        start();
        // Issue 6 moves into the last 12 months, so the LAST token holds it.
        sql("UPDATE Issues SET datePublished = ? WHERE idIssue = 6", RECENT);
        // With nbArticles equal to its stored count, 2025 needs no download and tapping it sends
        // nothing.
        sql("UPDATE Issues SET nbArticles = 4 WHERE idIssue = 4"); // June 2025: its 4 stored articles
        openLibrary();
        // The recent token comes first, then the years in descending order.
        assertEquals(Arrays.asList(LAST, "2025", "2024"), tokens());
        assertEquals(LAST, highlighted());
        assertEquals(FEB, shownIssue());
        assertEquals(FEB_ARTICLES, articles(shown()));
        // The seed's cover URL names the publisher's host, which can't be reached: the placeholder stays.
        assertEquals(R.drawable.cover_gm, cover());

        tapToken("2025", 300);
        assertEquals("2025", highlighted());
        assertEquals(JUNE, shownIssue());
        assertEquals(3, articles(shown()).size());
        // Unlike FEB's cover, the selected 2025 cover is fetched from the service, so its bitmap
        // has no resource id.
        waitFor("the cover from the service", () -> cover() == -1);

        tapToken(LAST, 300);
        // Clicking the selected cover opens that issue's screen.
        coverflow().performItemClick(coverflow().getSelectedView(), 0, 0);
        idle(800);
        assertEquals(FEB, title(shown(), R.id.navigationbar_title));
        assertTrue(shown().findViewById(R.id.button_login).isShown()); // the Issue screen
        // Both years were complete, so no tap asked for issues.
        assertTrue(requests("get_issues").isEmpty());
    }

    @Test
    public void aYearWithMissingArticlesIsDownloadedFirstElseItStays() {
        start();
        openLibrary();
        // This time 2025 has missing articles, so the tap starts a download; with ms 0 the
        // progress dialog (titled "") can still be seen.
        tapToken("2025", 0);
        assertEquals("", dialog());
        waitFor("the articles of 2025", () -> dialog() == null);
        idle(300);
        // A single request, for issue 4 only.
        assertEquals(Arrays.asList("[4]"), requests("get_issues"));
        assertEquals("2025", highlighted());
        assertEquals(JUNE, shownIssue());
        assertEquals(5, articles(shown()).size());

        // Offline, the tap is refused with an alert and the highlight stays on 2025.
        setOnline(false);
        tapToken("2024", 300);
        assertEquals("No Connection", dialog());
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals("2025", highlighted());

        setOnline(true);
        // Online but with the server gone, the request fails with an error dialog and again
        // nothing switches.
        server.stop();
        tapToken("2024", 300);
        waitFor("the error", () -> "Error".equals(dialog()));
        assertEquals("2025", highlighted());
    }

    @Test
    public void refreshShowsNewAndChangedIssuesAndRemovesTheOnesNoLongerListed() throws Exception {
        // The service itself reports issue 6 as recent, so a refresh keeps it in the last 12
        // months.
        server.setIssueDate(6, RECENT);
        start();
        // The stored data now differs from the service: issue 6 has a stale title, issue 4 is gone
        // and issue 99 is one the service never lists.
        sql("UPDATE Issues SET datePublished = ?, title = 'Old title' WHERE idIssue = 6", RECENT);
        sql("DELETE FROM Issues WHERE idIssue = 4");
        issue(99, RECENT + 60, "Withdrawn", 0);
        openLibrary();
        // No 2025 token, since its only issue was deleted.
        assertEquals(Arrays.asList(LAST, "2024"), tokens());
        // Issue 99 is the newest, so it is shown first.
        assertEquals("Withdrawn", shownIssue());

        View refresh = shown().findViewById(R.id.navigationbar_button_refresh);
        setOnline(false);
        refresh.performClick();
        idle(100);
        assertEquals("No Connection", dialog());
        ShadowDialog.getLatestDialog().dismiss();
        setOnline(true);
        refresh.performClick();
        // The progress dialog shows at once, before any idling.
        assertEquals("", dialog());
        waitFor("all issues", () -> dialog() == null);
        idle(300);
        assertEquals(1, requests("get_all_issues_information").size());
        // 2025 returns; a cover flow count of 1 shows issue 99 is gone and only issue 6 is left in
        // the last 12 months.
        assertEquals(Arrays.asList(LAST, "2025", "2024"), tokens());
        assertEquals(1, coverflow().getCount());
        assertEquals(FEB, shownIssue());
        // The removed issue's article is deleted along with it.
        assertEquals(0, sql("SELECT count(*) FROM Articles WHERE idIssue = 99"));
        waitFor("the cover from the service", () -> cover() == -1);
    }

    @Test
    public void issueScreenListsItsArticlesOldestFirstWithTheSessionButtonsWhileLoggedOut() {
        start();
        // Opens issue 6's screen directly, without the Library.
        activity.pushFragment(AppViewMode.AppViewModeIssue, 6, null, true, true);
        idle(800);
        View screen = shown();
        assertEquals(FEB, title(screen, R.id.navigationbar_title));
        assertEquals(FEB_ARTICLES, articles(screen));
        assertTrue(texts(screen).containsAll(Arrays.asList("Login", "Forgotten password")));

        ListView list = (ListView) screen.findViewById(R.id.listArticles);
        // The third article cell, counted past the list's header views.
        View cell = list.getChildAt(list.getHeaderViewsCount() + 2);
        list.performItemClick(cell, list.getPositionForView(cell), 0);
        idle(800);
        // Tapping a cell expands its article view.
        assertEquals(View.VISIBLE, cell.findViewById(R.id.expandedView_Article).getVisibility());
    }

    @Test
    public void gmtHasNoLibraryAndAsksForNoIssues() {
        // Set before launch, so the app starts as the GMT type.
        SettingsManager.appType = AppType.AppTypeGMT;
        launch();
        activity.showMenu();
        idle(1000);
        assertFalse(activity.menuFragment.getView().findViewById(R.id.Button_Library).isShown());
        // No request of any kind whose name contains "issues".
        assertTrue(server.requests().stream().noneMatch(r -> r.optString("request").contains("issues")));
    }

    @Test
    public void issuesGroupByYearAfterTheLast12MonthsAndHiddenArticlesCountAsStored() {
        start();
        sql("DELETE FROM Issues WHERE idIssue <> 4"); // June 2025 keeps 4 of its 6 articles
        issue(101, RECENT, "Recent", 0);
        issue(102, RECENT - 60, "Recent with a hidden article", 1);
        issue(103, 1433145600, "June 2015", 0);
        issue(104, 1275379200, "June 2010", 0);
        issue(105, 1054454400, "June 2003", 0); // the GM app shows nothing before 2004
        openLibrary();
        // Tokens appear only for years that have issues.
        assertEquals(Arrays.asList(LAST, "2025", "2015", "2010"), tokens());
        // The hidden-article issue still counts: both recent issues are in the LAST group.
        assertEquals(2, coverflow().getCount());
        assertEquals("Recent", shownIssue());
        coverflow().setSelection(1);
        idle(300);
        assertEquals("Recent with a hidden article", shownIssue());
        tapToken("2010", 300);
        assertEquals("June 2010", shownIssue());
        // The 2015 and 2010 issues have their one article stored, so neither tap sent a request.
        assertTrue(requests("get_issues").isEmpty());
        // 2025 still lacks two of its articles, so tapping it asks for issue 4.
        tapToken("2025", 0);
        waitFor("the request", () -> !requests("get_issues").isEmpty());
        assertEquals(Arrays.asList("[4]"), requests("get_issues"));
    }

    @Test
    public void lngCoversTakeThePlaceholderOfTheirYear() {
        SettingsManager.appType = AppType.AppTypeLNG;
        launch();
        idle(1000);
        sql("DELETE FROM Issues");
        issue(101, RECENT, "Recent", 0);
        issue(102, 1212307200, "June 2008", 0);
        openLibrary();
        // Placeholders depend on the cover's group: the recent issue and the 2008 issue get
        // different drawables.
        assertEquals(R.drawable.cover_lngbr, cover());
        tapToken("2008", 300);
        assertEquals(R.drawable.cover_lngfocus, cover());
    }

    @Test
    public void anIssueAnnouncedWithoutArticlesIsDeletedWithThem() throws Exception {
        start();
        IssuesDataSource issues = new IssuesDataSource();
        issues.open();
        // An issue announced with nbArticles 0 gives null, and its stored rows are deleted in both
        // tables.
        assertNull(issues.getIssueFromJSON(new JSONObject("{issueId: 6, issueTitle: 'February 2026', nbArticles: 0}")));
        issues.close();
        assertEquals(0, sql("SELECT count(*) FROM Issues WHERE idIssue = 6"));
        assertEquals(0, sql("SELECT count(*) FROM Articles WHERE idIssue = 6"));
    }
}
