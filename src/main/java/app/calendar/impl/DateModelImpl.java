/*
 * Implements DateModel by forwarding each getter to a PersianDateState held in one field.
 * setMillis and setDate swap in a new state built from their argument, while setYearMonthDay edits
 * the current state in place.
 */
package app.calendar.impl;

import java.util.Date;

import app.model.DateModel;

public class DateModelImpl implements DateModel {

    private PersianDateState state;
    /**
     * Builds a throwaway PersianDateState only to call isValid on it; no instance state is
     * touched.
     */
    public static boolean isValidValue(final int i) {
        return new PersianDateState().isValid(i);
    }

    public DateModelImpl() {
        state = new PersianDateState();
    }

    @Override
    public int getDayOfWeek() {
        return state.getDayOfWeek();
    }

    @Override
    public void setMillis(Long milliseconds) {
        state = new PersianDateState(milliseconds);
    }

    @Override
    public Date getDate() {
        return state.toDate();
    }

    @Override
    public String getDateString() {
       return state.getDateString();
    }

    @Override
    public String getFullDescription() {
        // Joins the date string, day number, month name and day-of-week number, with two spaces
        // between each.
        return getDateString() + "  " + getDay() + "  "
                + getMonthName() + "  " + getDayOfWeek();
    }

    @Override
    public String getMonthName() {
        return state.getMonthName();
    }

    @Override
    public int getYear() {
        return state.getYear();
    }

    @Override
    public int getMonth() {
        return state.getMonth();
    }

    @Override
    public int getDay() {
        return state.getDay();
    }

    @Override
    public void setDate(Date date) {
        state = new PersianDateState(date);
    }

    @Override
    public long getTimeMillis() {
        return state.getTimeMillis();
    }

    @Override
    public void setYearMonthDay(int y, int m, int d) {
        // Year, then month, then day are set on the current state; if one throws, the trace is
        // printed, the call returns normally and setters already run keep their change.
        try {
            state.setYear(y);
            state.setMonth(m);
            state.setDay(d);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
