// Stand-in for the maker's utility library (com.deltopia): short date and time texts.
package com.deltopia.eclipse.util;

import java.text.DateFormat;
import java.util.Date;

public final class TimeFormatter {

    /**
     * Formats a time in epoch milliseconds as a short date and time of the default locale. A value
     * of 0 or less (unknown) gives {@code ""}.
     */
    public static String formatShort(long millis) {
        if (millis <= 0) {
            return "";
        }
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(millis));
    }

    private TimeFormatter() {
    }
}
