package com.oracle.util.date;

import java.sql.Date;
import java.text.SimpleDateFormat;

public final class DateUtil {

    /**
     * A new SimpleDateFormat is built per call because SimpleDateFormat is not thread-safe; ctm is
     * epoch milliseconds.
     */
    public static String formatDate(String format, long ctm) {
        SimpleDateFormat tmpsdf = new SimpleDateFormat(format);
        Date tmpd = new Date(ctm);
        return tmpsdf.format(tmpd);
    }

}
