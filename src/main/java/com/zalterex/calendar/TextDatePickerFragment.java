/*
 * Shows a DatePickerDialog starting on the "selDate" argument, or today if there are no arguments.
 * It returns the picked date together with the "textView" argument tag, so one callback can serve
 * several date fields. The first day of the week comes from the "startOfWeek" preference. The
 * callback is static, is set by newInstance and is cleared in onDestroy.
 */
package com.zalterex.calendar;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import app.core.PreferenceHelper;

import java.util.Calendar;

public class TextDatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Static: each newInstance replaces it, and onDestroy clears it even if a newer instance set
     * it.
     */
    static DateSetCallback callback;

    String targetTag;

    public static TextDatePickerFragment newInstance(DateSetCallback callback) {
        TextDatePickerFragment.callback = callback;
        return new TextDatePickerFragment();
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
            selectedTimeInMillis = getArguments().getLong("selDate");
            targetTag = getArguments().getString("textView");
        }

        callingCalendar.setTimeInMillis(selectedTimeInMillis);


        int year = callingCalendar.get(Calendar.YEAR);
        int month = callingCalendar.get(Calendar.MONTH);
        int day = callingCalendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);


        final String startWeekAt =
                PreferenceHelper.getString("startOfWeek", "1", getContext());
        // The preference must hold a number; it is used as a Calendar day constant, so the default
        // "1" means Sunday.
        dialog.getDatePicker().setFirstDayOfWeek(Integer.parseInt(startWeekAt));

        return dialog;
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
        if (callback != null) {
            // Only year, month and day are replaced, so the returned millis keep the current time
            // of day from getInstance.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            callback.onTextDateSet(targetTag, calendar.getTimeInMillis());
        }
    }

    interface DateSetCallback {
        void onTextDateSet(String tag, long selectedDateTimeInMillis);
    }
}
