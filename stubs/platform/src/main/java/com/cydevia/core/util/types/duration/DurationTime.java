/*
 * Stand-in of the Cydevia platform: a duration in days and hours, written as "2d 1 1/2h".
 */
package com.cydevia.core.util.types.duration;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DurationTime {

    private static final long HOUR = 3600000L;

    private static final Pattern FORM = Pattern.compile("\\s*(?:([\\d /]+)d)?\\s*(?:([\\d /]+)h)?\\s*");

    private Fraction days;

    private Fraction hours;

    DurationTime(Fraction days, Fraction hours) {
        this.days = days;
        this.hours = hours;
    }

    /** @return the length in milliseconds, a day being oneDayLength milliseconds */
    public long getLength(long oneDayLength) {
        return Math.round(days.doubleValue() * oneDayLength + hours.doubleValue() * HOUR);
    }

    /** Parses the written form; the receiver is not changed. */
    public DurationTime parseDuration(String s) {
        Matcher matcher = FORM.matcher(s);
        if (s.trim().isEmpty() || !matcher.matches()) {
            throw new IllegalArgumentException("Not a duration: " + s);
        }
        return new DurationTime(matcher.group(1) == null ? new Fraction(0) : Fraction.parse(matcher.group(1)),
                matcher.group(2) == null ? new Fraction(0) : Fraction.parse(matcher.group(2)));
    }

    /** Moves whole days out of the hours. */
    public void toCollapsedForm(long oneDayLength) {
        int hoursPerDay = (int) (oneDayLength / HOUR);
        if (hoursPerDay > 0 && hours.whole >= hoursPerDay) {
            days.whole += hours.whole / hoursPerDay;
            hours.whole %= hoursPerDay;
        }
    }

    @Override
    public String toString() {
        boolean noDays = days.doubleValue() == 0;
        boolean noHours = hours.doubleValue() == 0;
        if (noDays && noHours) {
            return "0h";
        }
        return ((noDays ? "" : days + "d") + (noHours ? "" : (noDays ? "" : " ") + hours + "h"));
    }
}
