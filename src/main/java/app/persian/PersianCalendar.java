/*
 * Extends GregorianCalendar with a cached Persian year, month and day. updateFields recomputes
 * them from the inherited instant whenever the overridden set, setTimeInMillis or setTimeZone
 * runs. The conversion passes through a day number: updateFields maps local millis to a day and
 * unpacks the fields that PersianCalendarMath.fromJulianDay packs. setPersianDate goes the other
 * way through toJulianDay and daysToMillis. The getters and format methods read only the cache,
 * plus DAY_OF_WEEK for the weekday name.
 */
package app.persian;

import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * یک Calendar با ماهیت پارسی هجری شمسی
 * فقط بخش تاریخ آن برای پارسی اصلاح شده است
 */
public class PersianCalendar extends GregorianCalendar {

    /**
     * Non-positive years are stored shifted down by one, so 0 becomes -1 and no year zero appears.
     * setPersianDate undoes that shift before converting.
     */
    private int year;
    private int month;
    private int day;
    private String separator = "/";

    /**
     * setTimeZone's override runs updateFields, so the cached date is already filled when the
     * constructor returns.
     */
    public PersianCalendar() {
        setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    // Converts a Julian day number to epoch millis, keeping the current time of day
    private long daysToMillis(long days) {
        long offset = getTimeZone().getOffset(getTimeInMillis());
        // The constant and day length match those in updateFields, and floorMod keeps only the
        // current local time within its day. updateFields therefore maps the result back to the
        // same day number.
        long millisLocal = days * 86400000 + PersianCalendarMath.floorMod(getTimeInMillis() + offset + 210866803200000L, 86400000);
        return millisLocal - 210866803200000L - offset;
    }

    private String pad2(int number) {
        if (number <= 9) {
            return "0" + number;
        } else {
            return String.valueOf(number);
        }
    }

    public String getMonthName() {
        return PersianNames.monthNames[month];
    }

    protected void updateFields() {
        // Read from a copy, so that computing the time does not normalise this calendar's fields
        // between the sets of set(year, month, day).
        long fieldsTime = ((GregorianCalendar) clone()).getTimeInMillis();
        long time = fieldsTime + getTimeZone().getOffset(fieldsTime) + 210866803200000L;
        long millis = (long) Math.floor(time);
        long julianDay = (millis / 86400000L);
        long value = PersianCalendarMath.fromJulianDay(julianDay);
        int year = (int) (value >> 16);
        if (year <= 0) {
            year--;
        }
        // Bits 8 to 15 hold the zero-based month and the low 8 bits hold the day, matching the
        // packing in fromJulianDay.
        int month = (int) ((value & 0xFF00) >> 8);
        int day = (int) (value & 0xFF);

        this.year = year;
        this.month = month;
        this.day = day;
    }

    public int getDay() {
        return day;
    }

    public String formatLongDate() {
        StringBuilder sb = new StringBuilder();
        sb.append(getWeekdayName()).append("  ").append(day).append("  ")
                .append(getMonthName()).append("  ").append(year);
        return sb.toString();
    }

    public int getMonth() {
        return month;
    }

    public String formatDate() {
        StringBuilder sb = new StringBuilder();
        // The month is cached zero-based, so it is printed plus one; for example year 1402, month
        // 0 and day 5 give 1402/01/05.
        sb.append(pad2(year)).append(separator).append(pad2(getMonth() + 1)).append(separator).append(pad2(day));
        return sb.toString();
    }

    public String getWeekdayName() {
        // Saturday maps to index 0 and Friday to index 6, and the default case also returns index
        // 6.
        int weekDay = get(DAY_OF_WEEK);
        switch (weekDay) {
            case MONDAY:
                return PersianNames.weekdayNames[2];
            case TUESDAY:
                return PersianNames.weekdayNames[3];
            case WEDNESDAY:
                return PersianNames.weekdayNames[4];
            case THURSDAY:
                return PersianNames.weekdayNames[5];
            case FRIDAY:
                return PersianNames.weekdayNames[6];
            case SATURDAY:
                return PersianNames.weekdayNames[0];
            case SUNDAY:
                return PersianNames.weekdayNames[1];
            default:
                return PersianNames.weekdayNames[6];
        }
    }

    public int getYear() {
        return year;
    }

    public void setPersianDate(int year, int month, int dayOfMonth) {
        this.year = year;
        this.month = month + 1;
        this.day = dayOfMonth;
        if (year <= 0) {
            year += 1;
        }
        long julianDay = PersianCalendarMath.toJulianDay(year, month, dayOfMonth);
        // setTimeInMillis runs updateFields, which overwrites the three fields assigned above with
        // values recomputed from the new time.
        setTimeInMillis(daysToMillis(julianDay));
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public void set(int field, int value) {
        super.set(field, value);
        // getTimeInMillis on the copy inside updateFields applies this pending field change before
        // the Persian date is recomputed.
        updateFields();
    }

    @Override
    public void setTimeInMillis(long millis) {
        super.setTimeInMillis(millis);
        updateFields();
    }

    @Override
    public void setTimeZone(TimeZone value) {
        super.setTimeZone(value);
        updateFields();
    }

    @Override
    public String toString() {
        String superStr = super.toString();
        // Drops the closing bracket of the inherited string so that the Persian date lands inside
        // it.
        superStr = superStr.substring(0, superStr.length() - 1);
        return superStr
                + ",PersianDate=" + formatDate()
                + "]";
    }
}
