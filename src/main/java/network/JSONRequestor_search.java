/*
 * Sends a search request built from keywords, an optional date range and category or region
 * filters. The answered page of results is stored under a search page, and the delegate is told on
 * the UI thread. It receives the page number, how many articles that page held, the server's
 * endReached flag and whether this was a new search. Unlike the other requestors, a request that
 * is never sent produces no callback; the caller learns of it only from the boolean that httpPost
 * returns.
 */
package network;

import database.data.Page;
import database.datasources.PagesDataSource;

import java.util.List;
import java.util.Set;

import network.internet.requests.AsyncHttpPost;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.Enumerators.PageType;

import ui.Activities.BaseActivity;

/**
 * Asks the server for a page of search results, stores them as Page(PageTypeSearch, "search", page)
 * (a new search first drops every earlier result page) and reports the result on the UI thread.
 */
public class JSONRequestor_search {
    JSONListener_search delegate;

    public interface JSONListener_search {

        void getSearchPageSucceed(int page, int nbArticle, boolean isEndReached, boolean isNewSearch);

        void getSearchPageFailed();

        void sessionExpired();
    }

    public JSONRequestor_search() {
        delegate = null;
    }

    public void setDelegate(JSONListener_search delegate) {
        this.delegate = delegate;
    }

    /**
     * Dates are epoch milliseconds, null or -1 for none, and go to the server in seconds. The filters
     * are split into category and region names. Returns true when the request was sent.
     */
    public boolean httpPost(Set<String> keywords, Long dateFromMs, Long dateToMs, List<Page> filters, final int page, final boolean isNewSearch) {
        JSONObject js = new JSONObject();
        try {
            js.put("request", "search");
            JSONArray words = new JSONArray();
            // A null keyword set still sends an empty array, so the "keywords" key is always
            // present.
            if (keywords != null) {
                for (String keyword : keywords)
                    words.put(keyword);
            }
            js.put("keywords", words);
            // Integer division drops the milliseconds: 5999 ms is sent as 5. Null and -1 both
            // become -1, the value sent when there is no bound.
            js.put("dateFrom", (dateFromMs == null || dateFromMs == -1) ? -1 : dateFromMs / 1000);
            js.put("dateTo", (dateToMs == null || dateToMs == -1) ? -1 : dateToMs / 1000);
            JSONArray categories = new JSONArray();
            JSONArray regions = new JSONArray();
            if (filters != null) {
                for (Page filter : filters) {
                    // Pages of any other type (Latest, Search or None) are left out of the
                    // request.
                    if (filter.getPageType() == PageType.PageTypeCategory)
                        categories.put(filter.getPageName());
                    else if (filter.getPageType() == PageType.PageTypeRegion)
                        regions.put(filter.getPageName());
                }
            }
            js.put("categories", categories);
            js.put("regions", regions);
            js.put("page", page);
        } catch (JSONException e) {
            js = null;
        }
        js = JSONRequests.putBasicInformationsInJSONObject(js);

        // Returns false, with no delegate callback, when the body is null or the post throws.
        return js != null && AsyncHttpPost.post(js, new AsyncHttpPost.HttpResponseInterface() {
            @Override
            public void httpResult(String result) {
                treatResult(result, page, isNewSearch);
            }
        });
    }

    private void treatResult(String result, final int page, final boolean isNewSearch) {
        String status;
        int nbArticle = 0;
        boolean endReached = false;
        try {
            JSONObject js = new JSONObject(result);
            status = js.optString("status");
            if (status.equals("ok")) {
                // Earlier results are cleared only once the new search has answered "ok", so a
                // failed new search leaves the previous results in place.
                if (isNewSearch) {
                    PagesDataSource pagesManager = new PagesDataSource();
                    pagesManager.open();
                    pagesManager.removeAllPages(PageType.PageTypeSearch, "search");
                    pagesManager.close();
                }
                // nbArticle is the number of articles on this page, so an empty last page tells the
                // fragment that the previous page was the last one.
                nbArticle = JSONRequestor_getLatest.storeArticles(js.getJSONObject("articles"), new Page(PageType.PageTypeSearch, "search", page));
                // A missing endReached key counts as false.
                endReached = js.optBoolean("endReached", false);
            }
        } catch (JSONException e) {
            status = "";
        }

        // These final copies exist because the anonymous Runnable can capture only effectively
        // final locals, and status, nbArticle and endReached are reassigned above.
        final String statusFinal = status;
        final int nbArticleFinal = nbArticle;
        final boolean endReachedFinal = endReached;
        BaseActivity.getInstance().runOnUiThread(new Runnable() {
            public void run() {
                if (delegate == null)
                    return;
                if (statusFinal.equals("ok"))
                    delegate.getSearchPageSucceed(page, nbArticleFinal, endReachedFinal, isNewSearch);
                else if (statusFinal.equals("session_expired"))
                    delegate.sessionExpired();
                else
                    delegate.getSearchPageFailed();
            }
        });
    }
}
