package app.alarms;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.CalendarContract;

import androidx.core.content.ContextCompat;

import com.zalterex.calendar.CalendarEvent;
import com.zalterex.notepad.broadcastreceivers.NoteReminderReciever;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.core.ReminderAlarms;
import app.dialogs.NotepadIntents;
import app.notebook.Note;
import app.notebook.Notebook;
import app.notebook.NotebookManager;

/**
 * The alarm-id registry. It keeps a persistent map from a key (a note's sync key, or the reminder
 * path of a calendar event) to the request code of that key's alarm, hands out fresh ids (also for
 * pinned notifications, which have no key), releases them, cancels by key, and arms every reminder
 * again.
 */
public abstract class AlarmIds {
    private static final String PREFS_NAME = "AlarmIds";
    private static final String NEXT_ID_KEY = "#nextId";
    /** Above the fixed request codes used elsewhere, e.g. NotepadIntents.alarmRequestCode. */
    private static final int FIRST_ID = 20000;
    /** The key prefix ReminderAlarms gives calendar events: prefix_title_eventId. */
    private static final String CALENDAR_PREFIX = "notepad.calendarEventPathForReminderPrefix_";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** A fresh id, never handed out before. */
    public static synchronized int nextId(Context context) {
        SharedPreferences prefs = prefs(context);
        int id = prefs.getInt(NEXT_ID_KEY, FIRST_ID);
        prefs.edit().putInt(NEXT_ID_KEY, id + 1).commit();
        return id;
    }

    /** The id of the key's alarm; a fresh one is given and kept when the key has none. */
    public static synchronized int alarmIdFor(String key, Context context) {
        int id = lookupId(key, context);
        if (id == 0) {
            id = nextId(context);
            prefs(context).edit().putInt(key, id).commit();
        }
        return id;
    }

    /** The id of the key's alarm, or 0 when the key has none. */
    public static synchronized int lookupId(String key, Context context) {
        return prefs(context).getInt(key, 0);
    }

    public static synchronized void release(String key, Context context) {
        prefs(context).edit().remove(key).commit();
    }

    /** Cancels the alarm that ReminderAlarms set for the key, and releases its id. */
    public static void cancelForPath(String path, Context context) {
        int id = lookupId(path, context);
        if (id != 0) {
            Intent intent = new Intent(context, NoteReminderReciever.class);
            intent.setAction(NotepadIntents.alarmAction);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
        }
        release(path, context);
    }

    /**
     * Arms every note reminder (outside the Trash) and every calendar-event alarm again, each
     * under its own id; alarms whose note or event is gone are cancelled.
     */
    public static void rescheduleAll(Context context) {
        if (NotebookManager.instance == null)
            NotebookManager.init(context);

        List<String> keys = new ArrayList<>();
        for (String key : prefs(context).getAll().keySet()) {
            if (!NEXT_ID_KEY.equals(key)) keys.add(key);
        }
        for (String key : keys) {
            if (key.startsWith(CALENDAR_PREFIX)) {
                rescheduleCalendarEvent(key, context);
            } else {
                Note note = NotebookManager.instance.getNoteFromPath(key);
                if (note == null || !note.exists() || note.getReminderInfo() == null
                        || NotebookManager.instance.isTrash(note.getNotebook())) {
                    cancelForPath(key, context);
                }
            }
        }

        ArrayList notebooks = NotebookManager.instance.getNotebooksExcludingTrash();
        for (Object item : notebooks) {
            Notebook notebook = (Notebook) item;
            for (Note note : notebook.listNotes()) {
                if (note.getReminderInfo() != null) {
                    ReminderAlarms.scheduleReminderAt(context, note,
                            alarmIdFor(note.getSyncKey(), context));
                }
            }
        }
    }

    /** Settings' "Reset alarms": every reminder armed again. */
    public static void resetAlarms(Context context) {
        rescheduleAll(context);
    }

    private static void rescheduleCalendarEvent(String key, Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        int idStart = key.lastIndexOf('_');
        long eventId;
        try {
            eventId = Long.parseLong(key.substring(idStart + 1));
        } catch (NumberFormatException e) {
            cancelForPath(key, context);
            return;
        }
        CalendarEvent event = null;
        Cursor cursor = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[]{CalendarContract.Events.TITLE, CalendarContract.Events.DTSTART,
                        CalendarContract.Events.DTEND, CalendarContract.Events.RRULE},
                CalendarContract.Events._ID + " = ?", new String[]{String.valueOf(eventId)}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                long start = cursor.getLong(1);
                event = new CalendarEvent(eventId, cursor.getString(0), new Date(start),
                        new Date(cursor.getLong(2)), false, 0, 0, new Date(start));
                // The title in the key, so the event is armed again under the same key.
                event.setTitle(key.substring(CALENDAR_PREFIX.length(), Math.max(CALENDAR_PREFIX.length(), idStart)));
                event.setStartMillis(start);
                event.setRecurrenceRule(cursor.getString(3));
            }
            cursor.close();
        }
        if (event == null) {
            cancelForPath(key, context);
        } else {
            ReminderAlarms.scheduleCalendarEventAt(context, event, alarmIdFor(key, context));
        }
    }
}
