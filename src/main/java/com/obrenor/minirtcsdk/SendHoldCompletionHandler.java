package com.obrenor.minirtcsdk;

/**
 * Completes a hold state sent through MRTCMediaCallback.sendHoldState.
 */
public interface SendHoldCompletionHandler {
    /**
     * @param isSucceeded Whether the hold state was sent.
     * @param uuid        The UUID.
     */
    void handle(boolean isSucceeded, String uuid);
}
