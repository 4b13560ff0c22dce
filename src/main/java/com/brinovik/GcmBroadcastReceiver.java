/*
 * Takes the "badge" extra of an incoming push, stores it as the new-article count and, when a
 * BaseActivity with a menu fragment exists, asks the menu to redraw its bubble.
 */
package com.brinovik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import background.SettingsManager;

import ui.Activities.BaseActivity;

/**
 * GcmBroadcastReceiver receives the push messages: the "badge" extra is the number of new articles shown in
 * the menu's Latest bubble.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String badge = intent.getStringExtra("badge");
        // Pushes without a badge extra change nothing.
        if (badge == null) {
            return;
        }
        // Integer.parseInt throws NumberFormatException if the extra is not a whole number.
        SettingsManager.getInstance().setBadge(Integer.parseInt(badge));
        if (BaseActivity.getInstance() != null && BaseActivity.getInstance().menuFragment != null) {
            // updateNotificationBubble posts its work to the UI thread
            BaseActivity.getInstance().menuFragment.updateNotificationBubble();
        }
    }
}
