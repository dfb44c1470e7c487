/*
 * Renders a home-screen month grid of 42 day cells, six weeks of seven, with each day's calendar
 * events drawn inside its cell. The host calls onDataSetChanged, which runs buildDays: it lays out
 * the dates around currentMonth and fills eventsByDate through loadEvents, which queries the
 * calendar provider's instances. getViewAt then reads both fields by position to draw the date, up
 * to two event rows or a count badge, the colors and a click fill-in intent. A broadcast receiver,
 * registered in the constructor and removed in onDestroy, moves currentMonth, and the grid follows
 * at the next onDataSetChanged.
 */
package app.widget;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import androidx.core.content.ContextCompat;

import app.calendar.CalendarRepository;
import app.calendar.CalendarUtils;

import com.zalterex.calendar.CalendarEvent;
import com.zalterex.calendar.widgets.MonthWidgetProvider;
import com.zalterex.notepad.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MonthWidgetRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    /**
     * Used for resources, the content resolver and registering the receiver, so the factory must
     * not outlive it.
     */
    private Context context;
    // initialize start with Sunday
    private int startOfWeek = Calendar.SUNDAY;
    String TAG = MonthWidgetRemoteViewsFactory.class.getSimpleName();

    /**
     * Month being shown; getViewAt compares only its MONTH field with a cell's month, not its
     * year.
     */
    public Calendar currentMonth = CalendarUtils.newCalendar();
    /**
     * Holds the 42 cell dates from buildDays, oldest first; position n in the grid is index n
     * here, and its column is n % 7.
     */
    private List days = new ArrayList<Date>();
    /**
     * Maps a local start-of-day Date to that day's events in start order. getViewAt looks it up
     * with the Date objects in days, and Date equality compares milliseconds, so a key only
     * matches when it is that exact midnight.
     */
    private HashMap eventsByDate;
    /**
     * Height applied to each cell's fillView. The constructor derives it from the host's size
     * extras.
     */
    int cellHeight = 50;
    boolean darkTheme;
    SharedPreferences prefs;
    BroadcastReceiver updateReceiver;
    /**
     * Holds the last nonzero event color that getViewAt used; it is overwritten for each colored
     * event row drawn.
     */
    int lastColor;
    /**
     * The preference holds the color as a decimal integer string, so a stored value in "#RRGGBB"
     * form would make parseInt throw here.
     */
    int holidayColor;
    /**
     * Reads the theme and size extras, loads preferences, computes cellHeight and starts listening
     * for month changes. It builds no data; the grid stays empty until onDataSetChanged.
     */
    public MonthWidgetRemoteViewsFactory(Context context, Intent intent) {
        this.context = context;
        CalendarRepository.init(this.context);
        String minHeightAndSize = intent.getStringExtra("minHeightAndDate");
        darkTheme = intent.getBooleanExtra("isDarkTheme", false);
        int gridHeight = intent.getIntExtra("gridHeight", 50);
        // The context is cast to Application, so the factory must be created with the application
        // context or this throws ClassCastException.
        prefs = PreferenceManager.getDefaultSharedPreferences(((Application)context).getBaseContext());
        holidayColor = Integer.parseInt(prefs.getString("holidayColor", String.valueOf(Integer.decode("#A0522D"))));
        try {
            // The first part of the extra, before "-", is split across 6 rows, so "360-..." gives
            // 60. If it is not a number (a negative height, when the host gave no size options),
            // the cell height stays as it was.
            cellHeight = Integer.parseInt(minHeightAndSize.split("-")[0]) / 6;
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }
        registerReceiver();
        // A cell under 60 falls back to the grid height: a min height of 300 gives 50, which is
        // below 60, so a gridHeight of 480 gives 80 instead. When the extra was not a number, the
        // starting value of 50 also takes this path.
        if (cellHeight < 60) cellHeight = gridHeight / 6;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews rowView;

        if(darkTheme){
            rowView = new RemoteViews(context.getPackageName(), R.layout.view_monthly_widget_grid_darktheme);
        }else {
            rowView = new RemoteViews(context.getPackageName(), R.layout.view_monthly_widget_grid);

        }
        rowView.setInt(R.id.fillView, "setHeight", cellHeight);

        // Returns a cell with height only, no date, when asked for a position past the current
        // list.
        if (position >= days.size()) return rowView;

        Date dateInDays = (Date) days.get(position);
        rowView.setTextViewText(R.id.widgetDate, String.valueOf(dateInDays.getDate()));
        List<CalendarEvent> eventsForDate = new ArrayList<CalendarEvent>();
        // The freshly allocated list is replaced at once; a null result means the day has no
        // events.
        eventsForDate = (List<CalendarEvent>) eventsByDate.get(dateInDays);
        if (eventsForDate != null && eventsForDate.size() > 0) {
            // set date
            Calendar calendar = CalendarUtils.newCalendar();
            int currentDate = calendar.get(Calendar.DAY_OF_MONTH);
            int currentRealYear = calendar.get(Calendar.YEAR);
            int currentRealMonth = calendar.get(Calendar.MONTH);
            // Lists come back in start order from the query, so index 0 is the day's earliest
            // entry.
            CalendarEvent event = eventsForDate.get(0);

            Date begin = event.getBegin();
            Date begin2 = event.getBegin();
            calendar.setTimeInMillis(begin2.getTime());
            int eventDate = calendar.get(Calendar.DAY_OF_MONTH);
            int eventMonth = calendar.get(Calendar.MONTH);
            int eventYear = calendar.get(Calendar.YEAR);
            // This local shadows the field and holds only the shown month's index, 0 to 11.
            int currentMonth = this.currentMonth.get(Calendar.MONTH);
            //mark todays date
            if (currentDate == eventDate && currentRealMonth == eventMonth && currentRealYear == eventYear) {
                rowView.setInt(R.id.widgetDate, "setBackgroundResource", R.drawable.circle_app_color);
            } else {
                rowView.setInt(R.id.widgetDate, "setBackgroundResource", 0);
            }
                // The badge, the event rows and the click intent are only set for an event with a
                // begin time and a nonzero ID; otherwise those views keep the layout's defaults.
                if (begin != null && event.getEventId() != 0) {
                    // The badge shows how many events exist beyond the first row only when there
                    // are three or more: four events give "+3". With exactly two, the second row
                    // below is used instead and the badge is hidden.
                    if(eventsForDate.size()>2){
                        rowView.setViewVisibility(R.id.widgetEventCount, View.VISIBLE);
                        rowView.setTextViewText(R.id.widgetEventCount,"+"+ (eventsForDate.size()-1));
                    }else{
                        rowView.setViewVisibility(R.id.widgetEventCount, View.GONE);
                    }

                    event.getReminderMinutes();
                    String hex ="";
                   // A nonzero provider color loses its alpha and becomes "#RRGGBB", so 0xFF3366CC
                   // gives "#3366CC". Otherwise the repository supplies a hex for the priority,
                   // which loadEvents set to the calendar ID.
                   if(event.getColor()!=0){
                        lastColor = event.getColor();
                        hex = String.format("#%06X", (0xFFFFFF & lastColor));
                    }else {
                        hex = CalendarRepository.instance.getColorHex(event.getPriority());
                    }
                    int res = context.getResources().getColor(R.color.widgetEventBgColor);
                    // A null hex falls back to the widgetEventBgColor resource.
                    rowView.setInt(R.id.imgEvent, "setColorFilter", hex!=null?Color.parseColor(hex):res);
                    rowView.setViewVisibility(R.id.widgetEvent, View.VISIBLE);
                    rowView.setTextViewText(R.id.widgetEvent, event.getName());
                    // The second event row is shown only when the day has exactly two events, the
                    // same count at which the badge is hidden.
                    if(eventsForDate.size()==2){
                        rowView.setViewVisibility(R.id.flEvent, View.VISIBLE);

                        CalendarEvent event1 = eventsForDate.get(1);
                        event1.getReminderMinutes();
                        String hex1 ="";
                    		if(event1.getColor()!=0){  //use this event's color
                            lastColor = event1.getColor();
                            hex1 = String.format("#%06X", (0xFFFFFF & lastColor));
                        }else {
                            hex1 = CalendarRepository.instance.getColorHex(event1.getPriority());
                        }
                        int res1 = context.getResources().getColor(R.color.widgetEventBgColor);
                        rowView.setInt(R.id.imgEvent1, "setColorFilter", hex1!=null?Color.parseColor(hex1):res1);
                        rowView.setViewVisibility(R.id.widgetEvent1, View.VISIBLE);
                        rowView.setTextViewText(R.id.widgetEvent1, event1.getName());
                    }else {
                        rowView.setViewVisibility(R.id.flEvent, View.GONE);
                    }

                    // The fill-in extras are merged into the collection's pending intent template
                    // when the cell is tapped. The action string carries the first event's begin
                    // milliseconds, a slash and dayEventAction.
                    Intent eventIntent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("callFrom", "MonthWidgetOnEventClick");
                    bundle.putString(MonthWidgetProvider.pendingAction, begin2.getTime() + "/" + MonthWidgetProvider.dayEventAction);
                    eventIntent.putExtras(bundle);
                    rowView.setOnClickFillInIntent(R.id.gridItemRoot, eventIntent);

                }
            /* change text color when date in not in current month */
            if (currentMonth == eventMonth) {
                if (currentDate == eventDate && currentRealMonth == eventMonth && currentRealYear == eventYear) {
                    rowView.setTextColor(R.id.widgetDate, context.getResources().getColor(R.color.colorWhite));
                } else {
                    // The Sunday column depends on the week start: with a Sunday start it is
                    // column 0, with a Monday start column 6, and with a Saturday start column 1.
                    // Any other startOfWeek value colors no column.
                    if (position % 7 == 0 && startOfWeek == Calendar.SUNDAY) {
                        rowView.setTextColor(R.id.widgetDate, context.getResources().getColor(R.color.widgetSunday));
                    } else if (position % 7 == 6 && startOfWeek == Calendar.MONDAY || position % 7 == 1 && startOfWeek == Calendar.SATURDAY) {
                        rowView.setTextColor(R.id.widgetDate, context.getResources().getColor(R.color.widgetSunday));
                    } else {
                        rowView.setTextColor(R.id.widgetDate, darkTheme ? Color.WHITE : Color.BLACK);
                    }
                }
            } else {
                if (position % 7 == 0 && startOfWeek == Calendar.SUNDAY) {
                    rowView.setTextColor(R.id.widgetDate, context.getResources().getColor(R.color.widgetSundayAnotherMonth));
                } else if (position % 7 == 6 && startOfWeek == Calendar.MONDAY || position % 7 == 1 && startOfWeek == Calendar.SATURDAY) {
                    rowView.setTextColor(R.id.widgetDate, context.getResources().getColor(R.color.widgetSundayAnotherMonth));
                } else {
                    // Out-of-month days use the muted gray for the theme, and the Sunday column
                    // uses its own muted color.
                    rowView.setTextColor(R.id.widgetDate, darkTheme ? Color.DKGRAY : Color.LTGRAY);
                }
                rowView.setInt(R.id.widgetDate, "setBackgroundResource", 0);

            }
        } else {
            // event null case
            // set date
            Calendar calendar = CalendarUtils.newCalendar();
            int currentMonth = calendar.get(Calendar.MONTH);
            int currentYear = calendar.get(Calendar.YEAR);
            int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
            calendar.setTime(dateInDays);
            int eventDay = calendar.get(Calendar.DAY_OF_MONTH);
            int eventMonth = calendar.get(Calendar.MONTH);
            int eventYear = calendar.get(Calendar.YEAR);
            if (this.currentMonth.get(Calendar.MONTH) == eventMonth) {

                if (currentDay == eventDay && currentMonth == eventMonth && currentYear == eventYear) {
                    rowView.setInt(R.id.widgetDate, "setBackgroundResource", R.drawable.circle_app_color);
                    rowView.setTextColor(R.id.widgetDate, context.getResources().getColor(R.color.colorWhite));
                } else {
                    rowView.setInt(R.id.widgetDate, "setBackgroundResource", 0);
                    if (position % 7 == 0 && startOfWeek == Calendar.SUNDAY) {
                        rowView.setTextColor(R.id.widgetDate, context.getResources().getColor(R.color.widgetSunday));
                    } else if (position % 7 == 6 && startOfWeek == Calendar.MONDAY || position % 7 == 1 && startOfWeek == Calendar.SATURDAY) {
                        rowView.setTextColor(R.id.widgetDate, context.getResources().getColor(R.color.widgetSunday));
                    } else {
                        rowView.setTextColor(R.id.widgetDate, darkTheme ? Color.WHITE : Color.BLACK);
                    }
                }
            } else {
                if (position % 7 == 0 && startOfWeek == Calendar.SUNDAY) {
                    rowView.setTextColor(R.id.widgetDate, context.getResources().getColor(R.color.widgetSundayAnotherMonth));
                } else if (position % 7 == 6 && startOfWeek == Calendar.MONDAY || position % 7 == 1 && startOfWeek == Calendar.SATURDAY) {
                    rowView.setTextColor(R.id.widgetDate, context.getResources().getColor(R.color.widgetSundayAnotherMonth));
                } else {
                    rowView.setTextColor(R.id.widgetDate, darkTheme ? Color.DKGRAY : Color.LTGRAY);
                }
                rowView.setInt(R.id.widgetDate, "setBackgroundResource", 0);
            }
            // Clears the event tint and hides every event part, including flEvent0, which is only
            // touched in this branch, so the cell shows just the date.
            rowView.setInt(R.id.imgEvent, "setColorFilter", 0);
            rowView.setViewVisibility(R.id.widgetEvent, View.GONE);
            rowView.setViewVisibility( R.id.widgetEventCount,View.INVISIBLE);
            rowView.setViewVisibility(R.id.flEvent, View.GONE);
            rowView.setViewVisibility(R.id.flEvent0, View.GONE);
            // The tap intent carries the cell's midnight milliseconds and dayNoEventAction, so the
            // receiver can tell an empty day from one with events.
            Intent eventIntent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("callFrom", "MonthWidgetOnEventClick");
            bundle.putString(MonthWidgetProvider.pendingAction, dateInDays.getTime() + "/" + MonthWidgetProvider.dayNoEventAction);
            eventIntent.putExtras(bundle);
            rowView.setOnClickFillInIntent(R.id.gridItemRoot, eventIntent);
        }
        return rowView;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host use its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // darkTheme is fixed for each factory, so only one of the two grid layouts is ever used by
        // one instance.
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Positions are fixed slots of the six-week grid, so the index serves as a stable ID.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
        // The host calls this before it first reads the grid, and again after each change.
        days = buildDays();
    }

    @Override
    public int getCount() {
        if (days != null) {
            return days.size();
        } else {
            return 0;
        }
    }

    /**
     * Returns an empty map when there is no context or READ_CALENDAR is not granted, so the grid
     * still renders dates without events. Otherwise each instance row becomes one or more
     * CalendarEvent entries keyed by local start-of-day.
     */
    private HashMap loadEvents(long startTs, long endTs) {

        HashMap map = new HashMap<Date, List<CalendarEvent>>();
        if (context != null) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                return map;
            }
        } else {
            return map;
        }
        // Makes sure the repository instance exists before its selected calendar IDs are read.
        CalendarRepository.init(context);
        // This string is placed as-is inside the IN ( ... ) clause, so it must already be a
        // comma-separated list of calendar IDs.
        String eventSelectedCalendarIds = CalendarRepository.instance.getSelectedIds();
        Calendar cal2 = CalendarUtils.newCalendar();
        cal2.setTimeInMillis(startTs);
        // The cursor reads below use fixed indexes 0 to 12 that follow this array's order. Index
        // 11 repeats DURATION and is not read, so inserting or reordering columns shifts every
        // later read.
        String[] projection = new String[]{CalendarContract.Instances.TITLE, CalendarContract.Instances.BEGIN,
                CalendarContract.Instances.EVENT_COLOR, CalendarContract.Instances.RRULE, CalendarContract.Instances.END, CalendarContract.Instances.DTEND, CalendarContract.Instances.DURATION,
                CalendarContract.Instances.DTSTART, CalendarContract.Instances.EVENT_ID, CalendarContract.Instances.CALENDAR_ACCESS_LEVEL, CalendarContract.Instances.ALL_DAY,
                CalendarContract.Instances.DURATION, CalendarContract.Instances.CALENDAR_ID};

        // The Instances URI takes the range start and end milliseconds as path segments, and the
        // provider expands recurring events into one row for each occurrence in that range.
        final Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, startTs);
        ContentUris.appendId(builder, endTs);


        // Sorting by start day and then start minute is what puts each day's list in start order,
        // which getViewAt relies on when it treats index 0 as the main event.
        Cursor cursor = context.getContentResolver().query(builder.build(), projection, CalendarContract.Instances.CALENDAR_ID + " IN ( " + eventSelectedCalendarIds + " )", null,
                CalendarContract.Instances.START_DAY + " ASC, " + CalendarContract.Instances.START_MINUTE + " ASC");
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {
                final String title = cursor.getString(0);
                final long begin = cursor.getLong(1);
                final int color = cursor.getInt(2);
                String rrule = cursor.getString(3);
                final Date end = new Date(cursor.getLong(4));
                final Date dtend = new Date(cursor.getLong(5));
                final long duration = cursor.getLong(6);
                final Date dtstart = new Date(cursor.getLong(7));
                long eventId = cursor.getLong(8);
                int accessLevel = cursor.getInt(9);
                boolean allDay;
                allDay = cursor.getInt(10) > 0;
                int calendarId = cursor.getInt(12);
                // All-day instances begin at UTC midnight; keyed by local day as the month view does.
                Date beginDate = new Date(allDay ? CalendarUtils.utcToLocal(begin) : begin);


                //Calculate number of calendar days crossed after the start date
                int days = CalendarUtils.daysBetween(beginDate.getTime(), end.getTime() - 1);


                // Inside this loop the local days, the count of extra calendar days the instance
                // crosses, shadows the field of the same name.
                Date date;
                List<CalendarEvent> eventsForDate;
                
                // Monday 20:00 to Wednesday 08:00 is listed as "Day 1/3" to "Day 3/3", and 22:00 to
                // 02:00 as "Day 1/2" and "Day 2/2". An end at the next midnight, and calendars with
                // access level 200, stay on the start date only.
                if (days >= 1 && accessLevel != CalendarContract.Calendars.CAL_ACCESS_READ) {
                    // An all-day event keeps its plain title and is stored only on its first day,
                    // because the per-day loop below skips all-day events.
                    String firstDayTitle = !allDay ? title + " (Day 1/" + (days + 1) + ")" : title;
                    CalendarEvent calendarEvent = new CalendarEvent(eventId, firstDayTitle, beginDate, end, allDay, color, accessLevel, beginDate);
                    calendarEvent.setPriority(calendarId);
                    // The key is normalized to local midnight so it can equal a Date in the grid
                    // list.
                    date = CalendarUtils.startOfDay(calendarEvent.getBegin());

                    // Gets or creates the list for that day; a later instance on the same day is
                    // appended after earlier ones, keeping start order.
                    eventsForDate = (List<CalendarEvent>) map.get(date);
                    if (eventsForDate == null) {
                        eventsForDate = new ArrayList<CalendarEvent>();
                        map.put(date, eventsForDate);
                    }

                    // The UNTIL value is parsed from its start with "yyyyMMdd", so any trailing
                    // time part is ignored and a begin on or before that local date passes. A missing
                    // or unparsable UNTIL throws, is caught, and the event is not added.
                    if (rrule != null && rrule.contains("UNTIL")) {

                        // Splits the RRULE on ";" into NAME=VALUE pairs; a part without "=" is
                        // skipped, and a repeated name keeps its last value.
                        String[] rruleSplit = rrule.split(";");
                        HashMap rruleMap = new HashMap();
                        for (int i = 0; i < rruleSplit.length; i++) {
                            String s = rruleSplit[i];
                            if (s.split("=").length > 1) {
                                rruleMap.put(s.split("=")[0], s.split("=")[1]);
                            }

                        }
                        // The formatter uses the default time zone, so the begin side of the
                        // comparison is a local calendar date.
                        DateFormat formatter = new SimpleDateFormat("yyyyMMdd");
                        try {
                            if (!formatter.parse(formatter.format(beginDate)).after(formatter.parse((String) rruleMap.get("UNTIL")))) {
                                eventsForDate.add(calendarEvent);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        eventsForDate.add(calendarEvent);
                    }

                    // Starts at local midnight of the first day so each added day lands on that
                    // day's midnight key.
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(beginDate);
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    if (!allDay) {
                        // One entry is added for each following day: days = 2 gives i = 1 and 2,
                        // titled "Day 2/3" and "Day 3/3" and begun at the next two midnights.
                        // Because each piece begins on its own day, getViewAt's today check
                        // matches continuation days too.
                        for (int i = 1; i <= days; i++) {
                            cal.add(Calendar.DATE, 1);
                            calendarEvent = new CalendarEvent(eventId, title + " (Day " + (i + 1) + "/" + (days + 1) + ")", cal.getTime(), end, allDay, color, accessLevel, beginDate);
                            calendarEvent.setPriority(calendarId);
                            date = CalendarUtils.startOfDay(calendarEvent.getBegin());

                            eventsForDate = (List<CalendarEvent>) map.get(date);
                            if (eventsForDate == null) {
                                eventsForDate = new ArrayList<CalendarEvent>();
                                map.put(date, eventsForDate);
                            }

                            // The UNTIL test still compares the original beginDate, not this
                            // continuation day, so every piece of one instance passes or fails
                            // together.
                            if (rrule != null && rrule.contains("UNTIL")) {

                                String[] rruleSplit = rrule.split(";");
                                HashMap rruleMap = new HashMap();
                                for (int ii = 0; ii < rruleSplit.length; ii++) {
                                    String s = rruleSplit[ii];
                                    if (s.split("=").length > 1) {
                                        rruleMap.put(s.split("=")[0], s.split("=")[1]);
                                    }

                                }
                                DateFormat formatter = new SimpleDateFormat("yyyyMMdd");
                                try {
                                    if (!formatter.parse(formatter.format(beginDate)).after(formatter.parse((String) rruleMap.get("UNTIL")))) {
                                        eventsForDate.add(calendarEvent);
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                eventsForDate.add(calendarEvent);
                            }


                        }
                    }


                } else {
                    // Single-day instances, and multi-day ones from read-only calendars, get one
                    // entry under their start day with the title unchanged.
                    CalendarEvent calendarEvent = new CalendarEvent(eventId, title, beginDate, end, allDay, color, accessLevel, beginDate);
                    calendarEvent.setPriority(calendarId);
                    date = CalendarUtils.startOfDay(calendarEvent.getBegin());

                    eventsForDate = (List<CalendarEvent>) map.get(date);
                    if (eventsForDate == null) {
                        eventsForDate = new ArrayList<CalendarEvent>();
                        map.put(date, eventsForDate);
                    }

                    if (rrule != null && rrule.contains("UNTIL")) {
                        String[] rruleSplit = rrule.split(";");
                        HashMap rruleMap = new HashMap();
                        for (int i = 0; i < rruleSplit.length; i++) {
                            String s = rruleSplit[i];
                            if (s.split("=").length > 1) {
                                rruleMap.put(s.split("=")[0], s.split("=")[1]);
                            }

                        }
                        DateFormat formatter = new SimpleDateFormat("yyyyMMdd");
                        try {
                            if (!formatter.parse(formatter.format(beginDate)).after(formatter.parse((String) rruleMap.get("UNTIL")))) {
                                eventsForDate.add(calendarEvent);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        eventsForDate.add(calendarEvent);
                    }
                }

            } while (cursor.moveToNext());
        }
        // Closed after all rows are read, or right away when the query returned no rows.
        if (cursor != null) {
            cursor.close();
        }
        return map;
    }

    /**
     * The null check keeps the receiver from being registered twice; the constructor is its only
     * caller.
     */
    private void registerReceiver() {
        if (updateReceiver == null) {
            updateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A broadcast without "date" keeps the current month. The days and events are
                    // built again in onDataSetChanged, on the host's thread that reads them.
                    long timeInMillis = intent.getLongExtra("date", currentMonth.getTimeInMillis());
                    currentMonth.setTimeInMillis(timeInMillis);
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            // A sender must use exactly this action string, and may put the new month's
            // milliseconds in the "date" extra.
            intentFilter.addAction("WidgetUpdateData");
            // Only this app sends it; from target SDK 34 the flag must be given.
            context.registerReceiver(updateReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }
    }

    private void unregisterReceiver() {
        if (updateReceiver != null) {
            context.unregisterReceiver(updateReceiver);
            // Clearing the field lets a later registerReceiver call build and register a fresh
            // receiver.
            updateReceiver = null;
        }
    }

    /**
     * Fills days with 42 consecutive dates that start on the configured week start before the 1st,
     * then loads events from the first cell's midnight to the end of the last cell's day. It
     * replaces both days and eventsByDate and also returns the new list.
     */
    public List buildDays() {
        eventsByDate = new HashMap<Date, List<CalendarEvent>>();

        // Works on a clone so the shared currentMonth is not moved to the 1st.
        Calendar monthStartCal = (Calendar) currentMonth.clone();

        monthStartCal.set(Calendar.DAY_OF_MONTH, 1);
        monthStartCal.set(Calendar.HOUR_OF_DAY, 0);
        monthStartCal.set(Calendar.MINUTE, 0);
        monthStartCal.set(Calendar.SECOND, 0);
        monthStartCal.set(Calendar.MILLISECOND, 0);
        // set start of the week
        startOfWeek = Integer.parseInt(prefs.getString("startOfWeek", "1"));

        //determine the day of the week
        int dayOfWeek = 0;
        // dayOfWeek is how many days to step back from the 1st. With a Sunday start and the 1st on
        // a Wednesday (DAY_OF_WEEK 4) it is 3. With a Saturday start and a Wednesday 1st it is 4 -
        // 7 = -3, which becomes 4 below.
        if (startOfWeek == Calendar.SUNDAY) {
            dayOfWeek = monthStartCal.get(Calendar.DAY_OF_WEEK) - 1;
        } else if (startOfWeek == Calendar.MONDAY) {
            dayOfWeek = monthStartCal.get(Calendar.DAY_OF_WEEK) - 2;
        } else if (startOfWeek == Calendar.SATURDAY) {
            dayOfWeek = monthStartCal.get(Calendar.DAY_OF_WEEK) - 7;
        }
        // A zero or negative value gets 7 added. When the 1st already falls on the week start, the
        // grid therefore begins a full week earlier, so the first row is always from the previous
        // month. An unrecognized startOfWeek leaves 0 and takes this path as well.
        if (dayOfWeek <= 0) dayOfWeek += 7;
        // rollback to startdate of week
        monthStartCal.add(Calendar.DAY_OF_MONTH, -dayOfWeek);
        days = new ArrayList<Date>();
        days.clear();
        // Six rows of seven days, the same 6 that the constructor uses to divide the height and
        // the 7 behind getViewAt's position % 7 columns.
        while (days.size() < 42) {
            days.add(monthStartCal.getTime());
            monthStartCal.add(Calendar.DAY_OF_MONTH, 1);
        }
        // After the loop monthStartCal is one day past the last cell, so both range ends are taken
        // from the list and their times are reset.
        Calendar startCal = (Calendar) monthStartCal.clone();
        startCal.setTimeInMillis(((Date) days.get(0)).getTime());
        startCal.set(Calendar.HOUR_OF_DAY, 0);
        startCal.set(Calendar.MINUTE, 0);
        startCal.set(Calendar.SECOND, 0);
        startCal.set(Calendar.MILLISECOND, 0);

        long startTs = startCal.getTimeInMillis();

        Calendar endCal = (Calendar) monthStartCal.clone();
        endCal.setTimeInMillis(((Date) days.get(days.size() - 1)).getTime());
        endCal.set(Calendar.HOUR_OF_DAY, 23);
        endCal.set(Calendar.MINUTE, 59);
        endCal.set(Calendar.SECOND, 59);
        endCal.set(Calendar.MILLISECOND, 999);
        long endTs = endCal.getTimeInMillis();

        // gather events

        eventsByDate = loadEvents(startTs, endTs);
        return days;
    }
}
