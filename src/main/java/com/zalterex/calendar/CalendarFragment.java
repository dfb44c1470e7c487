/*
 * Keeps a month grid pager and a day pager on the same day. A date picked in the grid or a month
 * swipe recentres the day pager, and a day swipe moves the month pager and its selection.
 * updateTitle stores the shown day under "CurrDay" in the fragment arguments, and getCurrentDay
 * and createBundle read it back, so the arguments must exist before the first title update.
 * goToToday and reload rebuild both adapters through setupPagers, and a menu action links a chosen
 * note to the current day for signed-in users.
 */
package com.zalterex.calendar;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager2.widget.ViewPager2;
import androidx.viewpager2.widget.ViewPager2.OnPageChangeCallback;

import app.calendar.BaseCalendarFragment;
import app.calendar.CalendarUtils;
import app.calendar.MonthAdapter;
import app.calendar.OnDateSelectedListener;
import app.dialogs.NotepadIntents;
import app.notebook.Note;
import app.ui.NotebookAdapter;
import app.ui.NoteSelectDialogFragment;
import app.ui.NoteSelectionListener;
import app.ui.UiUtils;

import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CalendarFragment extends BaseCalendarFragment {
	private ViewPager2 monthPager;
	private ViewPager2 dayPager;
	private OnPageChangeCallback monthPageCallback;
	private OnPageChangeCallback dayPageCallback;
	MonthAdapter monthAdapter;
	DayPagerAdapter dayAdapter;
	/**
	 * This is handed to each new MonthAdapter in setupPagers; a picked date retitles the screen
	 * and recentres the day pager on that date.
	 */
	OnDateSelectedListener dateListener = new OnDateSelectedListener() {
		@Override
		public void onDateSelected(Date date) {
			updateTitle(date.getTime());
			showDay(date.getTime());
		}
	};

	/**
	 * Keeps the month pager in step with a day swipe. The day's month position gets the day as its
	 * selection before the pager moves, and the move is skipped when that month is already
	 * showing, so a swipe within a month only updates the selection and the title.
	 */
	private void onDayPageSelected(int pos) {
		long dayMillis = dayAdapter.getDayStart(pos);
		int monthPos = monthAdapter.getPositionForMonth(dayMillis);
		int currentMonth = monthPager.getCurrentItem();
		monthAdapter.setSelectedDate(monthPos, dayMillis);
		if (currentMonth != monthPos) {
			monthPager.setCurrentItem(monthPos, false);
		}
		updateTitle(dayMillis);
	}

	private void setupPagers(long baseDate) {
		// Unregistering first means repeated calls, such as each goToToday, do not leave earlier
		// callbacks attached alongside the new ones.
		if (monthPageCallback != null) {
			monthPager.unregisterOnPageChangeCallback(monthPageCallback);
		}
		if (dayPageCallback != null) {
			dayPager.unregisterOnPageChangeCallback(dayPageCallback);
		}
		// Saved pager state is turned off because the adapter and position are rebuilt from the
		// base date on every call.
		monthPager.setSaveEnabled(false);
		monthPager.setOffscreenPageLimit(1);
		monthPager.setAdapter(monthAdapter = new MonthAdapter(baseDate, dateListener));
		monthPager.setCurrentItem(30, false);
		monthPager.registerOnPageChangeCallback(monthPageCallback = new OnPageChangeCallback() {
			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);
				onMonthPageSelected(position);
			}
		});
		dayPager.setSaveEnabled(false);
		dayPager.setOffscreenPageLimit(1);
		dayPager.setAdapter(dayAdapter = new DayPagerAdapter(baseDate));
		// Position 50 is the base day itself, since buildDays starts 50 days before it.
		dayPager.setCurrentItem(50, false);
		dayPager.registerOnPageChangeCallback(dayPageCallback = new OnPageChangeCallback() {
			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);
				onDayPageSelected(position);
			}
		});
	}

	private void onMonthPageSelected(int position) {
		long dayMillis = monthAdapter.getSelectedDate(position);
		showDay(dayMillis);
		updateTitle(dayMillis);
	}

	/**
	 * Without a signed-in user only a toast is shown. A chosen note is linked to getCurrentDay,
	 * and the day pages rebind so the note appears in the list.
	 */
	private void showLinkDialog() {
		if(!((MainActivity)getActivity()).isSignedIn()) {
			UiUtils.showToast(getActivity(), getString(R.string.login_required_msg));
			return;
		}
		NotebookAdapter.setSuppressSelection(false);
		Bundle props = new Bundle();
		props.putString("Title", "Link Note");
		NoteSelectDialogFragment d = NoteSelectDialogFragment.createWithArguments(
				new NoteSelectionListener() {
					@Override
					public void onNoteHighlighted(Note note) {

					}

					@Override
					public void onNoteChosen(Note note) {
						note.setCalDayNote(getCurrentDay());
						dayPager.getAdapter().notifyDataSetChanged();
					}
				}, props);
		d.show(getFragmentManager(), d.getTag());
	}


	@Override
	public void reload() {
		goToToday(getActivity());
	}

	@Override
	public Bundle createBundle() {
		Bundle b = new Bundle();
		long curDayMillis = getCurrentDay();
		b.putLong(NotepadIntents.calendarDayNoteTime, curDayMillis);
		b.putLong("CurDate", curDayMillis);
		return b;
	}
	/**
	 * Both adapters are rebuilt around now rather than scrolled to it, so the month pager returns
	 * to position 30 and the day pager to position 50.
	 */
	public void goToToday(Context context) {
		setupPagers(System.currentTimeMillis());
		updateTitle(System.currentTimeMillis());
	}

	/**
	 * Returns the instant updateTitle last saved, or now when there are no arguments. A Bundle
	 * without the key would give 0; onCreateView stores the key when it creates the arguments.
	 */
	public long getCurrentDay() {
		Bundle b = getArguments();
		long currentDay = System.currentTimeMillis();
		if (b != null) {
			currentDay = b.getLong("CurrDay");
		}
		Calendar start = CalendarUtils.newCalendar();
		start.setTimeInMillis(currentDay);
		return start.getTimeInMillis();
	}

	/**
	 * setBaseDate truncates dayMillis to midnight and rebuilds the 100 days, and the pager then
	 * jumps straight to the middle page without animation.
	 */
	public void showDay(long dayMillis) {
		dayAdapter.setBaseDate(dayMillis);
		dayPager.setCurrentItem(50, false);
	}

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		MenuItem item = menu.findItem(R.id.action_currentDate);
		item.setVisible(true);
		item.setActionView(R.layout.item_current_date_textview);
		TextView tv = ((TextView) item.getActionView()).findViewById(R.id.today);
		String toDayStr = "" + CalendarUtils.newCalendar().get(Calendar.DAY_OF_MONTH);
		tv.setText(toDayStr);
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goToToday(getActivity());
			}
		});
		menu.findItem(R.id.action_linknotes).setVisible(true);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		this.setHasOptionsMenu(true);
		View v = inflater.inflate(R.layout.fragview_month_and_day_pager, container, false);
		// Existing arguments supply the day to show. Otherwise they are created here holding now,
		// because updateTitle writes into them and needs them to be non-null.
		long currentDay = System.currentTimeMillis();
		if (getArguments() != null) {
			currentDay = getArguments().getLong("CurrDay");
		} else {
			Bundle b = new Bundle();
			b.putLong("CurrDay", currentDay);
			setArguments(b);
		}
		monthPager = v.findViewById(R.id.monthViewPager);
		dayPager = v.findViewById(R.id.dayEventListPager);
		setupPagers(currentDay);
		updateTitle(currentDay);
		return v;
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		int i = item.getItemId();
		if (i == 12345 || i == R.id.action_linknotes) {
			showLinkDialog();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		((MainActivity) getActivity()).showToolbar();
		((MainActivity) getActivity()).updateFabVisibility();
	}

	/**
	 * The label is chosen by comparing day-of-year within the same year. If today is day 100, day
	 * 101 reads "Tomorrow, " plus the medium date and day 99 reads "Yesterday, ". Across a year
	 * boundary, such as 31 December to 1 January, neither label applies and only the date is
	 * shown.
	 */
	private void updateTitle(long timeInMillis) {
		Calendar currentCal = CalendarUtils.newCalendar();
		Calendar loadedCal = CalendarUtils.calendarAt(timeInMillis);
		String dateStr = DateFormat.getDateInstance
				(DateFormat.MEDIUM, Locale.getDefault()).format(timeInMillis);
		boolean sameYear = currentCal.get(Calendar.YEAR) == loadedCal.get(Calendar.YEAR);
		if(sameYear && currentCal.get(Calendar.DAY_OF_YEAR) == loadedCal.get(Calendar.DAY_OF_YEAR)) {
			dateStr = "Today";
		} else if (sameYear && currentCal.get(Calendar.DAY_OF_YEAR) == loadedCal.get(Calendar.DAY_OF_YEAR) - 1) {
			dateStr = "Tomorrow, " +dateStr;
		} else if (sameYear && currentCal.get(Calendar.DAY_OF_YEAR) == loadedCal.get(Calendar.DAY_OF_YEAR) + 1) {
			dateStr = "Yesterday, " +dateStr;
		}

		getActivity().setTitle(dateStr);
		getArguments().putLong("CurrDay", timeInMillis);
	}

}
