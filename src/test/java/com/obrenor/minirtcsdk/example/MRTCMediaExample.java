/*
 * Walks one media session through every MRTCMedia operation in the order an app would use them,
 * from enable to disable, with no assertions: the printed trace is the output. All permissions are
 * granted and the SDK is initialized before MRTCMedia is constructed, because construction and
 * enableMedia depend on both. PrintingCallback completes every offer, terminate, mute and hold
 * request at once and with success, so each operation runs straight through to its outcome
 * callback.
 */
package com.obrenor.minirtcsdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.obrenor.minirtcsdk.EMRTCMediaType;
import com.obrenor.minirtcsdk.EMRTCStreamType;
import com.obrenor.minirtcsdk.MRTCMedia;
import com.obrenor.minirtcsdk.MRTCMediaCallback;
import com.obrenor.minirtcsdk.MediaInfo;
import com.obrenor.minirtcsdk.SendHoldCompletionHandler;
import com.obrenor.minirtcsdk.SendMuteCompletionHandler;
import com.obrenor.minirtcsdk.SendOfferCompilationHandler;
import com.obrenor.minirtcsdk.SendRtcTerminateHandler;

import java.util.EnumSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app's whole call through the SDK, on Robolectric, with the native engine stand-in. The callback
 * prints what it gets and answers as the app and its signalling server would.
 */
@RunWith(RobolectricTestRunner.class)
public class MRTCMediaExample {

    @Test
    public void call() {
        Application app = RuntimeEnvironment.getApplication();
        // Essentials plus RECORD_AUDIO and CAMERA; without the media permissions an enable request
        // sends nothing, as MRTCMediaTest shows.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.PROCESS_OUTGOING_CALLS,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // Must come before new MRTCMedia, which throws IllegalStateException while the SDK is not
        // initialized.
        MRTCMedia.initialize(app);
        MRTCMedia media = new MRTCMedia(new PrintingCallback());

        EnumSet<EMRTCMediaType> both = EnumSet.allOf(EMRTCMediaType.class);
        // Audio both ways and video receive only; the callback assigns rtc-1 during this call.
        media.enableMedia(new MediaInfo("media-1", "conversation-1", "member-1"),
                EMRTCStreamType.SEND_RECEIVE, EMRTCStreamType.RECEIVE_ONLY, "uuid-enable");
        // The rtc id here must equal the one that was assigned, or the answer is reported as
        // unknown_rtc_id.
        media.answerReceived("media-1", "v=0 (the remote answer)", "rtc-1", "uuid-answer");
        // Suspend and resume each go out through sendMuteState before onMuteStateChanged is
        // reported.
        media.suspendMedia("media-1", EnumSet.of(EMRTCMediaType.AUDIO), "uuid-suspend");
        media.resumeMedia("media-1", EnumSet.of(EMRTCMediaType.AUDIO), "uuid-resume");
        // Hold and unhold each send a fresh SDP through sendHoldState before onHoldStateChanged is
        // reported.
        media.holdMedia("media-1", both, "uuid-hold");
        media.unholdMedia("media-1", both, "uuid-unhold");
        // Earmuff produces only the local onEarmuffStateChanged callback, with no send request.
        media.earmuffMedia("media-1", both, "uuid-earmuff");
        media.unearmuffMedia("media-1", both, "uuid-unearmuff");
        // The digits play on threads of their own that are not awaited here, so their lines may
        // interleave with later output.
        media.sendDTMFDigits("media-1", "12#", 100, 50, "uuid-dtmf");
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the queued network receiver on the main looper, so the connected status prints
        // before disable.
        shadowOf(Looper.getMainLooper()).idle();
        // Disable goes out through sendTerminateRtc and then reports a terminated status.
        media.disableMedia("media-1", "uuid-disable");
    }

    private static class PrintingCallback implements MRTCMediaCallback {
        @Override
        public void sendSdpOffer(String sdp, String conversationId, String memberId, String mediaId, String uuid,
                                 SendOfferCompilationHandler offerComplete) {
            // The rtc id handed back below is the one that answerReceived must later name.
            System.out.println("sendSdpOffer conversationId=" + conversationId + " memberId=" + memberId
                    + " mediaId=" + mediaId + " uuid=" + uuid + " sdp:\n" + sdp.trim());
            // The signalling server gives the offer its rtcId.
            offerComplete.handle("rtc-1", uuid);
        }

        @Override
        public void sendTerminateRtc(String rtcId, String conversationId, String memberId, String mediaId, String uuid,
                                     SendRtcTerminateHandler onSuccess) {
            System.out.println("sendTerminateRtc rtcId=" + rtcId + " conversationId=" + conversationId
                    + " memberId=" + memberId + " mediaId=" + mediaId + " uuid=" + uuid);
            // Completing at once lets disable finish and report terminated.
            onSuccess.handle(uuid);
        }

        @Override
        public void sendMuteState(String rtcId, String conversationId, String memberId, String mediaId, boolean mute,
                                  EnumSet<EMRTCMediaType> mediaTypes, String uuid, SendMuteCompletionHandler completeHandle) {
            System.out.println("sendMuteState rtcId=" + rtcId + " mediaId=" + mediaId + " mute=" + mute
                    + " mediaTypes=" + mediaTypes + " uuid=" + uuid);
            // Always succeeds, so every mute change reaches onMuteStateChanged.
            completeHandle.handle(true, uuid);
        }

        @Override
        public void onMuteStateChanged(String rtcId, String conversationId, String memberId, String mediaId, boolean muted,
                                       EnumSet<EMRTCMediaType> mediaTypes, String uuid) {
            System.out.println("onMuteStateChanged rtcId=" + rtcId + " mediaId=" + mediaId + " muted=" + muted
                    + " mediaTypes=" + mediaTypes + " uuid=" + uuid);
        }

        @Override
        public void sendHoldState(String rtcId, String sdp, String conversationId, String memberId, String mediaId,
                                  boolean hold, EnumSet<EMRTCMediaType> mediaTypes, String uuid,
                                  SendHoldCompletionHandler sendHoldCompleted) {
            System.out.println("sendHoldState rtcId=" + rtcId + " mediaId=" + mediaId + " hold=" + hold
                    + " mediaTypes=" + mediaTypes + " uuid=" + uuid + " sdp:\n" + sdp.trim());
            // Always succeeds, so every hold change reaches onHoldStateChanged.
            sendHoldCompleted.handle(true, uuid);
        }

        @Override
        public void onHoldStateChanged(String rtcId, String conversationId, String memberId, String mediaId, boolean held,
                                       EnumSet<EMRTCMediaType> mediaTypes, String uuid) {
            System.out.println("onHoldStateChanged rtcId=" + rtcId + " mediaId=" + mediaId + " held=" + held
                    + " mediaTypes=" + mediaTypes + " uuid=" + uuid);
        }

        @Override
        public void onEarmuffStateChanged(String rtcId, String conversationId, String memberId, String mediaId,
                                          boolean earmuff, EnumSet<EMRTCMediaType> mediaTypes, String uuid) {
            System.out.println("onEarmuffStateChanged rtcId=" + rtcId + " mediaId=" + mediaId + " earmuff=" + earmuff
                    + " mediaTypes=" + mediaTypes + " uuid=" + uuid);
        }

        @Override
        public void statusUpdate(String status, String conversationId, String memberId, String mediaId) {
            System.out.println("statusUpdate status=" + status + " conversationId=" + conversationId
                    + " memberId=" + memberId + " mediaId=" + mediaId);
        }

        @Override
        public void onError(String type, String uuid, String errorDescription, JSONObject data) {
            // data is null when the native error data was not valid JSON.
            System.out.println("onError type=" + type + " uuid=" + uuid + " description=" + errorDescription
                    + " data=" + data);
        }

        @Override
        public void onSendDTMFCallback(String mediaId, String digit, String uuid) {
            System.out.println("onSendDTMFCallback mediaId=" + mediaId + " digit=" + digit + " uuid=" + uuid);
        }
    }
}
