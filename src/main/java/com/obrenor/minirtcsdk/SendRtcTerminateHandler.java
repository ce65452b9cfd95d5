package com.obrenor.minirtcsdk;

/**
 * Completes a terminate sent through MRTCMediaCallback.sendTerminateRtc.
 */
public interface SendRtcTerminateHandler {
    /**
     * @param uuid The UUID.
     */
    void handle(String uuid);
}
