/*
 * onReceive asks ConnectivityManager for the active network and passes one boolean to the listener
 * set through setListener.
 */
package com.bravilia.android.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Receives CONNECTIVITY_ACTION and tells its listener whether the device is now online.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

    public interface ConnectivityListener {
        void onConnectionChanged(boolean isConnected);
    }

    private ConnectivityListener listener;

    public void setListener(ConnectivityListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No manager or no active network counts as offline. A broadcast that arrives before
        // setListener is dropped.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        if (listener != null) {
            listener.onConnectionChanged(info != null && info.isConnected());
        }
    }
}
