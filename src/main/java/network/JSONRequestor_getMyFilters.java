/*
 * The class implements the response interface itself, so one instance both sends the
 * get_my_filters request and receives its answer on the AsyncHttpPost worker thread. The numbered
 * filters in the answer become Category or Region pages. These are compared with the list saved in
 * SettingsManager and written back only when they differ. The listener then learns on the UI
 * thread whether a change happened.
 */
package network;

import background.SettingsManager;

import database.data.Page;

import java.util.ArrayList;
import java.util.List;

import network.internet.requests.AsyncHttpPost;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Enumerators.PageType;

import ui.Activities.BaseActivity;

/**
 * Fetches the user's My Filters from the server. When they differ from the saved ones (order aside)
 * they replace them in the settings, and the listener is told so on the UI thread.
 */
public class JSONRequestor_getMyFilters implements AsyncHttpPost.HttpResponseInterface {
    JSONListener_getMyFilters listener;

    public interface JSONListener_getMyFilters {

        void getMyFiltersSucceed(boolean changeHappened);

        void getMyFiltersFailed();

        void sessionExpired();
    }

    public JSONRequestor_getMyFilters() {
        listener = null;
    }

    public void setListener(JSONListener_getMyFilters listener) {
        this.listener = listener;
    }

    public void httpPost() {
        JSONObject js = new JSONObject();
        try {
            js.put("request", "get_my_filters");
        } catch (JSONException e) {
            js = null;
        }
        js = JSONRequests.putBasicInformationsInJSONObject(js);

        // A body that could not be built, or a post that failed, is reported with status "" and so
        // reaches getMyFiltersFailed.
        if (js == null || !AsyncHttpPost.post(js, this)) {
            report("", false);
        }
    }

    @Override
    public void httpResult(String result) {
        String status;
        boolean changeHappened = false;
        try {
            JSONObject js = new JSONObject(result);
            status = js.optString("status");
            if (status.equals("ok")) {
                JSONObject filters = js.getJSONObject("filters");
                List<Page> received = new ArrayList<Page>();
                int i = 1;
                JSONObject filter;
                // Keys are read from "1" upward and the first missing one ends the list, so {"1":
                // ..., "3": ...} yields one filter.
                while ((filter = filters.optJSONObject(Integer.toString(i))) != null) {
                    String type = filter.optString("type");
                    if (type.equals("category"))
                        received.add(new Page(PageType.PageTypeCategory, filter.optString("name")));
                    else if (type.equals("region"))
                        received.add(new Page(PageType.PageTypeRegion, filter.optString("name")));
                    // An entry whose type is neither "category" nor "region" is skipped, but i
                    // still advances, so the entries after it are still read.
                    i++;
                }

                List<Page> saved = SettingsManager.getInstance().getMyFilters();
                // Order is ignored: saved [A, B] and received [B, A] have the same size and each
                // contains the other, so nothing is written and false is reported. The containment
                // test relies on Page equality. When the status is not "ok", changeHappened stays
                // false.
                changeHappened = saved.size() != received.size() || !saved.containsAll(received);
                if (changeHappened)
                    SettingsManager.getInstance().setMyFilters(received);
            }
        } catch (JSONException e) {
            status = "";
        }
        report(status, changeHappened);
    }

    private void report(final String status, final boolean changeHappened) {
        BaseActivity.getInstance().runOnUiThread(new Runnable() {
            public void run() {
                if (listener == null)
                    return;
                if (status.equals("ok"))
                    listener.getMyFiltersSucceed(changeHappened);
                else if (status.equals("session_expired"))
                    listener.sessionExpired();
                else
                    listener.getMyFiltersFailed();
            }
        });
    }
}
