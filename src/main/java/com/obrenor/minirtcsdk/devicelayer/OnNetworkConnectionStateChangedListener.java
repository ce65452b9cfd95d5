/*
 * Sits between NetworkReceiver and the caller: the receiver holds this object for its lifetime,
 * while the caller's listener can be swapped at any time through setCallerNetworkListener. Each
 * state is logged, then passed on if a caller listener is set.
 */
package com.obrenor.minirtcsdk.devicelayer;

import android.support.annotation.NonNull;
import android.util.Log;

/**
 * Forwards network connection changes to the caller's listener.
 */

public class OnNetworkConnectionStateChangedListener implements INetworkConnectionChangedStatusListener {

        private static final String TAG = OnNetworkConnectionStateChangedListener.class.getName();
        private INetworkConnectionChangedStatusListener callerNetworkListener;

        public OnNetworkConnectionStateChangedListener(INetworkConnectionChangedStatusListener callerNetworkListener){
            this.callerNetworkListener = callerNetworkListener;
        }
        public void setCallerNetworkListener( INetworkConnectionChangedStatusListener listener){
            // Passing null stops forwarding, but states are still logged.
            this.callerNetworkListener = listener;
        }
        @Override
        public void OnNetworkConnectionStatusChanged(@NonNull ENetworkState state){
            Log.i(TAG, "OnNetworkConnectionStatusChanged" + " state:" + state);
            // With no caller listener set, the state is dropped rather than queued.
            if (callerNetworkListener !=null)  {
                // notify the caller
                callerNetworkListener.OnNetworkConnectionStatusChanged(state);
            }

        }
}
