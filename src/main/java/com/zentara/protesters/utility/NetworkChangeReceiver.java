/*
 * Keeps one static receiver for connectivity broadcasts and shows a toast whenever the active
 * network is missing or not connected. registerReceiver first drops any earlier instance, so these
 * methods hold at most one registration at a time, and unregisterReceiver tolerates a context that
 * never held it.
 */
package com.zentara.protesters.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

// Tells the user when the connection is lost, while an activity runs
public class NetworkChangeReceiver extends BroadcastReceiver {
    /**
     * Shared across activities: the instance registered most recently.
     */
    private static NetworkChangeReceiver receiver;

    public static void registerReceiver(Context context) {
        unregisterReceiver(context);
        receiver = new NetworkChangeReceiver();
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static void unregisterReceiver(Context context) {
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException ignored) {
                // registered on another activity that has ended
            }
            // Forgotten even when unregistering failed, so the next registration starts clean.
            receiver = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A null network means no connection at all; a network that is present but not yet
        // connected also counts as offline.
        if (info == null || !info.isConnected()) {
            Toast.makeText(context, "No internet connection", Toast.LENGTH_LONG).show();
        }
    }
}
