/*
 * Builds SimpleDateFormat objects fixed to English and offers a lazily created shared instance.
 */
package com.draronex.diagnostic.common;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class DateFormats
{
    /**
     * A shared date-time format that callers create on first use.
     */
    public SimpleDateFormat dateTimeFormat;
    public static DateFormats instance;
    
    /**
     * Locale.ENGLISH keeps month and day names English on any device locale; every call makes a
     * new formatter.
     */
    public static SimpleDateFormat createFormat(final String pattern) {
        return new SimpleDateFormat(pattern, Locale.ENGLISH);
    }
    
    public static SimpleDateFormat forPattern(final String pattern) {
        return createFormat(pattern);
    }

    /**
     * The second null test, under the lock, stops two threads that both passed the first test from
     * creating two instances.
     */
    public static DateFormats getInstance() {
        if (DateFormats.instance == null) {
            synchronized (DateFormats.class) {
                if (DateFormats.instance == null) {
                    DateFormats.instance = new DateFormats();
                }
            }
        }
        return DateFormats.instance;
    }
}
