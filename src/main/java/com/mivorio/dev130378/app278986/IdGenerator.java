package com.mivorio.dev130378.app278986;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new int on every call, e.g. as request codes of PendingIntents so that two of them do
 * not replace each other. Seeded from the clock so a new process does not reuse an earlier one's codes.
 */
public final class IdGenerator {

    /**
     * Seeded with the epoch seconds cut to int; incrementAndGet gives each call, on any thread, a
     * value not handed out before in this process.
     */
    private static final AtomicInteger last = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    private IdGenerator() {
    }

    static int next() {
        return last.incrementAndGet();
    }

    static int nextId() {
        return next();
    }
}
