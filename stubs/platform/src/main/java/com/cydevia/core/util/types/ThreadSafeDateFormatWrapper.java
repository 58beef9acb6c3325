/*
 * Stand-in of the Cydevia platform: a date format that may be shared between threads.
 */
package com.cydevia.core.util.types;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.util.Date;

public class ThreadSafeDateFormatWrapper extends DateFormat {

    private static final long serialVersionUID = 1L;

    private final DateFormat delegate;

    public ThreadSafeDateFormatWrapper(DateFormat delegate) {
        this.delegate = delegate;
        this.calendar = delegate.getCalendar();
        this.numberFormat = delegate.getNumberFormat();
    }

    @Override
    public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
        synchronized (delegate) {
            return delegate.format(date, toAppendTo, pos);
        }
    }

    @Override
    public Date parse(String source, ParsePosition pos) {
        synchronized (delegate) {
            return delegate.parse(source, pos);
        }
    }
}
