/*
 * Formats a millisecond count by passing it unchanged to TimeFormatter.format.
 */
package com.mivorio.dev130378.app278986;

/** Radio83591's name for TimeFormatter. */
public final class DurationFormatter {

    /**
     * Private, so the class is never instantiated.
     */
    private DurationFormatter() {
    }

    public static String format(int millis) {
        return TimeFormatter.format(millis);
    }
}
