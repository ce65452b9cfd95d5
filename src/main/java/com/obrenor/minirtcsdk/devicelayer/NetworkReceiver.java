/*
 * On each connectivity broadcast, asks ConnectivityManager for the active network and reports its
 * state to the listener passed at construction. No active network is reported as DISCONNECTED, and
 * only settled states produce a call.
 */
package com.obrenor.minirtcsdk.devicelayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.util.Log;

/**
 * Application Receiver to monitor network changes.
 */

public class NetworkReceiver extends BroadcastReceiver {
    private static final String TAG = NetworkReceiver.class.getName();
    /**
     * Replaced on every broadcast with the latest active network info.
     */
    private NetworkInfo networkInfo;
    private final INetworkConnectionChangedStatusListener listener;

    public NetworkReceiver(NetworkInfo currentNetworkInfo, INetworkConnectionChangedStatusListener onNetworkConnectionStatusChangedListener) {
        this.listener = onNetworkConnectionStatusChangedListener ;
    }

    @Override
    public void onReceive(Context context, @NonNull Intent intent) {
        Log.d(TAG, "onReceive()");
        // Looked up from the application context on each broadcast rather than cached.
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            // no active network
            listener.OnNetworkConnectionStatusChanged(ENetworkState.DISCONNECTED);
            return;
        }
        switch (networkInfo.getState()) {
            case CONNECTED:
                listener.OnNetworkConnectionStatusChanged(ENetworkState.CONNECTED);
                break;
            case DISCONNECTED:
                listener.OnNetworkConnectionStatusChanged(ENetworkState.DISCONNECTED);
                break;
            // CONNECTING, DISCONNECTING, SUSPENDED and UNKNOWN are ignored, so listeners see only
            // CONNECTED or DISCONNECTED.
            default:
                break;
        }
    }

}
