/*
 * Translates one DTMF key, given as a string, into the matching Android ToneGenerator tone
 * constant so a caller can play it. Only the sixteen exact one-character keys 0-9, *, # and
 * upper-case A-D match. Anything else, including lower-case letters and longer strings, falls to
 * TONE_UNKNOWN, which a caller can test for to skip playback.
 */
package com.obrenor.minirtcsdk;

import android.media.ToneGenerator;

/**
 * Maps DTMF digits to ToneGenerator tones.
 */
public class DtmfTones {
    /**
     * @param digit One of 0-9, *, # and A-D.
     * @return The ToneGenerator.TONE_DTMF_* tone of the digit, or ToneGenerator.TONE_UNKNOWN when it
     *         has none.
     */
    public static int getDTMFToneForDigit(String digit) {
        // A switch on a String throws NullPointerException when digit is null, so callers must
        // pass a non-null key.
        switch (digit) {
            case "0": return ToneGenerator.TONE_DTMF_0;
            case "1": return ToneGenerator.TONE_DTMF_1;
            case "2": return ToneGenerator.TONE_DTMF_2;
            case "3": return ToneGenerator.TONE_DTMF_3;
            case "4": return ToneGenerator.TONE_DTMF_4;
            case "5": return ToneGenerator.TONE_DTMF_5;
            case "6": return ToneGenerator.TONE_DTMF_6;
            case "7": return ToneGenerator.TONE_DTMF_7;
            case "8": return ToneGenerator.TONE_DTMF_8;
            case "9": return ToneGenerator.TONE_DTMF_9;
            case "*": return ToneGenerator.TONE_DTMF_S;
            case "#": return ToneGenerator.TONE_DTMF_P;
            case "A": return ToneGenerator.TONE_DTMF_A;
            case "B": return ToneGenerator.TONE_DTMF_B;
            case "C": return ToneGenerator.TONE_DTMF_C;
            case "D": return ToneGenerator.TONE_DTMF_D;
            default: return ToneGenerator.TONE_UNKNOWN;
        }
    }
}
