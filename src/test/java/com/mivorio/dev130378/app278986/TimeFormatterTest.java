/*
 * Checks the time labels: a negative time shows "0:00", 65,999 ms truncates to "1:05", and
 * 3,723,000 ms gains an hour field as "1:02:03".
 */
package com.mivorio.dev130378.app278986;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {

    @Test
    public void formatsMillisecondsAsTheTimeLabelShowsThem() {
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("1:05", TimeFormatter.format(65_999));
        assertEquals("1:02:03", DurationFormatter.format(3_723_000));
    }
}
