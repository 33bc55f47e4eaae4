package dates;

import app.persian.PersianCalendar;

import java.util.Calendar;
import java.util.Date;

/**
 * A date in the Persian (Jalali) calendar together with the same day in the Gregorian calendar.
 * A date built from a point in time has both; for one set field by field, DateConverter.setDate
 * fills the Gregorian part from the Jalali part. Months count from 1.
 */
public class JalaliDate {
    /**
     * All fields are 0 until set; only DateConverter fills the Gregorian ones.
     */
    private int year;
    private int month;
    private int day;
    private int gregorianYear;
    private int gregorianMonth;
    private int gregorianDay;

    public JalaliDate() {
    }

    public JalaliDate(Date date) {
        // A null date throws.
        this(date.getTime());
    }

    public JalaliDate(long time) {
        PersianCalendar calendar = new PersianCalendar();
        calendar.setTimeInMillis(time);
        DateConverter.copy(calendar, this);
    }

    public int getYear() {
        return year;
    }

    /**
     * Changing a Jalali field leaves the Gregorian fields stale until DateConverter.setDate.
     */
    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getGregorianYear() {
        return gregorianYear;
    }

    public int getGregorianMonth() {
        return gregorianMonth;
    }

    public int getGregorianDay() {
        return gregorianDay;
    }

    void setGregorian(Calendar calendar) {
        gregorianYear = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, hence +1.
        gregorianMonth = calendar.get(Calendar.MONTH) + 1;
        gregorianDay = calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * The Jalali date as year/month/day with two-digit month and day, e.g. 1402/07/05.
     */
    @Override
    public String toString() {
        // The year is not padded.
        return year + "/" + (month < 10 ? "0" : "") + month + "/" + (day < 10 ? "0" : "") + day;
    }
}
