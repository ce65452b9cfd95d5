/*
 * Bridges a native media engine, reached through a handle held as a long, and an
 * application-supplied MRTCMediaCallback. Event methods such as statusUpdate, onMuteStateChanged
 * and onError require initialized to have run first, then forward their arguments to the callback,
 * turning audio and video flags into a media-type set. Outgoing requests such as sendSdpOffer,
 * sendTerminateRtc and sendMuteState also hand the callback a completion handler, and that handler
 * calls back into a native method with the same handle. Command methods such as enableMedia,
 * holdMedia and sendDTMFDigits check only that the handle is non-zero and go straight to static
 * native methods. playDTMF plays a tone locally on a thread of its own.
 */
package com.obrenor.minirtcsdk;

import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.support.annotation.NonNull;
import android.util.Log;

import com.obrenor.minirtcsdk.devicelayer.ENetworkState;

import java.util.EnumSet;

import org.json.JSONException;
import org.json.JSONObject;

public class MRTCMediaNative {
    private static final String TAG = "MRTCMedia";
    /**
     * Opaque handle passed as the last argument to every static native call; command methods
     * reject zero, while event methods do not look at it and check only isInitialized.
     */
    private final long nativeObjectPtr;
    /**
     * Null until initialized runs; every event method dereferences it, which is why each one
     * checks isInitialized first.
     */
    private MRTCMediaCallback mrtcMediaCallback;
    /**
     * Set by initialized and never reset, so a later call to initialized only replaces the
     * callback.
     */
    private boolean isInitialized = false;
    /**
     * Passed to ToneGenerator as its volume, which ToneGenerator takes on a 0 to 100 scale, so
     * this is the loudest setting.
     */
    private static final int DtmfPlayVolume = 100;
    /**
     * Used twice in playDTMF, as the tone length in milliseconds and as the sleep before release,
     * so the two always stay equal.
     */
    private static final int DtmfPlayDuration = 100;

    /**
     * Only stores the handle; events cannot be forwarded until initialized supplies a callback,
     * but command methods work at once if the handle is non-zero.
     */
    public MRTCMediaNative(long nativeObjectPtr) {
        Log.d(TAG, "MRTCMediaNative const");
        this.nativeObjectPtr = nativeObjectPtr;
        mrtcMediaCallback = null;
    }

    /**
     * This method will be called by the underlying application to initialise the native object.
     * @param mrtcMediaCallback
     */
    public void initialized(MRTCMediaCallback mrtcMediaCallback, AssetManager assetManager){
        Log.d(TAG, "initialized");
        isInitialized = true;
        // Any earlier callback is replaced; passing null here would let the isInitialized checks
        // pass and fail on the first forwarded event instead.
        this.mrtcMediaCallback = mrtcMediaCallback;
    }

    public void statusUpdate(String status, String conversationId, String memberId, String mediaId){
        Log.d(TAG, "statusUpdate status=" + status + " conversationId=" + conversationId + " memberId=" +
                memberId + " mediaId=" + mediaId);

        // Turns a call made before initialized into an IllegalStateException rather than a
        // NullPointerException on the callback.
        if (!isInitialized) {
            throw new IllegalStateException("MRTCMediaNative.statusUpdate was not called before calling statusUpdate.");
        }

        mrtcMediaCallback.statusUpdate(status, conversationId, memberId, mediaId);
    }

    public void onSendDTMFCallback(final String mediaId, final String digit, String uuid) {
        Log.d(TAG, "onSendDTMFCallback mediaId=" + mediaId + " digit=" + digit);

        if (!isInitialized) {
            throw new IllegalStateException("MRTCMediaNative.sendDTMF was not called before calling onSendDTMFCallback.");
        }

        // Forwarded unchanged, including uuid, which the log line above leaves out.
        mrtcMediaCallback.onSendDTMFCallback(mediaId, digit, uuid);
    }

    public void playDTMF(final String streamId, final String digit) {
        Log.d(TAG, "playDTMF streamId=" + streamId + " digit: " + digit);

        // Only the callback-free tone path follows, yet the same isInitialized guard is applied,
        // so local tones also need initialized first.
        if (!isInitialized) {
            throw new IllegalStateException("MRTCMediaNative.playDTMF was not called before calling onSendDTMFCallback.");
        }

        // The caller returns at once without waiting for the tone; each digit gets its own thread
        // and its own ToneGenerator.
        Thread thread = new Thread(){
            public void run(){
                try {
                    // A fresh generator on the DTMF stream for every digit, released at the end of
                    // run once the tone has had time to play.
                    ToneGenerator toneGenerator = new ToneGenerator (AudioManager.STREAM_DTMF, DtmfPlayVolume);
                    toneGenerator.stopTone();
                    int toneToPlay = DtmfTones.getDTMFToneForDigit(digit);

                    // TONE_UNKNOWN means the digit has no tone. Nothing plays, but the generator
                    // is still released.
                    if (toneToPlay != ToneGenerator.TONE_UNKNOWN) {
                        toneGenerator.startTone(toneToPlay, DtmfPlayDuration);
                        // startTone returns before the tone ends, so sleeping for the same
                        // duration keeps release from cutting the tone short.
                        Thread.sleep(DtmfPlayDuration);
                    }

                    toneGenerator.release();
                } catch(InterruptedException e) {
                    Log.e(TAG, "error while try to play " + digit + " dtmf");
                    // Re-sets the interrupt flag after logging so the thread's interrupted state
                    // is not lost.
                    Thread.currentThread().interrupt();
                }
            }
        };

        thread.start();
    }

    public void sendSdpOffer(String sdp, final String streamId, final String conversationId,
                             final String memberId, final String mediaId, int sdpType, String uuid) {
        Log.d(TAG, "sendSdpOffer sdp=" + sdp + " streamId=" + streamId + " conversationId=" + conversationId +
                " memberId=" + memberId + " mediaId=" + mediaId + " sdpType=" + sdpType);

        if (!isInitialized) {
            throw new IllegalStateException("MRTCMediaNative.sendSdpOffer was not called before calling sendSdpOffer.");
        }

        // streamId is not sent to the callback; it is captured here and handed back to native
        // together with the rtcId the callback reports once the offer completes.
        mrtcMediaCallback.sendSdpOffer(sdp, conversationId, memberId, mediaId, uuid, new SendOfferCompilationHandler() {
            @Override
            public void handle(String rtcId, String uuid) {
                Log.d(TAG, "rtcId=" + rtcId + " uuid = " + uuid);
                // The uuid reaching native is the handler's own argument, which shadows the method
                // parameter of the same name.
                nativeSendOfferCompile(mediaId, streamId, rtcId, uuid, nativeObjectPtr);
            }
        });
    }
    private static native void nativeSendOfferCompile(String mediaId, final String streamId, String rtcId, String uuid, long nativeObjectPtr);

    public void sendTerminateRtc(final String rtcId, final String conversationId,
                                 final String memberId, final String mediaId, String uuid) {
        Log.d(TAG, "rtcId=" + rtcId + " conversationId=" + conversationId +
                " memberId=" + memberId + " mediaId=" + mediaId + " uuid = " + uuid);

        if (!isInitialized) {
            throw new IllegalStateException("MRTCMediaNative.sendTerminateRtc was not called before calling sendTerminateRtc.");
        }

        // The callback reports only a uuid on completion; rtcId and mediaId for the native call
        // come from this method's captured final parameters.
        mrtcMediaCallback.sendTerminateRtc(rtcId, conversationId, memberId, mediaId, uuid,
                new SendRtcTerminateHandler() {
                    @Override
                    public void handle(String uuid) {
                        Log.d(TAG, "rtcId=" + rtcId + " conversationId=" + conversationId +
                                " memberId=" + memberId + " mediaId=" + mediaId + " uuid = " + uuid);
                        nativeSendTerminateRtcCompile(mediaId, rtcId, uuid, nativeObjectPtr);
                    }
                });
    }
    private static native void nativeSendTerminateRtcCompile(String mediaId, final String rtcId, String uuid, long nativeObjectPtr);

    public void onMuteStateChanged(final String rtcId, final String conversationId,
                                   final String memberId, final String mediaId,
                                   final boolean isMute, boolean audio, boolean video, String uuid) {
        Log.d(TAG, "rtcId=" + rtcId + " conversationId=" + conversationId +
                " memberId=" + memberId + " mediaId=" + mediaId + " isMute=" + isMute
                + " audio=" + audio + " video=" + video + " uuid = " + uuid);

        if (!isInitialized) {
            throw new IllegalStateException("MRTCMediaNative.onMuteStateChanged was not called before calling sendTerminateRtc.");
        }

        // The audio and video flags become an EnumSet through translateMediaType before
        // forwarding, so the callback never sees raw booleans.
        mrtcMediaCallback.onMuteStateChanged(rtcId, conversationId, memberId, mediaId, isMute, translateMediaType(audio, video), uuid);
    }

    public void sendMuteState(final String rtcId, final String conversationId,
                              final String memberId, final String mediaId,
                              final boolean isMute, final boolean audio, final boolean video, String uuid) {
        Log.d(TAG, "rtcId=" + rtcId + " conversationId=" + conversationId +
                " memberId=" + memberId + " mediaId=" + mediaId + " isMute=" + isMute
                + " audio=" + audio + " video=" + video + " uuid = " + uuid);

        if (!isInitialized) {
            throw new IllegalStateException("MRTCMediaNative.onMuteStateChanged was not called before calling sendTerminateRtc.");
        }

        // On completion nativeMuteCompleted gets the original isMute, audio and video values
        // captured from this call plus the success flag and uuid the handler reports.
        mrtcMediaCallback.sendMuteState(rtcId, conversationId, memberId, mediaId, isMute, translateMediaType(audio, video), uuid,
                new SendMuteCompletionHandler() {
                    @Override
                    public void handle(boolean isSucceeded, String uuid) {
                        nativeMuteCompleted(mediaId, isMute, isSucceeded, audio, video, uuid, nativeObjectPtr);
                    }
                });
    }

    public void onHoldStateChanged(final String rtcId, final String conversationId,
                                   final String memberId, final String mediaId,
                                   final boolean isHold, boolean audio, boolean video, String uuid) {
        Log.d(TAG, "rtcId=" + rtcId + " conversationId=" + conversationId +
                " memberId=" + memberId + " mediaId=" + mediaId + " isHold=" + isHold
                + " audio=" + audio + " video=" + video + " uuid = " + uuid);

        if (!isInitialized) {
            throw new IllegalStateException("MRTCMediaNative.onHoldStateChanged was not called before calling sendTerminateRtc.");
        }

        mrtcMediaCallback.onHoldStateChanged(rtcId, conversationId, memberId, mediaId, isHold, translateMediaType(audio, video), uuid);
    }

    public void sendHoldState(String rtcId, String sdp, final String conversationId,
                              final String memberId, final String mediaId,
                              final boolean isHold, boolean audio, boolean video, String uuid) {
        Log.d(TAG, "rtcId=" + rtcId + " sdp= " + sdp + " conversationId=" + conversationId +
                " memberId=" + memberId + " mediaId=" + mediaId + " isHold=" + isHold
                + " audio=" + audio + " video=" + video + " uuid = " + uuid);
        if (!isInitialized) {
            throw new IllegalStateException("MRTCMediaNative.sendHoldState was not called before calling sendTerminateRtc.");
        }

        // The completion here only logs the outcome and the uuid; no native method is called from
        // it.
        mrtcMediaCallback.sendHoldState(rtcId, sdp, conversationId, memberId, mediaId, isHold, translateMediaType(audio, video), uuid,
                new SendHoldCompletionHandler() {
                    @Override
                    public void handle(boolean isSucceeded, String uuid) {
                        Log.d(TAG, "isSuccess: " + isSucceeded + " uuid: " + uuid);
                    }
                });
    }

    public void onEarmuffStateChanged(final String rtcId, final String conversationId,
                                      final String memberId, final String mediaId,
                                      final boolean isEarmuff, boolean audio, boolean video, String uuid) {
        Log.d(TAG, "rtcId=" + rtcId + " conversationId=" + conversationId +
                " memberId=" + memberId + " mediaId=" + mediaId + " isEarmuff=" + isEarmuff
                + " audio=" + audio + " video=" + video + " uuid: " + uuid);

        if (!isInitialized) {
            throw new IllegalStateException("MRTCMediaNative.onEarmuffStateChanged was not called before calling sendTerminateRtc.");
        }

        // Same shape as the mute and hold events: guard, translate flags, forward.
        mrtcMediaCallback.onEarmuffStateChanged(rtcId, conversationId, memberId, mediaId, isEarmuff, translateMediaType(audio, video), uuid);
    }

    public void onError(final String type, String uuid, final String errorDescription,
                        final String dataString) {
        Log.d(TAG, "onError: type=" + type + " uuid=" + uuid + " errorDescription=" + errorDescription +
                " dataString= " + dataString);

        if (!isInitialized) {
            throw new IllegalStateException("MRTCMediaNative.onError was not called before calling sendTerminateRtc.");
        }

        // If dataString does not parse, the exception is logged and dataJson stays null, and the
        // callback still runs with null, so it must accept a missing data object.
        JSONObject dataJson = null;
        try {
            dataJson = new JSONObject(dataString);
            Log.d(TAG, "onError dataJson=" + dataJson);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "onError: failed to parse the dataJson");
        }

        mrtcMediaCallback.onError(type, uuid, errorDescription, dataJson);
    }

    public void answerReceived(final String mediaId, final String sdp, final String rtcId, @NonNull final String uuid) {
        Log.d(TAG, "mediaId=" + mediaId + " rtcId=" + rtcId + " uuid = " + uuid);

        // Command methods guard on the handle rather than on isInitialized, so they can run before
        // initialized has supplied a callback.
        if (nativeObjectPtr == 0) {
            Log.e(TAG, "nativeObjectPtr 0");
            throw new RuntimeException("answerReceived nativeObjectPtr 0");
        }

        nativeAnswerReceived(mediaId, sdp, rtcId, uuid, nativeObjectPtr);
    }
    private static native void nativeAnswerReceived(String mediaId, String sdp, String rtcId, String uuid, long nativeObjectPtr);

    public void enableMedia(MediaInfo mediaInfo, int enableAudio, int enableVideo, @NonNull String uuid) {
        Log.d(TAG, mediaInfo.toString() + " enableAudio=" + enableAudio + " enableVideo=" + enableVideo + " uuid = " + uuid);
        if (nativeObjectPtr == 0) {
            Log.e(TAG, "nativeObjectPtr 0");
            throw new RuntimeException("enableMedia nativeObjectPtr 0");
        }
        // MediaInfo is unpacked into its three ids because the native method takes plain strings.
        nativeEnableMedia(mediaInfo.getConversationId(), mediaInfo.getMemberId(), mediaInfo.getMediaId(), enableAudio, enableVideo, uuid, nativeObjectPtr);
    }
    private static native void nativeEnableMedia(String conversationId, String memberId, String mediaId,  int enableAudio, int enableVideo, String uuid, long nativeObjectPtr);

    public void onNetworkChanged(final ENetworkState state){
        Log.d(TAG, " state=" + state);

        if (nativeObjectPtr == 0) {
            Log.e(TAG, "nativeObjectPtr 0");
            throw new RuntimeException("onNetworkChanged nativeObjectPtr 0");
        }
        // Only the integer from getValue crosses to native, so that value, not the enum's ordinal,
        // defines the mapping.
        nativeNetworkChanged(state.getValue(), nativeObjectPtr);
    }
    private static native void nativeNetworkChanged(int networkStateIndex, long nativeObjectPtr);

    public void disableMedia(final String mediaId, @NonNull String uuid) {
        Log.d(TAG, "mediaId=" + mediaId);
        if (nativeObjectPtr == 0) {
            Log.e(TAG, "nativeObjectPtr 0");
            throw new RuntimeException("enableMedia nativeObjectPtr 0");
        }
        // uuid goes to native unchanged even though it is not logged above.
        nativeDisableMedia(mediaId, uuid, nativeObjectPtr);
    }
    private static native void nativeDisableMedia(String mediaId, String uuid, long nativeObjectPtr);

    public void suspendMedia(@NonNull String mediaId, boolean audio, boolean video, @NonNull String uuid){
        Log.d(TAG, "suspendMedia() mediaId=" + mediaId + " audio=" + audio + " video=" + video + " uuid = " + uuid);
        if (nativeObjectPtr == 0) {
            Log.e(TAG, "nativeObjectPtr 0");
            throw new RuntimeException("enableMedia nativeObjectPtr 0");
        }
        // Suspend and resume share nativeSetMuteState and differ only in this flag, which lands in
        // its isMute parameter.
        boolean isSuspend = true;
        nativeSetMuteState(mediaId, isSuspend, audio, video, uuid, nativeObjectPtr);
    }
    public void resumeMedia(@NonNull String mediaId, boolean audio, boolean video, String uuid){
        Log.d(TAG, "muteState() mediaId=" + mediaId + " audio=" + audio + " video=" + video + " uuid = " + uuid);
        if (nativeObjectPtr == 0) {
            Log.e(TAG, "nativeObjectPtr 0");
            throw new RuntimeException("enableMedia nativeObjectPtr 0");
        }
        boolean isSuspend = false;
        nativeSetMuteState(mediaId, isSuspend, audio, video, uuid, nativeObjectPtr);
    }
    private static native void nativeSetMuteState(String mediaId, boolean isMute, boolean audio,  boolean video, String uuid, long nativeObjectPtr);
    private static native void nativeMuteCompleted(String mediaId, boolean isSuspend, boolean isSucceeded, boolean audio, boolean video, String uuid, long nativeObjectPtr);

    public void holdMedia(@NonNull String mediaId, boolean audio, boolean video, @NonNull String uuid){
        Log.d(TAG, "holdMedia() mediaId=" + mediaId + " audio=" + audio + " video=" + video + " uuid = " + uuid);
        if (nativeObjectPtr == 0) {
            Log.e(TAG, "nativeObjectPtr 0");
            throw new RuntimeException("hold nativeObjectPtr 0");
        }
        boolean isHold = true;
        // Hold and unhold differ only in the isHold flag passed to nativeSetHoldState.
        nativeSetHoldState(mediaId, isHold, audio, video, uuid, nativeObjectPtr);
    }
    public void unholdMedia(@NonNull String mediaId, boolean audio, boolean video, @NonNull String uuid){
        Log.d(TAG, "unholdMedia() mediaId=" + mediaId + " audio=" + audio + " video=" + video + " uuid = " + uuid);
        if (nativeObjectPtr == 0) {
            Log.e(TAG, "unhold 0");
            throw new RuntimeException("unhold nativeObjectPtr 0");
        }
        boolean isHold = false;
        nativeSetHoldState(mediaId, isHold, audio, video, uuid, nativeObjectPtr);
    }
    private static native void nativeSetHoldState(String mediaId, boolean isHold, boolean audio, boolean video, String uuid, long nativeObjectPtr);

    public void unearmuffMedia(@NonNull String mediaId, boolean audio, boolean video, @NonNull String uuid){
        Log.d(TAG, "unearmuffMedia() mediaId=" + mediaId + " audio=" + audio + " video=" + video + " uuid = " + uuid);
        if (nativeObjectPtr == 0) {
            Log.e(TAG, "unearmuffMedia 0");
            throw new RuntimeException("unhold nativeObjectPtr 0");
        }
        boolean isEarmuff = false;
        // Earmuff and unearmuff differ only in this flag passed to nativeSetEarmuffState.
        nativeSetEarmuffState(mediaId, isEarmuff, audio, video, uuid, nativeObjectPtr);
    }
    public void earmuffMedia(@NonNull String mediaId, boolean audio, boolean video, @NonNull String uuid){
        Log.d(TAG, "earmuffMedia() mediaId=" + mediaId + " audio=" + audio + " video=" + video + " uuid = " + uuid);
        if (nativeObjectPtr == 0) {
            Log.e(TAG, "nativeObjectPtr 0");
            throw new RuntimeException("earmuffMedia nativeObjectPtr 0");
        }
        boolean isEarmuff = true;
        nativeSetEarmuffState(mediaId, isEarmuff, audio, video, uuid, nativeObjectPtr);
    }
    private static native void nativeSetEarmuffState(String mediaId, boolean earmuff, boolean audio, boolean video, String uuid, long nativeObjectPtr);

    public void sendDTMFDigits(String mediaId, String digits, int onDurationMs, int offDurationMs, @NonNull String uuid) {
        Log.d(TAG, "mediaId=" + mediaId + " digits=" + digits
                + " duration=" + onDurationMs + " gap=" + offDurationMs + " uuid = " + uuid);

        if (nativeObjectPtr == 0) {
            Log.e(TAG, "nativeObjectPtr 0");
            throw new RuntimeException("answerReceived nativeObjectPtr 0");
        }

        // The digit string and both durations pass through with no parsing or range checks on this
        // side.
        nativeSendDTMFDigits(mediaId, digits, onDurationMs, offDurationMs, uuid, nativeObjectPtr);
    }
    public static native void nativeSendDTMFDigits(String mediaId, String digits,
                                                   int onDurationMs, int offDurationMs, String uuid, long nativeObjectPtr);

    /**
     * Builds the set from the two flags: audio true and video false gives {AUDIO}, both true gives
     * {AUDIO, VIDEO}, and both false gives an empty set rather than null.
     */
    private EnumSet<EMRTCMediaType> translateMediaType(boolean audio, boolean video){
        EnumSet<EMRTCMediaType> mediaTypes = EnumSet.noneOf(EMRTCMediaType.class);
        if (audio) mediaTypes.add(EMRTCMediaType.AUDIO);
        if (video) mediaTypes.add(EMRTCMediaType.VIDEO);
        return mediaTypes;
    }
}
