package com.obrenor.minirtcsdk;

/**
 * Media Type.
 */
public enum EMRTCMediaType {
    AUDIO(0),
    VIDEO(1);
    private final int value;

    EMRTCMediaType(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }
}
