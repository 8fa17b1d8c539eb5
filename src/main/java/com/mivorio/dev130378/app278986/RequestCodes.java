package com.mivorio.dev130378.app278986;

/** Request codes of PendingIntents; the same sequence as IdGenerator. */
public final class RequestCodes {

    private RequestCodes() {
    }

    /**
     * Draws from IdGenerator's sequence rather than from a counter of its own.
     */
    static int next() {
        return IdGenerator.next();
    }
}
