package com.obrenor.minirtcsdk.devicelayer;

/**
 * Permission Type.
 */
public enum EPermissionType {
    AUDIO_PERMISSION(0),
    VIDEO_PERMISSION(1);
    private final int value;

    EPermissionType(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }
}
