/*
 * A RemoteViewsFactory for the schedule widget's list: loadEvents rebuilds the shared events list
 * from the calendar provider's Instances table on creation and on every data change, and getViewAt
 * turns one entry into a row. Each row is held in a CalendarEvent whose getLastUpdated() carries
 * the row's day, and getViewAt and the final sort both read it that way. getViewAt also looks one
 * position back, so rows must stay sorted by that day. The tap's fill-in extras are the ones
 * MainActivity.handleIntent reads for "ScheduleWidgetOnEventClick" to open the event's details.
 */
package app.widget;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import androidx.core.content.ContextCompat;

import app.calendar.CalendarRepository;
import app.calendar.CalendarUtils;

import com.zalterex.calendar.CalendarEvent;
import com.zalterex.notepad.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Rows of the schedule widget: the coming instances of the chosen calendars' events, from the
 * start of today over the next 30 days, one row a day of a timed multi-day event ("(Day n/m)"),
 * as the schedule screen lists them. A tap fills in the event for MainActivity's template.
 */
public class ScheduleRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    /**
     * Width of the query window: it ends this many days after the start of today.
     */
    private static final int DAYS_AHEAD = 30;

    private final Context context;
    /**
     * Read once from the "isDarkTheme" extra, false when absent; only the date text colour depends
     * on it.
     */
    private final boolean darkTheme;
    /**
     * Owned by loadEvents, which clears and refills it; getCount and getViewAt read it by
     * position.
     */
    private final List<CalendarEvent> events = new ArrayList<>();

    public ScheduleRemoteViewsFactory(Context context, Intent intent) {
        this.context = context;
        darkTheme = intent.getBooleanExtra("isDarkTheme", false);
    }

    @Override
    public void onCreate() {
        loadEvents();
    }

    @Override
    public void onDataSetChanged() {
        // Runs the whole query again, so the list is rebuilt rather than patched.
        loadEvents();
    }

    @Override
    public void onDestroy() {
        events.clear();
    }

    @Override
    public int getCount() {
        return events.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.view_schedule_widget_item);
        // A position past the list gets the bare row layout instead of an
        // IndexOutOfBoundsException.
        if (position >= events.size()) return row;
        CalendarEvent event = events.get(position);
        Date day = event.getLastUpdated();

        // The date shows on the first row of each day only.
        boolean firstOfDay = position == 0
                || !CalendarUtils.startOfDay(events.get(position - 1).getLastUpdated()).equals(CalendarUtils.startOfDay(day));
        row.setTextViewText(R.id.widgetEventDate, firstOfDay
                ? new SimpleDateFormat("EEE d MMM", Locale.getDefault()).format(day) : "");
        row.setTextColor(R.id.widgetEventDate, darkTheme ? Color.WHITE : Color.BLACK);

        row.setTextViewText(R.id.widgetEventTitle, event.getName());
        String time;
        if (event.isRecurring()) {
            // The constructor's third flag holds all-day here, as in the schedule screen.
            time = "All day";
        } else {
            // A 12-hour time with AM/PM in the default locale, used for both the row's start and
            // its instance end.
            SimpleDateFormat format = new SimpleDateFormat("hh:mm a", Locale.getDefault());
            time = format.format(day) + " - " + format.format(event.getEnd());
        }
        row.setTextViewText(R.id.widgetEventTime, time);
        row.setViewVisibility(R.id.widgetEventTime, View.VISIBLE);

        // An instance without its own colour takes its calendar's (the priority holds its id).
        int color = event.getColor() != 0 ? event.getColor()
                : Color.parseColor(CalendarRepository.instance.getColorHex(event.getPriority()));
        // OR-ing in 0xFF000000 forces full alpha: a provider colour of 0x00FF8800 is drawn as
        // 0xFFFF8800.
        row.setInt(R.id.widgetEventCard, "setBackgroundColor", 0xFF000000 | color);

        Intent fillIn = new Intent();
        fillIn.putExtra("callFrom", "ScheduleWidgetOnEventClick");
        fillIn.putExtra("EventId", event.getEventId());
        // The row's own day: the real start for a first piece, midnight of its day for later
        // pieces.
        fillIn.putExtra("CurDate", day.getTime());
        row.setOnClickFillInIntent(R.id.widgetEventRoot, fillIn);
        return row;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Null lets the host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, and each reload rebuilds the list, so they cannot be stable.
        return false;
    }

    private void loadEvents() {
        events.clear();
        // Without READ_CALENDAR the list stays empty (it was just cleared), and the widget shows
        // no rows.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The repository must be ready before its selection is read here, and before getViewAt
        // reads its colours.
        CalendarRepository.init(context);
        String ids = CalendarRepository.instance.getSelectedIds();
        if (ids.trim().isEmpty()) {
            return;
        }
        // The selection is comma-separated: "3, 7" becomes the arguments {"3","7"} and the
        // placeholders "?, ?", giving CALENDAR_ID IN (?, ?).
        String[] idArgs = ids.split(",");
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < idArgs.length; i++) {
            idArgs[i] = idArgs[i].trim();
            placeholders.append(i == 0 ? "?" : ", ?");
        }

        Calendar today = CalendarUtils.getToday();
        // Truncating to midnight keeps the instances that started earlier today in range.
        today.setTime(CalendarUtils.startOfDay(today.getTime()));
        long rangeStart = today.getTimeInMillis();
        Calendar end = (Calendar) today.clone();
        end.add(Calendar.DAY_OF_MONTH, DAYS_AHEAD);
        Uri.Builder url = CalendarContract.Instances.CONTENT_URI.buildUpon();
        // The Instances URI takes the window's begin and end millis as two appended path segments.
        ContentUris.appendId(url, rangeStart);
        ContentUris.appendId(url, end.getTimeInMillis());

        Cursor c = context.getContentResolver().query(url.build(), new String[]{
                        CalendarContract.Instances.EVENT_ID,
                        CalendarContract.Instances.TITLE,
                        CalendarContract.Instances.BEGIN,
                        CalendarContract.Instances.END,
                        CalendarContract.Instances.EVENT_COLOR,
                        CalendarContract.Instances.CALENDAR_ACCESS_LEVEL,
                        CalendarContract.Instances.ALL_DAY,
                        CalendarContract.Instances.CALENDAR_ID},
                CalendarContract.Instances.CALENDAR_ID + " IN (" + placeholders + ")", idArgs,
                CalendarContract.Instances.BEGIN + " ASC");
        // A null cursor leaves the list empty.
        if (c == null) {
            return;
        }
        while (c.moveToNext()) {
            long eventId = c.getLong(0);
            String title = c.getString(1);
            long begin = c.getLong(2);
            Date endDate = new Date(c.getLong(3));
            int color = c.getInt(4);
            int access = c.getInt(5);
            boolean allDay = c.getInt(6) > 0;
            int calendarId = c.getInt(7);
            // All-day instances have their begin stored in UTC, so it is shifted to local time to
            // land on the right local day.
            Date beginDate = allDay ? new Date(CalendarUtils.utcToLocal(begin)) : new Date(begin);

            // Measuring to 1 ms before the end stops an instance that ends exactly at midnight
            // from reaching into the next day.
            int days = CalendarUtils.daysBetween(beginDate.getTime(), endDate.getTime() - 1);
            // An instance is split only when it spans at least one more day, its calendar is not
            // read-only and it is not all-day. With days = 2 it gets 3 pieces, "(Day 1/3)" to
            // "(Day 3/3)".
            int pieces = (days >= 1 && access != CalendarContract.Calendars.CAL_ACCESS_READ && !allDay) ? days + 1 : 1;
            Calendar dayCal = Calendar.getInstance();
            dayCal.setTime(CalendarUtils.startOfDay(beginDate));
            for (int i = 0; i < pieces; i++) {
                Date rowDay = i == 0 ? beginDate : dayCal.getTime();
                // Pieces before today are dropped but keep their numbers, so a 3-day event that
                // began yesterday first shows as "(Day 2/3)".
                if (!rowDay.before(today.getTime())) {
                    String rowTitle = pieces > 1 ? title + " (Day " + (i + 1) + "/" + pieces + ")" : title;
                    CalendarEvent event = new CalendarEvent(eventId, rowTitle, rowDay, endDate, allDay, color, access, rowDay);
                    event.setPriority(calendarId);
                    events.add(event);
                }
                // Advanced for skipped pieces too, so each later piece keeps its own day.
                dayCal.add(Calendar.DATE, 1);
            }
        }
        c.close();
        // Pieces of multi-day events go among the other events of their day.
        events.sort((a, b) -> a.getLastUpdated().compareTo(b.getLastUpdated()));
    }
}
