/*
 * Gives each stream direction a fixed integer code through getValue, so the code does not depend
 * on the order of the constants.
 */
package com.obrenor.minirtcsdk;

/**
 * Stream direction of a kind of media. NONE means that kind of media is not requested.
 */
public enum EMRTCStreamType {
    NONE(0),
    SEND_RECEIVE(1),
    SEND_ONLY(2),
    RECEIVE_ONLY(3);
    private final int value;

    EMRTCStreamType(int value) {
        this.value = value;
    }

    /**
     * @return The value passed to native.
     */
    public final int getValue() {
        return value;
    }
}
