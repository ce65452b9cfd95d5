package com.obrenor.minirtcsdk;

import android.content.Context;
import android.content.res.AssetManager;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.util.Log;

import com.obrenor.minirtcsdk.devicelayer.DeviceLayer;
import com.obrenor.minirtcsdk.devicelayer.DeviceLayerPermissionResult;
import com.obrenor.minirtcsdk.devicelayer.ENetworkState;
import com.obrenor.minirtcsdk.devicelayer.INetworkConnectionChangedStatusListener;

import java.util.EnumSet;

import org.webrtc.ContextUtils;

/**
 * MRTCMedia provides high level, easy consumption of a <em>WebRTC</em> Client.
 */
public class MRTCMedia {
    private static final String TAG = "MRTCMedia";
    // Shared between all objects.
    private static final MiniRTCNativeLibraryLoader miniRTCNativeLibraryLoader = new MiniRTCNativeLibrary.DefaultLoader();
    private static AssetManager assetManager = null;

    private MRTCMediaNative mrtcMediaNative = null;
    private DeviceLayer deviceLayer;

    public MRTCMedia(MRTCMediaCallback callback) {
        Log.d(TAG, "MRTCMedia cont");

        // Both conditions are set by initialize, so either one missing means initialize has not
        // run.
        if (!MiniRTCNativeLibrary.isLoaded() || ContextUtils.getApplicationContext() == null) {
            throw new IllegalStateException("MRTCMedia.initialize was not called before creating a MRTCMedia.");
        }

        // The native side returns a plain Object, and null means the native instance could not be
        // created.
        this.mrtcMediaNative = (MRTCMediaNative) nativeCreateRTCMedia();
        if (this.mrtcMediaNative == null) {
            throw new RuntimeException("Failed to initialize MRTCMedia!");
        }
        this.mrtcMediaNative.initialized(callback, assetManager);
    }

    /**
     * Initializes the MRTCMedia globals.
     *
     * @param context Application context
     */
    public static void initialize(Context context) {
        // Order matters here. The constructor checks for the application context set here and for
        // the loaded native library, and the native globals call below needs that library loaded
        // first.
        ContextUtils.initialize(context);
        MiniRTCNativeLibrary.initialize(miniRTCNativeLibraryLoader);
        // This is static, so every MRTCMedia created later receives the assets from the most
        // recent initialize call.
        assetManager = context.getAssets();
        nativeInitializeAndroidGlobals(context);
    }

    /**
     * Native initialization
     *
     * @param context Application context
     */
    private static native void nativeInitializeAndroidGlobals(Context context);

    /**
     * Create a native RTCMedia instance
     *
     * @return The RTCMedia MRTCMediaNative instance.
     */
    private static native Object nativeCreateRTCMedia();


    /**
     * Enable audio, video or both for a media session.
     *
     * @param mediaInfo   MediaInfo instance
     * @param enableAudio Enable audio
     * @param enableVideo Enable video
     */
    public void enableMedia(MediaInfo mediaInfo, EMRTCStreamType enableAudio, EMRTCStreamType enableVideo,
                            @NonNull String uuid) {
        Log.d(TAG, mediaInfo.toString() + " enableAudio=" + enableAudio + " enableVideo=" + enableVideo + " uuid = " + uuid);

        // A stream type of NONE means that kind of media is not requested, so its permission is
        // not checked. Without the permissions the call is dropped with only a log line, and
        // nothing is reported to the caller.
        if (checkPermission(enableAudio != EMRTCStreamType.NONE, enableVideo != EMRTCStreamType.NONE)) {
            this.mrtcMediaNative.enableMedia(mediaInfo, enableAudio.getValue(), enableVideo.getValue(), uuid);
        } else {
            Log.d(TAG, "enableMedia() missing permissions");
        }
    }

    /**
     * Set the SDP answer received from the remote peer.
     *
     * @param mediaId The media ID.
     * @param rtcId   The RTC ID.
     * @param sdp     The SDP answer.
     * @param uuid    The uuid
     */
    public void answerReceived(String mediaId, String sdp, String rtcId, @NonNull String uuid) {
        Log.d(TAG, "mmediaId=" + mediaId + " rtcId=" + rtcId + " sdp=" + sdp + " uuid = " + uuid);

        this.mrtcMediaNative.answerReceived(mediaId, sdp, rtcId, uuid);
    }

    /**
     * Disable media.
     *
     * @param mediaId The media ID.
     * @param uuid    The uuid
     */
    public void disableMedia(String mediaId, @NonNull String uuid) {
        Log.d(TAG, "mediaId=" + mediaId + " uuid = " + uuid);

        this.mrtcMediaNative.disableMedia(mediaId, uuid);
    }

    /**
     * Suspend the media.
     *
     * @param mediaId The media ID.
     * @param mode    The mode. any one of video, audio or both
     * @param uuid    The uuid
     */
    public void suspendMedia(@NonNull String mediaId, @NonNull EnumSet<EMRTCMediaType> mode, @NonNull String uuid) {
        Log.d(TAG, "suspendMedia() mediaId="
                + mediaId
                + " mediaTypes="
                + mode
                + " uuid = " + uuid);

        // The set is reduced to two flags, and an empty set passes false for both. Resume, hold,
        // unhold, earmuff and unearmuff use the same mapping.
        this.mrtcMediaNative.suspendMedia(mediaId, mode.contains(EMRTCMediaType.AUDIO), mode.contains(EMRTCMediaType.VIDEO), uuid);
    }

    /**
     * Resume the media.
     *
     * @param mediaId The media ID
     * @param mode    The mode. any one of video, audio or both
     * @param uuid    The uuid
     */
    public void resumeMedia(@NonNull String mediaId, @NonNull EnumSet<EMRTCMediaType> mode, @NonNull String uuid) {
        Log.d(TAG, "resumeMedia() mediaId="
                + mediaId
                + " mediaTypes="
                + mode
                + " uuid = " + uuid);

        this.mrtcMediaNative.resumeMedia(mediaId, mode.contains(EMRTCMediaType.AUDIO), mode.contains(EMRTCMediaType.VIDEO), uuid);
    }

    /**
     * holdMedia holds the given media.
     *
     * @param mediaId The media ID.
     * @param mode    The mode. any one of video, audio or both
     * @param uuid    The uuid
     */
    public void holdMedia(@NonNull String mediaId, @NonNull EnumSet<EMRTCMediaType> mode, @NonNull String uuid) {
        Log.d(TAG, "holdMedia() mediaId="
                + mediaId
                + " mediaTypes="
                + mode
                + " uuid = " + uuid);

        this.mrtcMediaNative.holdMedia(mediaId, mode.contains(EMRTCMediaType.AUDIO), mode.contains(EMRTCMediaType.VIDEO), uuid);
    }

    /**
     * unholdMedia releases the hold on the given media.
     *
     * @param mediaId The media ID.
     * @param mode    The mode. any one of video, audio or both
     * @param uuid    The uuid
     */
    public void unholdMedia(@NonNull String mediaId, @NonNull EnumSet<EMRTCMediaType> mode, @NonNull String uuid) {
        Log.d(TAG, "unholdMedia() mediaId="
                + mediaId
                + " mediaTypes="
                + mode
                + " uuid = " + uuid);

        this.mrtcMediaNative.unholdMedia(mediaId, mode.contains(EMRTCMediaType.AUDIO), mode.contains(EMRTCMediaType.VIDEO), uuid);

    }

    /**
     * Earmuff the media
     *
     * @param mediaId The media ID.
     * @param mode    The mode. any one of video, audio or both
     * @param uuid    The uuid
     */
    public void earmuffMedia(@NonNull String mediaId, @NonNull EnumSet<EMRTCMediaType> mode, @NonNull String uuid) {
        Log.d(TAG, "earmuffMedia() mediaId="
                + mediaId
                + " mediaTypes="
                + mode
                + " uuid = " + uuid);

        this.mrtcMediaNative.earmuffMedia(mediaId, mode.contains(EMRTCMediaType.AUDIO), mode.contains(EMRTCMediaType.VIDEO), uuid);
    }

    /**
     * Remove the earmuff from the media
     *
     * @param mediaId The media ID.
     * @param mode    The mode. any one of video, audio or both
     * @param uuid    The uuid
     */
    public void unearmuffMedia(@NonNull String mediaId, @NonNull EnumSet<EMRTCMediaType> mode, @NonNull String uuid) {
        Log.d(TAG, "unearmuffMedia() mediaId="
                + mediaId
                + " mediaTypes="
                + mode
                + " uuid = " + uuid);

        this.mrtcMediaNative.unearmuffMedia(mediaId, mode.contains(EMRTCMediaType.AUDIO), mode.contains(EMRTCMediaType.VIDEO), uuid);
    }

    /**
     * @param mediaId  The media ID.
     * @param digits   The DTMF digits.
     * @param duration (40 ms to 6000 ms)
     * @param gap      (minimum of 50 ms, no maximum value)
     * @param uuid     The uuid
     */
    public void sendDTMFDigits(@NonNull String mediaId, @NonNull String digits,
                               @IntRange(from = 40, to = 6000) int duration,
                               @IntRange(from = 50) int gap,
                               @NonNull String uuid) {
        Log.d(TAG, "sendDTMFDigits"
                + " mediaId=" + mediaId
                + " digits=" + digits
                + " duration=" + duration
                + " gap=" + gap);

        // The duration and gap ranges are only annotations, so the values are passed on unchecked.
        this.mrtcMediaNative.sendDTMFDigits(mediaId, digits, duration, gap, uuid);
    }


    /**
     * Creates the device layer lazily, and only once the essential permissions are granted. While
     * they are missing it stays null, so every call checks them again and no network listener is
     * registered yet.
     */
    private boolean checkPermission(final boolean hasAudio, final boolean hasVideo) {
        if (this.deviceLayer == null) {

            DeviceLayerPermissionResult result = DeviceLayer.checkEssentialPermissions(ContextUtils.getApplicationContext());

            if (!result.isSuccess()) {
                Log.w(TAG, "missing permissions:" + result.getMissingPermissions());
                return false;
            }

            this.deviceLayer = DeviceLayer.getInstance(ContextUtils.getApplicationContext());

            // Registered once per instance, so network changes reach the native side only after
            // the first successful permission check.
            this.deviceLayer.setNetworkListener(new INetworkConnectionChangedStatusListener() {
                @Override
                public void OnNetworkConnectionStatusChanged(ENetworkState state) {
                    mrtcMediaNative.onNetworkChanged(state);
                }
            });
        }

        // Runs on every call and checks only the kinds of media requested, since audio and video
        // permissions can differ.
        DeviceLayerPermissionResult result = this.deviceLayer.hasPermissions(hasAudio, hasVideo);
        if (!result.isSuccess()) {
            Log.w(TAG, "missing permissions:" + result.getMissingPermissions());
            return false;
        }

        // Reached only on success, so this returns true.
        return result.isSuccess();
    }
}
