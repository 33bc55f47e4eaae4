package app.persian;

/**
 * Names that PersianCalendar prints: the Persian months from Farvardin, and the weekdays from
 * Saturday to Friday.
 */
final class PersianNames {

    static final String[] monthNames = {"فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
            "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"};

    /**
     * Index 0 is Saturday and 6 is Friday, so a weekday lookup needs a Saturday-based index.
     */
    static final String[] weekdayNames = {"شنبه", "یکشنبه", "دوشنبه", "سه‌شنبه", "چهارشنبه", "پنجشنبه", "جمعه"};

    private PersianNames() {
    }
}
