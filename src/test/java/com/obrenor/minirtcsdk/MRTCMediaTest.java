/*
 * Runs MRTCMedia and MRTCMediaNative under Robolectric and checks, through a recording callback,
 * the exact sequence of callbacks each public call produces. Each test starts from a cleared
 * DeviceLayer singleton, an initialized SDK and a fresh MRTCMedia bound to the Recorder. Most
 * tests then call enable, which grants permissions and opens media-1, and the Recorder completes
 * its offer with rtc-1. The Recorder answers every send request synchronously, so each expected
 * list reads as a request followed by its outcome. DTMF tests join the threads that playback
 * starts before asserting.
 */
package com.obrenor.minirtcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.obrenor.minirtcsdk.devicelayer.DeviceLayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class MRTCMediaTest {
    /**
     * The non-media permissions; tests grant them apart from RECORD_AUDIO and CAMERA so that each
     * permission gate of enableMedia can be probed on its own.
     */
    static final String[] ESSENTIAL = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.PROCESS_OUTGOING_CALLS};
    /**
     * Shared single-type set, which prints as [AUDIO] in the recorded lines.
     */
    private static final EnumSet<EMRTCMediaType> AUDIO = EnumSet.of(EMRTCMediaType.AUDIO);

    private Application app;
    private final Recorder recorder = new Recorder();
    private MRTCMedia media;

    @Before
    public void setUp() throws Exception {
        // Cleared before initialize so that each test gets a device layer built against its own
        // application.
        resetStatic(DeviceLayer.class, "deviceLayerInstance");
        app = RuntimeEnvironment.getApplication();
        // Must run before new MRTCMedia, whose constructor throws IllegalStateException when no
        // application context is set, as newMediaNeedsInitializeAndReachesTheCallback checks.
        MRTCMedia.initialize(app);
        media = new MRTCMedia(recorder);
    }

    /** Robolectric keeps statics between tests: a new app process would start without them. */
    public static void resetStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        // setAccessible lets set reach a non-public field; the null target in set addresses a
        // static field.
        field.setAccessible(true);
        field.set(null, null);
    }

    private void grantAll() {
        // Essential and media permissions are granted in two steps, matching the essential check
        // and the per-media check that DeviceLayerTest exercises.
        shadowOf(app).grantPermissions(ESSENTIAL);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
    }

    /** Enables media-1 with audio sending and receiving and video receiving only; the app gives it rtc-1. */
    private void enable() {
        grantAll();
        media.enableMedia(new MediaInfo("media-1", "conv-1", "member-1"),
                EMRTCStreamType.SEND_RECEIVE, EMRTCStreamType.RECEIVE_ONLY, "uuid-1");
        // Drops the sendSdpOffer line so that later assertions see only the call under test; rtc-1
        // has already been assigned at this point.
        recorder.calls.clear();
    }

    @Test
    public void initializeSetsUpTheSdk() throws Exception {
        // initialize must set the WebRTC application context, load the native library and keep the
        // app's AssetManager in the static assetManager field.
        assertSame(app, org.webrtc.ContextUtils.getApplicationContext());
        assertTrue(MiniRTCNativeLibrary.isLoaded());
        Field assets = MRTCMedia.class.getDeclaredField("assetManager");
        assets.setAccessible(true);
        assertSame(app.getAssets(), assets.get(null));
        // A library that cannot be found must come back as false, not as an UnsatisfiedLinkError.
        assertFalse(new MiniRTCNativeLibrary.DefaultLoader().load("no-such-library"));
    }

    @Test
    public void newMediaNeedsInitializeAndReachesTheCallback() throws Exception {
        // A media id that was never enabled gives an unknown_media error tagged with the caller's
        // uuid, not an exception.
        media.disableMedia("unknown", "uuid-x");
        assertEquals("onError unknown_media uuid-x", recorder.calls.get(0));

        // Clearing the WebRTC context recreates a process where initialize never ran.
        resetStatic(org.webrtc.ContextUtils.class, "applicationContext");
        assertThrows(IllegalStateException.class, () -> new MRTCMedia(recorder));
    }

    @Test
    public void enableMediaSendsTheOfferAndTakesTheRtcId() {
        grantAll();
        media.enableMedia(new MediaInfo("media-1", "conv-1", "member-1"),
                EMRTCStreamType.SEND_ONLY, EMRTCStreamType.NONE, "uuid-1");

        assertEquals(1, recorder.calls.size());
        assertTrue(recorder.calls.get(0).startsWith("sendSdpOffer conv-1 member-1 media-1 uuid-1"));
        assertTrue(recorder.sdp.contains("m=audio") && recorder.sdp.contains("a=sendonly"));
        assertFalse(recorder.sdp.contains("m=video"));
        // The answer names the rtc id that the recorder assigned, so an answered status follows,
        // carrying the media's conversation and member ids.
        media.answerReceived("media-1", "answer", "rtc-1", "uuid-2");
        assertEquals("statusUpdate answered conv-1 member-1 media-1", recorder.calls.get(1));
    }

    @Test
    public void enableMediaWithoutPermissionsSendsNothing() {
        MediaInfo info = new MediaInfo("media-1", "conv-1", "member-1");
        // Three attempts each lack something: first no permissions, then the essentials without
        // RECORD_AUDIO, then audio granted while video is requested without CAMERA. None of them
        // may send an offer or report anything.
        media.enableMedia(info, EMRTCStreamType.SEND_RECEIVE, EMRTCStreamType.NONE, "uuid-1");
        shadowOf(app).grantPermissions(ESSENTIAL);
        media.enableMedia(info, EMRTCStreamType.SEND_RECEIVE, EMRTCStreamType.NONE, "uuid-1");
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        media.enableMedia(info, EMRTCStreamType.SEND_RECEIVE, EMRTCStreamType.SEND_RECEIVE, "uuid-1");
        assertTrue(recorder.calls.isEmpty());

        // Audio alone, with RECORD_AUDIO now granted, passes both checks, so exactly one offer
        // goes out.
        media.enableMedia(info, EMRTCStreamType.SEND_RECEIVE, EMRTCStreamType.NONE, "uuid-1");
        assertEquals(1, recorder.calls.size());
    }

    @Test
    public void answerForAnUnknownMediaOrRtcIdIsAnError() {
        enable();
        // rtc-2 does not match the assigned rtc-1, and media-2 was never enabled; the error data
        // of the second error names the media id.
        media.answerReceived("media-1", "answer", "rtc-2", "uuid-2");
        media.answerReceived("media-2", "answer", "rtc-1", "uuid-3");
        assertEquals(Arrays.asList("onError unknown_rtc_id uuid-2", "onError unknown_media uuid-3"), recorder.calls);
        assertEquals("media-2", recorder.errorData.optString("mediaId"));
    }

    @Test
    public void disableMediaTerminatesAndDropsTheMedia() {
        enable();
        // The second disable of the same media must fail as unknown, which shows the first one
        // removed the media once its terminate completed.
        media.disableMedia("media-1", "uuid-2");
        media.disableMedia("media-1", "uuid-3");
        assertEquals(Arrays.asList("sendTerminateRtc rtc-1 conv-1 member-1 media-1 uuid-2",
                "statusUpdate terminated conv-1 member-1 media-1", "onError unknown_media uuid-3"), recorder.calls);
    }

    @Test
    public void suspendAndResumeReportTheMuteState() {
        enable();
        media.suspendMedia("media-1", AUDIO, "uuid-2");
        // Resume with both types passes the whole set through unchanged, printed as [AUDIO,
        // VIDEO].
        media.resumeMedia("media-1", EnumSet.allOf(EMRTCMediaType.class), "uuid-3");
        // From here on the recorder reports mute sends as failed, so the third call ends in
        // mute_failed instead of a state change.
        recorder.muteSucceeds = false;
        media.suspendMedia("media-1", AUDIO, "uuid-4");
        assertEquals(Arrays.asList("sendMuteState rtc-1 media-1 true [AUDIO] uuid-2",
                "onMuteStateChanged rtc-1 media-1 true [AUDIO] uuid-2",
                "sendMuteState rtc-1 media-1 false [AUDIO, VIDEO] uuid-3",
                "onMuteStateChanged rtc-1 media-1 false [AUDIO, VIDEO] uuid-3",
                "sendMuteState rtc-1 media-1 true [AUDIO] uuid-4", "onError mute_failed uuid-4"), recorder.calls);
    }

    @Test
    public void holdAndUnholdReOffer() {
        enable();
        // Hold must re-offer with no sendrecv or recvonly direction left in the SDP, and unhold
        // must remove sendonly again; each step reports its state only after the send completes.
        media.holdMedia("media-1", AUDIO, "uuid-2");
        assertFalse(recorder.sdp.contains("a=sendrecv") || recorder.sdp.contains("a=recvonly"));
        media.unholdMedia("media-1", AUDIO, "uuid-3");
        assertFalse(recorder.sdp.contains("a=sendonly"));
        assertEquals(Arrays.asList("sendHoldState rtc-1 media-1 true [AUDIO] uuid-2",
                "onHoldStateChanged rtc-1 media-1 true [AUDIO] uuid-2",
                "sendHoldState rtc-1 media-1 false [AUDIO] uuid-3",
                "onHoldStateChanged rtc-1 media-1 false [AUDIO] uuid-3"), recorder.calls);
    }

    @Test
    public void earmuffAndUnearmuffReportTheState() {
        enable();
        // Earmuff needs no signalling round trip: each call yields only the state-changed
        // callback.
        media.earmuffMedia("media-1", AUDIO, "uuid-2");
        media.unearmuffMedia("media-1", AUDIO, "uuid-3");
        assertEquals(Arrays.asList("onEarmuffStateChanged rtc-1 media-1 true [AUDIO] uuid-2",
                "onEarmuffStateChanged rtc-1 media-1 false [AUDIO] uuid-3"), recorder.calls);
    }

    @Test
    public void sendDTMFDigitsPlaysAndReportsEachDigit() throws Exception {
        enable();
        // For the digits 1, #, X (with the numeric arguments 100 and 50), the two valid digits are
        // played and reported in order. X then produces invalid_dtmf_digit, and 2 is neither
        // played nor reported.
        joinNewThreads(() -> media.sendDTMFDigits("media-1", "1#X2", 100, 50, "uuid-2"));
        assertEquals(Arrays.asList("onSendDTMFCallback media-1 1 uuid-2", "onSendDTMFCallback media-1 # uuid-2",
                "onError invalid_dtmf_digit uuid-2"), recorder.calls);
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
        assertTrue(playedTone(ToneGenerator.TONE_DTMF_1) && playedTone(ToneGenerator.TONE_DTMF_P));
    }

    @Test
    public void playDTMFOfADigitWithNoTonePlaysNothing() throws Exception {
        // Built directly with a nonzero argument and initialized with the recorder, bypassing
        // MRTCMedia.
        MRTCMediaNative mediaNative = new MRTCMediaNative(1);
        mediaNative.initialized(recorder, null);
        // A digit with no DTMF tone must lead to no played tone.
        joinNewThreads(() -> mediaNative.playDTMF("stream-1", "X"));
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
    }

    private static boolean playedTone(int type) {
        // Matches on the tone type only, whatever the duration.
        return ShadowToneGenerator.getPlayedTones().stream().anyMatch(tone -> tone.type() == type);
    }

    /** playDTMF plays on threads of its own: waits for those the action starts. */
    private static void joinNewThreads(Runnable action) throws InterruptedException {
        // Threads alive before the action; only threads missing from this set are joined, so
        // threads that already existed are never waited on.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        action.run();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) {
                // join waits without a time limit, so a playback thread that never ends would hang
                // the test.
                thread.join();
            }
        }
    }

    @Test
    public void networkChangeReachesNativeAfterEnableMedia() {
        // This broadcast arrives before enable, which clears the recorded calls. Only the second
        // broadcast's outcome is asserted: a connected status for media-1.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Robolectric queues the receiver on the main looper; idle runs it, and without that call
        // the broadcast would not be delivered.
        shadowOf(Looper.getMainLooper()).idle();
        enable();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("statusUpdate connected conv-1 member-1 media-1"), recorder.calls);
    }

    @Test
    public void nativeErrorDataIsParsedOrNull() {
        MRTCMediaNative mediaNative = new MRTCMediaNative(1);
        mediaNative.initialized(recorder, null);
        // Error data that is valid JSON reaches the callback as a JSONObject; data that cannot be
        // parsed arrives as null instead of throwing.
        mediaNative.onError("type", "uuid-1", "description", "{\"mediaId\":\"media-1\"}");
        assertEquals("media-1", recorder.errorData.optString("mediaId"));
        mediaNative.onError("type", "uuid-1", "description", "not json");
        assertNull(recorder.errorData);
    }

    @Test
    public void upCallsNeedInitializedAndDownCallsAHandle() {
        // With 0, every call into native throws a RuntimeException. Without initialized, every
        // call up to the callback throws IllegalStateException.
        MRTCMediaNative mediaNative = new MRTCMediaNative(0);
        assertThrows(IllegalStateException.class, () -> mediaNative.statusUpdate("s", "c", "m", "media-1"));
        assertThrows(IllegalStateException.class, () -> mediaNative.onSendDTMFCallback("media-1", "1", "uuid-1"));
        assertThrows(RuntimeException.class, () -> mediaNative.disableMedia("media-1", "uuid-1"));
    }

    /**
     * Records each callback in a line of the values it got, and completes the handlers as an app and its
     * signalling server would.
     */
    static class Recorder implements MRTCMediaCallback {
        /**
         * One line per callback, with the values joined by single spaces, in the form the expected
         * lists spell out.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * The SDP of the latest offer or hold request.
         */
        String sdp;
        /**
         * The data of the latest onError, null when the native data was not JSON.
         */
        JSONObject errorData;
        /**
         * The result handed to every mute completion; a test sets it false to take the failure
         * path.
         */
        boolean muteSucceeds = true;

        private void record(Object... values) {
            StringBuilder line = new StringBuilder();
            for (Object value : values) {
                // No space before the first value; EnumSets print through toString, for example as
                // [AUDIO, VIDEO].
                line.append(line.length() == 0 ? "" : " ").append(value);
            }
            calls.add(line.toString());
        }

        @Override
        public void sendSdpOffer(String sdp, String conversationId, String memberId, String mediaId, String uuid,
                                 SendOfferCompilationHandler offerComplete) {
            record("sendSdpOffer", conversationId, memberId, mediaId, uuid);
            this.sdp = sdp;
            // Completing synchronously means the rtc id, always rtc-1, is assigned before
            // enableMedia returns, and the tests rely on this.
            offerComplete.handle("rtc-1", uuid);
        }

        @Override
        public void sendTerminateRtc(String rtcId, String conversationId, String memberId, String mediaId, String uuid,
                                     SendRtcTerminateHandler onSuccess) {
            record("sendTerminateRtc", rtcId, conversationId, memberId, mediaId, uuid);
            // Completing at once lets disableMedia report terminated within the same call.
            onSuccess.handle(uuid);
        }

        @Override
        public void sendMuteState(String rtcId, String conversationId, String memberId, String mediaId, boolean mute,
                                  EnumSet<EMRTCMediaType> mediaTypes, String uuid, SendMuteCompletionHandler completeHandle) {
            record("sendMuteState", rtcId, mediaId, mute, mediaTypes, uuid);
            // Completes synchronously, so the outcome callback or mute_failed is recorded right
            // after this line.
            completeHandle.handle(muteSucceeds, uuid);
        }

        @Override
        public void onMuteStateChanged(String rtcId, String conversationId, String memberId, String mediaId, boolean muted,
                                       EnumSet<EMRTCMediaType> mediaTypes, String uuid) {
            record("onMuteStateChanged", rtcId, mediaId, muted, mediaTypes, uuid);
        }

        @Override
        public void sendHoldState(String rtcId, String sdp, String conversationId, String memberId, String mediaId,
                                  boolean hold, EnumSet<EMRTCMediaType> mediaTypes, String uuid,
                                  SendHoldCompletionHandler sendHoldCompleted) {
            record("sendHoldState", rtcId, mediaId, hold, mediaTypes, uuid);
            this.sdp = sdp;
            // Hold always succeeds here, so onHoldStateChanged follows every hold request.
            sendHoldCompleted.handle(true, uuid);
        }

        @Override
        public void onHoldStateChanged(String rtcId, String conversationId, String memberId, String mediaId, boolean held,
                                       EnumSet<EMRTCMediaType> mediaTypes, String uuid) {
            record("onHoldStateChanged", rtcId, mediaId, held, mediaTypes, uuid);
        }

        @Override
        public void onEarmuffStateChanged(String rtcId, String conversationId, String memberId, String mediaId,
                                          boolean earmuff, EnumSet<EMRTCMediaType> mediaTypes, String uuid) {
            record("onEarmuffStateChanged", rtcId, mediaId, earmuff, mediaTypes, uuid);
        }

        @Override
        public void statusUpdate(String status, String conversationId, String memberId, String mediaId) {
            record("statusUpdate", status, conversationId, memberId, mediaId);
        }

        @Override
        public void onError(String type, String uuid, String errorDescription, JSONObject data) {
            record("onError", type, uuid);
            // Kept so that tests can inspect the parsed error data.
            errorData = data;
        }

        @Override
        public void onSendDTMFCallback(String mediaId, String digit, String uuid) {
            record("onSendDTMFCallback", mediaId, digit, uuid);
        }
    }
}
