/*
 * Static pass-throughs to the commons-lang date helpers; each returns a new Date shifted by a
 * signed amount of days, hours, minutes or seconds, leaving the argument unchanged, and negative
 * amounts move backwards.
 */
package pl.pelritec.util;

import java.util.Date;

/**
 * Operacje na datach (przekazywane do commons-lang).
 */
public class DateUtils {

    public static Date addDays(Date date, int amount) {
        return org.apache.commons.lang.time.DateUtils.addDays(date, amount);
    }

    public static Date addHours(Date date, int amount) {
        return org.apache.commons.lang.time.DateUtils.addHours(date, amount);
    }

    public static Date addMinutes(Date date, int amount) {
        return org.apache.commons.lang.time.DateUtils.addMinutes(date, amount);
    }

    public static Date addSeconds(Date date, int amount) {
        return org.apache.commons.lang.time.DateUtils.addSeconds(date, amount);
    }
}
