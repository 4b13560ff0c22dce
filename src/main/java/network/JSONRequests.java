/*
 * Static helpers that fill a request JSON object with the device, app type and login fields the
 * web service expects.
 */
package network;

import background.SettingsManager;

import libraries.OpenUDID.OpenUDID_manager;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Enumerators.AppType;

public class JSONRequests {

    /**
     * Adds the OpenUDID, "android" and the app type, plus the token and user id only when logged
     * in. Returns the same object, or null if a null object is passed in or a put fails.
     */
    public static JSONObject putBasicInformationsInJSONObject(JSONObject js) {
        // on ajoute toutes les informations de base

        if (js != null) {
            try {
                js.put("udid", OpenUDID_manager.getOpenUDID());
                js.put("deviceType", "android");
                js.put("appType", getArticleType());

                if (SettingsManager.getInstance().getLogged()) {
                    js.put("token", SettingsManager.getInstance().getToken());
                    js.put("idUser", SettingsManager.getInstance().getIdUser());
                }

            } catch (JSONException e) {
                js = null;
            }
        }

        return js;
    }

    /**
     * AppTypeGMT gives "GMT", AppTypeGM gives "GM", and any other type gives "LNGBR".
     */
    public static String getArticleType() {
        return (SettingsManager.getInstance().getAppType() == AppType.AppTypeGMT) ? "GMT" : (SettingsManager.getInstance().getAppType() == AppType.AppTypeGM ? "GM" : "LNGBR");
    }
}
