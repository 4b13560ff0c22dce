/*
 * On each connectivity broadcast, tells the current BaseActivity that reachability changed, but
 * only while a network is available and an activity instance exists.
 */
package network.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ui.Activities.BaseActivity;

public class ConnectionChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent arg) {
        if (NetworkUtilities.isNetworkAvailable() && BaseActivity.getInstance() != null) {
            BaseActivity.getInstance().reachabilityChanged();
        }
    }
}
