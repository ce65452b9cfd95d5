/*
 * Callback contract through which network state changes are delivered to listeners.
 */
package com.obrenor.minirtcsdk.devicelayer;

import android.support.annotation.NonNull;

/**
 * Network Connection change notification interface.
 */

public interface INetworkConnectionChangedStatusListener {
        void OnNetworkConnectionStatusChanged(@NonNull ENetworkState state);
}
