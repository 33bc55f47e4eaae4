package app.model;

import java.util.Date;

/**
 * A date with access to its day, month name, year and milliseconds
 */
public interface DateModel {

    /**
     * Implementations define the ranges and the calendar of these fields.
     */
    int getDay();
    int getYear();
    int getMonth();
    String getMonthName();
    int getDayOfWeek();

    Date getDate();
    String getDateString();
    String getFullDescription();

    void setMillis(Long millis);
    void setDate(Date date);
    void setYearMonthDay(int year, int month, int day);

    long getTimeMillis();


}
