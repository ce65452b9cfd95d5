/*
 * Gives the whole process one access point to connectivity monitoring, permission checks and
 * voice-call audio focus. getInstance builds a single instance from the application context, and
 * its constructor registers a NetworkReceiver that reports through an inner forwarding listener;
 * setNetworkListener attaches the caller's listener to that forwarder later. Permission queries go
 * to DeviceLayerPermissionManager and are merged into one DeviceLayerPermissionResult. Audio focus
 * is requested and abandoned through AudioManager on the path suited to the API level, and release
 * unregisters the receiver and clears the singleton.
 */
package com.obrenor.minirtcsdk.devicelayer;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

/**
 * DeviceLayer class - responsible for network interaction and audio focus
 */

public class DeviceLayer {


    private ConnectivityManager connectivityManager;
    /**
     * Null until setNetworkListener is called, so the forwarder is built with null in the
     * constructor.
     */
    private INetworkConnectionChangedStatusListener callerNetworkListener;
    private OnNetworkConnectionStateChangedListener innerNetworkListener;
    private NetworkInfo currentNetworkInfo = null;
    private NetworkReceiver networkReceiver;
    private static final String TAG = DeviceLayer.class.getName();
    private AudioManager audioManager;
    /**
     * The same instance is passed to both request and abandon, which the pre-O abandonAudioFocus
     * call uses to identify the earlier request.
     */
    private final AudioFocusListener focusListener = new AudioFocusListener();
    private DeviceLayerPermissionManager deviceLayerPermissionManager;
    /**
     * Shared singleton; release sets it back to null so the next getInstance builds a new one.
     */
    private static DeviceLayer deviceLayerInstance = null;

    public static DeviceLayer getInstance(Context context) {
        if(deviceLayerInstance == null) {
            // Only the application context is passed on, so the singleton does not keep an
            // Activity alive.
            deviceLayerInstance = new DeviceLayer(context.getApplicationContext());
        }
        return deviceLayerInstance;
    }

    private DeviceLayer(Context context) {
        //get the Connectivity service
        connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        //Register Receiver
        if (connectivityManager != null) {
            // Without a ConnectivityManager no receiver is registered, networkReceiver stays null
            // and release then does nothing.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // The forwarder exists before any caller listener does; until setNetworkListener fills
            // it in, broadcasts are only logged.
            innerNetworkListener = new OnNetworkConnectionStateChangedListener(callerNetworkListener);
            networkReceiver = new NetworkReceiver(currentNetworkInfo, innerNetworkListener);
            // Registered on the application context, the same context release unregisters through.
            context.registerReceiver(networkReceiver, intentFilter);
        }
        audioManager =  (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        deviceLayerPermissionManager = new DeviceLayerPermissionManager(context);
    }

    /**
     * Static, so it can run before getInstance; it checks the fixed set of device permissions.
     */
    public static DeviceLayerPermissionResult checkEssentialPermissions(@NonNull Context context) {
        return DeviceLayerPermissionManager.checkEssentialPermissions(context);
    }

    /**
     * Connect the caller listener
     * @param listener - caller registered listener
     */
    public void setNetworkListener(INetworkConnectionChangedStatusListener listener) {
        callerNetworkListener = listener;
        // Only the forwarder is consulted when broadcasts arrive, so this is the assignment that
        // changes who is notified.
        innerNetworkListener.setCallerNetworkListener(listener);
    }

    /**
     * Get current network state.
     * @return "connected"/"disconnected" string
     */
    public String getCurrentNetworkState() {
        if (connectivityManager == null) {
            return "disconnected";
        }
        // Queries the system on every call rather than using the last broadcast, so the answer is
        // current even before any broadcast arrives.
        if  (connectivityManager.getActiveNetworkInfo() == null) {
            return "disconnected";
        }
        // Intermediate states such as CONNECTING or SUSPENDED also map to "disconnected".
        return (connectivityManager.getActiveNetworkInfo().getState() == NetworkInfo.State.CONNECTED) ? "connected" : "disconnected";
    }

    public DeviceLayerPermissionResult hasPermissions(final boolean enableAudio, final boolean enableVideo) {
        // Starts as success with no missing entries, so with both flags false the result is a
        // success.
        DeviceLayerPermissionResult result = new DeviceLayerPermissionResult();
        if (enableAudio) {
            // and() keeps success only while every check succeeds and appends missing names; for
            // example, audio denied and video granted gives success false with [RECORD_AUDIO].
            result = result.and(deviceLayerPermissionManager.hasPermissions(EPermissionType.AUDIO_PERMISSION));
        }
        if (enableVideo) {
            result = result.and(deviceLayerPermissionManager.hasPermissions(EPermissionType.VIDEO_PERMISSION));
        }
        return result;
    }

    /**
     * Requests audio focus for voice communication.
     */
    @SuppressWarnings("SuspiciousIndentAfterControlStatement")
    public void requestAudioFocus(Handler handler) {
        int res = 0;
        // From API 26 (O) focus goes through an AudioFocusRequest with voice-call attributes;
        // older releases use the stream-based call.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes callAttribute = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            AudioFocusRequest focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(callAttribute)
                    .setAcceptsDelayedFocusGain(false)
                    .setOnAudioFocusChangeListener(focusListener, handler)
                    .build();
            res = audioManager.requestAudioFocus(focusRequest);
        } else {
            res = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
        }

        // The result code is only logged; failure is not reported to the caller.
        switch (res) {
            default:
                Log.d(TAG, "requestAudioFocus: " + res);
                break;
        }
    }

    /**
     * Abandons the audio focus requested for voice communication.
     */
    @SuppressWarnings("SuspiciousIndentAfterControlStatement")
    public void releaseAudioFocus(Handler handler){
        AudioAttributes callAttribute = null;
        int res = 0;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            callAttribute = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            // Uses the same attributes, listener and handler as requestAudioFocus, so the request
            // being abandoned matches the one that was made.
            AudioFocusRequest focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(callAttribute)
                    .setAcceptsDelayedFocusGain(false)
                    .setOnAudioFocusChangeListener(focusListener, handler)
                    .build();
            res = audioManager.abandonAudioFocusRequest(focusRequest);
        } else {
            res = audioManager.abandonAudioFocus(focusListener);
        }

        // As with the request, the outcome is only logged.
        switch (res) {
            default:
                Log.d(TAG, "requestAudioFocus: " + res);
                break;
        }
    }

    /**
     * Unregisters the network receiver.
     */
    public void release(Context context) {
        // The null check makes repeated calls harmless. The singleton is reset, so a later
        // getInstance creates a new instance that registers its own receiver.
        if(networkReceiver !=null) {
            context.getApplicationContext().unregisterReceiver(networkReceiver);
            networkReceiver = null;
            deviceLayerInstance = null;
        }
    }
}
