package app.persian;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PersianCalendarTest {

    @Test
    public void gregorianDayGivesPersianDateAndNames() {
        PersianCalendar calendar = new PersianCalendar();
        calendar.setTimeInMillis(1711022400000L); // 2024-03-21 12:00 GMT, a Thursday
        assertEquals("1403/01/02", calendar.formatDate());
        // The parts are separated by two spaces each, and the expected text must keep them.
        assertEquals("پنجشنبه  2  فروردین  1403", calendar.formatLongDate());
    }
}
