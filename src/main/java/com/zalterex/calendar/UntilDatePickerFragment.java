/*
 * Date picker for a recurrence end date. It starts on the "selDate" argument or today, and reports
 * the picked date plus a two-letter week-start code to a static DateSelectionCallback. The first
 * day of the week comes from the "startOfWeek" preference, and onDateSet turns it back into a
 * code. newInstance must be called before showing the dialog so that the callback is set.
 */
package com.zalterex.calendar;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import app.core.PreferenceHelper;

import java.util.Calendar;

public class UntilDatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Static: each newInstance replaces it, and onDestroy clears it even if a newer instance set
     * it.
     */
    static DateSelectionCallback callback;

    public static UntilDatePickerFragment newInstance(DateSelectionCallback listener) {
        // Fragment factory
        UntilDatePickerFragment fragment = new UntilDatePickerFragment();
        callback = listener;
        return fragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        callback = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Calendar callingCalendar = Calendar.getInstance();
        long selectedTimeInMillis = callingCalendar.getTimeInMillis();

        if (getArguments() != null) {
            // If arguments exist without "selDate", getLong yields 0 and the picker opens at the
            // epoch date.
            selectedTimeInMillis = getArguments().getLong("selDate");

        }

        callingCalendar.setTimeInMillis(selectedTimeInMillis);


        int year = callingCalendar.get(Calendar.YEAR);
        int month = callingCalendar.get(Calendar.MONTH);
        int day = callingCalendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);


        final String startWeekAt =
                PreferenceHelper.getString("startOfWeek", "1", getContext());
        // The preference must hold a number; it is passed as a Calendar day constant, where 1 is
        // Sunday.
        dialog.getDatePicker().setFirstDayOfWeek(Integer.parseInt(startWeekAt));

        return dialog;
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
        if (callback != null) {
            // Only year, month and day are replaced, so the result keeps the current time of day.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            int firstDay = datePicker.getFirstDayOfWeek();
            String startOfWeek = "SU";
            // Calendar constants map as 1 to SU, 2 to MO and 7 to SA. Any other first day keeps
            // the default SU.
            switch (firstDay) {
                case 1:
                    startOfWeek = "SU";
                    break;
                case 2:
                    startOfWeek = "MO";
                    break;
                case 7:
                    startOfWeek = "SA";
                    break;
            }
            callback.onDateSelected(calendar.getTimeInMillis(), startOfWeek);

        }
    }

    interface DateSelectionCallback {
        void onDateSelected(long selectedDateTimeInMillis, String weekStartsWith);
    }
}
