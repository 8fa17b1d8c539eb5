package com.mivorio.dev130378.app278986;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The feed reader's dates. They are stored as "yyyy-MM-dd HH:mm:ss" in UTC, so that comparing the
 * strings compares the dates (the provider sorts and compares them as text); parse also reads the
 * dates feeds carry (RFC 822 in RSS, ISO 8601 in Atom).
 */
public final class DateUtils {

    private static final String STORED = "yyyy-MM-dd HH:mm:ss";
    /**
     * Tried in order. parse stops reading where a pattern ends, so "yyyy-MM-dd" would also accept
     * the start of a longer form and must stay last.
     */
    private static final String[] READ = {
            STORED,
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm:ss zzz",
            "d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm Z",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd"
    };

    private DateUtils() {
    }

    /** Now, in the stored form. */
    public static String now() {
        return format(new Date());
    }

    public static String getCurrentDateString() {
        return now();
    }

    public static String format(Date date) {
        return utc(STORED).format(date);
    }

    /** The date a stored or feed date string stands for, or null when it is none of them. */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        for (String pattern : READ) {
            try {
                return utc(pattern).parse(text.trim());
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }

    /** For display: the time for a date of today's day, else the date. */
    public static String formatDate(Date date, Date today) {
        // The device's time zone, so "today" is the local day, not the UTC day of the stored
        // string.
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        Calendar now = Calendar.getInstance();
        now.setTime(today);
        boolean sameDay = day.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && day.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
        return (sameDay ? DateFormat.getTimeInstance(DateFormat.SHORT)
                : DateFormat.getDateInstance(DateFormat.MEDIUM)).format(date);
    }

    private static SimpleDateFormat utc(String pattern) {
        // Locale.US, so English day and month names such as "Tue" and "Mar" parse on any device
        // locale.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        // Stored strings are read back as the same instant; feed patterns with Z, zzz or XXX take
        // the zone from the text.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Non-lenient, so e.g. month 13 fails and the next pattern is tried instead of rolling
        // into the next year.
        format.setLenient(false);
        return format;
    }
}
