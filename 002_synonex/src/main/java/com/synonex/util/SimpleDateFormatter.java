package com.synonex.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/*
 * Formats the current date with a configurable format string.
 */
public class SimpleDateFormatter {

    protected final String DefaultFormatString = "yyyy-MM-dd HH:mm:ss";

    public String FormatString = DefaultFormatString;

    /**
     * Formats the current date using the string saved in FormatString.
     */
    public String formatDate() {
	return formatDate(FormatString);
    }

    /**
     * Formats the current date using the specified format string.
     */
    public String formatDate(String format) {
	// A new SimpleDateFormat is built per call because instances are not thread-safe. An invalid
	// pattern throws IllegalArgumentException.
	return new SimpleDateFormat(format).format(new Date());
    }
}
