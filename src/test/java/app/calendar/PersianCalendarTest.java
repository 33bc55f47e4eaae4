/*
 * Checks that PersianCalendar turns Gregorian days into yyyy/MM/dd Persian text around the new
 * year and month ends, and that PersianCalendarMath converts between Julian day numbers and
 * Persian dates, whose packed form keeps year, zero-based month and day in separate bit fields.
 */
package app.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.persian.PersianCalendarMath;
import java.util.Calendar;
import org.junit.Test;

public class PersianCalendarTest {

    @Test
    public void gregorianDaysBecomePersianDates() {
        PersianCalendar calendar = new PersianCalendar();
        // March 20, 2024 gives the first day of 1403 and March 19 the last day of 1402, so these
        // two lines pin the year boundary.
        calendar.set(2024, Calendar.MARCH, 20);
        assertEquals("1403/01/01", calendar.formatPersianDate());
        calendar.set(2024, Calendar.MARCH, 19);
        assertEquals("1402/12/29", calendar.formatPersianDate());
        calendar.set(2025, Calendar.MARCH, 20);
        assertEquals("1403/12/30", calendar.formatPersianDate());
        calendar.set(2023, Calendar.OCTOBER, 22);
        assertEquals("1402/07/30", calendar.formatPersianDate());
        // from the 31st, a February date: the month set on the way has no 31st, the date is still the one set
        calendar.set(2024, Calendar.JANUARY, 31);
        calendar.set(2024, Calendar.FEBRUARY, 15);
        // The twelfth month of 1402 ends on day 29 (March 19), so its first day is February 20,
        // and February 15, five days earlier, is day 26 of month 11.
        assertEquals("1402/11/26", calendar.formatPersianDate());
    }

    @Test
    public void julianDaysAndLeapYears() {
        // 2460390 is the Julian day number of 20 March 2024, the same day as 1403/01/01 above. The
        // result keeps the year above bit 16, the zero-based month in bits 8 to 15 and the day in
        // the low 8 bits.
        long packed = PersianCalendarMath.fromJulianDay(2460390);
        assertEquals(1403, packed >> 16);
        assertEquals(0, packed >> 8 & 0xFF);
        assertEquals(1, packed & 0xFF);
        // The reverse call takes the same zero-based month, so month 0 is the first month.
        assertEquals(2460390, PersianCalendarMath.toJulianDay(1403, 0, 1));
        assertTrue(PersianCalendarMath.isLeapYear(1399));
        assertFalse(PersianCalendarMath.isLeapYear(1403));
    }
}
