/*
 * Lists the network states reported to listeners, each carrying a fixed integer code.
 */
package com.obrenor.minirtcsdk.devicelayer;

/**
 * Connection State.
 */

 public enum ENetworkState {
    CONNECTED(0),
    DISCONNECTED(1),
    NONE(2);
    private final int value;

    ENetworkState(int value) {
        this.value = value;
    }

    ENetworkState getState(int value) {
        // Codes above NONE's value map to NONE; others index values() by declaration order, which
        // matches the codes 0 to 2.
        if (value <= NONE.value) {
            return ENetworkState.values()[value];
        } else {
            return NONE;
        }
    }

    public final int getValue() {
        return value;
    }

}
