/*
 * Formats a millisecond timestamp with a SimpleDateFormat pattern, building a new formatter on
 * each call.
 */
package com.oracle.util.date;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateUtil {

    public static String formatDate(String format, long ctm) {
        return new SimpleDateFormat(format).format(new Date(ctm));
    }

}
