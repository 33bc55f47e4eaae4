/*
 * Extends GregorianCalendar so that each change made through set, setTimeInMillis or setTimeZone
 * also recomputes a Persian year, month and day. updateFields copies the calendar, reads its
 * Gregorian year, 0-based month and day, and passes them to gregorianToPersian. That method counts
 * days from a fixed epoch and splits them into 33-year cycles, 4-year blocks, years and months.
 * The results are kept in three fields that formatPersianDate and toString read, with the month
 * stored 0-based until getPersianMonth adds one.
 */
package app.calendar;

import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class PersianCalendar extends GregorianCalendar {
    /**
     * Placed between year, month and day by formatPersianDate; set to a slash in the constructor
     * and not changed elsewhere in this class.
     */
    private String dateSeparator;
    /**
     * 0-based, as produced by gregorianToPersian; getPersianMonth converts it to 1 to 12.
     */
    private int persianMonth;
    private int persianYear;
    private int persianDay;

    /**
     * February is 28 here; gregorianToPersian adds the leap day separately for months after
     * February.
     */
    private static int[] gregorianMonthLengths = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
    /**
     * The final 29 is never read: the month loop stops at index 11, so the last month takes
     * whatever days remain, including a 30th.
     */
    private static int[] persianMonthLengths = { 31, 31, 31, 31, 31, 31, 30, 30, 30, 30, 30, 29 };

    public PersianCalendar() {
        super(TimeZone.getDefault(), Locale.getDefault());
        this.dateSeparator = "/";
    }

    /**
     * Pads 0 to 9 with a leading zero, so 7 becomes "07"; larger values, such as a four-digit
     * year, pass through unchanged.
     */
    private String padTwoDigits(int number) {
        if (number > 9) {
            return String.valueOf(number);
        } else {
            return "0" + number;
        }
    }

    /**
     * Mutable holder used both for the Gregorian input and for the Persian result of
     * gregorianToPersian; it has no month setter.
     */
    static class PersianDate {
        private int year;
        private int month;
        private int day;

        PersianDate(int y, int m, int d) {
            this.year = y;
            this.month = m;
            this.day = d;
        }

        public int getDay() {
            return day;
        }

        public int getYear() {
            return year;
        }

        public int getMonth() {
            return month;
        }

        public void setDay(int day) {
            this.day = day;
        }

        public void setYear(int year) {
            this.year = year;
        }

        @Override
        public String toString() {
            // Unpadded, and the month prints as stored, so a 0-based month is not shifted.
            return getYear() + "/" + getMonth() + "/" + getDay();
        }
    }

    /**
     * Expects a Gregorian year, a 0-based month and a 1-based day, and changes the passed object's
     * year and day while working, so callers hand it a fresh instance.
     */
    private static PersianDate gregorianToPersian(PersianDate date) {
        int pYear;
        int serial;

        if (date.getMonth() > 11 || date.getMonth() < -11) {
            throw new IllegalArgumentException();
        }

        // Counting from 1600 keeps the leap tests below valid, since 1600 is a multiple of 4, 100
        // and 400.
        date.setYear(date.getYear() - 1600);
        date.setDay(date.getDay() - 1);
        // Days from 1 January 1600 to 1 January of the target year: 365 per year plus the leap
        // days of the earlier years under the 4/100/400 rule.
        serial = 365 * date.getYear() + (int) Math.floor((date.getYear() + 3) / 4);
        serial = serial - (int) (Math.floor((date.getYear() + 99) / 100));
        serial = serial + (int) (Math.floor((date.getYear() + 399) / 400));

        for (int i = 0; i < date.getMonth(); i++) {
            serial = serial + gregorianMonthLengths[i];
        }

        if (date.getMonth() > 1
                && (((date.getYear() % 4 == 0) && (date.getYear() % 100 != 0)) || (date.getYear() % 400 == 0))) {
            serial++;
        }
        // Moves day zero to 20 March 1600, day index 79 of that leap year, which this arithmetic
        // takes as month 0, day 1 of Persian year 979.
        serial = serial + date.getDay() - 79;
        // Each 33-year cycle is 12053 days (33 × 365 + 8). Example: 20 March 2024 gives serial
        // 154863 here; 12 cycles make the year 1375 and leave 10227, exactly 7 blocks of 1461, so
        // the year becomes 1403 with serial 0, giving month 0, day 1.
        pYear = 979 + 33 * ((int) Math.floor(serial / 12053));
        serial %= 12053;
        // A 4-year block is 1461 days, and inside it the first year is the 366-day one.
        pYear = pYear + 4 * ((int) Math.floor(serial / 1461));
        serial %= 1461;
        // Past the first 366 days, one day is dropped and the rest split into 365-day years, so
        // serial 366 becomes the next year with day index 0.
        if (serial >= 366) {
            pYear = pYear + (int) Math.floor((serial - 1) / 365);
            serial = (serial - 1) % 365;
        }
        int i;
        // Subtracts whole months while the remaining days reach the month's length; what is left
        // is the 0-based day within the month.
        for (i = 0; i < 11 && serial >= persianMonthLengths[i]; i += 1) {
            serial -= persianMonthLengths[i];
        }
        int pMonth = i;
        int pDay = serial + 1;

        return new PersianDate(pYear, pMonth, pDay);

    }

    /**
     * Only YEAR, MONTH and DAY_OF_MONTH are read, from a copy, so that recomputing them does not
     * normalise this calendar's fields between the sets of set(year, month, day).
     */
    protected void updateFields() {
        GregorianCalendar fields = (GregorianCalendar) clone();
        int gregorianYear = fields.get(YEAR);
        int gregorianMonth = fields.get(MONTH);
        int gregorianDay = fields.get(DAY_OF_MONTH);
        // Calendar's MONTH is already 0-based, as gregorianToPersian expects; a new PersianDate is
        // passed because that method alters its argument.
        PersianDate result = gregorianToPersian(new PersianDate(gregorianYear, gregorianMonth, gregorianDay));
        persianYear = result.getYear();
        persianMonth = result.getMonth();
        persianDay = result.getDay();
    }



    /**
     * Returns the persian month
     *
     * @return The persian month
     */
    public int getPersianMonth() {
        // Stored month is 0-based, so this returns 1 to 12.
        return persianMonth + 1;
    }

    /**
     * Formats the persian calendar date as year, month and day with two-digit padding
     *
     * @return Formatted date
     */
    public String formatPersianDate() {
        StringBuilder dateFormat = new StringBuilder();
        // Example: year 1403, stored month 0 and day 1 give "1403/01/01".
        dateFormat.append(padTwoDigits(persianYear))
                .append(dateSeparator)
                .append(padTwoDigits(getPersianMonth()))
                .append(dateSeparator)
                .append(padTwoDigits(persianDay));
        return dateFormat.toString();
    }

    /**
     * Equality and hash are the GregorianCalendar ones; the Persian fields are not compared.
     */
    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }


    /**
     * Each single-field set recomputes the Persian date at once, so the Persian fields follow
     * every change made through this method.
     */
    @Override
    public void set(int field, int value) {
        super.set(field, value);
        updateFields();
    }

    /**
     * Recomputes the Persian date after the new instant is applied.
     */
    @Override
    public void setTimeInMillis(long millis) {
        super.setTimeInMillis(millis);
        updateFields();
    }

    /**
     * A new zone can move the local date, so the Persian date is recomputed.
     */
    @Override
    public void setTimeZone(TimeZone zone) {
        super.setTimeZone(zone);
        updateFields();
    }

    /**
     * Returns the Gregorian calendar's string form with the persian date appended.
     */
    @Override
    public String toString() {
        String gregorianCalendarString = super.toString();

        StringBuilder stringBuilder = new StringBuilder();
        // Drops the superclass string's final character, expected to be its closing bracket, and
        // closes the string again after the Persian date.
        stringBuilder.append(gregorianCalendarString.substring(0, gregorianCalendarString.length() - 1))
                .append(",")
                .append("PersianDate=")
                .append(formatPersianDate())
                .append("]");

        return stringBuilder.toString();
    }

}
