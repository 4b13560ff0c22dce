/*
 * Checks the active network through ConnectivityManager; the alerting variant also shows the
 * no-network dialog when no network is connected.
 */
package network.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import background.ApplicationContext;

import ui.Activities.BaseActivity;
import ui.Dialogs.CustomDialog;

/**
 * Tells whether the device has a connected network.
 */
public class NetworkUtilities {

    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) ApplicationContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is null when no network is active, which counts as unavailable.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Same as isNetworkAvailable, and shows the "no network" dialog on the UI thread when offline.
     */
    public static boolean isNetworkAvailableAlert() {
        boolean available = isNetworkAvailable();
        if (!available) {
            // The dialog is posted to the UI thread so the check can be made from any thread; the
            // method returns before the dialog appears.
            BaseActivity.getInstance().runOnUiThread(new Runnable() {
                public void run() {
                    CustomDialog.getInstance().showNoNetwork();
                }
            });
        }
        return available;
    }
}
