/*
 * Shows a calendar as a ViewPager of week pages: 52 pages per year over a 25-year span, opening on
 * the middle page. onCreateView moves baseDate back by half that span in days, so each page
 * position maps to baseDate plus seven days per position, and the adapter builds one child week
 * page per position from it. The activity title shows the first and last day of the week that
 * getWeekDays builds from the startOfWeek preference. getSelectedDateMillis turns the visible page
 * back into a date for createBundle and the add-event button. viewPager, yearRange and
 * pagerAdapter are set only in onCreateView, so the other methods need the view created first.
 */
package app.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.core.PreferenceHelper;
import app.dialogs.NotepadIntents;

import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WeekViewFragment extends BaseCalendarFragment {
    /**
     * Static, so one value is shared by every instance of this class; it holds the middle page
     * that showWeek returns to.
     */
    private static int initialPage;
    View rootView;
    ViewPager viewPager;
    Context activity;
    String tag = WeekViewFragment.class.getSimpleName();

    WeekPagerAdapter pagerAdapter;
    private int yearRange;
    private Calendar baseDate;
    Fragment currentFragment;

    /**
     * Builds seven consecutive dates, starting from the most recent start-of-week day at or before
     * the current date. The startOfWeek preference chooses the start day: 1 is Sunday, 2 is
     * Monday, 7 is Saturday, and any other number leaves diff at 0, so the week starts on the
     * current day.
     */
    private List getWeekDays() {
        CalendarUtils.getCalendar();
        PreferenceHelper.getBoolean("sundayFirstDay", false, getContext());

        List days = new ArrayList<>();
        Calendar cal = CalendarUtils.getCalendar();
        // Integer.parseInt throws NumberFormatException if the stored preference is not a whole
        // number.
        int startOfWeekPref = Integer.parseInt(PreferenceHelper.getString("startOfWeek", "1", getContext()));

        int diff = 0;
        if (startOfWeekPref == 1) {
            diff = cal.get(Calendar.DAY_OF_WEEK) - 1; // Sunday is first day
        } else if (startOfWeekPref == 2) {
            diff = cal.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY; // Monday is first day
        } else if (startOfWeekPref == 7) {
            diff = cal.get(Calendar.DAY_OF_WEEK) - Calendar.SATURDAY; // Saturday is first day
        }
        if (diff > 0) {
            cal.add(Calendar.DAY_OF_MONTH, -diff);
        } else if (diff < 0) {
            diff += 7;
            cal.add(Calendar.DAY_OF_MONTH, -diff);
        }


        while (days.size() < 7) {
            days.add(cal.getTime());
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }

        return days;
    }

    @Override
    public void reload() {
        showWeek(getActivity());
    }

    @Override
    public Bundle createBundle() {
        Bundle bundle1 = new Bundle();
        long selectedDateMillis = getSelectedDateMillis();
        bundle1.putLong(NotepadIntents.calendarDayNoteTime, selectedDateMillis);
        bundle1.putLong("CurDate", selectedDateMillis);
        return bundle1;
    }

    /**
     * Jumps the pager back to the middle page and resets the title to the week around the current
     * date, not to the page that was on screen before.
     */
    void showWeek(Context context) {
        viewPager.setCurrentItem(initialPage);
        List days = getWeekDays();
        String title = "";
        Calendar calendar = CalendarUtils.createCalendar();
        calendar.setTimeInMillis(((Date) days.get(0)).getTime());
        title += calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " " + calendar.get(Calendar.DATE);
        calendar.setTimeInMillis(((Date) days.get(6)).getTime());
        title += " - " + calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " " + calendar.get(Calendar.DATE);
        ((Activity) context).setTitle(title);
    }

    /**
     * Returns the current time when the fragment is not visible. Otherwise it takes the page's
     * offset from the middle (item - 650), moves the current time by seven days per page, and
     * snaps to the week start for any page other than the middle one.
     */
    public long getSelectedDateMillis() {
        if (!isVisible()) {
            return CalendarUtils.getCalendar().getTimeInMillis();
        }
        int item = viewPager.getCurrentItem();
        Calendar calendar = Calendar.getInstance();
        item = item - (yearRange * 52 / 2);
        calendar.add(Calendar.DATE, (item * 7));
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        if (item != 0) {
            if (PreferenceHelper.getBoolean("sundayFirstDay", false, getContext())) {
                // SUNDAY - dayOfWeek is zero or negative, so this only moves back, to the Sunday
                // of that week.
                calendar.add(Calendar.DAY_OF_MONTH, (Calendar.SUNDAY - dayOfWeek));
            } else {
                // Steps back to Monday; on a Sunday, (1 - 2 + 7) % 7 = 6 days back.
                calendar.add(Calendar.DAY_OF_MONTH, -((dayOfWeek - Calendar.MONDAY + 7) % 7));
            }
        }
        Calendar today = Calendar.getInstance();
        // If the result falls on today's date, the full current time replaces it.
        if (calendar.get(Calendar.YEAR) == today.get(Calendar.YEAR) && calendar.get(Calendar.MONTH) == today.get(Calendar.MONTH) && calendar.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH)) {
            calendar.setTimeInMillis(today.getTimeInMillis());
        }
        return calendar.getTimeInMillis();
    }

    @Override
    public void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        // getItemPosition returns POSITION_NONE, so this makes the pager rebuild every page before
        // the result is passed on.
        pagerAdapter.notifyDataSetChanged();
        // currentFragment is the page the pager last reported as its primary (on-screen) item.
        if (currentFragment != null) {
            currentFragment.onActivityResult(i, i2, intent);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem item = menu.findItem(R.id.action_currentDate);
        item.setVisible(true);
        item.setActionView(R.layout.item_current_date_textview);
        TextView todayView = (TextView) ((TextView) item.getActionView()).findViewById(R.id.today);
        // The action view shows today's day of the month; tapping it returns to the current week.
        todayView.setText("" + CalendarUtils.getCalendar().get(Calendar.DATE));
        todayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWeek(getActivity());
            }
        });
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_week_view_pager, container, false);
        viewPager = rootView.findViewById(R.id.weekViewPager);
        baseDate = CalendarUtils.getCalendar();
        yearRange = 25;
        activity = getActivity();
        pagerAdapter = new WeekPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        setHasOptionsMenu(true);
        Calendar after = (Calendar) baseDate.clone();
        // Moves baseDate back 25 * 52 * 7 / 2 = 4550 days, so page 650 (the middle) lands on the
        // current date in getItem.
        baseDate.set(Calendar.DATE, baseDate.get(Calendar.DATE) - (yearRange * 52 * 7 / 2));

        int noOfMonths = yearRange * 52;
        // Set after the adapter is attached, so page 650 is a valid position out of the 1300.
        viewPager.setCurrentItem(noOfMonths / 2);
        initialPage = noOfMonths / 2;
        String title = "";
        List days = getWeekDays();
        Calendar calendar = CalendarUtils.getCalendar();
        calendar.setTimeInMillis(((Date) days.get(0)).getTime());
        title += calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " " + calendar.get(Calendar.DATE);
        calendar.setTimeInMillis(((Date) days.get(6)).getTime());
        title += " - " + calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " " + calendar.get(Calendar.DATE);
        getActivity().setTitle(title);

        FloatingActionButton fabBtn = rootView.findViewById(R.id.addEvent);
        // The button starts hidden. Its listener opens an event editor for the selected date, in
        // creation mode.
        fabBtn.setVisibility(View.GONE);

        fabBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long dateMillis = getSelectedDateMillis();
                Fragment childFragment = new com.zalterex.calendar.EventEditFragment();
                Bundle bundle = new Bundle();
                bundle.putLong("CurDate", dateMillis);
                bundle.putString("callFor", "EventCreation");
                childFragment.setArguments(bundle);
                ((MainActivity) getActivity()).showFragment(childFragment, true, "EventEditFragment");
            }
        });
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).showToolbar();
        ((MainActivity) getActivity()).updateFabVisibility();
    }

    class WeekPagerAdapter extends FragmentStatePagerAdapter {
        public WeekPagerAdapter(FragmentManager childFragmentManager) {
            super(childFragmentManager);
        }

        // Always recreate pages when the data set changes
        @Override
        public int getItemPosition(Object object) {
            // -2 is PagerAdapter.POSITION_NONE.
            return -2;
        }

        @Override
        public int getCount() {
            return 52 * yearRange;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // Keeps the on-screen page so onActivityResult can forward results to it.
            currentFragment = (Fragment) object;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            try {
                super.restoreState(state, loader);
            } catch (Exception e) {
            }
        }

        @Override
        public Fragment getItem(int position) {
            // Each page date is baseDate plus position * 7 days, set through the day field; this
            // relies on the calendar carrying a day past the end of the month into the following
            // months. Example: position 650 gives baseDate + 4550 days, the current date. The time
            // is set to the start of that day before it is stored as CurDay.
            Bundle bundle = new Bundle();
            final Calendar calendar = CalendarUtils.getCalendar();
            calendar.set(Calendar.YEAR, baseDate.get(Calendar.YEAR));
            calendar.set(Calendar.MONTH, baseDate.get(Calendar.MONTH));
            calendar.set(Calendar.DATE, baseDate.get(Calendar.DATE) + (position * 7));
            bundle.putLong("CurDay", CalendarUtils.startOfDay(calendar.getTime()).getTime());
            // This is com.zalterex.calendar.WeekViewFragment, not the class in this file, even
            // though the simple names match.
            Fragment fragment = new com.zalterex.calendar.WeekViewFragment();
            fragment.setArguments(bundle);
            return fragment;
        }
    }
}
