// Stand-in for ir.hamsaa.persiandatepicker.PersianDatePickerDialog (a Persian date picker library
// that no registry serves): a plain dialog with year, month and day pickers starting at the init
// date; confirming hands the chosen date to the listener as the app's own DateModel. Colours, title
// type and bottom-sheet form are not drawn. Called members only.
package ir.hamsaa.persiandatepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import app.calendar.impl.DateModelImpl;
import app.model.DateModelListener;
import app.persian.PersianCalendar;

public class PersianDatePickerDialog {
    private final Context context;
    private String positiveButton = "";
    private String negativeButton = "";
    private int minYear = 1300;
    private int maxYear = -1;
    private int initYear = 1360, initMonth = 1, initDay = 1;
    private DateModelListener listener;

    public PersianDatePickerDialog(Context context) {
        this.context = context;
    }

    public PersianDatePickerDialog setPositiveButtonString(String text) {
        positiveButton = text;
        return this;
    }

    public PersianDatePickerDialog setNegativeButton(String text) {
        negativeButton = text;
        return this;
    }

    /**
     * The flag is ignored and no today button is ever shown, unlike the library, which can add a
     * button that jumps to today's date.
     */
    public PersianDatePickerDialog setTodayButtonVisible(boolean visible) {
        return this;
    }

    public PersianDatePickerDialog setMinYear(int year) {
        minYear = year;
        return this;
    }

    /** -1 stands for this year. */
    public PersianDatePickerDialog setMaxYear(int year) {
        maxYear = year;
        return this;
    }

    public PersianDatePickerDialog setInitDate(int year, int month, int day) {
        initYear = year;
        initMonth = month;
        initDay = day;
        return this;
    }

    public PersianDatePickerDialog setActionTextColor(int colour) {
        return this;
    }

    public PersianDatePickerDialog setBackgroundColor(int colour) {
        return this;
    }

    public PersianDatePickerDialog setPickerBackgroundColor(int colour) {
        return this;
    }

    public PersianDatePickerDialog setTitleType(int type) {
        return this;
    }

    public PersianDatePickerDialog setShowInBottomSheet(boolean bottomSheet) {
        return this;
    }

    public PersianDatePickerDialog setListener(DateModelListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        NumberPicker year = picker(minYear, maxYear == -1 ? new PersianCalendar().getYear() : maxYear, initYear);
        NumberPicker month = picker(1, 12, initMonth);
        // Every month offers days 1 to 31 here, so a day such as 31 of month 12 can be confirmed,
        // where the library limits the days to the chosen month.
        NumberPicker day = picker(1, 31, initDay);
        LinearLayout pickers = new LinearLayout(context);
        pickers.addView(day);
        pickers.addView(month);
        pickers.addView(year);
        new AlertDialog.Builder(context).setView(pickers)
                .setPositiveButton(positiveButton, (dialog, which) -> {
                    DateModelImpl date = new DateModelImpl();
                    date.setYearMonthDay(year.getValue(), month.getValue(), day.getValue());
                    if (listener != null)
                        listener.onDateReady(date);
                })
                .setNegativeButton(negativeButton, null)
                .show();
    }

    private NumberPicker picker(int min, int max, int value) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(value);
        return picker;
    }
}
