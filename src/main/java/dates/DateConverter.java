package dates;

import app.persian.PersianCalendar;

/**
 * Converts between the two calendars of a JalaliDate.
 */
public class DateConverter {

    /**
     * Fills the Gregorian fields of the date from its Jalali year, month and day.
     */
    public void setDate(JalaliDate date) {
        PersianCalendar calendar = new PersianCalendar();
        // PersianCalendar counts months from 0, JalaliDate from 1.
        calendar.setPersianDate(date.getYear(), date.getMonth() - 1, date.getDay());
        // Its Calendar fields give the same day in the Gregorian calendar.
        date.setGregorian(calendar);
    }

    static void copy(PersianCalendar calendar, JalaliDate date) {
        date.setYear(calendar.getYear());
        date.setMonth(calendar.getMonth() + 1);
        date.setDay(calendar.getDay());
        date.setGregorian(calendar);
    }
}
