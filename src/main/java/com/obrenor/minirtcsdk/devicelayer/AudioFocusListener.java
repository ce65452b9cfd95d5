/*
 * Receives the audio focus changes that the system reports for the focus requests DeviceLayer
 * makes, and writes each change code to the debug log.
 */
package com.obrenor.minirtcsdk.devicelayer;

import android.media.AudioManager;
import android.util.Log;

/**
 *   Audio Focus Listener that is needed  to manage the audio focus.
 */

public class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener{

    private static final String TAG =  AudioFocusListener.class.getName();
    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.d(TAG, "onAudioFocusChange: " + focusChange);
        // Every listed focus constant, and any other value, ends the method with no further
        // action; the switch only marks which codes are expected.
        switch (focusChange){
            case AudioManager.AUDIOFOCUS_LOSS:
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                break;
            case  AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                break;
            default:
                return;

        }
    }
}
