/*
 * Serves content URIs under the calendar authority from one SQLite file: calendars, events and
 * reminders map straight onto their tables, with events and instances read through views that join
 * their calendar and drop rows marked deleted. Each instances query wipes the Instances table and
 * refills it for its own time window before reading, so the table describes only the latest window
 * asked for. Every insert, update and delete notifies CalendarContract.CONTENT_URI, which is also
 * the notification URI set on every returned cursor.
 */
package host.calendar;

// Stand-in for Android's calendar provider (authority com.android.calendar), which Robolectric
// doesn't have. A small working replacement backed by SQLite: the Calendars, Events, Reminders and
// Instances tables that the app reads and writes, with Instances expanded from each event's DTSTART,
// DTEND or DURATION, RRULE (FREQ DAILY/WEEKLY/MONTHLY/YEARLY with INTERVAL, COUNT, UNTIL, BYDAY,
// BYMONTHDAY), EXDATE and the exceptions inserted through Events.CONTENT_EXCEPTION_URI.
// Registered by the start command and the tests (Robolectric.setupContentProvider), not by the
// manifest: on a device the system provider serves it.

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class CalendarProviderStandIn extends ContentProvider {

    private static final String AUTHORITY = CalendarContract.AUTHORITY;
    private static final int CALENDARS = 1, CALENDAR_ID = 2, EVENTS = 3, EVENT_ID = 4, EXCEPTION = 5,
            REMINDERS = 6, REMINDER_ID = 7, INSTANCES = 8;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "calendars", CALENDARS);
        MATCHER.addURI(AUTHORITY, "calendars/#", CALENDAR_ID);
        MATCHER.addURI(AUTHORITY, "events", EVENTS);
        MATCHER.addURI(AUTHORITY, "events/#", EVENT_ID);
        MATCHER.addURI(AUTHORITY, "exception/#", EXCEPTION);
        MATCHER.addURI(AUTHORITY, "reminders", REMINDERS);
        MATCHER.addURI(AUTHORITY, "reminders/#", REMINDER_ID);
        // Only the when form of instances is matched here; Android's provider also serves
        // instances by day and instance search URIs, which throw as unknown here.
        MATCHER.addURI(AUTHORITY, "instances/when/#/#", INSTANCES);
    }

    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final int MAX_OCCURRENCES = 5000;

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "calendar-provider-standin.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                        + " account_type TEXT, name TEXT, calendar_displayName TEXT, calendar_color INTEGER,"
                        + " calendar_access_level INTEGER DEFAULT 700, ownerAccount TEXT, visible INTEGER DEFAULT 1,"
                        + " sync_events INTEGER DEFAULT 1, isPrimary INTEGER DEFAULT 0, calendar_timezone TEXT)");
                db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER,"
                        + " title TEXT, description TEXT, eventLocation TEXT, eventColor INTEGER, dtstart INTEGER,"
                        + " dtend INTEGER, duration TEXT, eventTimezone TEXT, eventEndTimezone TEXT,"
                        + " allDay INTEGER DEFAULT 0, rrule TEXT, rdate TEXT, exrule TEXT, exdate TEXT,"
                        + " hasAlarm INTEGER DEFAULT 0, accessLevel INTEGER DEFAULT 0, availability INTEGER DEFAULT 0,"
                        + " eventStatus INTEGER, original_id INTEGER, originalInstanceTime INTEGER,"
                        + " originalAllDay INTEGER, organizer TEXT, deleted INTEGER DEFAULT 0, _sync_id TEXT,"
                        + " original_sync_id TEXT)");
                db.execSQL("CREATE TABLE Reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
                        + " minutes INTEGER, method INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE Instances (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
                        + " begin INTEGER, end INTEGER, startDay INTEGER, endDay INTEGER, startMinute INTEGER,"
                        + " endMinute INTEGER)");
                db.execSQL("CREATE VIEW view_events AS SELECT Events.*, Calendars.account_name AS account_name,"
                        + " Calendars.account_type AS account_type, Calendars.calendar_displayName AS calendar_displayName,"
                        + " Calendars.calendar_color AS calendar_color, Calendars.calendar_access_level AS calendar_access_level,"
                        + " Calendars.ownerAccount AS ownerAccount, Calendars.visible AS visible,"
                        + " COALESCE(Events.eventColor, Calendars.calendar_color) AS displayColor"
                        + " FROM Events LEFT JOIN Calendars ON Events.calendar_id = Calendars._id"
                        + " WHERE Events.deleted = 0");
                db.execSQL("CREATE VIEW view_instances AS SELECT Instances._id AS _id, Instances.event_id AS event_id,"
                        + " begin, end, startDay, endDay, startMinute, endMinute, calendar_id, title, description,"
                        + " eventLocation, eventColor, dtstart, dtend, duration, eventTimezone, allDay, rrule, rdate,"
                        + " exrule, exdate, hasAlarm, accessLevel, availability, eventStatus, original_id,"
                        + " originalInstanceTime, _sync_id, original_sync_id, account_name, account_type,"
                        + " calendar_displayName, calendar_color,"
                        + " calendar_access_level, ownerAccount, visible, displayColor"
                        + " FROM Instances JOIN view_events ON Instances.event_id = view_events._id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gives null here, where Android's calendar provider reports a MIME type for its
        // tables and rows.
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor cursor;
        switch (MATCHER.match(uri)) {
            case CALENDARS:
                cursor = db.query("Calendars", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case CALENDAR_ID:
                cursor = db.query("Calendars", projection, withId(selection), withIdArgs(uri, selectionArgs), null, null, sortOrder);
                break;
            case EVENTS:
                cursor = db.query("view_events", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case EVENT_ID:
                cursor = db.query("view_events", projection, withId(selection), withIdArgs(uri, selectionArgs), null, null, sortOrder);
                break;
            case REMINDERS:
                cursor = db.query("Reminders", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case INSTANCES:
                // The app queries from several threads at once, and each query refills the one
                // Instances table for its own window: expand and read it (getCount fills the
                // cursor's window) under one lock, before another query refills the table.
                List<String> segments = uri.getPathSegments();
                synchronized (this) {
                    expandInstances(db, Long.parseLong(segments.get(2)), Long.parseLong(segments.get(3)));
                    cursor = db.query("view_instances", projection, selection, selectionArgs, null, null, sortOrder);
                    cursor.getCount();
                }
                break;
            default:
                // A reminders/# query lands here and throws, while Android's provider answers
                // queries on a single reminder.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        cursor.setNotificationUri(getContext().getContentResolver(), CalendarContract.CONTENT_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        long id;
        switch (MATCHER.match(uri)) {
            case CALENDARS:
                // Any caller can add a calendar here; Android's provider accepts calendar inserts
                // only from a sync adapter (CALLER_IS_SYNCADAPTER with the account name and type
                // in the URI) and throws otherwise.
                id = db.insert("Calendars", null, values);
                break;
            case EVENTS:
                // Rows go in unchecked here, while Android's provider rejects an event that lacks
                // calendar_id, dtstart or eventTimezone, or dtend for a single event or duration
                // for a recurring one.
                id = db.insert("Events", null, values);
                break;
            case EXCEPTION:
                id = insertException(db, ContentUris.parseId(uri), values);
                break;
            case REMINDERS:
                id = db.insert("Reminders", null, values);
                ContentValues alarm = new ContentValues();
                alarm.put(CalendarContract.Events.HAS_ALARM, 1);
                db.update("Events", alarm, "_id = ?", new String[]{values.getAsString(CalendarContract.Reminders.EVENT_ID)});
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        changed();
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        switch (MATCHER.match(uri)) {
            case CALENDARS:
                count = db.update("Calendars", values, selection, selectionArgs);
                break;
            case CALENDAR_ID:
                count = db.update("Calendars", values, withId(selection), withIdArgs(uri, selectionArgs));
                break;
            case EVENTS:
                count = db.update("Events", values, selection, selectionArgs);
                break;
            case EVENT_ID:
                count = db.update("Events", values, withId(selection), withIdArgs(uri, selectionArgs));
                break;
            case REMINDERS:
                count = db.update("Reminders", values, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        changed();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        switch (MATCHER.match(uri)) {
            case CALENDARS:
                count = db.delete("Calendars", selection, selectionArgs);
                break;
            case CALENDAR_ID:
                count = db.delete("Calendars", withId(selection), withIdArgs(uri, selectionArgs));
                break;
            case EVENTS:
            // Rows are removed outright and an id URI may still carry a selection; for an app
            // caller Android's provider instead sets the deleted column and drops the event's
            // instances, and refuses a selection alongside an appended id.
            case EVENT_ID:
                String where = MATCHER.match(uri) == EVENT_ID ? withId(selection) : selection;
                String[] whereArgs = MATCHER.match(uri) == EVENT_ID ? withIdArgs(uri, selectionArgs) : selectionArgs;
                // An event goes with its exceptions and reminders.
                List<Long> ids = new ArrayList<>();
                try (Cursor c = db.query("Events", new String[]{"_id"}, where, whereArgs, null, null, null)) {
                    while (c.moveToNext()) {
                        ids.add(c.getLong(0));
                    }
                }
                for (long id : ids) {
                    String[] args = {String.valueOf(id)};
                    db.delete("Events", "original_id = ?", args);
                    db.delete("Reminders", "event_id = ?", args);
                    db.delete("Events", "_id = ?", args);
                }
                count = ids.size();
                break;
            case REMINDERS:
                count = db.delete("Reminders", selection, selectionArgs);
                break;
            case REMINDER_ID:
                count = db.delete("Reminders", withId(selection), withIdArgs(uri, selectionArgs));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        changed();
        return count;
    }

    private void changed() {
        getContext().getContentResolver().notifyChange(CalendarContract.CONTENT_URI, null);
    }

    /** The selection narrowed to the row of a .../# URI; its id is the first argument (withIdArgs). */
    private static String withId(String selection) {
        return TextUtils.isEmpty(selection) ? "_id = ?" : "_id = ? AND (" + selection + ")";
    }

    private static String[] withIdArgs(Uri uri, String[] selectionArgs) {
        String[] args = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
        args[0] = String.valueOf(ContentUris.parseId(uri));
        if (selectionArgs != null) {
            System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        }
        return args;
    }

    /** An exception of a recurring event: a copy of the series row for one instance, changed by the values. */
    private long insertException(SQLiteDatabase db, long originalId, ContentValues values) {
        ContentValues row = new ContentValues();
        try (Cursor c = db.query("Events", null, "_id = ?", new String[]{String.valueOf(originalId)}, null, null, null)) {
            if (!c.moveToFirst()) {
                return -1;
            }
            for (String column : new String[]{"calendar_id", "title", "description", "eventLocation",
                    "eventColor", "duration", "eventTimezone", "allDay", "accessLevel", "availability"}) {
                int index = c.getColumnIndex(column);
                if (!c.isNull(index)) {
                    row.put(column, c.getString(index));
                }
            }
        }
        row.put("original_id", originalId);
        row.putAll(values);
        long instanceTime = row.getAsLong(CalendarContract.Events.ORIGINAL_INSTANCE_TIME);
        if (!row.containsKey(CalendarContract.Events.DTSTART)) {
            row.put(CalendarContract.Events.DTSTART, instanceTime);
        }
        return db.insert("Events", null, row);
    }

    // ---- Instances ----

    private void expandInstances(SQLiteDatabase db, long begin, long end) {
        db.beginTransaction();
        try {
            db.delete("Instances", null, null);
            Map<Long, List<Long>> exceptionTimes = new HashMap<>();
            try (Cursor c = db.query("Events", new String[]{"original_id", "originalInstanceTime"},
                    "original_id IS NOT NULL AND deleted = 0", null, null, null, null)) {
                while (c.moveToNext()) {
                    exceptionTimes.computeIfAbsent(c.getLong(0), k -> new ArrayList<>()).add(c.getLong(1));
                }
            }
            try (Cursor c = db.query("Events", new String[]{"_id", "dtstart", "dtend", "duration", "rrule",
                            "exdate", "allDay", "eventTimezone", "eventStatus"}, "deleted = 0",
                    null, null, null, null)) {
                while (c.moveToNext()) {
                    if (!c.isNull(8) && c.getInt(8) == CalendarContract.Events.STATUS_CANCELED) {
                        continue;
                    }
                    long id = c.getLong(0);
                    long start = c.getLong(1);
                    long length = c.isNull(2) ? parseDuration(c.getString(3)) : c.getLong(2) - start;
                    boolean allDay = c.getInt(6) != 0;
                    TimeZone zone = allDay ? TimeZone.getTimeZone("UTC")
                            : c.isNull(7) ? TimeZone.getDefault() : TimeZone.getTimeZone(c.getString(7));
                    // Only EXDATE and inserted exceptions remove occurrences here; the rdate and
                    // exrule columns are never read, though Android's provider expands both into
                    // instances.
                    List<Long> skipped = new ArrayList<>(parseDates(c.getString(5), zone));
                    if (exceptionTimes.containsKey(id)) {
                        skipped.addAll(exceptionTimes.get(id));
                    }
                    for (long occurrence : occurrences(start, c.getString(4), zone, begin - Math.max(length, 0), end)) {
                        if (skipped.contains(occurrence) || occurrence + Math.max(length, 0) < begin || occurrence > end) {
                            continue;
                        }
                        // A timed instance lies on the local days it spans; an all-day one on its UTC days.
                        TimeZone dayZone = allDay ? zone : TimeZone.getDefault();
                        long finish = occurrence + Math.max(length, 0);
                        ContentValues row = new ContentValues();
                        row.put("event_id", id);
                        row.put("begin", occurrence);
                        row.put("end", finish);
                        row.put("startDay", julianDay(occurrence, dayZone));
                        row.put("endDay", julianDay(allDay && finish > occurrence ? finish - 1 : finish, dayZone));
                        row.put("startMinute", minuteOfDay(occurrence, dayZone));
                        row.put("endMinute", minuteOfDay(finish, dayZone));
                        db.insert("Instances", null, row);
                    }
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    static int julianDay(long millis, TimeZone zone) {
        return (int) Math.floorDiv(millis + zone.getOffset(millis), DAY) + 2440588;
    }

    private static int minuteOfDay(long millis, TimeZone zone) {
        return (int) (Math.floorMod(millis + zone.getOffset(millis), DAY) / 60000);
    }

    /** RFC 5545 durations as the app writes them: P3600S, PT1H30M, P1D, P2W. */
    static long parseDuration(String duration) {
        if (TextUtils.isEmpty(duration)) {
            return 0;
        }
        long total = 0, number = 0;
        boolean negative = duration.startsWith("-");
        for (char ch : duration.toCharArray()) {
            if (Character.isDigit(ch)) {
                number = number * 10 + (ch - '0');
                continue;
            }
            switch (ch) {
                case 'W': total += number * 7 * DAY; break;
                case 'D': total += number * DAY; break;
                case 'H': total += number * 3600_000L; break;
                case 'M': total += number * 60_000L; break;
                case 'S': total += number * 1000L; break;
                default: break;
            }
            number = 0;
        }
        return negative ? -total : total;
    }

    private static List<Long> parseDates(String list, TimeZone zone) {
        List<Long> dates = new ArrayList<>();
        if (TextUtils.isEmpty(list)) {
            return dates;
        }
        for (String value : list.split(",")) {
            Long time = parseDate(value.trim(), zone);
            if (time != null) {
                dates.add(time);
            }
        }
        return dates;
    }

    /** yyyyMMdd (its midnight in the zone), yyyyMMddTHHmmss (in the zone) or yyyyMMddTHHmmssZ (UTC). */
    static Long parseDate(String value, TimeZone zone) {
        try {
            if (value.contains(";")) {
                value = value.substring(value.lastIndexOf(';') + 1);
            }
            SimpleDateFormat format;
            if (value.length() == 8) {
                format = new SimpleDateFormat("yyyyMMdd", Locale.US);
            } else if (value.endsWith("Z")) {
                format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
                zone = TimeZone.getTimeZone("UTC");
            } else {
                format = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
            }
            format.setTimeZone(zone);
            long time = format.parse(value).getTime();
            return time;
        } catch (ParseException | RuntimeException e) {
            return null;
        }
    }

    private static final String[] DAY_CODES = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};

    /** The starts of an event's occurrences up to windowEnd (a single start when it has no rule). */
    static List<Long> occurrences(long dtstart, String rrule, TimeZone zone, long windowStart, long windowEnd) {
        List<Long> starts = new ArrayList<>();
        if (TextUtils.isEmpty(rrule)) {
            starts.add(dtstart);
            return starts;
        }
        Map<String, String> rule = new HashMap<>();
        for (String part : rrule.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                rule.put(part.substring(0, eq).trim().toUpperCase(Locale.US), part.substring(eq + 1).trim());
            }
        }
        String freq = rule.containsKey("FREQ") ? rule.get("FREQ").toUpperCase(Locale.US) : "";
        int interval = rule.containsKey("INTERVAL") && !rule.get("INTERVAL").isEmpty()
                ? Math.max(1, Integer.parseInt(rule.get("INTERVAL"))) : 1;
        int count = rule.containsKey("COUNT") && !rule.get("COUNT").isEmpty()
                ? Integer.parseInt(rule.get("COUNT")) : Integer.MAX_VALUE;
        // A date-only UNTIL is that date's midnight UTC, as Android's provider reads it: a timed
        // occurrence later that day is past it.
        Long until = rule.containsKey("UNTIL") ? parseDate(rule.get("UNTIL"),
                rule.get("UNTIL").length() == 8 ? TimeZone.getTimeZone("UTC") : zone) : null;
        long last = until == null ? windowEnd : Math.min(until, windowEnd);
        List<String> byDay = new ArrayList<>();
        if (rule.containsKey("BYDAY")) {
            for (String day : rule.get("BYDAY").split(",")) {
                if (!day.trim().isEmpty()) {
                    byDay.add(day.trim().toUpperCase(Locale.US));
                }
            }
        }
        Calendar first = Calendar.getInstance(zone);
        first.setTimeInMillis(dtstart);
        int seen = 0;
        for (int period = 0; seen < count && starts.size() < MAX_OCCURRENCES; period++) {
            Calendar base = (Calendar) first.clone();
            List<Calendar> candidates = new ArrayList<>();
            switch (freq) {
                // BYDAY is ignored for DAILY rules here, though RFC 5545 lets it limit which days
                // occur.
                case "DAILY":
                    base.add(Calendar.DAY_OF_MONTH, period * interval);
                    candidates.add(base);
                    break;
                case "WEEKLY":
                    base.add(Calendar.WEEK_OF_YEAR, period * interval);
                    if (byDay.isEmpty()) {
                        candidates.add(base);
                    } else {
                        // The week runs from Monday; each listed weekday of that week.
                        Calendar monday = (Calendar) base.clone();
                        monday.add(Calendar.DAY_OF_MONTH, -((monday.get(Calendar.DAY_OF_WEEK) + 5) % 7));
                        for (int i = 0; i < 7; i++) {
                            Calendar day = (Calendar) monday.clone();
                            day.add(Calendar.DAY_OF_MONTH, i);
                            if (byDay.contains(DAY_CODES[day.get(Calendar.DAY_OF_WEEK) - 1])) {
                                candidates.add(day);
                            }
                        }
                    }
                    break;
                case "MONTHLY":
                    base.set(Calendar.DAY_OF_MONTH, 1);
                    base.add(Calendar.MONTH, period * interval);
                    if (!byDay.isEmpty()) {
                        for (String day : byDay) {
                            Calendar match = nthWeekdayOfMonth(base, day);
                            if (match != null) {
                                candidates.add(match);
                            }
                        }
                    } else {
                        int dayOfMonth = rule.containsKey("BYMONTHDAY")
                                ? Integer.parseInt(rule.get("BYMONTHDAY")) : first.get(Calendar.DAY_OF_MONTH);
                        int max = base.getActualMaximum(Calendar.DAY_OF_MONTH);
                        if (dayOfMonth < 0) {
                            dayOfMonth = max + dayOfMonth + 1;
                        }
                        if (dayOfMonth >= 1 && dayOfMonth <= max) {
                            base.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                            candidates.add(base);
                        }
                    }
                    break;
                // Only DTSTART's month and day of month are used here; BYMONTH, BYDAY and
                // BYMONTHDAY, which RFC 5545 allows in yearly rules, are ignored.
                case "YEARLY":
                    base.set(Calendar.DAY_OF_MONTH, 1);
                    base.add(Calendar.YEAR, period * interval);
                    if (first.get(Calendar.DAY_OF_MONTH) <= base.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                        base.set(Calendar.DAY_OF_MONTH, first.get(Calendar.DAY_OF_MONTH));
                        candidates.add(base);
                    }
                    break;
                // Any other FREQ, such as HOURLY, or a rule with no FREQ, gives DTSTART alone
                // here, where RFC 5545 repeats SECONDLY, MINUTELY and HOURLY rules too.
                default:
                    starts.add(dtstart);
                    return starts;
            }
            candidates.sort((a, b) -> Long.compare(a.getTimeInMillis(), b.getTimeInMillis()));
            boolean beyond = false;
            for (Calendar candidate : candidates) {
                long time = candidate.getTimeInMillis();
                if (time < dtstart) {
                    continue;
                }
                if (time > last || seen >= count) {
                    beyond = true;
                    break;
                }
                seen++;
                if (time >= windowStart) {
                    starts.add(time);
                }
            }
            if (beyond || base.getTimeInMillis() > last) {
                break;
            }
        }
        return starts;
    }

    /** "2MO" is the second Monday of the month, "-1SU" the last Sunday, "TU" the first Tuesday. */
    private static Calendar nthWeekdayOfMonth(Calendar month, String code) {
        String dayCode = code.substring(code.length() - 2);
        String number = code.substring(0, code.length() - 2);
        int nth = number.isEmpty() || number.equals("+") ? 1 : Integer.parseInt(number.replace("+", ""));
        int weekday = java.util.Arrays.asList(DAY_CODES).indexOf(dayCode) + 1;
        if (weekday == 0) {
            return null;
        }
        Calendar day = (Calendar) month.clone();
        int max = day.getActualMaximum(Calendar.DAY_OF_MONTH);
        List<Integer> matches = new ArrayList<>();
        for (int d = 1; d <= max; d++) {
            day.set(Calendar.DAY_OF_MONTH, d);
            if (day.get(Calendar.DAY_OF_WEEK) == weekday) {
                matches.add(d);
            }
        }
        int index = nth > 0 ? nth - 1 : matches.size() + nth;
        if (index < 0 || index >= matches.size()) {
            return null;
        }
        day.set(Calendar.DAY_OF_MONTH, matches.get(index));
        return day;
    }
}
