/*
 * Requests a page of the Latest list, stores the returned articles and tells the delegate on the
 * UI thread. The static storeArticles, shared with the other requestors, does the database work:
 * it clears the target page's rows through PagesDataSource, then reads the numbered articles one
 * by one into ArticlesDataSource. treatResult parses the answer, but it always posts its report
 * through BaseActivity.getInstance(), so an activity instance must exist even when it is called
 * directly.
 */
package network;

import database.data.Page;
import database.datasources.ArticlesDataSource;
import database.datasources.PagesDataSource;

import network.internet.requests.AsyncHttpPost;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Enumerators.PageType;

import ui.Activities.BaseActivity;

/**
 * Fetches a page of the Latest list (page 0 on pull-to-refresh), stores its articles as
 * Page(PageTypeLatest, "latest", page) and reports the result on the UI thread.
 */
public class JSONRequestor_getLatest {
    JSONListener_getLatest delegate;

    public interface JSONListener_getLatest {

        void getLatestPageSucceed(int page, boolean isPullToRefresh);

        void getLatestPageFailed(boolean isPullToRefresh);

        void sessionExpired();
    }

    public JSONRequestor_getLatest() {
        delegate = null;
    }

    public void setDelegate(JSONListener_getLatest delegate) {
        this.delegate = delegate;
    }

    /**
     * latestArticleId is -1 when paging; on pull-to-refresh it is the highest id known, and the server
     * answers with its newest page.
     */
    public void httpPost(int latestArticleId, final int page, final boolean isPullToRefresh) {
        JSONObject js = new JSONObject();
        try {
            js.put("request", "get_latest");
            js.put("latestArticleId", latestArticleId);
            js.put("page", page);
        } catch (JSONException e) {
            js = null;
        }
        js = JSONRequests.putBasicInformationsInJSONObject(js);

        boolean sent = js != null && AsyncHttpPost.post(js, new AsyncHttpPost.HttpResponseInterface() {
            @Override
            public void httpResult(String result) {
                treatResult(result, page, isPullToRefresh);
            }
        });
        if (!sent) {
            report("", page, isPullToRefresh);
        }
    }

    /**
     * Also used synchronously, with no delegate, to store the bundled seed file.
     */
    public void treatResult(String result, int page, boolean isPullToRefresh) {
        String status;
        try {
            JSONObject js = new JSONObject(result);
            status = js.optString("status");
            if (status.equals("ok")) {
                // The page number is wrapped as a PageTypeLatest page named "latest", so the same
                // number under another type or name is a different page.
                storeArticles(js.getJSONObject("articles"), new Page(PageType.PageTypeLatest, "latest", page));
            }
        } catch (JSONException e) {
            status = "";
        }
        report(status, page, isPullToRefresh);
    }

    private void report(final String status, final int page, final boolean isPullToRefresh) {
        BaseActivity.getInstance().runOnUiThread(new Runnable() {
            public void run() {
                if (delegate == null)
                    return;
                if (status.equals("ok"))
                    delegate.getLatestPageSucceed(page, isPullToRefresh);
                else if (status.equals("session_expired"))
                    delegate.sessionExpired();
                else
                    delegate.getLatestPageFailed(isPullToRefresh);
            }
        });
    }

    /**
     * Stores the articles keyed "1", "2", ... (reading stops at the first missing key) and links them to
     * the page, whose earlier rows are removed first so that articles no longer on it do not stay. A
     * null page links nothing. Returns how many articles were read. Shared by the requestors;
     * synchronized so that CellArticleAdapter, which reads pages under the same lock, never sees one
     * halfway rewritten.
     */
    static synchronized int storeArticles(JSONObject articles, Page page) {
        // Removal comes before any insert; deleting afterwards would wipe the rows just written
        // for this page.
        if (page != null) {
            PagesDataSource pagesManager = new PagesDataSource();
            pagesManager.open();
            pagesManager.removePage(page.getPageType(), page.getPageName(), page.getPageNumber());
            pagesManager.close();
        }

        // Each data source is opened and closed within this call and used for one pass only.
        ArticlesDataSource articleManager = new ArticlesDataSource();
        articleManager.open();
        int i = 1;
        JSONObject article;
        // optJSONObject returns null for a missing key or a non-object value, so either one ends
        // the loop; with keys "1", "2" and "4", only two articles are read.
        while ((article = articles.optJSONObject(Integer.toString(i))) != null) {
            articleManager.getArticleFromJSON(article, page, false, false);
            i++;
        }
        articleManager.close();
        // i is one past the last key read: for keys "1" to "3" the loop exits with i = 4 and 3 is
        // returned. An empty object returns 0 after the page has still been cleared, which leaves
        // that page empty.
        return i - 1;
    }
}
