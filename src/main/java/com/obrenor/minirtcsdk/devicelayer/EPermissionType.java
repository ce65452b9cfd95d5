/*
 * Tells apart the audio and the video kind of permission.
 */
package com.obrenor.minirtcsdk.devicelayer;

/**
 * Permission Type.
 */
public enum EPermissionType {
    AUDIO_PERMISSION,
    VIDEO_PERMISSION
}
