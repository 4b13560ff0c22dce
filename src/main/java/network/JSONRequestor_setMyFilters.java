/*
 * Serialises the My Filters saved in SettingsManager into a set_my_filters request and posts it,
 * with this object as the response listener. Nothing is reported to any caller: a build failure
 * returns silently, and the answer is only passed to SessionManager.
 */
package network;

import background.SettingsManager;

import database.data.Page;

import network.internet.requests.AsyncHttpPost;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Enumerators.PageType;
import tools.Session.SessionManager;

/**
 * Sends the saved My Filters to the server. Only an expired session in the answer is acted on.
 */
public class JSONRequestor_setMyFilters implements AsyncHttpPost.HttpResponseInterface {

    public JSONRequestor_setMyFilters() {
    }

    public void httpPost() {
        JSONObject js = new JSONObject();
        try {
            js.put("request", "set_my_filters");
            // Same shape as get_my_filters answers: {"1": {"type": "category", "name": ...}, ...}
            JSONObject filters = new JSONObject();
            // Numbering starts at 1 so that the keys match what the get_my_filters reader expects.
            int i = 1;
            for (Page page : SettingsManager.getInstance().getMyFilters()) {
                JSONObject filter = new JSONObject();
                // Every type other than PageTypeCategory is written as "region".
                filter.put("type", page.getPageType() == PageType.PageTypeCategory ? "category" : "region");
                filter.put("name", page.getPageName());
                filters.put(Integer.toString(i++), filter);
            }
            js.put("filters", filters);
        } catch (JSONException e) {
            // A JSON failure abandons the request entirely, and nothing is sent.
            return;
        }
        js = JSONRequests.putBasicInformationsInJSONObject(js);

        if (js != null)
            AsyncHttpPost.post(js, this);
    }

    @Override
    public void httpResult(String result) {
        // Only an expired session is acted on.
        SessionManager.checkSessionExpired(result);
    }
}
