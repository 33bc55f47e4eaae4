/*
 * Converts between Persian dates and day numbers with floor-based arithmetic over 2820-year
 * cycles. fromJulianDay calls toJulianDay to find where its year and month begin.
 */
package app.persian;

public abstract class PersianCalendarMath {
    /**
     * The result takes the sign of y, so floorMod(-1, 2820) is 2819 where % would give -1.
     */
    public static long floorMod(double x, double y) {
        return (long)(x - y * Math.floor(x / y));
    }

    public static boolean isLeapYear(int persianYear) {
        return floorMod((floorMod(persianYear-474, 2820)+474+38) * 682, 2816) < 682;
    }

    // Packs the result as (year << 16) | (month << 8) | day
    public static long fromJulianDay(long julianDay) {
        double depoch = julianDay - PersianCalendarMath.toJulianDay(475, 0, 1);
        long cycle = floorMod(depoch, 1029983);
        long cyear = (cycle != 1029982 ?
                (long) Math.floor((2816.0 * cycle + 1031337) / 1028522) : 2820);
        long ycycle = (long) Math.floor(depoch / 1029983);
        long year = 2820 * ycycle + 474 + cyear;
        long yday = (julianDay + 1) - PersianCalendarMath.toJulianDay(year, 0, 1);
        // The first six months have 31 days each (6*31 = 186) and later months have 30. So yday
        // 187 gives ceil(181/30)-1 = 6.
        long month = (long) (yday <= 186 ? Math.ceil(yday / 31.0) - 1 : Math.ceil((yday - 6) / 30.0) - 1);
        long day = julianDay - (PersianCalendarMath.toJulianDay(year, (int)month, 1) - 1);
        return (year << 16) | (month << 8) | day;
    }

    public static long toJulianDay(long year, int month, int day) {
        long epbase = year - 474;
        long epyear = 474 + floorMod(epbase, 2820);
        // Days before month 7 are 7*30+6 = 216, which equals 6*31+30.
        long mdays = (month < 7 ? month * 31 : month * 30 + 6);
        long persianEpochInJulianDay = 1948320;
        long r1 = 365 * (epyear - 1) + (long) Math.floor((epyear * 682 - 110) / 2816.0)
                + (long) Math.floor(epbase / 2820.0) * 1029983;
        return persianEpochInJulianDay + r1 + mdays + day;
    }
}
