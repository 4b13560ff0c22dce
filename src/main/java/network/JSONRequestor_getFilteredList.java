/*
 * Builds a get_filtered_list request from a Category or Region page and posts it through
 * AsyncHttpPost. The answer arrives on the worker thread, where the returned articles are stored
 * under that same page via JSONRequestor_getLatest.storeArticles. The outcome is then posted to
 * the UI thread, and the status string picks one of four listener callbacks. A request that cannot
 * be built or sent takes the same reporting path with an empty status, so the listener hears a
 * failure rather than nothing.
 */
package network;

import database.data.Page;

import network.internet.requests.AsyncHttpPost;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Enumerators.PageType;

import ui.Activities.BaseActivity;

/**
 * Fetches a page of a category or region list, stores its articles under that page and reports the
 * result on the UI thread.
 */
public class JSONRequestor_getFilteredList {
    JSONListener_getFilteredList listener;

    public interface JSONListener_getFilteredList {

        void getFilteredListSucceed(int page, boolean isPullToRefresh);

        void getFilteredListEndReached();

        void getFilteredListFailed(boolean isPullToRefresh);

        void sessionExpired();
    }

    public JSONRequestor_getFilteredList() {
        listener = null;
    }

    public void setListener(JSONListener_getFilteredList listener) {
        this.listener = listener;
    }

    /**
     * page is a Category or Region page carrying the filter name and the page number.
     */
    public void httpPost(final Page page, final boolean isPullToRefresh) {
        JSONObject js = new JSONObject();
        try {
            js.put("request", "get_filtered_list");
            // Every page type other than PageTypeCategory is sent as "region".
            js.put("filterType", page.getPageType() == PageType.PageTypeCategory ? "category" : "region");
            js.put("filterName", page.getPageName());
            js.put("page", page.getPageNumber());
        } catch (JSONException e) {
            js = null;
        }
        js = JSONRequests.putBasicInformationsInJSONObject(js);

        // The post is attempted only when the body exists; when it does not, sent stays false and
        // the failure report below runs.
        boolean sent = js != null && AsyncHttpPost.post(js, new AsyncHttpPost.HttpResponseInterface() {
            @Override
            public void httpResult(String result) {
                treatResult(result, page, isPullToRefresh);
            }
        });
        if (!sent) {
            report("", false, page.getPageNumber(), isPullToRefresh);
        }
    }

    /**
     * Runs on the AsyncHttpPost worker thread, so the database writes in storeArticles happen off
     * the UI thread. An empty or non-JSON result, such as the "" that AsyncHttpPost passes on
     * after any network failure, makes new JSONObject throw. That leaves status as "" and ends in
     * getFilteredListFailed.
     */
    private void treatResult(String result, Page page, boolean isPullToRefresh) {
        String status;
        boolean endReached = false;
        try {
            JSONObject js = new JSONObject(result);
            status = js.optString("status");
            if (status.equals("ok")) {
                JSONRequestor_getLatest.storeArticles(js.getJSONObject("articles"), page);
                // endReached is false when the key is absent, and it is read only after the
                // articles are stored, so even the last page lands in the database.
                endReached = js.optBoolean("endReached", false);
            }
        } catch (JSONException e) {
            status = "";
        }
        report(status, endReached, page.getPageNumber(), isPullToRefresh);
    }

    /**
     * The listener is read when the Runnable runs, not when it is posted, so the one set or
     * cleared in between is the one used. A null listener drops the result, but by then the
     * articles are already stored.
     */
    private void report(final String status, final boolean endReached, final int page, final boolean isPullToRefresh) {
        BaseActivity.getInstance().runOnUiThread(new Runnable() {
            public void run() {
                if (listener == null)
                    return;
                // The end-reached callback loads the page itself and tells the list that no more
                // follow; a refresh always reloads page 0 through the success callback.
                if (status.equals("ok") && endReached && !isPullToRefresh)
                    listener.getFilteredListEndReached();
                else if (status.equals("ok"))
                    listener.getFilteredListSucceed(page, isPullToRefresh);
                else if (status.equals("session_expired"))
                    listener.sessionExpired();
                else
                    listener.getFilteredListFailed(isPullToRefresh);
            }
        });
    }
}
