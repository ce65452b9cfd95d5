package com.obrenor.minirtcsdk;

/**
 * Completes a mute state sent through MRTCMediaCallback.sendMuteState.
 */
public interface SendMuteCompletionHandler {
    /**
     * @param isSucceeded Whether the mute state was sent.
     * @param uuid        The UUID.
     */
    void handle(boolean isSucceeded, String uuid);
}
