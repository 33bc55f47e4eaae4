/*
 * Checks the app.persian PersianCalendar on fixed instants: the numeric date, the long date with
 * weekday and month names, and a date set after a 31st.
 */
package app.persian;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import org.junit.Test;

public class PersianCalendarTest {

    @Test
    public void gregorianDayGivesPersianDateAndNames() {
        PersianCalendar calendar = new PersianCalendar();
        calendar.setTimeInMillis(1711022400000L); // 2024-03-21 12:00 GMT, a Thursday
        assertEquals("1403/01/02", calendar.formatDate());
        // The long form joins weekday, day without a leading zero, month name and year with two
        // spaces each.
        assertEquals("پنجشنبه  2  فروردین  1403", calendar.formatLongDate());
        calendar.setTimeInMillis(1706702400000L); // 2024-01-31 12:00 GMT
        calendar.set(2024, Calendar.FEBRUARY, 15);
        assertEquals("1402/11/26", calendar.formatDate());
    }
}
