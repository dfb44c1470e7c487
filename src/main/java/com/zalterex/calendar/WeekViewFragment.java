/*
 * Shows a seven-day calendar grid for the week that contains curDay. loadWeek works out the seven
 * dates from the firstDayOfWeek preference and starts LoadEventsTask. That task's background step
 * runs loadEvents, which reads event instances from the calendar provider and groups them in a map
 * keyed by start-of-day Date. Back on the main thread, the task fills seven header cells and chip
 * rows through populateDayColumn, and eight WeeklyEventView columns through populateDayView, where
 * column 0 holds the hour labels. bindViews must run before any load, since the task writes into
 * the bound view fields.
 */
package com.zalterex.calendar;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.calendar.CalendarRepository;
import app.calendar.CalendarUtils;
import app.core.PreferenceHelper;

import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class WeekViewFragment extends Fragment {
    String tag = WeekViewFragment.class.getSimpleName();
    /**
     * Timeline columns: dayView0 is the hour ruler and dayView1 to dayView7 show the week's days
     * in order, so column n holds the entries of weekDays index n-1.
     */
    WeeklyEventView dayView0;
    View rootView;
    WeeklyEventView dayView1;
    WeeklyEventView dayView2;
    WeeklyEventView dayView3;
    WeeklyEventView dayView4;
    WeeklyEventView dayView5;
    WeeklyEventView dayView6;
    WeeklyEventView dayView7;
    /**
     * The seven Dates of the shown week, rebuilt by each loadWeek call and used as lookup keys
     * into the loaded event map.
     */
    List weekDays;
    ScrollView eventsScroll;
    LinearLayout titleParent;

    /**
     * Header containers for the seven days; populateDayColumn clears each one and inflates the
     * date and short weekday name into it.
     */
    LinearLayout weekdayLayout1;
    LinearLayout weekdayLayout2;

    LinearLayout weekdayLayout3;

    LinearLayout weekdayLayout4;

    LinearLayout weekdayLayout5;

    LinearLayout weekdayLayout6;

    LinearLayout weekdayLayout7;

    /**
     * Per-day rows for header chips, filled by populateDayColumn with at most two entry chips and
     * one overflow counter.
     */
    LinearLayout allDayLayout1;
    LinearLayout allDayLayout2;
    LinearLayout allDayLayout3;
    LinearLayout allDayLayout4;
    LinearLayout allDayLayout5;
    LinearLayout allDayLayout6;
    LinearLayout allDayLayout7;

    /**
     * Text size for the header chips, taken from the fontsize2 preference after
     * CalendarUtils.scaleFontSize; TextView.setTextSize reads it in sp.
     */
    int fontSize = 10;
    /**
     * Scratch value overwritten by each header chip that carries its own color.
     */
    int eventColor;
    /**
     * Milliseconds of the day the week is built around; while it is 0, setUserVisibleHint does not
     * load anything.
     */
    long curDay;
    Context activity;

    /**
     * Background of the overflow counter chip, read as a decimal int string from the holidayColor
     * preference.
     */
    int holidayColor;
    /**
     * Uses Calendar.DAY_OF_WEEK numbering; loadWeek handles 1 (Sunday), 2 (Monday) and 7
     * (Saturday), and any other value makes the week begin on curDay itself.
     */
    private int firstDayOfWeek = 1;

    /**
     * Loads the event instances of the selected calendars between the given times, grouped by day.
     */
    private HashMap<Date, List<CalendarEvent>> loadEvents(long startMillis, long endMillis) {
        // Maps a day-start Date to that day's entries; a day with no stored list gives null on
        // lookup.
        HashMap<Date, List<CalendarEvent>> isEvent = new HashMap<>();

        // Without calendar read permission the map comes back empty, so not even the placeholder
        // for today is added.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED){
            return isEvent;
        }

        // Comma list of calendar ids, placed directly into the IN clause of the query below.
        String s = CalendarRepository.instance.getSelectedIds();

        Calendar beginTime = CalendarUtils.getCalendar();
        beginTime.setTimeInMillis(startMillis);
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        Cursor cursor;
        // The window runs from midnight of the first day to 23:59:59 of the last day, so both end
        // days are fully covered whatever time of day the arguments carry.
        beginTime.set(Calendar.HOUR_OF_DAY, 0);
        beginTime.set(Calendar.MINUTE, 0);
        beginTime.set(Calendar.SECOND, 0);
        beginTime.set(Calendar.MILLISECOND, 0);

        Calendar fromtime = Calendar.getInstance();
        fromtime.setTimeInMillis(endMillis);
        fromtime.set(Calendar.HOUR_OF_DAY, 23);
        fromtime.set(Calendar.MINUTE, 59);
        fromtime.set(Calendar.SECOND, 59);

        // The Instances URI takes the window as two path segments, begin then end in epoch millis,
        // and the provider returns one row per occurrence of a recurring event inside it.
        ContentUris.appendId(builder, beginTime.getTimeInMillis());
        ContentUris.appendId(builder, fromtime.getTimeInMillis());

        // Columns are read by position below, from 0 to 12, so any change to this order must be
        // matched in the getXxx calls.
        String[] INSTANCE_PROJECTION = new String[]{
                CalendarContract.Instances.TITLE,
                CalendarContract.Instances.BEGIN,
                CalendarContract.Instances.EVENT_COLOR,
                CalendarContract.Instances.RRULE,
                CalendarContract.Instances.END,
                CalendarContract.Instances.DTEND,
                CalendarContract.Instances.DURATION,
                CalendarContract.Instances.DTSTART,
                CalendarContract.Instances.EVENT_ID,
                CalendarContract.Instances.CALENDAR_ACCESS_LEVEL,
                CalendarContract.Instances.ALL_DAY,
                CalendarContract.Instances.DURATION,
                CalendarContract.Instances.CALENDAR_ID,
        };

        // Sorting by start day, then start minute, keeps each day's list in the order its
        // instances begin.
        cursor = activity.getContentResolver().query(builder.build(), INSTANCE_PROJECTION, CalendarContract.Instances.CALENDAR_ID + " IN ( " +  s + " )", null, "startDay ASC, startMinute ASC");
        // The finally block closes the cursor even if building an entry throws.
        try {

        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            CalendarEvent newEvent;
            do {
                String name = cursor.getString(0);

                long begindate = cursor.getLong(1);

                int eventColor = cursor.getInt(2);
                String rrule = cursor.getString(3);
                Date endDate = new Date(cursor.getLong(4));
                Date duedate = new Date(cursor.getLong(5));

                long duration = cursor.getLong(6);
                Date dtStart = new Date(cursor.getLong(7));
                long eventId = cursor.getLong(8);
                int accessLevel = cursor.getInt(9);
                boolean allDay = cursor.getInt(10) > 0;
                // The calendar id is stored as the entry's priority; populateDayColumn later uses
                // it to pick a fallback color.
                int calendarId = cursor.getInt(12);

                // All-day instances pass through CalendarUtils.toLocalMillis, while timed ones use
                // BEGIN as it is; the result is the start used for filing and for the day count.
                Date dueDate1 = allDay ? new Date(CalendarUtils.toLocalMillis(begindate)) : new Date(begindate);

                // Spans of 24 hours or more are counted in calendar days crossed after the start
                // day: Mon 10:00 to Wed 09:00 (47 h) gives 2, split into "Day 1/3" to "Day 3/3".
                // Shorter spans stay one entry, drawn in the day's column.
                int days = (int) TimeUnit.MILLISECONDS.toDays(endDate.getTime() - dueDate1.getTime());
                // The end is taken one millisecond early, so an end at exactly midnight adds no
                // day for the date it ends on: Mon 10:00 to Thu 00:00 counts Tue and Wed, giving
                // 2.
                if (days >= 1) days = CalendarUtils.daysBetween(dueDate1.getTime(), endDate.getTime() - 1);

                // if it is multiple days, create copies of event to show on each day
                if ((days >= 1) && accessLevel != CalendarContract.Calendars.CAL_ACCESS_READ) {
                    String firstDayName = name;
                    // All-day spans keep their plain name, and since the copy loop below runs only
                    // for timed events, they appear only under their first day.
                    if (!allDay) {
                        firstDayName = name + " (Day 1/" + (days + 1) + ")";
                    }
                    // The last constructor argument is the day the entry is filed under; the
                    // copies below pass later days there and read them back through
                    // getLastUpdated.
                    newEvent = new CalendarEvent(eventId, firstDayName, dueDate1, endDate, allDay, eventColor, accessLevel, dueDate1);
                    newEvent.setPriority(calendarId);
                    Date eventDate = CalendarUtils.startOfDay(newEvent.getBegin());

                    // The day's list is created before the UNTIL check, so a day can end up mapped
                    // to an empty list when its only entry is dropped.
                    List eventsForDate = isEvent.get(eventDate);
                    if (eventsForDate == null) {
                        eventsForDate = new ArrayList<>();
                        isEvent.put(eventDate, eventsForDate);
                    }

                    // With an UNTIL part, the entry is kept only if it begins on or before that date.
                    // SimpleDateFormat parses just the leading yyyyMMdd and ignores a trailing
                    // time part. A parse failure or a missing value is caught, and the entry is
                    // dropped.
                    if (rrule != null && rrule.contains("UNTIL")) {
                        String[] end = rrule.split(";");
                        HashMap<String, String> values = new HashMap<>();
                        for (int i = 0; i < end.length; i++) {
                            String ele = end[i];
                            // Parts with no value after = are skipped, so the map holds only
                            // KEY=VALUE pairs.
                            if (ele.split("=").length > 1) {
                                values.put(ele.split("=")[0], ele.split("=")[1]);
                            }
                        }

                        DateFormat oldFormat = new SimpleDateFormat("yyyyMMdd");
                        try {
                            Date endDate1 = oldFormat.parse(values.get("UNTIL"));
                            // Both sides are fixed-width yyyyMMdd digit strings, so string order
                            // matches date order, and an entry starting on the UNTIL day itself is
                            // kept.
                            if (oldFormat.format(dueDate1).compareTo(oldFormat.format(endDate1)) <= 0) {
                                eventsForDate.add(newEvent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        eventsForDate.add(newEvent);
                    }

                    // Walks one day at a time from the start day's midnight, giving each copy its
                    // own filing day.
                    Calendar dayItr = Calendar.getInstance();
                    dayItr.setTime(dueDate1);
                    dayItr.set(Calendar.HOUR_OF_DAY, 0);
                    dayItr.set(Calendar.MINUTE, 0);
                    dayItr.set(Calendar.SECOND, 0);
                    dayItr.set(Calendar.MILLISECOND, 0);

                    if (!allDay) {
                        // For days = 2 this adds copies for the next two days, named Day 2/3 and
                        // Day 3/3, all keeping the original begin and end times.
                        for (int i = 1; i <= days; i++) {
                            dayItr.add(Calendar.DATE, 1);
                            String name1 = name + " (Day " + (i + 1) + "/" + (days + 1) + ")";
                            newEvent = new CalendarEvent(eventId, name1, dueDate1, endDate, allDay, eventColor, accessLevel, dayItr.getTime());
                            newEvent.setPriority(calendarId);
                            eventDate = CalendarUtils.startOfDay(newEvent.getLastUpdated());

                            eventsForDate = isEvent.get(eventDate);
                            if (eventsForDate == null) {
                                eventsForDate = new ArrayList<>();
                                isEvent.put(eventDate, eventsForDate);
                            }

                            // Same UNTIL filter as for the first day, judged against the original
                            // start, so all copies of one instance pass together or are dropped
                            // together.
                            if (rrule != null && rrule.contains("UNTIL")) {
                                String[] end = rrule.split(";");
                                HashMap<String, String> values = new HashMap<>();
                                for (int i1 = 0; i1 < end.length; i1++) {
                                    String ele = end[i1];
                                    if (ele.split("=").length > 1) {
                                        values.put(ele.split("=")[0], ele.split("=")[1]);
                                    }
                                }

                                DateFormat oldFormat = new SimpleDateFormat("yyyyMMdd");
                                try {
                                    Date endDate1 = oldFormat.parse(values.get("UNTIL"));
                                    if (oldFormat.format(dueDate1).compareTo(oldFormat.format(endDate1)) <= 0) {
                                        eventsForDate.add(newEvent);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            else {
                                eventsForDate.add(newEvent);
                            }
                        }
                    }

                } else {
                    // event ends the day it starts
                    newEvent = new CalendarEvent(eventId, name, dueDate1, endDate, allDay, eventColor, accessLevel, dueDate1);
                    newEvent.setPriority(calendarId);
                    // Filed under the start day only, even when a span shorter than 24 hours
                    // crosses midnight, such as 22:00 to 02:00, where days is 0.
                    Date eventDate = CalendarUtils.startOfDay(newEvent.getBegin());

                    List eventsForDate = isEvent.get(eventDate);
                    if (eventsForDate == null) {
                        eventsForDate = new ArrayList<>();
                        isEvent.put(eventDate, eventsForDate);
                    }

                    // Same UNTIL filter as in the multi-day branch.
                    if (rrule != null && rrule.contains("UNTIL")) {
                        String[] end = rrule.split(";");
                        HashMap<String, String> values = new HashMap<>();
                        for (int i = 0; i < end.length; i++) {
                            String ele = end[i];
                            if (ele.split("=").length > 1) {
                                values.put(ele.split("=")[0], ele.split("=")[1]);
                            }
                        }

                        DateFormat oldFormat = new SimpleDateFormat("yyyyMMdd");
                        try {
                            Date endDate1 = oldFormat.parse(values.get("UNTIL"));
                            if (oldFormat.format(dueDate1).compareTo(oldFormat.format(endDate1)) <= 0) {
                                eventsForDate.add(newEvent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        eventsForDate.add(newEvent);
                    }
                }

            } while (cursor.moveToNext());

            // add dummy event for current day if it has no events
            Date today = CalendarUtils.startOfDay(new Date());
            // Runs only when the query returned at least one row, and is skipped when today
            // already has a list, even an empty one left by the UNTIL filter.
            if (!isEvent.containsKey(today)) {
                List daysEvents = new ArrayList();
                CalendarEvent dummyEvent = new CalendarEvent(CalendarEvent.NO_ID, "", today, today, false, 2062715, 1, today);
                // Priority -1 sets the placeholder apart from real entries, whose priority is
                // their calendar id.
                dummyEvent.setPriority(-1);
                daysEvents.add(dummyEvent);
                isEvent.put(today, daysEvents);
            }
        }
        } finally {
            cursor.close();
        }
        return isEvent;
    }

    /**
     * Fills one timeline column. Column 0 gets only showHours; the others get the day's entries, a
     * now line when the day is today, and a tap handler that opens EventEditFragment for creation.
     * Every call with an index above 0 also scrolls the shared eventsScroll to the current time.
     */
    private void populateDayView(WeeklyEventView weeklyEventView, int index, List events) {
        weeklyEventView.isWideScreen = false;
        weeklyEventView.removeAllViews();
        // offsetValue gives the view its column position, 0 to 7.
        weeklyEventView.offsetValue = index;

        if (index == 0) {
            // first column, set hour values
            weeklyEventView.showHours = true;
        } else {
            weeklyEventView.showHours = false;
            weeklyEventView.events = events;
            if (events != null && events.size() > 0) {
                // The first entry fixes the column's date: its begin becomes curDate, and its
                // filing day decides the today check.
                if (((CalendarEvent) events.get(0)).getBegin() != null) {
                    weeklyEventView.curDate = ((CalendarEvent) events.get(0)).getBegin().getTime();
                }

                Date evDate = ((CalendarEvent) events.get(0)).getLastUpdated();

                Calendar calendar = Calendar.getInstance();
                // Compare Events Date With Today's Date to highlight Current Day
                DateFormat oldFormat2 = new SimpleDateFormat("dd MM yyyy");
                String dateStringToday = oldFormat2.format(calendar.getTime());
                String dateStringEvent = oldFormat2.format(evDate);
                Calendar cal = Calendar.getInstance();
                // One dp per minute since midnight, minus an hour: at 14:30 this is 870 - 60 = 810
                // dp, which places the hour before now at the top.
                int value = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        (cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE) - 60) * 1,
                        getResources().getDisplayMetrics());

                eventsScroll.scrollTo(0, value);

                if (dateStringToday.equals(dateStringEvent)) {
                    weeklyEventView.showNowLine = true;
                    weeklyEventView.setBackgroundColor(0xFF0000);
                } else {
                    weeklyEventView.showNowLine = false;
                }

                // The creation time is the column's day combined with the current hour and minute,
                // so tapping Thursday's column at 09:15 passes Thursday 09:15 as CurDate.
                Calendar dueTime = CalendarUtils.getCalendar();
                dueTime.setTime(evDate);
                dueTime.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
                dueTime.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
                final long millis = dueTime.getTimeInMillis();

                weeklyEventView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        Fragment frag = new EventEditFragment();
                        Bundle args = new Bundle();

                        args.putLong("CurDate", millis);
                        args.putString("callFor", "EventCreation");
                        frag.setArguments(args);

                        ((MainActivity) getActivity()).showFragment(frag, true, "EventEditFragment");
                    }
                });
                weeklyEventView.forceLayout();
            } else {
                // A day with no entries gets only the scroll; no tap handler is set.
                Calendar cal = Calendar.getInstance();
                int value = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        (cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE) - 60) * 1,
                        getResources().getDisplayMetrics());

                eventsScroll.scrollTo(0, value);
            }
        }
    }

    /**
     * Builds one day's header: the inflated date cell goes into container, and chips for the day's
     * entries that pass the filter below go into layout. The index argument is not read here.
     */
    private void populateDayColumn(final ViewGroup container, final int index, Date date, final LinearLayout layout, List eventList) {
        container.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(activity);
        // With attachToRoot true, inflate returns container itself, so the lookups below search
        // the whole container.
        View view = inflater.inflate(R.layout.view_week_view_title, container, true);

        TextView dtcol = view.findViewById(R.id.dateCol);
        TextView daycol = view.findViewById(R.id.dayCol);

        Calendar myDate = CalendarUtils.getCalendar();
        myDate.setTime(date);

        dtcol.setText("" + myDate.get(Calendar.DAY_OF_MONTH));
        daycol.setText("" + myDate.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));

        Calendar calendar = CalendarUtils.getToday();
        DateFormat oldFormat2 = new SimpleDateFormat("dd MM yyyy");
        String dateStringToday = oldFormat2.format(new Date(calendar.getTimeInMillis()));
        String dateStringEvent = oldFormat2.format(date);

        // Only today's cell and chip row are given the grey background; other days keep whatever
        // background they already had.
        if (dateStringToday.equals(dateStringEvent)) {
            container.setBackgroundColor(0xFFEEEEEE);
            layout.setBackgroundColor(0xFFEEEEEE);
        }

        // Parallel lists for every kept entry, chip or not: title, event id and begin millis as
        // strings, later handed to AllDayEventsDialog.
        List titleList = new ArrayList();
        List eventIds = new ArrayList();
        List curDateList = new ArrayList();

        layout.removeAllViews();
        if (eventList != null && eventList.size() > 0) {

            TextView eventView1 = null;

            int diff = 0;
            for (int i = 0; i < eventList.size(); i++) {
                // Check if this event is multi day event?
                int days = (int) TimeUnit.MILLISECONDS.toDays(((CalendarEvent) eventList.get(i)).getEnd().getTime() - ((CalendarEvent) eventList.get(i)).getBegin().getTime());

                // The test reduces to this: skip when the entry is not recurring, its reminder
                // minutes are not 200, and it spans under 24 hours. Any one of recurring, 200, or
                // a span of 24 hours or more keeps it.
                if (!(((CalendarEvent) eventList.get(i)).isRecurring() || ((CalendarEvent) eventList.get(i)).getReminderMinutes() == 200) && 
                    (((CalendarEvent) eventList.get(i)).getReminderMinutes() == 200 || days < 1)) {
                    continue;
                }

                titleList.add(((CalendarEvent) eventList.get(i)).getName());
                eventIds.add(String.valueOf(((CalendarEvent) eventList.get(i)).getEventId()));
                curDateList.add(String.valueOf(((CalendarEvent) eventList.get(i)).getBegin().getTime()));

                // Chips go only to list positions 0 and 1, not to the first two kept entries; a
                // kept entry at any later position only raises the overflow count.
                if (i == 0 || i == 1) {
                    eventView1 = new TextView(activity);

                    eventView1.setTextAppearance(activity, R.style.weekViewAllDayEvent);
                    eventView1.setText(((CalendarEvent) eventList.get(i)).getName());
                    eventView1.setBackgroundColor(((CalendarEvent) eventList.get(i)).getColor());

                    // The untagged slot holds the event id and eventTimeInHeader holds the begin
                    // millis; the click handler reads both back with long casts.
                    eventView1.setTag(((CalendarEvent) eventList.get(i)).eventId);
                    eventView1.setTag(R.id.eventTimeInHeader, ((CalendarEvent) eventList.get(i)).getBegin().getTime());

                    eventView1.setSingleLine();
                    // This replaces the plain color set just above with the rounded drawable,
                    // which is recolored below.
                    eventView1.setBackgroundResource(R.drawable.colored_rectangle);
                    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params2.setMargins(1, 1, 1, 0);

                    eventView1.setLayoutParams(params2);
                    eventView1.setPadding(1, 1, 1, 0);
                    eventView1.setTextSize(fontSize);

                    String event_default_Color = "";
                    // A color of 0 means the entry has none of its own, so its calendar's color is
                    // looked up through the priority field, which holds the calendar id.
                    if (((CalendarEvent) eventList.get(i)).getColor() != 0) {
                        eventColor = ((CalendarEvent) eventList.get(i)).getColor();
                        // Masking drops the alpha byte: 0xFF3F51B5 becomes "#3F51B5", which
                        // Color.parseColor reads back as opaque.
                        event_default_Color = String.format("#%06X", (0xFFFFFF & eventColor));
                    } else {
                        event_default_Color = CalendarRepository.instance.getColorHex(((CalendarEvent) eventList.get(i)).getPriority());
                    }

                    // mutate gives this chip its own drawable state, so setting its color leaves
                    // other views built from the same resource unchanged.
                    GradientDrawable bgShape = (GradientDrawable) eventView1.getBackground().mutate();
                    bgShape.setColor(Color.parseColor(event_default_Color));

                    eventView1.setTextColor(Color.WHITE);
                    eventView1.setTypeface(eventView1.getTypeface(), Typeface.BOLD);
                    eventView1.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Fragment frag = new EventDetailFragment();

                            Bundle args = new Bundle();
                            args.putLong("CurDate", (long) v.getTag(R.id.eventTimeInHeader));
                            args.putLong("EventId", (long) v.getTag());

                            frag.setArguments(args);
                            ((MainActivity) activity).showFragment(frag, true, "EventDetailFragment");
                        }
                    });
                    layout.addView(eventView1);
                } else {
                    // Counts entries past the chip positions. One +n chip is added for the first
                    // of them, and its text is raised for each later one: five kept entries give
                    // two chips and "+3".
                    diff++;

                    if (diff == 1) {
                        eventView1 = new TextView(activity);
                        eventView1.setTextAppearance(activity, R.style.weekViewAllDayEvent);
                        eventView1.setText("+" + diff);
                        // The overflow chip uses the holidayColor preference, with the alpha
                        // dropped in the same way.
                        eventView1.setBackgroundColor(Color.parseColor(String.format("#%06X", (0xFFFFFF & holidayColor))));
                        eventView1.setSingleLine();

                        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params2.setMargins(1, 1, 1, 1);
                        eventView1.setLayoutParams(params2);
                        eventView1.setPadding(1, 4, 1, 4);
                        eventView1.setTextSize(fontSize);
                        eventView1.setTextColor(Color.WHITE);
                        eventView1.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // The listener holds the list objects themselves, so entries added
                                // after this chip was made also reach the dialog.
                                Bundle args = new Bundle();
                                args.putStringArrayList("CurDate", (ArrayList<String>) curDateList);
                                args.putStringArrayList("EventTitle", (ArrayList<String>) titleList);
                                args.putStringArrayList("EventId", (ArrayList<String>) eventIds);

                                AllDayEventsDialog allDayDialog = new AllDayEventsDialog();
                                allDayDialog.setArguments(args);
                                allDayDialog.show(getFragmentManager(), "AllDayEventList");
                            }
                        });

                        layout.addView(eventView1);
                    }
                    eventView1.setText("+" + diff);
                }
            }
        }
    }

    /**
     * Dialog that lists titles from three parallel string lists passed as arguments; tapping a row
     * closes it and opens EventDetailFragment with that row's event id and begin time.
     */
    public static class AllDayEventsDialog extends DialogFragment {
        int dialogWidth;
        List titles = new ArrayList();
        List eventIds = new ArrayList();
        List eventTimes = new ArrayList();

        /**
         * Sizes a ListView to show every row at once. Each row is built and measured unbounded,
         * the heights are summed, and one divider is added per gap: three rows of 48 px with 2 px
         * dividers give 148 px.
         */
        public static void setListViewHeight(ListView listView) {
            Adapter listAdapter = listView.getAdapter();
            if (listAdapter == null) {
                return;
            }
            int totalHeight = 0;
            for (int i = 0; i < listAdapter.getCount(); i++) {
                View listItem = listAdapter.getView(i, null, listView);
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
            listView.setLayoutParams(params);
        }

        /**
         * Needs titles, eventIds and eventTimes already filled; the row position is the shared
         * index into all three.
         */
        void setupList(View view) {
            ListView lstViewSuggestion = view.findViewById(R.id.lstEvent);
            AllDayEventAdapter adapterSuggestedCityArrayAdapter = new AllDayEventAdapter(titles);
            lstViewSuggestion.setAdapter(adapterSuggestedCityArrayAdapter);
            setListViewHeight(lstViewSuggestion);

            lstViewSuggestion.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    getDialog().dismiss();

                    Fragment frag = new EventDetailFragment();
                    Bundle args = new Bundle();
                    args.putLong("CurDate", Long.parseLong((String) eventTimes.get(position)));
                    args.putLong("EventId", Long.parseLong((String) eventIds.get(position)));
                    frag.setArguments(args);
                    ((MainActivity) getActivity()).showFragment(frag, true, "EventDetailFragment");
                }
            });
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            // requestFeature has to come before the dialog's content is set, which happens only
            // after onCreateDialog returns.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            // In a DialogFragment, onCreateDialog runs before onCreateView, so these lists are
            // ready when setupList builds the adapter; without arguments, the empty default lists
            // stay.
            if (getArguments() != null) {
                titles = getArguments().getStringArrayList("EventTitle");
                eventIds = getArguments().getStringArrayList("EventId");
                eventTimes = getArguments().getStringArrayList("CurDate");
            }
            return dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);
            // Inflate the layout to use as dialog or embedded fragment
            View rootView = inflater.inflate(R.layout.dialog_allday_event_list, container, false);
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // 100 px narrower than the screen; onStart applies it to the window once the dialog
            // window exists.
            dialogWidth = metrics.widthPixels - 100;

            setupList(rootView);
            return rootView;
        }

        @Override
        public void onStart() {
            super.onStart();
            Dialog dialog1 = getDialog();
            if (dialog1 != null) {
                dialog1.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog1.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            }
        }

        /**
         * The rows are the title strings themselves, and every item id is 0.
         */
        class AllDayEventAdapter extends BaseAdapter {
            List events = new ArrayList();

            public AllDayEventAdapter(List events) {
                this.events = events;
            }

            @Override
            public int getCount() {
                return events.size();
            }

            @Override
            public Object getItem(int position) {
                return events.get(position);
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                ViewHolder holder = null;
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.view_allday_event_listitem, parent, false);
                    holder = new ViewHolder();
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // The title view is looked up again on every call, including for recycled rows.
                holder.titleView = convertView.findViewById(R.id.txtEventTitle);
                holder.titleView.setText((CharSequence) events.get(position));
                return convertView;
            }

            class ViewHolder {
                TextView titleView;

            }
        }
    }

    /**
     * Computes the seven dates of the week that holds curDay, starts loading their events in the
     * background, and returns the dates at once, before any event arrives.
     */
    public List loadWeek() {
        Calendar today = CalendarUtils.getCalendar();
        today.setTimeInMillis(curDay);

        weekDays = new ArrayList();
        int dow = 0;
        if (firstDayOfWeek == 1) // Sunday is first day
        {
            // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so dow is how many days curDay
            // lies after the chosen first day, and it may be negative.
            dow = today.get(Calendar.DAY_OF_WEEK) - 1;
        } else if (firstDayOfWeek == 2) // Monday is first day
        {
            dow = today.get(Calendar.DAY_OF_WEEK) - 2;
        } else if (firstDayOfWeek == 7) // Saturday is first day
        {
            dow = today.get(Calendar.DAY_OF_WEEK) - 7;
        }

        if (dow > 0) {
            today.add(Calendar.DAY_OF_MONTH, -dow);
        } else if (dow < 0) {
            // A negative gap wraps by a week: with Saturday first and curDay a Tuesday (3), dow is
            // 3 - 7 = -4, becomes 3, and the week starts three days back, on Saturday.
            dow = 7 + dow;
            today.add(Calendar.DAY_OF_MONTH, -dow);
        }

        while (weekDays.size() < 7) {
            // Each date keeps curDay's time of day, and these Date objects are the keys looked up
            // in the loaded map, so a day is found only when this instant equals the
            // CalendarUtils.startOfDay key for it.
            weekDays.add(today.getTime());
            today.add(Calendar.DAY_OF_MONTH, 1);
        }

        long startMillis = ((Date) weekDays.get(0)).getTime();
        long endMillis = ((Date) weekDays.get(6)).getTime();

        // An AsyncTask must be started from the main thread; its result fills the views bound in
        // bindViews.
        new LoadEventsTask(startMillis, endMillis, weekDays).execute();

        return weekDays;
    }

    /**
     * Runs loadEvents off the main thread, then fills the header cells and timeline columns with
     * the result on the main thread.
     */
    class LoadEventsTask extends AsyncTask<Void, Void, HashMap<Date, List<CalendarEvent>>> {
        HashMap<Date, List<CalendarEvent>> result = new HashMap<>();
        long startMillis;
        long endMillis;
        List days;

        LoadEventsTask(long startMillis, long endMillis, List days) {
            this.startMillis = startMillis;
            this.endMillis = endMillis;
            this.days = days;
        }

        protected HashMap<Date, List<CalendarEvent>> doInBackground(Void... v) {
            result = loadEvents(startMillis, endMillis);
            return result;
        }

        protected void onPostExecute(HashMap<Date, List<CalendarEvent>> result) {
            super.onPostExecute(result);
            try {
                // Header cells map one to one to days 0 to 6; a day missing from the map passes
                // null, which leaves its chip row empty.
                populateDayColumn(weekdayLayout1, 0, (Date) days.get(0), allDayLayout1, (List) result.get(days.get(0)));
                populateDayColumn(weekdayLayout2, 1, (Date) days.get(1), allDayLayout2, (List) result.get(days.get(1)));
                populateDayColumn(weekdayLayout3, 2, (Date) days.get(2), allDayLayout3, (List) result.get(days.get(2)));
                populateDayColumn(weekdayLayout4, 3, (Date) days.get(3), allDayLayout4, (List) result.get(days.get(3)));
                populateDayColumn(weekdayLayout5, 4, (Date) days.get(4), allDayLayout5, (List) result.get(days.get(4)));
                populateDayColumn(weekdayLayout6, 5, (Date) days.get(5), allDayLayout6, (List) result.get(days.get(5)));
                populateDayColumn(weekdayLayout7, 6, (Date) days.get(6), allDayLayout7, (List) result.get(days.get(6)));

                // The timeline has one more column than the header: dayView0 is the hour ruler and
                // ignores its list, while dayView1 to dayView7 take days 0 to 6.
                populateDayView(dayView0, 0, (List) result.get(days.get(0)));
                populateDayView(dayView1, 1, (List) result.get(days.get(0)));
                populateDayView(dayView2, 2, (List) result.get(days.get(1)));
                populateDayView(dayView3, 3, (List) result.get(days.get(2)));
                populateDayView(dayView4, 4, (List) result.get(days.get(3)));
                populateDayView(dayView5, 5, (List) result.get(days.get(4)));
                populateDayView(dayView6, 6, (List) result.get(days.get(5)));
                populateDayView(dayView7, 7, (List) result.get(days.get(6)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Looks up every view field from rootView; it must run after rootView is inflated and before
     * loadWeek's task delivers its result.
     */
    void bindViews() {
        LinearLayout root = rootView.findViewById(R.id.root);

        titleParent = rootView.findViewById(R.id.weekViewTitleParent);
        weekdayLayout1 = rootView.findViewById(R.id.weekday1);
        weekdayLayout2 = rootView.findViewById(R.id.weekday2);
        weekdayLayout3 = rootView.findViewById(R.id.weekday3);
        weekdayLayout4 = rootView.findViewById(R.id.weekday4);
        weekdayLayout5 = rootView.findViewById(R.id.weekday5);
        weekdayLayout6 = rootView.findViewById(R.id.weekday6);
        weekdayLayout7 = rootView.findViewById(R.id.weekday7);

        dayView0 = rootView.findViewById(R.id.weekView_0);
        dayView1 = rootView.findViewById(R.id.weekView_1);
        dayView2 = rootView.findViewById(R.id.weekView_2);
        dayView3 = rootView.findViewById(R.id.weekView_3);
        dayView4 = rootView.findViewById(R.id.weekView_4);
        dayView5 = rootView.findViewById(R.id.weekView_5);
        dayView6 = rootView.findViewById(R.id.weekView_6);
        dayView7 = rootView.findViewById(R.id.weekView_7);

        allDayLayout1 = rootView.findViewById(R.id.allDayEvent_1);
        allDayLayout2 = rootView.findViewById(R.id.allDayEvent_2);
        allDayLayout3 = rootView.findViewById(R.id.allDayEvent_3);
        allDayLayout4 = rootView.findViewById(R.id.allDayEvent_4);
        allDayLayout5 = rootView.findViewById(R.id.allDayEvent_5);
        allDayLayout6 = rootView.findViewById(R.id.allDayEvent_6);
        allDayLayout7 = rootView.findViewById(R.id.allDayEvent_7);

        eventsScroll = rootView.findViewById(R.id.scrlEvents);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_weekview, container, false);
        activity = getActivity();

        // Preference values are stored as strings and parsed here; a non-numeric value throws
        // NumberFormatException.
        firstDayOfWeek = Integer.parseInt(PreferenceHelper.getString("startOfWeek", "1", getContext()));

        // The default is the decimal form of the hex color, so Integer.parseInt gets a decimal
        // string on both paths.
        holidayColor = Integer.parseInt(PreferenceHelper.getString("holidayColor", String.valueOf(Integer.decode("#A0522D")), getContext()));

        String fontsize = PreferenceHelper.getString("fontsize2", "10", getContext());
        fontSize = Integer.parseInt(fontsize);
        fontSize = CalendarUtils.scaleFontSize(fontSize);

        bindViews();
        // curDay comes from the CurDay argument; loading starts here only when there are arguments
        // or curDay is already set.
        if (getArguments() != null || curDay != 0) {
            curDay = getArguments().getLong("CurDay");
            loadWeek();
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        DrawerLayout drawer = getActivity().findViewById(R.id.drawer_layout);
        // Unlocks the activity's navigation drawer every time this screen resumes.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each time the page becomes visible with a day set, the week is reloaded and the activity
        // title is rebuilt.
        if (isVisibleToUser && curDay != 0) {
            CalendarUtils.getCalendar().setTimeInMillis(curDay);
            activity = getActivity();
            List week = loadWeek();
            Calendar calendar2 = CalendarUtils.getToday();
            calendar2.setTimeInMillis(((Date) week.get(0)).getTime());
            // Title format: short month name, a space and the day of month for the first week day,
            // then " - " and the same for the last.
            String title = new StringBuilder(calendar2.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault())).append(" ").append(calendar2.get(Calendar.DATE)).toString();
            calendar2.setTimeInMillis(((Date) week.get(6)).getTime());
            getActivity().setTitle(new StringBuilder(title).append(" - ").append(calendar2.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault())).append(" ").append(calendar2.get(Calendar.DATE)).toString());
        } else {
            Bundle args = getArguments();
        }
    }
}
