/*
 * Fetches the list of all issues from the web service and brings the local issue database in line
 * with it. httpPost builds the request through JSONRequests and runs it through AsyncHttpPost.
 * httpResult receives the reply and hands it to treatResult on a new thread. treatResult stores
 * each received issue through IssuesDataSource, deletes local issues the reply no longer contains,
 * and reports success, failure or an expired session on the UI thread. A listener set with
 * setListener before httpPost receives these callbacks; with none set, the results are dropped.
 */
package network;

import background.ApplicationContext;
import background.SettingsManager;

import database.data.Issue;
import database.datasources.IssuesDataSource;

import java.util.ArrayList;
import java.util.List;

import network.internet.requests.AsyncHttpPost;

import org.json.JSONException;
import org.json.JSONObject;

import ui.Activities.BaseActivity;

public class JSONRequestor_getAllIssuesInformation implements AsyncHttpPost.HttpResponseInterface {
    /**
     * Null until setListener is called; every callback is null-checked.
     */
    JSONListener_getAllIssuesInformation listener;

    public interface JSONListener_getAllIssuesInformation {

        void getAllIssuesInformationSucceed(boolean hasNewIssues, boolean hasModification);

        void getAllIssuesInformationFailed();

        void sessionExpired();
    }

    public JSONRequestor_getAllIssuesInformation() {
        listener = null;
    }

    /**
     * The execute list holds the webService setting first and the request JSON text second. If
     * building the request or starting the task fails, getAllIssuesInformationFailed is called at
     * once on the calling thread.
     */
    public void httpPost() {
        AsyncHttpPost asyncHttpPost = new AsyncHttpPost(this, null, ApplicationContext.getContext());

        List<String> ls = new ArrayList<String>();
        ls.add(SettingsManager.webService);

        JSONObject js = getRequest();
        if (js == null) {
            if (listener != null)
                listener.getAllIssuesInformationFailed();
            return;
        }

        ls.add(js.toString());

        try {
            asyncHttpPost.execute(ls);
        } catch (Exception e) {
            if (listener != null)
                listener.getAllIssuesInformationFailed();
        }
    }

    /**
     * Parsing and database work move to a new thread. Each listener callback is posted back
     * through BaseActivity.runOnUiThread.
     */
    @Override
    public void httpResult(final String result) {
        new Thread(new Runnable() {
            public void run() {
                treatResult(result);
            }
        }).start();
    }

    public void setListener(JSONListener_getAllIssuesInformation listener) {
        this.listener = listener;
    }

    /**
     * The status is checked before the issues object is read, so a session_expired reply never
     * reaches the database. Malformed text or a missing "issues" object throws JSONException and
     * reports failure.
     */
    public void treatResult(String result) {
        System.out.println("Received = " + result);
        JSONObject issues;

        try {
            JSONObject js = new JSONObject(result);

            if (js.optString("status").equals("session_expired")) {
                BaseActivity.getInstance().runOnUiThread(new Runnable() {
                    public void run() {
                        if (listener != null)
                            listener.sessionExpired();
                    }
                });
                return;
            }
            issues = js.getJSONObject("issues");
        } catch (JSONException e) {
            BaseActivity.getInstance().runOnUiThread(new Runnable() {
                public void run() {
                    if (listener != null)
                        listener.getAllIssuesInformationFailed();
                }
            });
            return;
        }

        // The data source stays open through the reads, the inserts and the deletions, and is
        // closed once before the listener is notified.
        IssuesDataSource issueManager = new IssuesDataSource();
        issueManager.open();

        List<Issue> allIssuesBefore = issueManager.getAllIssues();
        List<Integer> allIssuesIdBefore = new ArrayList<Integer>();

        for (Issue issue : allIssuesBefore) {
            allIssuesIdBefore.add(issue.getIdIssue());
        }

        List<Integer> allIssuesIdReceived = new ArrayList<Integer>();

        // Issues are read under the consecutive keys "1", "2", … and reading stops at the first
        // missing key. With keys 1, 2 and 4, only 1 and 2 are read, so the issue under 4 counts as
        // not received.
        int i = 1;

        boolean hasModification = false;
        boolean hasNewIssues = false;

        JSONObject js;
        while ((js = issues.optJSONObject(Integer.toString(i))) != null) {
            Issue issue = issueManager.getIssueFromJSON(js);
            // An entry that getIssueFromJSON turns into null is skipped, so its id is not recorded
            // as received.
            if (issue != null) {
                allIssuesIdReceived.add(issue.getIdIssue());

                // isNew takes precedence: a new issue sets only hasNewIssues, even if it is also
                // flagged as updated.
                if (issue.isNew)
                    hasNewIssues = true;
                else if (issue.hasBeenUpdated)
                    hasModification = true;
            }

            i++;
        }

        i--;

        // delete the local issues that are no longer sent by the server
        for (Integer idIssueBefore : allIssuesIdBefore) {

            // Any local id missing from the received list loses its issue and the issue's
            // articles.
            boolean foundReceivedIssue = false;

            for (Integer idIssueReceived : allIssuesIdReceived) {
                if (idIssueBefore.equals(idIssueReceived)) {
                    foundReceivedIssue = true;
                    break;
                }
            }

            if (!foundReceivedIssue)
                issueManager.deleteIssueAndAssociatedArticles(idIssueBefore);

        }

        issueManager.close();

        // Final copies for the anonymous Runnable below.
        final boolean hasModificationFinal = hasModification;
        final boolean hasNewIssuesFinal = hasNewIssues;

        BaseActivity.getInstance().runOnUiThread(new Runnable() {
            public void run() {
                if (listener != null)
                    listener.getAllIssuesInformationSucceed(hasNewIssuesFinal, hasModificationFinal);
            }
        });
    }

    private static JSONObject getRequest() {

        JSONObject js = new JSONObject();

        try {
            js.put("request", "get_all_issues_information");
            js.put("articleType", JSONRequests.getArticleType());
        } catch (JSONException e) {
            return null;
        }

        JSONRequests.putBasicInformationsInJSONObject(js);

        return js;
    }

}
