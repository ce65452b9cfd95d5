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
     * @param sdpOffer       The SDP offer.
     * @param conversationId The conversation ID.
     * @param memberId       The member ID.
     * @param mediaId        The Media ID.
     * @param uuid           The UUID
     * @param offerComplete  The SDP offer complete handler.
     */
    void sendSdpOffer(String sdpOffer, String conversationId, String memberId, String mediaId, String uuid, SendOfferCompilationHandler offerComplete);

    /**
     * Send the terminate RTC command
     *
     * @param rtcId          The rtcId
     * @param conversationId The conversation ID
     * @param memberId       The member ID
     * @param mediaId        The media ID
     * @param uuid           The UUID.
     * @param onSuccess      Called in case of success
     */
    void sendTerminateRtc(String rtcId, String conversationId, String memberId, String mediaId, String uuid, SendRtcTerminateHandler onSuccess);


    /**
     * Send new mute state to the RTC server.
     *
     * @param rtcId          The RTC ID
     * @param conversationId The conversation ID
     * @param memberId       The member ID
     * @param mediaId        The media ID
     * @param mute           The new mute state
     * @param mediaTypes     The media types
     * @param uuid           The UUID
     * @param completeHandle The Complete handler
     */
    void sendMuteState(String rtcId, String conversationId, String memberId, String mediaId, boolean mute, EnumSet<EMRTCMediaType> mediaTypes, String uuid, SendMuteCompletionHandler completeHandle);

    /**
     * Notification callback for a mute state change
     *
     * @param rtcId          The RTC ID
     * @param conversationId The conversation ID
     * @param memberId       The member ID
     * @param mediaId        The media ID
     * @param muted          The muted state
     * @param mediaType      The changed media types (AUDIO or VIDEO, or both)
     * @param uuid           The UUID
     */
    void onMuteStateChanged(String rtcId, String conversationId, String memberId, String mediaId, boolean muted, EnumSet<EMRTCMediaType> mediaType, String uuid);


    /**
     * Send new hold state to the RTC server.
     *
     * @param rtcId             The RTC ID
     * @param sdp               The SDP
     * @param conversationId    The conversation ID
     * @param memberId          The member ID
     * @param mediaId           The media ID
     * @param hold              The new hold state
     * @param mediaTypes        The media types
     * @param uuid              The UUID
     * @param sendHoldCompleted The Complete handler
     */
    void sendHoldState(String rtcId, String sdp, String conversationId, String memberId, String mediaId, boolean hold, EnumSet<EMRTCMediaType> mediaTypes, String uuid, SendHoldCompletionHandler sendHoldCompleted);

    /**
     * Notification callback for a hold state change
     *
     * @param rtcId          The RTC ID
     * @param conversationId The conversation ID
     * @param memberId       The member ID
     * @param mediaId        The media ID
     * @param hold           The hold state
     * @param mediaType      The changed media types (AUDIO or VIDEO, or both)
     * @param uuid           The UUID
     */
    void onHoldStateChanged(String rtcId, String conversationId, String memberId, String mediaId, boolean hold, EnumSet<EMRTCMediaType> mediaType, String uuid);

    /**
     * Notification callback for an earmuff state change
     *
     * @param rtcId          The RTC ID
     * @param conversationId The conversation ID
     * @param memberId       The member ID
     * @param mediaId        The media ID
     * @param earmuff        The earmuff state
     * @param mediaType      The changed media types (AUDIO or VIDEO, or both)
     * @param uuid           The UUID
     */
    void onEarmuffStateChanged(String rtcId, String conversationId, String memberId, String mediaId, boolean earmuff, EnumSet<EMRTCMediaType> mediaType, String uuid);


    /**
     * A status update.
     *
     * @param status         The Status.
     * @param conversationId The conversation ID
     * @param memberId       The member ID
     * @param mediaId        The media ID
     */
    void statusUpdate(String status, String conversationId, String memberId, String mediaId);


    /**
     * On Error
     *
     * @param type             The error type
     * @param uuid             The UUID
     * @param errorDescription The error description
     * @param data             The error data.
     */
    void onError(String type, String uuid, String errorDescription, JSONObject data);

    /**
     * Invoked when DTMF digits were sent
     *
     * @param mediaId The media ID.
     * @param digit   The digit.
     * @param uuid    The UUID.
     */
    void onSendDTMFCallback(String mediaId, String digit, String uuid);
}
