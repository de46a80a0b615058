/*
 * Provides a pattern that matches http, https or ftp URLs and captures the scheme and the text
 * before the first slash, plus DecimalFormats built with English symbols.
 */
package com.draronex.diagnostic.common;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Shared URL pattern and decimal format factory.
 */
public final class TextFormats {
    public static final Pattern URL_PATTERN = Pattern.compile("^(https?|ftp)://([^/]+)");

    public static final DecimalFormat createFormat(String pattern) {
        return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.ENGLISH));
    }
}
