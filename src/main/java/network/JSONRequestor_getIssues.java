/*
 * Sends a get_issues request for a list of issue ids, stores every returned article without
 * linking it to any page, and reports back on the UI thread. The year given to httpPost passes
 * untouched through the callbacks and comes back in getIssuesSucceed, so the caller can tell which
 * year's request finished. A build or send failure ends in getIssuesFailed, just like a bad
 * answer.
 */
package network;

import java.util.List;

import network.internet.requests.AsyncHttpPost;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ui.Activities.BaseActivity;

/**
 * Downloads every article of the given issues, stores them and reports on the UI thread with the year
 * the request was made for.
 */
public class JSONRequestor_getIssues {
    JSONListener_getIssues listener;

    public interface JSONListener_getIssues {

        void getIssuesSucceed(Integer associatedYear);

        void getIssuesFailed();

        void sessionExpired();
    }

    public JSONRequestor_getIssues() {
        listener = null;
    }

    public void setListener(JSONListener_getIssues listener) {
        this.listener = listener;
    }

    public void httpPost(List<Integer> idIssuesToRetrieve, final int year) {
        JSONObject js = new JSONObject();
        try {
            js.put("request", "get_issues");
            // The ids go as a JSON array, for example [12, 15] for a list holding 12 and 15.
            js.put("issues", new JSONArray(idIssuesToRetrieve));
        } catch (JSONException e) {
            js = null;
        }
        js = JSONRequests.putBasicInformationsInJSONObject(js);

        boolean sent = js != null && AsyncHttpPost.post(js, new AsyncHttpPost.HttpResponseInterface() {
            @Override
            public void httpResult(String result) {
                treatResult(result, year);
            }
        });
        if (!sent) {
            report("", year);
        }
    }

    private void treatResult(String result, int year) {
        String status;
        try {
            JSONObject js = new JSONObject(result);
            status = js.optString("status");
            if (status.equals("ok")) {
                // A null page makes storeArticles skip the page cleanup and link the articles to
                // no list.
                JSONRequestor_getLatest.storeArticles(js.getJSONObject("articles"), null);
            }
        } catch (JSONException e) {
            status = "";
        }
        report(status, year);
    }

    /**
     * Only the exact status "ok" counts as success. "session_expired" goes to sessionExpired, and
     * any other value, including "" after a parse or network failure, goes to getIssuesFailed.
     */
    private void report(final String status, final int year) {
        BaseActivity.getInstance().runOnUiThread(new Runnable() {
            public void run() {
                if (listener == null)
                    return;
                if (status.equals("ok"))
                    listener.getIssuesSucceed(year);
                else if (status.equals("session_expired"))
                    listener.sessionExpired();
                else
                    listener.getIssuesFailed();
            }
        });
    }
}
