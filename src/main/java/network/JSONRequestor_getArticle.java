/*
 * Fetches one article from the server and stores it in the local database linked to no page. The
 * outcome is then delivered to the listener on the UI thread. A failed send and an unreadable
 * reply take the same failure path as an error status, so the listener hears back once for each
 * call.
 */
package network;

import database.datasources.ArticlesDataSource;

import network.internet.requests.AsyncHttpPost;

import org.json.JSONException;
import org.json.JSONObject;

import ui.Activities.BaseActivity;

/**
 * Downloads one article by id, stores it (linked to no page) and reports on the UI thread.
 */
public class JSONRequestor_getArticle {
    /**
     * May be null, or replaced at any time. It is read only when the result is delivered.
     */
    JSONListener_getArticle listener;

    public interface JSONListener_getArticle {

        void getArticleSucceed(int idArticle);

        void getArticleFailed();

        void sessionExpired();
    }

    public JSONRequestor_getArticle() {
        listener = null;
    }

    public void setJSONGetArticleListener(JSONListener_getArticle listener) {
        this.listener = listener;
    }

    /**
     * addToHistory puts the stored article in the history, as opening an article does.
     */
    public void httpPost(final int idArticle, final boolean addToHistory) {
        JSONObject js = new JSONObject();
        try {
            js.put("request", "get_article");
            js.put("idArticle", idArticle);
        } catch (JSONException e) {
            // A null body goes on to the next step, and whatever comes back decides whether
            // anything is sent.
            js = null;
        }
        js = JSONRequests.putBasicInformationsInJSONObject(js);

        // post returning false counts as not sent, just as a null body does.
        boolean sent = js != null && AsyncHttpPost.post(js, new AsyncHttpPost.HttpResponseInterface() {
            @Override
            public void httpResult(String result) {
                treatResult(result, idArticle, addToHistory);
            }
        });
        if (!sent) {
            // An empty status reaches neither "ok" nor "session_expired", so the listener gets
            // getArticleFailed.
            report("", idArticle);
        }
    }

    private void treatResult(String result, int idArticle, boolean addToHistory) {
        String status;
        try {
            JSONObject js = new JSONObject(result);
            status = js.optString("status");
            // Only an "ok" reply is stored. Any other status goes straight to report.
            if (status.equals("ok")) {
                ArticlesDataSource articleManager = new ArticlesDataSource();
                articleManager.open();
                articleManager.getArticleFromJSON(js.getJSONObject("article"), null, false, addToHistory);
                articleManager.close();
            }
        } catch (JSONException e) {
            // A reply that is not JSON, or an "ok" reply without an article object, is reported as
            // a failure.
            status = "";
        }
        report(status, idArticle);
    }

    private void report(final String status, final int idArticle) {
        // The listener is always called on the UI thread, whichever thread delivered the reply.
        BaseActivity.getInstance().runOnUiThread(new Runnable() {
            public void run() {
                // The listener is checked when the runnable runs, so one cleared in the meantime
                // is not called.
                if (listener == null)
                    return;
                if (status.equals("ok"))
                    listener.getArticleSucceed(idArticle);
                else if (status.equals("session_expired"))
                    listener.sessionExpired();
                else
                    listener.getArticleFailed();
            }
        });
    }
}
