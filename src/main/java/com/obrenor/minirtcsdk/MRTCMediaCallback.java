package com.obrenor.minirtcsdk;

import java.util.EnumSet;

import org.json.JSONObject;

/**
 * MRTCMediaCallback interface for the media callback methods.
 */
public interface MRTCMediaCallback {
    /**
     * This callback is called with a newly generated SDP Offer.
     *
     * @param mediaId       The Media ID.
     * @param rtcId         The RTC ID.
     * @param sdpOffer      The SDP offer.
     * @param uuid          The UUID
     * @param apiPath       The API path
     * @param offerComplete The SDP offer complete handler.
     */
    void sendSdpOffer(String mediaId, String rtcId, String sdpOffer, String uuid, String apiPath, SendOfferCompilationHandler offerComplete);

    /**
     * Send the terminate RTC command
     *
     * @param mediaId   The media ID
     * @param rtcId     The rtcId
     * @param reason    The reason
     * @param uuid      The UUID.
     * @param apiPath   The API path
     * @param onSuccess Called in case of success
     */
    void sendTerminateRtc(String mediaId, String rtcId, String reason, String uuid, String apiPath, SendRtcTerminateHandler onSuccess);


    /**
     * Send new mute state to the RTC server.
     *
     * @param mediaId        The media ID
     * @param rtcId          The RTC ID
     * @param sender         The sender
     * @param destination    The destination
     * @param mute           The new mute state
     * @param mediaTypes     The media types
     * @param apiPath        The API path
     * @param completeHandle The Complete handler
     */
    void sendMuteState(String mediaId, String rtcId, String sender, String destination, boolean mute, EnumSet<EMRTCMediaType> mediaTypes, String apiPath, SendMuteCompletionHandler completeHandle);

    /**
     * Notification callback for a mute state change
     *
     * @param mediaId   The media ID
     * @param rtcId     The RTC ID
     * @param muted     The muted state
     * @param mediaType The changed media types (AUDIO or VIDEO, or both)
     * @param apiPath   The API Path
     */
    void onMuteStateChanged(String mediaId, String rtcId, String sender, String destination, boolean muted, EnumSet<EMRTCMediaType> mediaType, String apiPath);


    /**
     * Send new hold state to the RTC server.
     *
     * @param mediaId           The media ID
     * @param rtcId             The RTC ID
     * @param sender            The sender
     * @param destination       The destination
     * @param conversationId    The conversation ID
     * @param hold              The new hold state
     * @param mediaTypes        The media types
     * @param apiPath           The API path
     * @param sendHoldCompleted The Complete handler
     */
    void sendHoldState(String mediaId, String rtcId, String sender, String destination, String conversationId, boolean hold, EnumSet<EMRTCMediaType> mediaTypes, String apiPath, SendHoldCompletionHandler sendHoldCompleted);

    /**
     * Notification callback for a hold state change
     *
     * @param mediaId   The media ID
     * @param rtcId     The RTC ID
     * @param sender    The sender
     * @param sent      The sent
     * @param muted     The hold state
     * @param mediaType The changed media types (AUDIO or VIDEO, or both)
     * @param apiPath   The API Path
     */
    void onHoldStateChanged(String mediaId, String rtcId, String sender, String sent, boolean muted, EnumSet<EMRTCMediaType> mediaType, String apiPath);

    /**
     * Notification callback for an earmuff state change
     *
     * @param mediaId   The media ID
     * @param rtcId     The RTC ID
     * @param sender    the sender
     * @param sent      The sent
     * @param earmuff   The earmuff state
     * @param mediaType The changed media types (AUDIO or VIDEO, or both)
     * @param apiPath   The API Path
     */
    void onEarmuffStateChanged(String mediaId, String rtcId, String sender, String sent, boolean earmuff, EnumSet<EMRTCMediaType> mediaType, String apiPath);


    /**
     * A status update.
     *
     * @param mediaId The media ID
     * @param rtcId   The RTC ID
     * @param status  The Status.
     * @param uuid    The UUID.
     */
    void statusUpdate(String mediaId, String rtcId, String status, String uuid);


    /**
     * On Error
     *
     * @param mediaId   The media ID
     * @param rtcId     The RTC ID
     * @param errorCode The error code
     * @param data      The error data.
     */
    void onError(String mediaId, String rtcId, String errorCode, JSONObject data);

    /**
     * Invoked when DTMF digits were sent
     *
     * @param mediaId The media ID.
     * @param uuid    The UUID.
     * @param digits  The digits.
     */
    void onSendDTMFCallback(String mediaId, String uuid, String digits);
}
