/*
 * Sends one request that adds and removes favourite articles by id. No reply is passed to a
 * caller, so the outcome is not reported. A failed send or an error status is ignored, except for
 * an expired session, which is handed to the session manager.
 */
package network;

import java.util.List;

import network.internet.requests.AsyncHttpPost;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.Session.SessionManager;

/**
 * Sends favourite additions and removals to the server in one request. Only an expired session in
 * the answer is acted on.
 */
public class JSONRequestor_favouriteOpertion implements AsyncHttpPost.HttpResponseInterface {

    public JSONRequestor_favouriteOpertion() {
    }

    public void httpPost(List<Integer> idsToAdd, List<Integer> idsToRemove) {
        JSONObject js = new JSONObject();
        try {
            js.put("request", "favourite_operation");
            js.put("add", new JSONArray(idsToAdd));
            js.put("remove", new JSONArray(idsToRemove));
        } catch (JSONException e) {
            // If the body cannot be built, nothing is sent.
            return;
        }
        // The common request fields are added here. When this yields null, the request is dropped.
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
