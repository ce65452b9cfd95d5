package com.obrenor.minirtcsdk;

/**
 * Completes an SDP offer sent through MRTCMediaCallback.sendSdpOffer.
 */
public interface SendOfferCompilationHandler {
    /**
     * @param rtcId The RTC ID given to the offer.
     * @param uuid  The UUID.
     */
    void handle(String rtcId, String uuid);
}
