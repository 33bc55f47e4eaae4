package dates;

import java.util.Calendar;

import app.persian.PersianCalendar;

/**
 * Turns a Persian date held in a JalaliDate into the same day in the Gregorian calendar.
 */
public class DateConverter {

    /**
     * Reads the Persian year, month (1-based) and day of the given date and writes the
     * Gregorian ones back into it, e.g. 1360/01/01 becomes 1981/03/21.
     */
    public void setDate(JalaliDate date) {
        PersianCalendar calendar = new PersianCalendar();
        calendar.setPersianDate(date.getYear(), date.getMonth() - 1, date.getDay());
        date.setYear(calendar.get(Calendar.YEAR));
        date.setMonth(calendar.get(Calendar.MONTH) + 1);
        date.setDay(calendar.get(Calendar.DAY_OF_MONTH));
    }
}
