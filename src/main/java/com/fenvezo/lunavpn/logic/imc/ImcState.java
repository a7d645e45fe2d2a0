package com.fenvezo.lunavpn.logic.imc;

/**
 * The access recommendation of the gateway's integrity check, as the engine reports it.
 */
public enum ImcState {
    UNKNOWN(0),
    ALLOW(1),
    BLOCK(2),
    ISOLATE(3);

    private final int mValue;

    ImcState(int value) {
        mValue = value;
    }

    /**
     * Null when no state has the value.
     */
    public static ImcState fromValue(int value) {
        for (ImcState state : ImcState.values()) {
            if (state.mValue == value) {
                return state;
            }
        }
        // Values outside 0..3 match no constant and give null rather than UNKNOWN, so callers must
        // check for null.
        return null;
    }
}
