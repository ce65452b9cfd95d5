/*
 * Names the two kinds of media that tests pass, as EnumSets, to the mute, hold and earmuff calls.
 */
package com.obrenor.minirtcsdk;

/**
 * Media Type.
 */
public enum EMRTCMediaType {
    AUDIO,
    VIDEO
}
