/*
 * Schedules and cancels reminder alarms that broadcast to NoteReminderReciever, for notes and for
 * calendar events. Each alarm's request code comes from AlarmIds, keyed by the note's sync key or
 * by a path built from the event's title and id, unless the *At variants are handed an id
 * directly. Because a PendingIntent is matched by request code, receiver and action, every
 * schedule first cancels the alarm already held under that id, and cancelReminder rebuilds the
 * same intent to find it. The next alarm time comes from Reminder.getNextOccurrence, computed from
 * the current time.
 */
package app.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.zalterex.calendar.CalendarEvent;
import com.zalterex.notepad.broadcastreceivers.NoteReminderReciever;

import app.alarms.AlarmIds;
import app.dialogs.NotepadIntents;

import app.notebook.Note;
import app.notebook.Reminder;

import java.text.DateFormat;
import java.util.Calendar;

public abstract class ReminderAlarms {
    /**
     * Only API levels 31 (S) and 32 (S_V2) ask AlarmManager whether exact alarms are allowed;
     * every other level, older or newer, returns true without checking.
     */
    public static boolean canScheduleAlarms(Context context) {
        int apiLevel = Build.VERSION.SDK_INT;
        if(apiLevel == Build.VERSION_CODES.S ){
            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            return alarmMgr.canScheduleExactAlarms();
        }
        if(apiLevel == Build.VERSION_CODES.S_V2 ){
            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            return alarmMgr.canScheduleExactAlarms();
        }

        return true;
    }

    public static void cancelReminder(Context context, Note note) {
        if (note == null || context == null) return;
        Reminder reminder = note.getReminderInfo();
        if (reminder == null) return;


        String notePath = note.getSyncKey();

        // The cancel below only matches an alarm scheduled under this same request code, so the id
        // must come from the same sync key that scheduleReminder passed to AlarmIds.
        int idNumber = AlarmIds.lookupId(notePath,  context);


        /** cancel old */
        Intent recieverIntent = new Intent(context, NoteReminderReciever.class);
        recieverIntent.putExtra("notePath", notePath);
        String s = NotepadIntents.alarmAction;
        recieverIntent.setAction(s);
        // cancel only finds a scheduled alarm whose request code, receiver class and action equal
        // these (the action scheduleNoteReminder sets); extras are not part of that match.
        PendingIntent oldPendingIntent = PendingIntent.getBroadcast(context, idNumber,
                recieverIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(oldPendingIntent);

        // The id mapping is released only after the cancel, because the cancel needs the id to
        // build the matching PendingIntent.
        AlarmIds.release(notePath,  context);

    }

    /**
     * Builds the note's broadcast intent, clears any alarm under this id, then sets an alarm clock
     * at alarmEpoch unless that time has already passed.
     */
    private static void scheduleNoteReminder(Context context, int id, long alarmEpoch, final String notePath) {
        Intent alarmIntent = new Intent(context, NoteReminderReciever.class);
        alarmIntent.putExtra("notePath", notePath);
        alarmIntent.setAction(NotepadIntents.alarmAction);
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, id, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(alarmPendingIntent);

        // A time in the past leaves nothing scheduled: e.g. alarmEpoch one second before now
        // returns here after the cancel above, so no stale alarm for this id remains.
        if (alarmEpoch < System.currentTimeMillis()) return;

        // fancy alarm clock api
        AlarmManager.AlarmClockInfo clockInfo = new AlarmManager.AlarmClockInfo(
                alarmEpoch, alarmPendingIntent);

        // setAlarmClock sets an exact alarm that wakes the device; the same broadcast
        // PendingIntent also serves as the AlarmClockInfo's show intent.
        alarmMgr.setAlarmClock(clockInfo, alarmPendingIntent);

    }

    /**
     * Same steps as scheduleNoteReminder, but the intent carries the event path and event id as
     * extras in place of notePath.
     */
    private static void scheduleCalendarReminder(Context context, long calendarEventId, int id,
                                                 long alarmEpoch, final String calendarEventPath) {
        Intent alarmIntent = new Intent(context, NoteReminderReciever.class);

        alarmIntent.putExtra("calendarEventPath", calendarEventPath);
        alarmIntent.putExtra("calendarEventId", calendarEventId);

        alarmIntent.setAction(NotepadIntents.alarmAction);
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, id, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(alarmPendingIntent);

        if (alarmEpoch < System.currentTimeMillis()) return;

        // fancy alarm clock api
        AlarmManager.AlarmClockInfo clockInfo = new AlarmManager.AlarmClockInfo(
                alarmEpoch, alarmPendingIntent);

        alarmMgr.setAlarmClock(clockInfo, alarmPendingIntent);

        DateFormat simpleDateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
        String dateAsString = simpleDateFormat.format(alarmEpoch);
    }

    public static void scheduleReminder(Context context, Note note) {
        if (note == null) return;
        Reminder reminder = note.getReminderInfo();
        if (reminder == null) return;

        // The next occurrence is computed from now, and its result is used without a null check,
        // so getNextOccurrence must return a Calendar.
        Calendar nextTime = reminder.getNextOccurrence(System.currentTimeMillis());

        long ms = nextTime.getTimeInMillis();

        String notePath = note.getSyncKey();

        // alarmIdFor must give back the same id for the same sync key for the cancel in
        // scheduleNoteReminder to replace this note's earlier alarm.
        int AlarmId = AlarmIds.alarmIdFor(notePath, context);

        scheduleNoteReminder(context, AlarmId, ms, notePath);
    }

    /**
     * Like scheduleReminder, but uses the caller's alarmId instead of asking AlarmIds, so the
     * caller decides which earlier alarm is replaced.
     */
    public static void scheduleReminderAt(Context context, Note note,  int alarmId) {
        if (note == null) return;
        Reminder reminder = note.getReminderInfo();
        if (reminder == null) return;

        Calendar nextTime = reminder.getNextOccurrence(System.currentTimeMillis());

        long ms = nextTime.getTimeInMillis();

        String notePath = note.getSyncKey();



        DateFormat simpleDateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
        String dateAsString = simpleDateFormat.format(ms);

        scheduleNoteReminder(context, alarmId, ms, notePath);
    }

    /**
     * The repeat comes from the event's recurrence rule, and the first occurrence from its start
     * time.
     */
    public static void scheduleCalendarEvent(Context context, CalendarEvent calendarEvent) {
        String title = calendarEvent.getTitle();
        long calendarEventId = calendarEvent.getEventId();
        long startEpochMs = calendarEvent.getStartMillis();

        String reminderDays = calendarEvent.getRecurrenceRule();
        long calendarId = calendarEvent.getSourceId();

        // Semicolons are stripped before parsing, e.g. "a;b;" becomes "ab"; a null rule is passed
        // on to parseDays as it is.
        if (reminderDays != null) {
            if (reminderDays.contains(";")) {
                reminderDays = reminderDays.replace(";", "");
            }
        }


        Reminder reminder = new Reminder(startEpochMs,
                Reminder.parseDays(reminderDays));

        Calendar nextTime = reminder.getNextOccurrence(System.currentTimeMillis());
        long ms = nextTime.getTimeInMillis();

        String keyCalendarEvent = "notepad.calendarEventPathForReminderPrefix";

        // This path is both the AlarmIds key and the intent extra; e.g. title "Gym" and id 42 give
        // "notepad.calendarEventPathForReminderPrefix_Gym_42", so the same event yields the same
        // key on every call.
        String calendarEventPath = keyCalendarEvent + "_" + title + "_" + calendarEventId;

        int AlarmId = AlarmIds.alarmIdFor(calendarEventPath, context);

        scheduleCalendarReminder(context, calendarEventId, AlarmId, ms, calendarEventPath);
    }

    /**
     * Same steps as scheduleCalendarEvent, but schedules under the caller's alarmId instead of one
     * from AlarmIds; the path is still built for the intent extra.
     */
    public static void scheduleCalendarEventAt(Context context, CalendarEvent calendarEvent, int alarmId) {
        String title = calendarEvent.getTitle();
        long calendarEventId = calendarEvent.getEventId();
        long startEpochMs = calendarEvent.getStartMillis();

        String reminderDays = calendarEvent.getRecurrenceRule();
        long calendarId = calendarEvent.getSourceId();

        if (reminderDays != null) {
            if (reminderDays.contains(";")) {
                reminderDays = reminderDays.replace(";", "");
            }
        }

        Reminder reminder = new Reminder(startEpochMs,
                Reminder.parseDays(reminderDays));

        Calendar nextTime = reminder.getNextOccurrence(System.currentTimeMillis());
        long ms = nextTime.getTimeInMillis();

        String keyCalendarEvent = "notepad.calendarEventPathForReminderPrefix";

        String calendarEventPath = keyCalendarEvent + "_" + title + "_" + calendarEventId;

        scheduleCalendarReminder(context, calendarEventId, alarmId, ms, calendarEventPath);
    }

}
