/*
 * Tests the My Filters list, the MyFiltersActivity editor and the article list opened for each
 * filter on BaseActivity. launch is overridden to keep the ActivityController. Opening the editor
 * needs the base activity paused and stopped, and coming back needs restart, result delivery and
 * resume in the order Android uses. openEditor stores the IntentForResult that returnFrom later
 * answers. save writes filters through SettingsManager; ReflectionHelpers reads the activity's
 * private myFiltersFragment and filteredListFragments to check which filtered lists exist. Request
 * checks count the JSON requests recorded by the web service, through sent.
 */
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.brinovik.brinovik.R;

import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import background.SettingsManager;
import database.data.Page;
import database.datasources.PagesDataSource;
import tools.Enumerators.PageType;
import tools.Session.SessionManager;
import ui.Activities.BaseActivity;
import ui.Activities.MyFiltersActivity;
import ui.Fragments.LatestFragment;
import ui.Fragments.MyFiltersFragment;

/**
 * My Filters, the filter editor (MyFiltersActivity) and the filtered lists.
 */
public class MyFiltersTest extends AppTestBase {
    /**
     * Two region and two category filters; the type decides the row icon, as the first test
     * checks.
     */
    private static final Page ASIA = new Page(PageType.PageTypeRegion, "Asia"), EUROPE = new Page(PageType.PageTypeRegion, "Europe"),
            STORAGE = new Page(PageType.PageTypeCategory, "Storage"), LNG = new Page(PageType.PageTypeCategory, "LNG");

    @Test
    public void myFiltersListsTheFiltersThenTheAddCellAndBothButtonsOpenTheEditor() {
        launch();
        save(ASIA, STORAGE);
        ListView list = openMyFilters();
        // Rows keep the saved filter order, with the Add cell always last.
        assertEquals(List.of("Asia", "Storage", "Add a filter"), texts(list));
        assertEquals(R.drawable.actionbar_icon_region, icon(list.getChildAt(1)));
        assertEquals(R.drawable.actionbar_icon_category, icon(list.getChildAt(2)));

        shown(R.id.navigationbar_button_edit).performClick();
        // Edit starts the editor for a result, with a slide-up enter animation.
        assertEquals(MyFiltersActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals(R.anim.slide_in_up, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
        tap(list, "Add a filter");
        // The Add cell also starts the editor, with request code 1.
        assertEquals(1, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void editorTicksAndSaveReplacesTheFiltersWhileCancelAndBackChangeNothing() {
        launch();
        // Logged in, so saving also pushes the filters with a session token.
        login();
        save(ASIA);
        ListView list = openMyFilters();

        MyFiltersActivity editor = openEditor();
        ListView rows = (ListView) editor.findViewById(R.id.listMyFilters);
        // The region names lie between the "Regions" header and the "Categories" header.
        List<String> names = texts(rows), regions = names.subList(1, names.indexOf("Categories"));
        assertEquals("Regions", names.get(0));
        assertTrue(names.toString(), regions.containsAll(List.of("Asia", "Europe")) && names.contains("Storage"));
        // Regions are listed in alphabetical order.
        assertEquals(regions.stream().sorted().collect(Collectors.toList()), regions);
        assertEquals(R.drawable.myfilters_tick_yes, tick(rows, "Asia"));
        tap(rows, "Asia");
        tap(rows, "Europe");
        assertEquals(R.drawable.myfilters_tick_no, tick(rows, "Asia"));
        assertEquals(R.drawable.myfilters_tick_yes, tick(rows, "Europe"));
        editor.findViewById(R.id.button_save).performClick();
        returnFrom(editor);
        assertEquals(List.of("Europe", "Add a filter"), texts(list));
        // Exactly one push, carrying a token and the new set keyed from "1".
        waitFor("the filters sent", () -> sent("set_my_filters", r -> r.has("token")
                && r.optJSONObject("filters").toString().equals("{\"1\":{\"type\":\"region\",\"name\":\"Europe\"}}")) == 1);
        assertEquals(List.of("Europe"), filteredLists());

        // A changed tick followed by Cancel must leave the saved filters as they were.
        tap((ListView) (editor = openEditor()).findViewById(R.id.listMyFilters), "Storage");
        editor.findViewById(R.id.button_cancel).performClick();
        returnFrom(editor);
        tap((ListView) (editor = openEditor()).findViewById(R.id.listMyFilters), "Storage");
        // The Back key behaves like Cancel.
        editor.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        returnFrom(editor);
        assertEquals(List.of("Europe", "Add a filter"), texts(list));
        assertEquals(List.of(EUROPE), SettingsManager.getInstance().getMyFilters());
    }

    @Test
    public void pullToRefreshFetchesTheServiceFiltersOnlyWhenLoggedIn() {
        launch();
        pull(openMyFilters());
        idle(600);
        activity.showMenu();
        activity.menuFragment.getView().findViewById(R.id.menu_latest).performClick();
        login();
        ListView list = openMyFilters();
        pull(list);
        waitFor("the service's filters", () -> texts(list).equals(List.of("Storage", "Asia", "Add a filter")));
        // Exactly one get_my_filters request: the pull made while logged out sent none.
        assertEquals(1, sent("get_my_filters", r -> true));
    }

    @Test
    @Config(qualifiers = "w400dp-h400dp-xhdpi")
    public void aFilterOpensItsOwnPagedListAndOfflineWithNothingStoredOnlyTheAlert() {
        // Pages of 5 articles, with a shorter screen, so scrolling to the end loads another page.
        server.setPageSize(5);
        launch();
        save(EUROPE, LNG);
        ListView myFilters = openMyFilters();
        // Offline with nothing stored for LNG, the tap shows only the No Connection alert and My
        // Filters stays on screen.
        setOnline(false);
        tap(myFilters, "LNG");
        idle(300);
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("No Connection"));
        assertTrue(myFilters.isShown());

        setOnline(true);
        tap(myFilters, "Europe");
        ListView list = shown(R.id.listArticles);
        // count reads the adapter without headers, so 5 means one whole page.
        waitFor("the first page", () -> count(list) == 5);
        List<String> screen = texts(activity.getWindow().getDecorView());
        assertEquals(List.of("Back", "Europe"), screen.subList(0, 2));
        assertEquals(R.drawable.actionbar_icon_region, icon(shown(R.id.nagivationbar_imageview)));
        assertTrue(screen.contains("Hydrogen blending trial on transmission grid"));
        // No request for page 1 yet; the first load asked for page 0 only.
        assertEquals(0, pages("Europe", 1));
        // Selecting the last row reaches the end of the list, which loads the next page.
        list.setSelection(list.getHeaderViewsCount() + count(list) - 1);
        waitFor("the next page", () -> count(list) == 10);
        list.setSelection(0);
        idle(300);
        pull(list);
        // Pulling asks for page 0 again and brings the list back to one page.
        waitFor("the refresh", () -> pages("Europe", 0) == 2 && count(list) == 5);
        shown(R.id.button_back).performClick();
        idle(300);
        assertTrue(myFilters.isShown());
    }

    @Test
    public void refreshDataDropsAndAddsFilteredListsOnceAndKeepsTheAddRowLast() {
        launch();
        ListView list = openMyFilters();
        // With no saved filters, only the Add cell is listed.
        assertEquals(List.of("Add a filter"), texts(list));

        save(ASIA, STORAGE);
        // refreshData picks up filters saved behind the fragment's back without reopening the
        // screen.
        refreshData();
        assertEquals(List.of("Asia", "Storage", "Add a filter"), texts(list));
        tap(list, "Asia");
        waitFor("Asia's page", () -> count(shown(R.id.listArticles)) > 0);
        Fragment asia = filtered().get(0);
        shown(R.id.button_back).performClick();
        idle(300);
        // Storage already has its fragment although it was never opened: every filter gets one.
        Fragment storage = filtered().get(1);
        assertEquals(List.of("Asia", "Storage"), filteredLists());

        save(STORAGE, EUROPE);
        refreshData();
        assertEquals(List.of("Storage", "Europe"), filteredLists());
        // The Storage fragment is kept as the same instance, not rebuilt.
        assertSame(storage, filtered().get(0));
        assertFalse(asia.isAdded());
        PagesDataSource pages = new PagesDataSource();
        pages.open();
        // Dropping Asia also deletes the pages stored for it.
        assertTrue(pages.isPageTypeEmpty(PageType.PageTypeRegion, "Asia"));
        pages.close();
        // Adding a filter already listed creates no second fragment.
        activity.addFilteredList(EUROPE);
        assertEquals(List.of("Storage", "Europe"), filteredLists());

        save(EUROPE, STORAGE);
        refreshData();
        assertEquals(List.of("Europe", "Storage", "Add a filter"), texts(list));
        tap(list, "Storage");
        waitFor("Storage's page", () -> pages("Storage", 0) == 1);
        // Requests go out one after the other: a push for the new order would have come before.
        assertEquals(2, sent("set_my_filters", r -> true));
        assertEquals(2, filtered().size());
    }

    /**
     * Set by launch; null until then.
     */
    private ActivityController<BaseActivity> controller;

    /** As AppTestBase's, keeping the controller to move the activity through its lifecycle. */
    @Override
    protected BaseActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), BaseActivity.class.getName());
        controller = Robolectric.buildActivity(BaseActivity.class, intent).setup();
        activity = controller.get();
        // Lets the first requests and fragment changes run before the test goes on.
        idle(600);
        return activity;
    }

    private void login() {
        SessionManager.getInstance().login("anna.keller@example.com", "Winter2025");
        // The login is done once the menu's login button is gone.
        waitFor("the login", () -> activity.menuFragment.getView().findViewById(R.id.Button_Login).getVisibility() == View.GONE);
    }

    private ListView openMyFilters() {
        activity.showMenu();
        idle(300);
        activity.menuFragment.getView().findViewById(R.id.Button_MyFilters).performClick();
        idle(300);
        // Null when no shown fragment holds the list.
        return shown(R.id.listMyFilters);
    }

    private IntentForResult request;

    /** Edit button; the base activity goes to the background as the editor slides up. */
    private MyFiltersActivity openEditor() {
        shown(R.id.navigationbar_button_edit).performClick();
        // Taking the recorded start removes it from the shadow; request keeps it for returnFrom.
        request = shadowOf(activity).getNextStartedActivityForResult();
        // Pause, then stop, as when the editor covers the base activity.
        controller.pause().stop();
        MyFiltersActivity editor = Robolectric.buildActivity(MyFiltersActivity.class, request.intent).setup().get();
        idle(300);
        return editor;
    }

    /** The editor has finished: its result goes back and the base activity resumes, as Android does. */
    private void returnFrom(Activity editor) {
        // The editor must already have called finish through Save, Cancel or Back.
        assertTrue(editor.isFinishing());
        // restart brings the activity back to started; the result arrives before resume, as
        // Android delivers onActivityResult before onResume.
        controller.restart();
        shadowOf(activity).receiveResult(request.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        controller.resume();
        idle(300);
    }

    private void refreshData() {
        ((MyFiltersFragment) ReflectionHelpers.getField(activity, "myFiltersFragment")).refreshData();
        idle(300);
    }

    @SuppressWarnings("unchecked")
    private List<LatestFragment> filtered() {
        // Reflection returns the activity's own list, so later changes show through it and
        // assertSame can compare its entries.
        return (List<LatestFragment>) ReflectionHelpers.getField(activity, "filteredListFragments");
    }

    private List<String> filteredLists() {
        return filtered().stream().map(f -> f.getArguments().getString("pageName")).collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T shown(int id) {
        // Returns the view from the first shown fragment that contains the id, or null when none
        // does.
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (f.getView() != null && f.getView().isShown() && f.getView().findViewById(id) != null)
                return (T) f.getView().findViewById(id);
        }
        return null;
    }

    private static View row(ListView list, String text) {
        // Only rows that are laid out count; a row scrolled out of view raises the AssertionError.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text))
                return list.getChildAt(i);
        }
        throw new AssertionError(text + " not in " + texts(list));
    }

    private static void tap(ListView list, String text) {
        View row = row(list, text);
        // Fires the list's item click listener with the row's adapter position, headers included.
        list.performItemClick(row, list.getPositionForView(row), 0);
    }

    private static int tick(ListView list, String text) {
        return icon(row(list, text).findViewById(R.id.imageview_tick));
    }

    private static int icon(View view) {
        // Takes either an ImageView itself or a row holding imageview_icon, and returns the
        // resource id its drawable was made from.
        return shadowOf(((ImageView) (view instanceof ImageView ? view : view.findViewById(R.id.imageview_icon))).getDrawable()).getCreatedFromResId();
    }

    private static int count(ListView list) {
        // Null gives 0 so waitFor can poll before the list is shown; the wrapped adapter's count
        // leaves out headers and footers.
        return list == null ? 0 : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    /** The get_filtered_list requests for that filter and page. */
    private long pages(String name, int page) {
        return sent("get_filtered_list", r -> r.optString("filterName").equals(name) && r.optInt("page") == page);
    }

    private long sent(String request, Predicate<JSONObject> test) {
        return sent(request).stream().filter(test).count();
    }

    /** A finger drags the list down from its top and lets go. */
    private void pull(ListView list) {
        // Every event uses t as both down time and event time.
        long t = SystemClock.uptimeMillis();
        // At x 100 the finger goes from y 5 down to 500, a 495 px drag, and lifts there.
        for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 5 }, { MotionEvent.ACTION_MOVE, 200 }, { MotionEvent.ACTION_MOVE, 500 }, { MotionEvent.ACTION_UP, 500 } })
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
    }

    private static void save(Page... filters) {
        // The new list replaces the saved filters entirely, in the order given.
        SettingsManager.getInstance().setMyFilters(List.of(filters));
    }
}
