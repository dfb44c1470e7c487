/*
 * Shows a calendar one month per page, as a ViewPager of pageCount pages that each hold a
 * MonthFragment. onCreateView fixes baseCalendar to the requested month or the current one.
 * setupViews then opens the pager on the centre page and shifts baseCalendar back by half the page
 * count, so page n shows baseCalendar plus n months. The adapter, the title and the selected-time
 * lookup all rely on that mapping. The add-event button and createBundle pass the selected page's
 * time to other screens, and activity results are forwarded to the page the adapter marks as
 * primary.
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

import com.zalterex.calendar.EventEditFragment;
import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;

import java.util.Calendar;
import java.util.Locale;

public class MonthlyViewFragment extends BaseCalendarFragment {
    /**
     * Static, so the page count is shared by every instance; 300 pages put the centre at page 150.
     */
    static int pageCount = 300;
    /**
     * Page that shows today's month. It is static and rewritten by each setupViews call, so the
     * latest instance decides where the today button jumps.
     */
    static int currentPageIndex;
    String logTag = MonthlyViewFragment.class.getSimpleName();
    /**
     * Points at the pager's primary page once the adapter has shown one; until then it is the
     * placeholder made in onCreateView.
     */
    MonthFragment monthFragment;
    ViewPager pager;
    MonthPagerAdapter pagerAdapter;
    View rootView;
    Calendar baseCalendar;

    private boolean sundayFirst = true;
    private TextView todayText;

    /**
     * Jumps the pager to today's page and titles the screen with today's month and year, which is
     * the month that page shows.
     */
    private void updateTitle(Context context) {
        pager.setCurrentItem(currentPageIndex);

        Calendar monthCalendar = CalendarUtils.getCurrentCalendar();
        String month =
                monthCalendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
        final String newTitle = month + " " + monthCalendar.get(Calendar.YEAR);
        final Activity activity = (Activity) context;
        activity.setTitle(newTitle);
    }


    private void setupViews(View view) {
        View addEventbtn = view.findViewById(R.id.addEvent);
        pager = view.findViewById(R.id.pager);
        pagerAdapter = new MonthPagerAdapter(getChildFragmentManager());
        pager.setAdapter(pagerAdapter);

        // The clone is taken before baseCalendar is shifted below, so the month difference is
        // measured from the unshifted base month.
        Calendar cal = (Calendar) baseCalendar.clone();

        if (getArguments()!=null)
        {
            Calendar currCal = CalendarUtils.getCurrentCalendar();
            // Example: if the current month is two months after the base month, monthDiff is 2, so
            // today's page is 152 while the pager still opens on the base month at page 150.
            int monthDiff = (currCal.get(Calendar.YEAR) - cal.get(Calendar.YEAR)) * 12
                    + (currCal.get(Calendar.MONTH) - cal.get(Calendar.MONTH));
            int centerpage = pageCount/2;

            currentPageIndex = centerpage + monthDiff;
            pager.setCurrentItem(centerpage);
        }
        else
        {
            pager.setCurrentItem(pageCount / 2);
            currentPageIndex = pageCount/2;
        }
        Calendar temp = Calendar.getInstance();
        temp.setTimeInMillis(baseCalendar.getTimeInMillis());
        temp.add(Calendar.MONTH, -(pageCount / 2));

        // Calendar.add clamps the day to the shorter target month, but the set(MONTH) below does
        // not. So a day 31 landing in a 30-day month is first lowered to 30; otherwise the lenient
        // calendar would roll into the following month and offset every page by one.
        if (temp.get(Calendar.DATE) < (baseCalendar.get(Calendar.DATE))) {
            baseCalendar.set(Calendar.DATE, temp.getActualMaximum(Calendar.DATE));
        }

        // page 0 shows the month half the page count before the base month
        baseCalendar.set(Calendar.MONTH, baseCalendar.get(Calendar.MONTH) - pageCount / 2);


        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {


            }

            @Override
            public void onPageScrolled(int state, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        addEventbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The new event is created at the selected page's time, worked out by
                // getSelectedTimeMillis.
                long monthInMillis = getSelectedTimeMillis();
                Fragment fragment = new EventEditFragment();
                Bundle bundle = new Bundle();
                bundle.putLong("CurDate", monthInMillis);
                bundle.putString("callFor","EventCreation");

                fragment.setArguments(bundle);
                ((MainActivity)getActivity()).showFragment(fragment, true,"EventEditFragment");
            }
        });
    }

    /**
     * The title comes from the pager's current page, using the shifted baseCalendar plus the page
     * index; the clone keeps baseCalendar unchanged.
     */
    private void updateTitleForPage() {
        Calendar monthCalendar = (Calendar) baseCalendar.clone();
        monthCalendar.add(Calendar.MONTH, pager.getCurrentItem());
        String month =
                monthCalendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
        final String newTitle = month + " " + monthCalendar.get(Calendar.YEAR);
        getActivity().setTitle(newTitle);
    }


    @Override
    public void reload() {
        updateTitle(getActivity());
    }

    @Override
    public Bundle createBundle() {
        Bundle bundle = new Bundle();
        long dateTimeMills = getSelectedTimeMillis();
        // Both keys carry the same time, so screens that read either key get the selected time.
        bundle.putLong(NotepadIntents.calendarDayNoteTime, dateTimeMills);
        bundle.putLong("CurDate", dateTimeMills);
        return bundle;
    }

    public long getSelectedTimeMillis() {
        // While the fragment is not visible, the pager's page is ignored and the current time is
        // returned.
        if (!isVisible()) {
            return CalendarUtils.getCurrentCalendar().getTimeInMillis();
        }
        int currentIndex = pager.getCurrentItem();
        Calendar monthCalendar = Calendar.getInstance();
        if (getArguments() != null) {
            monthCalendar.setTimeInMillis(getArguments().getLong("CurrMonth"));
        }
        // Offset from the centre page: the current time or "CurrMonth" is moved m months. For any
        // page other than the centre, the day is set to the 1st, so page 152 gives the 1st of the
        // month two months on.
        int m = currentIndex - pageCount / 2;
        monthCalendar.add(Calendar.MONTH, m);

        if (m != 0) {
            monthCalendar.set(Calendar.DATE, 1);
        }

        Calendar sysCalender = Calendar.getInstance();
        // If the resulting month is the system's current month, the exact present time replaces
        // it, so today's page always selects now.
        if (monthCalendar.get(Calendar.YEAR) == sysCalender.get(Calendar.YEAR)
                && monthCalendar.get(Calendar.MONTH) == sysCalender.get(Calendar.MONTH)) {
            monthCalendar.setTimeInMillis(sysCalender.getTimeInMillis());
        }


        return monthCalendar.getTimeInMillis();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // getItemPosition returns POSITION_NONE, so this rebuilds every page. The result then goes
        // to monthFragment, which setPrimaryItem keeps pointing at the visible page.
        pagerAdapter.notifyDataSetChanged();
        monthFragment.onActivityResult(requestCode,resultCode,data);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem currentDate = menu.findItem(R.id.action_currentDate);
        currentDate.setVisible(true);
        currentDate.setActionView(R.layout.item_current_date_textview);
        todayText = (TextView) ((TextView) currentDate.getActionView()).findViewById(R.id.today);

        Calendar monthCalendar = CalendarUtils.getCurrentCalendar();
        // The action view shows today's day of the month; tapping it calls updateTitle, which
        // jumps back to today's page.
        todayText.setText("" + monthCalendar.get(Calendar.DATE));

        todayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateTitle(getActivity());
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.frag_monthlyview, container, false);
        setHasOptionsMenu(true);
        // baseCalendar must be set here, before setupViews, which clones and shifts it.
        baseCalendar = CalendarUtils.getCurrentCalendar();
        if (getArguments() != null) {
            baseCalendar.setTimeInMillis(getArguments().getLong("CurrMonth"));
        }

        monthFragment = new MonthFragment();

        boolean isSundayFirstDay = PreferenceHelper.getBoolean("sundayFirstDay",false,getContext());
        if (isSundayFirstDay!=sundayFirst)
        {
            // Keeps the stored week-start preference, which defaults to false when it was never
            // saved.
            sundayFirst = isSundayFirstDay;
        }

        setupViews(rootView);

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MainActivity) getActivity()).updateFabVisibility();

    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).showToolbar();
        ((MainActivity) getActivity()).updateFabVisibility();
        updateTitleForPage();
    }

    @Override
    public void setUserVisibleHint(boolean isFragmentVisible) {
        super.setUserVisibleHint(isFragmentVisible);

        // The title and FAB are refreshed only once the fragment is resumed, when its activity and
        // pager are available.
        if (isFragmentVisible && isResumed()) {
            ((MainActivity) getActivity()).updateFabVisibility();
            updateTitleForPage();
        }
    }

    class MonthPagerAdapter extends FragmentStatePagerAdapter {

        public MonthPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Fragment getItem(int position) {
            Bundle bundle = new Bundle();
            // The day is set to 1 before the month so that no page's month can overflow. A month
            // index past 11 rolls into later years through the calendar's lenient handling; for
            // example, base month plus 150 advances 12 years and 6 months.
            Calendar monthCalender = CalendarUtils.getCurrentCalendar();
            monthCalender.set(Calendar.DATE, 1);
            monthCalender.set(Calendar.YEAR, baseCalendar.get(Calendar.YEAR));
            monthCalender.set(Calendar.MONTH, baseCalendar.get(Calendar.MONTH) + position);

            bundle.putLong("CurMonth", monthCalender.getTimeInMillis());
            // setPrimaryItem then points monthFragment at the visible page. That is the page
            // onActivityResult forwards to.
            monthFragment = new MonthFragment();
            monthFragment.setArguments(bundle);
            return monthFragment;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            monthFragment = (MonthFragment) object;
        }

        @Override
        public int getItemPosition(Object o) {
            // Returning POSITION_NONE makes every notifyDataSetChanged call discard and re-create
            // all pages, instead of keeping the existing ones.
            return POSITION_NONE;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            try
            {
                super.restoreState(state, loader);
            }
            catch (Exception e)
            {
                // a failed restore of the saved pages is ignored
            }
        }
    }

}
