/*
 * Stand-in of the Cydevia platform: a date without time of day.
 */
package com.cydevia.core.util.types;

import java.util.Calendar;
import java.util.Date;

public class DateOnly {

    private final Date date;

    public DateOnly(Date d) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(d);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        this.date = calendar.getTime();
    }

    public Date getDate() {
        return new Date(date.getTime());
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof DateOnly && ((DateOnly) obj).date.equals(date);
    }

    @Override
    public int hashCode() {
        return date.hashCode();
    }

    @Override
    public String toString() {
        return String.format("%tF", date);
    }
}
