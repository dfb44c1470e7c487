/*
 * Turns a fired reminder alarm into a notification, either for a calendar event or for a note,
 * chosen by whether a calendarEventPath extra is present. Each path looks up its source and
 * cancels the alarm for a path whose event or note is gone. It schedules the next alarm when the
 * reminder repeats. It then posts a high-importance notification tagged with the path and keyed by
 * the request code that AlarmIds gives for it. Taps open MainActivity, and the Clear and Pin Here
 * actions broadcast to DoneBroadcastReciever and PinNotificationBroadcastReciever with that same
 * tag and id, so those receivers can cancel or replace the notification.
 */
package com.zalterex.notepad.broadcastreceivers;

import app.core.ReminderAlarms;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import app.calendar.CalendarEvents;

import com.zalterex.calendar.CalendarEvent;
import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;

import app.alarms.AlarmIds;

import app.notebook.NotebookManager;
import app.notebook.Note;
import app.notebook.Reminder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NoteReminderReciever extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception from either path, including a missing extras bundle, is printed and the
        // broadcast ends without a notification.
        try {
            intent.getExtras().getString("notePath");
            String calendarPath = intent.getExtras().getString("calendarEventPath");

            if (calendarPath != null) {
                showCalendarReminder(context, intent);
            } else {
                showNoteReminder(context, intent);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the notification for a calendar event alarm. The event is looked up by its id against
     * the current date, and if it no longer exists, the alarm stored for the path is cancelled
     * instead.
     */
    private void showCalendarReminder(Context context, Intent intent) {

        String path = intent.getExtras().getString("calendarEventPath");
        // This code is the notification id and the request code of every PendingIntent below. The
        // tap, pin and done intents for one path therefore share it, and FLAG_UPDATE_CURRENT
        // refreshes their extras each time the alarm fires.
        int requestCode = AlarmIds.alarmIdFor(path, context);
        long eventId = intent.getExtras().getLong("calendarEventId");

        long currentTime = System.currentTimeMillis();

        CalendarEvent event = CalendarEvents.getEventById(context, new Date(System.currentTimeMillis()), eventId);
        if (event == null) {
            AlarmIds.cancelForPath(path, context);
            return;
        }

        String eventName = event.getName();
        // Twelve-hour clock with an AM/PM marker in the default locale, so an event from 14:05 to
        // 15:30 shows as 02:05 PM - 03:30 PM.
        DateFormat format2 = new SimpleDateFormat("hh:mm a");

        String beginTime = format2.format(event.getBegin());
        String endTime = format2.format(event.getEnd());
        String timeRange = beginTime + " - " + endTime;


        // Repeat days are parsed from the event's recurrence rule, and the repeat type is read
        // before refresh is called on the reminder.
        Reminder reminder = new Reminder(event.getStartMillis(), Reminder.parseDays(event.getRecurrenceRule()));

        Reminder.RepeatType type = reminder.getRepeatType();
        reminder.refresh();

        // the first constant means no repetition, so no next alarm is needed
        if (type.ordinal() != 0) {
            // Schedules the following occurrence of the event under the same request code.
            ReminderAlarms.scheduleCalendarEventAt(context, event, requestCode);
        }
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Intent mainIntent = new Intent(context, MainActivity.class);
        // CLEAR_TOP closes any activities above an existing MainActivity before the intent reaches
        // it, rather than stacking another copy on top.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mainIntent.putExtra("calendarEventPath", path);
        mainIntent.putExtra("calendarEventAlarmId", requestCode);
        mainIntent.putExtra("calendarEventId", eventId);
        mainIntent.putExtra("calendarEventStartTime", event.getStartMillis());
        mainIntent.putExtra("callFrom", "CalendarEventReminderNotification");

        // FLAG_IMMUTABLE states the mutability that apps targeting API 31 and up must declare.
        // FLAG_UPDATE_CURRENT swaps these extras into a matching PendingIntent that already
        // exists.
        PendingIntent mainPendingIntent = PendingIntent.getActivity(context, requestCode, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent pinIntent = new Intent(context, PinNotificationBroadcastReciever.class);
        pinIntent.putExtra("calendarEventPath", path);
        pinIntent.putExtra("calendarEventAlarmId", requestCode);
        pinIntent.putExtra("calendarEventId", eventId);
        pinIntent.putExtra("calendarEventStartTime", event.getStartMillis());

        PendingIntent pinPendingIntent = PendingIntent.getBroadcast(context, requestCode, pinIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // DoneBroadcastReciever cancels by the notePath tag and the noteAlarmId id, which for an
        // event notification are its path and request code.
        Intent doneIntent = new Intent(context, DoneBroadcastReciever.class);
        doneIntent.putExtra("notePath", path);
        doneIntent.putExtra("noteAlarmId", requestCode);
        doneIntent.putExtra("calendarEventId", eventId);
        doneIntent.putExtra("calendarEventStartTime", event.getStartMillis());

        PendingIntent donePendingIntent = PendingIntent.getBroadcast(context, requestCode, doneIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        // Event, note and pinned notifications all post on one channel, whose id is the package
        // name and whose name is the app name.
        String channelId = context.getPackageName();
        String channelName = context.getString(R.string.app_name);

        NotificationCompat.Builder builder =
                new NotificationCompat
                        .Builder(context, channelId)
                        .setSmallIcon(R.drawable.ic_calendar)
                        .setContentTitle(eventName)
                        .setContentText(timeRange)
                        .setSound(uri)
                        .setWhen(currentTime)
                        .setContentIntent(mainPendingIntent);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        builder.setAutoCancel(true);
        // Icon resource 0 means the action shows only its label.
        builder.addAction(0, "Clear", donePendingIntent);
        Notification notification = builder.build();
        // Creating a channel that already exists does not reset settings the user changed, so
        // doing it on every alarm keeps the channel present without overriding them.
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        notificationManager.createNotificationChannel(notificationChannel);

        builder.setChannelId(channelId);
        // NOTIFY
        notificationManager.notify(path, requestCode, notification);
    }

    /**
     * Posts the notification for a note reminder. A note marked as a pinned reminder gets an
     * ongoing notification without actions, which replaces its earlier pinned one. Any other note
     * gets an auto-cancelling notification with Clear and Pin Here actions.
     */
    private void showNoteReminder(Context context, Intent intent) {

        // The broadcast can arrive before any NotebookManager exists, so one is initialised from
        // this context before the note lookup.
        if (NotebookManager.instance == null)
            NotebookManager.init(context);

        String notePath = intent.getExtras().getString("notePath");

        Note note = NotebookManager.instance.getNoteFromPath(notePath);
        // A missing or deleted note has nothing to show, so its alarm is cancelled and nothing is
        // posted.
        if (note == null || !note.exists()) {
            AlarmIds.cancelForPath(notePath, context);
            return;
        }

        Reminder reminder = note.getReminderInfo();

        // A note without reminder info posts nothing and its alarm is left as it is.
        if (reminder == null)
            return;

        int requestCode = AlarmIds.alarmIdFor(notePath, context);
        // The notebook name becomes the content text and the note title the content title.
        String noteTitle = note.getNotebook().getName();
        String noteDescription = note.getTitle();
        Reminder.RepeatType type = reminder.getRepeatType();
        reminder.refresh();

        long currentTimeMillis = System.currentTimeMillis();
        if (type.ordinal() != 0) {
            //schedule next alarm
            ReminderAlarms.scheduleReminderAt(context, note, requestCode);
        }
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Intent mainIntent = new Intent(context, MainActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mainIntent.putExtra("noteAlarmId", requestCode);
        mainIntent.putExtra("notePath", notePath);
        mainIntent.putExtra("callFrom", "ReminderNotification");

        PendingIntent mainPendingIntent = PendingIntent.getActivity(context, requestCode, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent pinIntent = new Intent(context, PinNotificationBroadcastReciever.class);
        pinIntent.putExtra("noteAlarmId", requestCode);
        pinIntent.putExtra("notePath", notePath);

        PendingIntent pinPenmdingIntent = PendingIntent.getBroadcast(context, requestCode, pinIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent doneIntent = new Intent(context, DoneBroadcastReciever.class);
        doneIntent.putExtra("noteAlarmId", requestCode);
        doneIntent.putExtra("notePath", notePath);
        PendingIntent donePendingIntent = PendingIntent.getBroadcast(context, requestCode, doneIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        String channelId = context.getPackageName();
        String channelName = context.getString(R.string.app_name);

        NotificationCompat.Builder builder =
                new NotificationCompat
                        .Builder(context, channelId)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(noteDescription)
                        .setContentText(noteTitle)
                        .setSound(uri)
                        .setWhen(currentTimeMillis)
                        .setOngoing(note.isPinnedReminder())

                        .setContentIntent(mainPendingIntent);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // A non-zero pin id names the notification posted for this path at the last pin. It is
        // cancelled and cleared before the new request code is recorded as the pin id, so only one
        // pinned notification per note stays on screen.
        if (note.isPinnedReminder()) {
            int noteAlarmId = note.getPinNotificationId();
            if (noteAlarmId != 0) {
                notificationManager.cancel(notePath, noteAlarmId);
                note.clearPinNotification();
            }

            // With setOngoing(true) above and no auto-cancel, the notification stays until it is
            // cancelled in code, for example by the next reminder for this note.
            builder.setAutoCancel(false);
            note.setPinNotificationId(requestCode);
        } else {
            // Tapping an unpinned reminder dismisses it.
            builder.setAutoCancel(true);

            // ADD CLEAR AND PIN ACTIONS
            builder.addAction(0, "Clear", donePendingIntent);
            builder.addAction(0, "Pin Here", pinPenmdingIntent);
        }

        Notification notification = builder.build();
        NotificationChannel mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        notificationManager.createNotificationChannel(mChannel);

        builder.setChannelId(channelId);
        // NOTIFY
        notificationManager.notify(notePath, requestCode, notification);
    }
}
