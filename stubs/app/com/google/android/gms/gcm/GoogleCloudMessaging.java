// Stand-in for Google Cloud Messaging (play-services-gcm): hands out a registration id made once per install,
// and delivers a push message the way GCM does, as a RECEIVE broadcast to the app's package.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    /** Blocking, as in GCM: call it off the UI thread. */
    public String register(String senderId) throws IOException {
        if (!GooglePlayServicesUtil.available) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        // The sender id is ignored and no server is contacted, while the real register gets its id
        // from GCM for that sender.
        SharedPreferences prefs = context.getSharedPreferences("gcm_standin", Context.MODE_PRIVATE);
        String id = prefs.getString("registrationId", null);
        if (id == null) {
            id = "gcm-" + UUID.randomUUID();
            prefs.edit().putString("registrationId", id).commit();
        }
        return id;
    }

    /** Sends a push message with the given data to the app's GCM receiver. */
    public static void deliverMessage(Context context, Map<String, String> data) {
        Intent intent = new Intent(ACTION_RECEIVE);
        intent.setPackage(context.getPackageName());
        intent.addCategory(context.getPackageName());
        for (Map.Entry<String, String> e : data.entrySet()) {
            intent.putExtra(e.getKey(), e.getValue());
        }
        context.sendBroadcast(intent);
    }
}
