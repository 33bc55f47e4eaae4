package dates;

import java.util.Date;

import app.persian.PersianCalendar;

/**
 * A year, month and day; made from a Date it holds that day in the Persian calendar.
 */
public class JalaliDate {
    private int year;
    private int month;
    private int day;

    public JalaliDate() {
    }

    public JalaliDate(Date date) {
        PersianCalendar calendar = new PersianCalendar();
        calendar.setTimeInMillis(date.getTime());
        year = calendar.getYear();
        month = calendar.getMonth() + 1;
        day = calendar.getDay();
    }

    public int getYear() {
        return year;
    }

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

    /**
     * yyyy/MM/dd, e.g. 1402/07/05.
     */
    @Override
    public String toString() {
        return String.format(java.util.Locale.ENGLISH, "%04d/%02d/%02d", year, month, day);
    }
}
