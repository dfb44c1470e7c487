/*
 * Shows a system time picker preset from the arguments. It passes the picked hour and minute,
 * together with the "textView" field name from the arguments, to a listener that create() stores
 * in a static field and onDestroy clears.
 */
package com.zalterex.calendar;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Dialog to show Time Picker
 */
public class TimePickerDialogFragment extends DialogFragment implements
		TimePickerDialog.OnTimeSetListener {

	interface TimeSetListener {
		public void onTimeSelected(String targetField, int hourOfDay,
				int minutes);
	}

	/**
	 * This field is static, so every instance shares it and the most recent create() call decides
	 * who is notified.
	 */
	static TimeSetListener listener;

	String targetField;

	/**
	 * Create a new instance of TimePickerDialogFragment
	 */
	public static TimePickerDialogFragment create(
			TimeSetListener timeSetListener) {
		TimePickerDialogFragment fragment = new TimePickerDialogFragment();
		listener = timeSetListener;
		return fragment;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		listener = null;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Calendar cal = Calendar.getInstance();

		if (getArguments() != null) {
			String time = getArguments().getString("Time");
			targetField = getArguments().getString("textView");

			// Parses "Time" as a 12-hour time with an AM/PM marker. Only the hour and minute are
			// read afterward, and if parsing fails the calendar keeps the current time.
			SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
			try {
				cal.setTimeInMillis(sdf.parse(time).getTime());
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);

		// Create a new instance of TimePickerDialog and return it
		return new TimePickerDialog(getActivity(), this, hourOfDay, minute,
				false);
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		if (listener != null) {
			listener.onTimeSelected(targetField, hourOfDay, minute);
		}
	}
}
