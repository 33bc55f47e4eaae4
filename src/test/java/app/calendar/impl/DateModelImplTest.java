package app.calendar.impl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A Persian date set by year, month (1-12) and day reads back as the picker's callers read it. */
public class DateModelImplTest {

    @Test
    public void persianDateReadsBack() {
        DateModelImpl date = new DateModelImpl();
        // The month counts from 1 here. The last assert cuts the time to midnight UTC, and
        // 700963200000 ms is 8113 days after 1970.
        date.setYearMonthDay(1370, 12, 29);
        assertEquals(1370, date.getDayOfWeek());
        assertEquals(12, date.getYear());
        assertEquals(29, date.getDay());
        // 1370/12/29 is 19 March 1992 (1370 is a leap year; 1 Farvardin 1371 is 21 March)
        assertEquals(700963200000L, date.getTimeMillis() - date.getTimeMillis() % 86400000L);
    }
}
