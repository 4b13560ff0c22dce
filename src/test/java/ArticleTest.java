/*
 * Drives the article screen end to end. login signs in and pulls Latest to refresh so stored
 * articles get their texts, and open clicks a list cell by article id. Other helpers read the HTML
 * last loaded into the visible WebView and pass link URLs to its WebViewClient as a tap would. The
 * tests check the text-size popover, the favourite box online and offline, link handling by kind
 * and connectivity, WebBrowserActivity and ImageGalleryActivity built directly from intents, and
 * the rules that rewrite links and images and highlight keywords. Articles are read and written
 * through ArticlesDataSource, which each helper opens and closes on every call.
 */
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.*;
import android.webkit.*;
import android.widget.*;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.brinovik.brinovik.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import background.SettingsManager;
import database.data.Article;
import database.datasources.ArticlesDataSource;
import libraries.ListViews.PullToRefresh_SectionsAndScrollListView.PullToRefresh_SectionsAndScrollListView;
import tools.Enumerators.AppViewMode;
import tools.Helpers;
import tools.Session.SessionManager;
import ui.Activities.ImageGalleryActivity;
import ui.Activities.WebBrowserActivity;

/** The Article screen, its links, the web browser and the image gallery. */
public class ArticleTest extends AppTestBase {
    /**
     * SITE is the base that site-relative links resolve to, MARK is the opening tag of a keyword
     * highlight, and ANNA is the account every login uses.
     */
    static final String SITE = "http://www.meridian-insight.example", MARK = "<span style=\"background-color:#008fc5\">",
            ANNA = "anna.keller@example.com";

    /** Logs in, then pulls Latest to refresh so that its articles hold their full texts. */
    void login() {
        launch();
        SessionManager.getInstance().login(ANNA, "Winter2025");
        // The login button is hidden once the session is live; a menu shown before that still
        // offers Login.
        waitFor("login", () -> activity.menuFragment.getView().findViewById(R.id.Button_Login).getVisibility() == View.GONE);
        PullToRefresh_SectionsAndScrollListView list = shown(R.id.listArticles);
        // Putting the list in RELEASE and then lifting a finger is how a pull-to-refresh ends, so
        // this starts the refresh without dragging.
        list.setCurrentState(PullToRefresh_SectionsAndScrollListView.State.RELEASE);
        list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // Article 39 is read from the database on each poll; its text stays empty until the
        // refresh stores the full one.
        waitFor("full texts", () -> !article(39).getText().isEmpty());
    }

    static void store(int id, String text, boolean favourite) throws Exception {
        ArticlesDataSource ads = new ArticlesDataSource();
        ads.open();
        // The last argument false keeps these articles out of History. In FavouritesHistoryTest,
        // true records each stored article as a visit.
        ads.getArticleFromJSON(new JSONObject().put("id", id).put("title", "T" + id).put("text", text), null, favourite, false);
        ads.close();
    }

    static Article article(int id) {
        ArticlesDataSource ads = new ArticlesDataSource();
        ads.open();
        // A new data source is used on each call, so values polled inside waitFor come straight
        // from the database.
        Article article = ads.getArticleWithId(id);
        ads.close();
        return article;
    }

    View open(int id) {
        ListView list = shown(R.id.listArticles);
        // Cells are tagged with their article id, and the list may need looper time before the
        // cell exists.
        waitFor("cell " + id, () -> list.findViewWithTag(id) != null);
        View cell = list.findViewWithTag(id);
        // The position comes from the cell, so the click goes to the row the list itself reports
        // for it.
        list.performItemClick(cell, list.getPositionForView(cell), 0);
        idle(600);
        // The cell is returned for tests that go on inside it, such as an article expanded in
        // place when logged out.
        return cell;
    }

    @SuppressWarnings("unchecked")
    <T extends View> T shown(int id) {
        // Because the cast is unchecked, a wrong type shows up as a ClassCastException at the
        // caller's assignment.
        return (T) find(activity.getWindow().getDecorView(), id);
    }

    static View find(View view, int id) {
        // Several screens may hold views with the same id. Skipping hidden ones returns the copy
        // on the screen in front, or null when no shown view has the id.
        View found = view.isShown() && view.getId() == id ? view : null;
        for (int i = 0; found == null && view.isShown() && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            found = find(((ViewGroup) view).getChildAt(i), id);
        return found;
    }

    List<String> screen() {
        return texts(activity.getWindow().getDecorView());
    }

    String html() {
        // This is the data of the last loadDataWithBaseURL call on the shown article WebView, that
        // is, the HTML after the app's rewriting.
        return shadowOf((WebView) shown(R.id.WebView_Text)).getLastLoadDataWithBaseURL().data;
    }

    void tap(String url) {
        WebView web = shown(R.id.WebView_Text);
        // Asks the WebViewClient as a tapped link would. True means the app took the link itself
        // and the WebView does not navigate.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
    }

    /** The title of the latest dialog while it shows, null for none or the progress dialog. */
    static String dialog() {
        // A dialog must have been created earlier in the test, since the latest dialog is used
        // without a null check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The progress dialog has no generic title view, so findViewById yields null and this
        // helper returns null.
        TextView title = dialog.isShowing() ? (TextView) dialog.findViewById(R.id.TextView_dialog_generic_title) : null;
        return title == null ? null : title.getText().toString();
    }

    String started() {
        // Takes the intent off the queue of started activities, so each call sees the next one. An
        // empty queue gives null and the call fails.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getComponent().getShortClassName() + " " + intent.getStringExtra("url");
    }

    void menu(int button) {
        // The 500 ms let the menu open before its button is clicked, and the 600 ms let the chosen
        // screen appear.
        activity.showMenu();
        idle(500);
        activity.menuFragment.getView().findViewById(button).performClick();
        idle(600);
    }

    String image() {
        // Replaces the service path of the server URL with the image path, so a URL ending in
        // /service ends in /image/hub-map.png instead.
        return server.url().replace("service", "image/hub-map.png");
    }

    @Test
    public void latestOpensTheArticleWithTagsAndStyledText() {
        login();
        open(39);
        // screen lists every shown text in layout order, so this pins the navigation bar, the
        // title, the date texts and the tag links in that order.
        assertEquals(List.of("Back", "Article", "Hub prices converge across Europe", "23 Jan 2026", "February 2026", "Europe", "Markets"), screen());
        // The stylesheet link is put in front of the stored text.
        assertTrue(html(), html().startsWith("<link rel=\"stylesheet\" type=\"text/css\" href=\"styleText.css\" /><p>Price spreads between"));
        // Each image is wrapped in a link to its own source and sized to the full width.
        assertTrue(html(), html().contains("<a href=\"" + image() + "\"><img src=\"" + image() + "\" width=\"100%\" height=auto></a>"));
    }

    @Test
    public void searchAndFilteredHistoryHighlightTheWords() {
        login();
        menu(R.id.Button_Search);
        ((TextView) shown(R.id.editText_search_keywords)).setText("Hub");
        shown(R.id.button_search_commit).performClick();
        open(39);
        // Matching ignores case and word boundaries. The keyword Hub marks the hub in hubs,
        // keeping the text's own case, and the trailing s stays outside the span.
        assertTrue(html(), html().contains("European gas " + MARK + "hub</span>s narrowed"));
        menu(R.id.Button_History);
        // History's search button opens a filter field, and its words are highlighted the same way
        // as search keywords.
        shown(R.id.navigationbar_button_search).performClick();
        ((TextView) shown(R.id.editText_search)).setText("Europe");
        open(39);
        assertTrue(html(), html().contains("between " + MARK + "Europe</span>an gas"));
    }

    @Test
    public void tagTapsFillSearch() {
        login();
        open(39);
        // The date link fills the search screen's date range with the article's date at both ends;
        // subList skips the first text.
        shown(R.id.LinearLayout_links_date).performClick();
        idle(600);
        assertEquals(List.of("Search", "Keywords", "23 January 2026", "X", "23 January 2026", "X", "Filters"), screen().subList(1, 8));
        SessionManager.getInstance().doLogout();
        // Logged out, opening the article expands its cell instead. The region link there fills
        // the region filter while the date fields stay empty.
        open(39).findViewById(R.id.LinearLayout_links_region).performClick(); // in the expanded cell
        idle(600);
        assertEquals(List.of("Search", "Keywords", "Date from", "Date to", "Europe", "Filters"), screen().subList(1, 7));
    }

    @Test
    public void textSizePopoverChangesTheTextWithinBounds() {
        login();
        open(39);
        ImageButton button = shown(R.id.navigationbar_button_textsize);
        // The popover reports that it will appear, which switches the button to its pressed image.
        button.performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals(R.drawable.button_textsize_pressed, shadowOf(button.getDrawable()).getCreatedFromResId());
        WebView web = shown(R.id.WebView_Text);
        for (int i = 0; i < 10; i++)
            popup.getContentView().findViewById(R.id.button_TextSize_bigger).performClick();
        assertSame(web, shown(R.id.WebView_Text)); // growing keeps the WebView
        assertEquals(30, web.getSettings().getDefaultFontSize());
        // Twelve presses from 30: the first ten bring it down to 10 and the last two are refused.
        for (int i = 0; i < 12; i++)
            popup.getContentView().findViewById(R.id.button_TextSize_smaller).performClick();
        WebView replaced = shown(R.id.WebView_Text); // shrinking replaces it: same text, links still handled
        assertNotSame(web, replaced);
        // The replacement keeps the enabled and clickable state and the loaded HTML, and a tapped
        // link still goes through its WebViewClient.
        assertTrue(replaced.isEnabled() && replaced.isClickable() == web.isClickable());
        assertEquals(10, replaced.getSettings().getDefaultFontSize());
        assertEquals(shadowOf(web).getLastLoadDataWithBaseURL().data, html());
        tap(image());
        popup.dismiss();
        idle(100);
        // Dismissing reports that the popover will close, which restores the normal button image.
        assertEquals(R.drawable.button_textsize, shadowOf(button.getDrawable()).getCreatedFromResId());
        SessionManager.getInstance().doLogout();
        open(39); // an expanded cell follows
        // The expanded cell reads the same stored factor, so the size set in the popover carries
        // over.
        assertEquals(10, ((WebView) shown(R.id.WebView_Article_Text)).getSettings().getDefaultFontSize());
    }

    @Test
    public void favouriteBoxSendsQueuesRemovesAndStopsAtFifty() throws Exception {
        login();
        open(39);
        CheckBox box = shown(R.id.CheckBox_Article_Favourite);
        box.performClick();
        // Both the service's list and the stored flag are polled because the request runs on a
        // background thread.
        waitFor("sent", () -> server.favourites(ANNA).contains(39) && article(39).isFavourite());
        box.performClick();
        waitFor("removed", () -> !server.favourites(ANNA).contains(39) && !article(39).isFavourite());
        setOnline(false);
        // Offline, the change is put in the SettingsManager queue instead of being sent.
        box.performClick();
        assertTrue(SettingsManager.getInstance().getFavouriteOfflineQueue().get(0).addArticle);
        box.performClick();
        for (int id = 1000; id < 1047; id++) // 3 came with the login: 47 more make 50
            store(id, "", true);
        // At 50 favourites the add is refused. The box stays unticked, the article is not marked,
        // and the head of the queue still holds a removal.
        box.performClick();
        assertFalse(box.isChecked() || article(39).isFavourite());
        assertTrue(SettingsManager.getInstance().getFavouriteOfflineQueue().get(0).removeArticle);
    }

    @Test
    public void linksOpenArticlesPagesAndImagesOrWarnOffline() {
        login();
        open(39);
        String ref = SITE + "/articles/34", page = SITE + "/publications/tariff-consultation";
        setOnline(false);
        // Another article, an image and a page all need the network, so offline every tap shows
        // the No Connection dialog and starts nothing.
        for (String url : List.of(ref, image(), page)) {
            tap(url);
            assertEquals("No Connection", dialog());
            ShadowDialog.getLatestDialog().dismiss();
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
        setOnline(true);
        // Pointing the service at a path the server does not serve makes the article download
        // fail.
        SettingsManager.webService = server.url().replace("service", "missing");
        tap(ref);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog must close and the Error dialog must show.
        waitFor("error", () -> "Error".equals(dialog()) && !progress.isShowing());
        SettingsManager.webService = server.url();
        tap(ref);
        // A link to an article not yet stored shows the progress dialog while the article
        // downloads.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor("article 34", () -> screen().contains("Forward curve flattens into summer"));
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, null);
        idle(600);
        tap(ref); // stored now: opens without a download
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        idle(600);
        assertTrue(screen().contains("Forward curve flattens into summer"));
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, null);
        idle(600);
        tap(image());
        // Image links start the gallery and other site pages start the in-app browser, each with
        // the URL in the url extra.
        assertEquals("ui.Activities.ImageGalleryActivity " + image(), started());
        tap(page);
        assertEquals("ui.Activities.WebBrowserActivity " + page, started());
    }

    @Test
    public void webBrowserLoadsGoesBackAndForthRefreshesOpensOutsideAndCloses() {
        launch();
        WebBrowserActivity browser = Robolectric.buildActivity(WebBrowserActivity.class,
                new Intent(activity, WebBrowserActivity.class).putExtra("url", "www.meridian-insight.example/p")).setup().get();
        WebView web = browser.findViewById(R.id.Browser_WebView);
        View previous = browser.findViewById(R.id.Browser_Button_Previous), next = browser.findViewById(R.id.Browser_Button_Next);
        assertEquals(SITE + "/p", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The shadow WebView keeps no history of its own, so entries are pushed by hand and
        // onPageFinished is called as a loaded page would call it. The browser then sets its
        // loading indicator and buttons from that history.
        shadowOf(web).pushEntryToHistory(SITE + "/p");
        client.onPageFinished(web, SITE + "/p");
        // With one entry there is nothing to go back or forward to, and the loading indicator is
        // hidden.
        assertFalse(browser.findViewById(R.id.Browser_Activity).isShown() || previous.isEnabled() || next.isEnabled());
        shadowOf(web).pushEntryToHistory(SITE + "/q"); // a link followed in the page
        client.onPageFinished(web, SITE + "/q");
        assertTrue(previous.isEnabled() && !next.isEnabled());
        previous.performClick();
        // Going back to the first page disables Previous and enables Next.
        assertTrue(!previous.isEnabled() && next.isEnabled());
        browser.findViewById(R.id.Browser_Button_Refresh).performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        browser.findViewById(R.id.Browser_Button_OpenIn).performClick();
        Intent outside = shadowOf(browser).getNextStartedActivity();
        // Open In hands the current page to another app with ACTION_VIEW; after going back, that
        // page is /p again.
        assertEquals(Intent.ACTION_VIEW + SITE + "/p", outside.getAction() + outside.getDataString());
        browser.findViewById(R.id.Browser_Button_Close).performClick();
        assertTrue(browser.isFinishing());
    }

    ImageGalleryActivity gallery(String url) {
        return Robolectric.buildActivity(ImageGalleryActivity.class, new Intent(activity, ImageGalleryActivity.class).putExtra("url", url)).setup().get();
    }

    @Test
    public void imageGalleryShowsTheHdImageClosesAndFails() {
        launch();
        ImageGalleryActivity gallery = gallery(image());
        // The Browser_Activity view serves as the loading indicator here too, and it hides once
        // the image is shown.
        waitFor("image", () -> !gallery.findViewById(R.id.Browser_Activity).isShown());
        assertNotNull(((ImageView) gallery.findViewById(R.id.imageview)).getDrawable());
        // The gallery fetches an _hd variant of the URL, so hub-map.png is loaded as
        // hub-map_hd.png, and the cache keys start with that URL.
        assertTrue(ImageLoader.getInstance().getMemoryCache().keys().stream().anyMatch(k -> k.startsWith(image().replace(".png", "_hd.png"))));
        gallery.findViewById(R.id.Gallery_Button_Close).performClick();
        assertTrue(gallery.isFinishing());
        ImageGalleryActivity again = gallery(image());
        again.onKeyUp(KeyEvent.KEYCODE_BACK, null);
        assertTrue(again.isFinishing());
        // A URL the server does not serve makes the gallery finish and show the Error dialog.
        ImageGalleryActivity failing = gallery(server.url().replace("service", "missing.png"));
        waitFor("failure", failing::isFinishing);
        assertEquals("Error", dialog());
        Intent noUrl = new Intent(activity, ImageGalleryActivity.class).putExtra("title", "T");
        ImageGalleryActivity empty = Robolectric.buildActivity(ImageGalleryActivity.class, noUrl).setup().get();
        waitFor("failure without a url", empty::isFinishing);
        WebBrowserActivity browser = Robolectric.buildActivity(WebBrowserActivity.class, noUrl.setClass(activity, WebBrowserActivity.class)).setup().get();
        assertEquals("http://", shadowOf((WebView) browser.findViewById(R.id.Browser_WebView)).getLastLoadedUrl());
    }

    @Test
    public void rulesRewriteLinksWrapImagesAndHighlightOutsideTags() throws Exception {
        launch();
        store(900, "<p>Gas and LNG</p><img src=\"/a.png\" width=\"640\" height=\"480\"><p><a href=\"/articles/5\">gas link</a>"
                + "<img alt=\"gas\" src=\"http://x.example/b.jpg\"></p>", false);
        // Opens article 900 directly with the keywords gas and as. The letters as lie inside every
        // gas, yet no separate span appears for them.
        activity.pushFragment(AppViewMode.AppViewModeArticle, 900, List.of("gas", "as"), false, true);
        idle(600);
        // Relative sources resolve against SITE. The first image's width and height become 100%
        // and auto, while the second image keeps its own attributes, and each is wrapped in a link
        // to itself. Keywords are highlighted in plain text and link text, but not inside
        // attribute values such as alt="gas" or hrefs.
        assertTrue(html(), html().endsWith("/><p>" + MARK + "Gas</span> and LNG</p><a href=\"" + SITE + "/a.png\"><img src=\"" + SITE + "/a.png\" width="
                + "\"100%\" height=auto></a><p><a href=\"" + SITE + "/articles/5\">" + MARK + "gas</span> link</a><a href=\"http://x.example/b.jpg\">"
                + "<img alt=\"gas\" src=\"http://x.example/b.jpg\"></a></p>"));
        tap("file:///publications/p"); // a site-relative link resolved against the asset base
        assertEquals("ui.Activities.WebBrowserActivity " + SITE + "/publications/p", started());
        tap(SITE + "/articles/5"); // no reference of this article
        assertEquals("ui.Activities.WebBrowserActivity " + SITE + "/articles/5", started());

        // Matches that touch become one highlight, whichever keyword finds them first
        store(901, "<p>LNGgas</p>", false);
        activity.pushFragment(AppViewMode.AppViewModeArticle, 901, List.of("gas", "lng"), false, true);
        idle(600);
        // lng matches LNG and touches the gas match, so the whole word becomes one span.
        assertTrue(html(), html().endsWith("<p>" + MARK + "LNGgas</span></p>"));
        // With the keywords ab and bx, the lone ab gets its own span. In abxab the matches ab, bx
        // and ab overlap or touch, so one span covers all five letters. The call runs on another
        // thread with a 10-second limit, so a scan that never ends fails the test instead of
        // hanging it.
        assertEquals(MARK + "ab</span> " + MARK + "abxab</span>", CompletableFuture
                .supplyAsync(() -> Helpers.scanAndHighlightKeywords("ab abxab", List.of("ab", "bx"))).get(10, TimeUnit.SECONDS));
    }
}
