/*
 * Checks for Google Play services and, on a new thread, obtains a push registration id, stores it
 * in SettingsManager and posts it to the web service in a "register_push" request. Registration
 * blocks on the network, so it has to stay off the UI thread. The service's answer is only printed
 * and checked for an expired session.
 */
package com.brinovik;

import background.ApplicationContext;
import background.SettingsManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import network.JSONRequests;
import network.internet.requests.AsyncHttpPost;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Session.SessionManager;

/**
 * GcmRegistration registers the device for push notifications and sends the registration id to the web
 * service. Push messages arrive in GcmBroadcastReceiver.
 */
public class GcmRegistration {
    // the publisher's push sender id
    private static final String SENDER_ID = "meridian-insight";

    /**
     * @return true when Google Play services are available on the device
     */
    public static boolean checkPlayServices() {
        // Only SUCCESS counts, so a state the user could resolve, such as outdated Play services,
        // also returns false.
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(ApplicationContext.getContext()) == ConnectionResult.SUCCESS;
    }

    /**
     * Gets a registration id in a background thread, saves it and sends it to the web service.
     */
    public static void registerForPushNotification() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // register blocks until the service answers and throws IOException on failure,
                    // in which case nothing is stored or sent.
                    String pushId = GoogleCloudMessaging.getInstance(ApplicationContext.getContext()).register(SENDER_ID);
                    // Saved before the post, so the id stays stored even if the request to the web
                    // service fails.
                    SettingsManager.getInstance().setPushId(pushId);

                    JSONObject js = new JSONObject();
                    js.put("request", "register_push");
                    js.put("pushId", pushId);
                    AsyncHttpPost.post(JSONRequests.putBasicInformationsInJSONObject(js), new AsyncHttpPost.HttpResponseInterface() {
                        @Override
                        public void httpResult(String result) {
                            System.out.println("PushNotification - register_push: " + result);
                            // An expired-session answer is left to SessionManager; any other
                            // answer only reaches the log.
                            SessionManager.checkSessionExpired(result);
                        }
                    });
                } catch (IOException e) {
                    System.out.println("PushNotification - registration failed: " + e.getMessage());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
