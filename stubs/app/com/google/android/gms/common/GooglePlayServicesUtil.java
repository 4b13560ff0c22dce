// Stand-in for Google Play services' GooglePlayServicesUtil: the services are available unless a test
// clears the flag.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    public static boolean available = true;

    public static int isGooglePlayServicesAvailable(Context context) {
        // This gives only these two codes, while the real method can also report others such as
        // SERVICE_VERSION_UPDATE_REQUIRED.
        return available ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }
}
