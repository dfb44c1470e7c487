/*
 * Reads calendar event instances for one local day from the Android CalendarContract Instances
 * provider and wraps them as CalendarEvent objects. getEventById finds one event's instance in the
 * day that contains curDate. getEventsForDay lists instances from the calendars chosen in
 * CalendarRepository.instance, skips instances that began on another day unless they are still
 * running, adds a day counter to the titles of multi-day events, and drops instances after a
 * recurrence rule's UNTIL day. Without READ_CALENDAR permission, getEventById returns null and
 * getEventsForDay returns an empty list. No state is kept between calls.
 */
package app.calendar;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.format.DateUtils;

import androidx.core.content.ContextCompat;

import com.zalterex.calendar.CalendarEvent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public abstract class CalendarEvents {
    /**
     * Returns the instance of eventId that overlaps the local day of curDate, or null when no row
     * matches or permission is missing.
     */
    public static CalendarEvent getEventById(Context context, Date curDate, long eventId) {
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        long now = curDate.getTime();
        Calendar c = CalendarUtils.getCalendar();
        c.setTimeInMillis(now);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // The Instances URI takes the window start and end as appended path segments, here local
        // midnight and the following midnight; for example, a curDate at 14:30 gives 00:00 of that
        // day and 00:00 of the next.
        ContentUris.appendId(builder, c.getTimeInMillis());
        ContentUris.appendId(builder, c.getTimeInMillis() + DateUtils.DAY_IN_MILLIS);
        // The permission check runs before any query, so nothing is read from the provider without
        // it.
        int perm = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR);
        if (perm != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        String[] params2 = {"" + eventId};
        // The projection order fixes the indexes read below: 1 TITLE, 2 BEGIN, 3 END, 4 ALL_DAY, 5
        // EVENT_COLOR, 6 DESCRIPTION, 7 EVENT_LOCATION, 10 RRULE, 13 CALENDAR_ACCESS_LEVEL, 14
        // CALENDAR_DISPLAY_NAME, 17 DTSTART, 18 DTEND, 19 CALENDAR_ID; reordering the columns
        // shifts them all.
        Cursor cursor = context.getContentResolver().query
                (builder.build(),
                        new String[]{CalendarContract.Instances._ID, CalendarContract.Instances.TITLE, CalendarContract.Instances.BEGIN,
                                CalendarContract.Instances.END, CalendarContract.Instances.ALL_DAY, CalendarContract.Instances.EVENT_COLOR,
                                CalendarContract.Instances.DESCRIPTION, CalendarContract.Instances.EVENT_LOCATION
                                , CalendarContract.Instances.EVENT_ID, CalendarContract.Events.HAS_ALARM, CalendarContract.Events.RRULE,
                                CalendarContract.Events.DTEND, CalendarContract.Events.DURATION, CalendarContract.Events.CALENDAR_ACCESS_LEVEL,
                                CalendarContract.Events.CALENDAR_DISPLAY_NAME, CalendarContract.Events.CALENDAR_ID, CalendarContract.Events.EXRULE,
                                CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND, CalendarContract.Events.CALENDAR_ID},
                        CalendarContract.Instances.EVENT_ID + " = ?", params2, null);
        CalendarEvent je = null;
        if (cursor.getCount() > 0) {
            // Only the first returned row is read, so when a recurring event has several instances
            // in the window, only one is returned.
            if (cursor.moveToFirst()) {
                String ctitle = cursor.getString(1);
                long beginVal = cursor.getLong(2);
                Date begin = new Date(beginVal);
                // Only begin receives the all-day local shift below; end keeps the provider value.
                Date end = new Date(cursor.getLong(3));
                Boolean allDay = cursor.getInt(4) > 0;
                // The provider stores all-day BEGIN at UTC midnight.
                if (allDay) {
                    begin = new Date(CalendarUtils.utcToLocal(beginVal));
                }

                int col = cursor.getInt(5);
                int access = cursor.getInt(13);
                String rrule = cursor.getString(10);
                String desc = cursor.getString(6);
                String location = cursor.getString(7);
                je = new CalendarEvent(eventId, ctitle, begin, end, allDay, col, access, begin);
                je.setRecurrenceRule(rrule);
                je.setDescription(desc);
                je.setLocation(location);
                je.setAllDay(allDay);
                // Start and end millis come from the series columns DTSTART and DTEND, not from
                // the instance BEGIN and END used for begin and end.
                je.setStartMillis(cursor.getLong(17));
                je.setEndMillis(cursor.getLong(18));
                je.setCalendarId(cursor.getInt(19));
                je.setBegin(begin);
                je.setCalendarDisplayName(cursor.getString(14));
            }
        }
        // The cursor is closed after the values are copied into je, so the returned event does not
        // depend on it.
        cursor.close();
        return je;
    }

    /**
     * Returns a raw list of CalendarEvent for the local day of curDate, in start-day then
     * start-minute order; it is empty when activity is null, permission is missing or the query
     * returns no cursor.
     */
    public static ArrayList getEventsForDay(Activity activity, Date curDate) {
        ArrayList cEvents = new ArrayList();
        if (activity == null) {
            return cEvents;
        }

        int perm = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR);
        if (perm != PackageManager.PERMISSION_GRANTED) {
            return cEvents;
        }
        // The ids are placed verbatim inside the SQL IN ( ... ) selection, so the string must form
        // a valid IN list.
        String cids = CalendarRepository.instance.getSelectedIds();
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        Calendar c = CalendarUtils.getCalendar();

        c.setTimeInMillis(curDate.getTime());
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // startTime and todaysDay are both local midnight of curDate; startTime goes into every
        // CalendarEvent, and todaysDay drives the day filters below.
        long startTime = c.getTimeInMillis();
        long todaysDay = c.getTimeInMillis();
        ContentUris.appendId(builder, c.getTimeInMillis());
        // The window ends 1 ms before the next midnight, so it covers one local day ending at
        // 23:59:59.999.
        ContentUris.appendId(builder, c.getTimeInMillis() + DateUtils.DAY_IN_MILLIS - 1);

        // Column indexes used below: 0 TITLE, 1 BEGIN, 2 END, 3 EVENT_COLOR, 4 ALL_DAY, 5
        // EVENT_ID, 6 CALENDAR_ACCESS_LEVEL, 7 CALENDAR_ID, 8 RRULE.
        Cursor cursor = activity.getContentResolver().query
                (builder.build(),
                        new String[]{CalendarContract.Instances.TITLE, CalendarContract.Instances.BEGIN,
                                CalendarContract.Instances.END, CalendarContract.Instances.EVENT_COLOR, CalendarContract.Instances.ALL_DAY,
                                CalendarContract.Instances.EVENT_ID, CalendarContract.Instances.CALENDAR_ACCESS_LEVEL,
                                CalendarContract.Instances.CALENDAR_ID, CalendarContract.Instances.RRULE},
                        "calendar_id IN ( " + cids + " )",
                        null,
                        CalendarContract.Instances.START_DAY + " ASC, " + CalendarContract.Instances.START_MINUTE + " ASC");

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        String ctitle = cursor.getString(0);
                        long beginVal = cursor.getLong(1);
                        // ibeginDate is read from column 2, which is the instance END.
                        Date ibeginDate = new Date(cursor.getLong(2));
                        int col = cursor.getInt(3);
                        boolean allDay = false;
                        if (cursor.getInt(4) > 0) {
                            allDay = true;
                        }
                        long eventId = cursor.getInt(5);
                        int access = cursor.getInt(6);
                        int calendarId = cursor.getInt(7);

                        Date begin = new Date(beginVal);
                        if (allDay) {
                            begin = new Date(CalendarUtils.utcToLocal(beginVal));
                        }

                        String rrule = cursor.getString(8);

                        // Only day-of-month numbers are compared, formatted in the default time
                        // zone; format accepts the Long todaysDay because DateFormat treats a
                        // Number as epoch millis.
                        SimpleDateFormat sdf = new SimpleDateFormat("dd");
                        int start_date = Integer.parseInt(sdf.format(begin));
                        int end_date = Integer.parseInt(sdf.format(ibeginDate));
                        int currentday = Integer.parseInt(sdf.format(todaysDay));
                        int eday = ibeginDate.getDate();
                        // Events not starting today are kept only if they are still running and not all-day
                        if (currentday != start_date) {
                            // Read-only calendars are also skipped here. Example: a writable
                            // instance from 22:00 yesterday to 02:00 today is kept, because
                            // midnight today is not after its 02:00 end.
                            if (access == CalendarContract.Calendars.CAL_ACCESS_READ || todaysDay > ibeginDate.getTime() || allDay) {
                                continue;
                            }
                        }
                        // Counts local calendar days. For example, 10:00 Monday to 09:00 Wednesday
                        // spans 3 days, so the title gets a "/3" suffix.
                        int days = CalendarUtils.daysBetween(begin.getTime(), ibeginDate.getTime() - 1);
                        // The 1 ms taken off the end keeps an end at exactly midnight from
                        // counting the following day, so days is at least 1 only when the instance
                        // touches two or more local days.
                        int dayVisting = 0;
                        if (days >= 1) {
                            if (access != CalendarContract.Calendars.CAL_ACCESS_READ) {
                                // Counts local calendar days. Begin Monday 10:00 with any
                                // curDate on Tuesday gives 1, shown as "Day 2".
                                dayVisting = CalendarUtils.daysBetween(begin.getTime(), curDate.getTime());
                                if (!allDay) {
                                    // Only timed instances on calendars that are not read-only get
                                    // the suffix; all-day multi-day events keep their plain title.
                                    ctitle = ctitle + String.format(" (Day %1$s/%2$s)", (dayVisting + 1), (days + 1));
                                }
                            }
                        }

                        // The end passed here is the instance END, and the last argument is local
                        // midnight of curDate.
                        CalendarEvent ce = new CalendarEvent(eventId, ctitle, begin, ibeginDate, allDay, col, access, new Date(startTime));
                        ce.setCalendarId(calendarId);
                        if (rrule != null && rrule.contains("UNTIL")) {
                            // Keep the instance only if it begins on or before the rule's UNTIL date
                            String[] rules = rrule.split(";");
                            HashMap<String, String> rrules = new HashMap<>();
                            for (int j = 0; j < rules.length; j++) {
                                String rr = rules[j];
                                String[] r = rr.split("=");
                                if (r.length > 1) {
                                    rrules.put(rr.split("=")[0], rr.split("=")[1]);
                                }
                            }
                            DateFormat formatter = new SimpleDateFormat("yyyyMMdd");
                            Date date = null;
                            try {
                                // DateFormat.parse reads only as far as the pattern needs, so a
                                // value with a time after the date is parsed by its first eight
                                // digits, in the default time zone.
                                date = formatter.parse(rrules.get("UNTIL"));
                                // An instance that begins on the UNTIL day itself is kept, so the
                                // limit is the following midnight.
                                Calendar until = Calendar.getInstance();
                                until.setTime(date);
                                until.add(Calendar.DAY_OF_MONTH, 1);
                                if (begin.before(until.getTime())) {
                                    cEvents.add(ce);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            cEvents.add(ce);
                        }
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        }
        return cEvents;
    }

}
