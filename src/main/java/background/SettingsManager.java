/*
 * Reads and writes every persisted setting through the private SharedPreferences file "settings":
 * login state and token, the account, the latest article id, the badge count, text size, push id,
 * the offline favourite queue, the user's filters and the last search. Lists and objects are
 * stored as JSON strings and parsed again on every read, so getters return fresh copies that must
 * go back through a setter for a change to persist. Every write uses apply, which updates the
 * in-memory values at once and saves to disk in the background. The single instance follows the
 * current ApplicationContext.
 */
package background;

import android.content.Context;
import android.content.SharedPreferences;

import database.data.FavouriteOfflineInformation;
import database.data.Page;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.Enumerators.AppType;
import tools.Enumerators.PageType;

/**
 * SettingsManager keeps the app settings in the SharedPreferences "settings". Lists are stored as JSON strings.
 */
public class SettingsManager {
    // The one endpoint of the web service; the start command and the tests point it at this machine
    public static String webService = "http://www.meridian-insight.example/webservice";
    // Build constant choosing the app
    public static AppType appType = AppType.AppTypeGM;

    /**
     * Replaced by getInstance whenever the application object changes.
     */
    private static SettingsManager instance = null;
    private final Context context;

    private SettingsManager(Context context) {
        this.context = context;
    }

    public static SettingsManager getInstance() {
        // bound to the running application object
        if (instance == null || instance.context != ApplicationContext.getContext()) {
            // The comparison is by reference, so a different Application object yields a new
            // instance that holds it.
            instance = new SettingsManager(ApplicationContext.getContext());
        }
        return instance;
    }

    private SharedPreferences prefs() {
        // Looked up on every call; within one process Android returns the same SharedPreferences
        // object for a given name, and MODE_PRIVATE keeps the file to this app.
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public AppType getAppType() {
        return appType;
    }

    /**
     * Writes the default values, on the first run.
     */
    public void initializeSettings() {
        // Writes the same defaults the getters fall back to (latest id -1, badge 0, text scale 16,
        // empty JSON arrays), all in one edit.
        prefs().edit().putInt("latestArticleID", -1).putInt("badge", 0).putInt("textScaleFactor", 16).putString("myFilters", "[]")
                .putString("favouriteOfflineQueue", "[]").apply();
        // The search state is reset through its setters: no filters, the keywords key removed, and
        // -1 for both dates, the end page and the timestamp.
        setSearchFilters(new ArrayList<Page>());
        setSearchKeywords(null);
        setSearchDateFrom(-1);
        setSearchDateTo(-1);
        setSearchEndPage(-1);
        setSearchTimestamp(-1);
    }

    public boolean getFirstInitialisationCompleted() {
        // False until setFirstInitialisationCompleted has stored true, which is how a first run is
        // recognised.
        return prefs().getBoolean("firstInitialisationCompleted", false);
    }

    public void setFirstInitialisationCompleted(boolean completed) {
        prefs().edit().putBoolean("firstInitialisationCompleted", completed).apply();
    }

    public boolean getLogged() {
        return prefs().getBoolean("logged", false);
    }

    public void setLogged(boolean logged) {
        prefs().edit().putBoolean("logged", logged).apply();
    }

    public String getToken() {
        // Empty string when no token has been saved.
        return prefs().getString("token", "");
    }

    public void setToken(String token) {
        prefs().edit().putString("token", token).apply();
    }

    public int getIdUser() {
        // -1 when no user id has been stored.
        return prefs().getInt("idUser", -1);
    }

    public void setIdUser(int idUser) {
        prefs().edit().putInt("idUser", idUser).apply();
    }

    /**
     * The "account" object of the login answer, an empty object when there is none.
     */
    public JSONObject getAccount() {
        try {
            // A stored string that is not valid JSON yields an empty object rather than an
            // exception.
            return new JSONObject(prefs().getString("account", "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public void setAccount(JSONObject account) {
        // Null is stored as "{}", so getAccount never returns null.
        prefs().edit().putString("account", account == null ? "{}" : account.toString()).apply();
    }

    public int getLatestArticleID() {
        return prefs().getInt("latestArticleID", -1);
    }

    public void setLatestArticleID(int latestArticleID) {
        prefs().edit().putInt("latestArticleID", latestArticleID).apply();
    }

    public int getBadge() {
        return prefs().getInt("badge", 0);
    }

    public void setBadge(int badge) {
        prefs().edit().putInt("badge", badge).apply();
    }

    public int getTextScaleFactor() {
        return prefs().getInt("textScaleFactor", 16);
    }

    public void setTextScaleFactor(int textScaleFactor) {
        prefs().edit().putInt("textScaleFactor", textScaleFactor).apply();
    }

    public String getPushId() {
        // Unlike the other getters, null is the default, meaning no push id has been saved yet.
        return prefs().getString("pushId", null);
    }

    public void setPushId(String pushId) {
        prefs().edit().putString("pushId", pushId).apply();
    }

    public List<FavouriteOfflineInformation> getFavouriteOfflineQueue() {
        List<FavouriteOfflineInformation> list = new ArrayList<FavouriteOfflineInformation>();
        try {
            // Each element needs idArticle, addArticle and removeArticle; the first malformed
            // element stops parsing, and the entries read before it are returned.
            JSONArray array = new JSONArray(prefs().getString("favouriteOfflineQueue", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject js = array.getJSONObject(i);
                list.add(new FavouriteOfflineInformation(js.getInt("idArticle"), js.getBoolean("addArticle"), js.getBoolean("removeArticle")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Replaces the whole stored queue; FavouriteManager reads it, edits the copy and writes it
     * back here.
     */
    public void setFavouriteOfflineQueue(List<FavouriteOfflineInformation> queue) {
        JSONArray array = new JSONArray();
        try {
            for (FavouriteOfflineInformation info : queue) {
                array.put(new JSONObject().put("idArticle", info.idArticle).put("addArticle", info.addArticle).put("removeArticle", info.removeArticle));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs even after an exception, so only the elements built before it are saved.
        prefs().edit().putString("favouriteOfflineQueue", array.toString()).apply();
    }

    /**
     * A new list on every call.
     */
    public List<Page> getMyFilters() {
        // Backed by the "myFilters" key; editing the returned list changes nothing stored until
        // setMyFilters is called.
        return getPages("myFilters");
    }

    public void setMyFilters(List<Page> myFilters) {
        setPages("myFilters", myFilters);
    }

    /**
     * A new list of the search filters last saved by setSearchFilters.
     */
    public List<Page> getSearchFilters() {
        // initializeSettings resets this to an empty list on the first run.
        return getPages("searchFilters");
    }

    public void setSearchFilters(List<Page> filters) {
        setPages("searchFilters", filters);
    }

    public Set<String> getSearchKeywords() {
        Set<String> keywords = prefs().getStringSet("searchKeywords", null);
        // Copied because Android forbids modifying the set that getStringSet returns; null means
        // no keywords have been saved.
        return keywords == null ? null : new HashSet<String>(keywords);
    }

    public void setSearchKeywords(Set<String> keywords) {
        if (keywords == null) {
            prefs().edit().remove("searchKeywords").apply();
        } else {
            // Copied on write, so later changes to the caller's set cannot reach the stored value.
            prefs().edit().putStringSet("searchKeywords", new HashSet<String>(keywords)).apply();
        }
    }

    public Long getSearchDateFrom() {
        // Declared as a boxed Long but never null: -1 when nothing has been stored.
        return prefs().getLong("searchDateFrom", -1);
    }

    public void setSearchDateFrom(long dateFrom) {
        prefs().edit().putLong("searchDateFrom", dateFrom).apply();
    }

    public Long getSearchDateTo() {
        return prefs().getLong("searchDateTo", -1);
    }

    public void setSearchDateTo(long dateTo) {
        prefs().edit().putLong("searchDateTo", dateTo).apply();
    }

    public int getSearchEndPage() {
        return prefs().getInt("searchEndPage", -1);
    }

    public void setSearchEndPage(int endPage) {
        prefs().edit().putInt("searchEndPage", endPage).apply();
    }

    public long getSearchTimestamp() {
        return prefs().getLong("searchTimestamp", -1);
    }

    public void setSearchTimestamp(long timestamp) {
        prefs().edit().putLong("searchTimestamp", timestamp).apply();
    }

    private List<Page> getPages(String key) {
        List<Page> pages = new ArrayList<Page>();
        try {
            // Example: the stored string [{"type":2,"name":"Energy"}] becomes one Page with
            // PageType.fromInt(2) and the name "Energy"; a malformed element ends reading and
            // returns the pages parsed so far.
            JSONArray array = new JSONArray(prefs().getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject js = array.getJSONObject(i);
                pages.add(new Page(PageType.fromInt(js.getInt("type")), js.getString("name")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pages;
    }

    private void setPages(String key, List<Page> pages) {
        JSONArray array = new JSONArray();
        try {
            for (Page page : pages) {
                // Same format that getPages reads; every Page here needs a non-null PageType,
                // since its int value is written.
                array.put(new JSONObject().put("type", page.getPageType().getValue()).put("name", page.getPageName()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // An empty list is stored as "[]", which reads back as an empty list.
        prefs().edit().putString(key, array.toString()).apply();
    }
}
