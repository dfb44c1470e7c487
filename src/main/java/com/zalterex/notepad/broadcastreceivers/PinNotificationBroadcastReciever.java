/*
 * Replaces a note's reminder notification with an ongoing, pinned one when the Pin Here action is
 * broadcast. It reads the alarm id and note path from the extras and loads the note. It records
 * the id and the pinned flag on the note, then posts under the same path tag and id, which
 * overwrites the notification that carried the action. NoteReminderReciever later reads that id
 * and flag to cancel the previous pin and to leave out the actions.
 */
package com.zalterex.notepad.broadcastreceivers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;

import app.notebook.NotebookManager;
import app.notebook.Note;

public class PinNotificationBroadcastReciever extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int noteAlarmId = 0;

        // The id is tried as a long and then, when that gives zero, as an int, matching how
        // DoneBroadcastReciever reads the same extra.
        try {
            noteAlarmId = (int) intent.getExtras().getLong("noteAlarmId");
        } catch (Exception e) {

        }

        if (noteAlarmId == 0)
            noteAlarmId = intent.getExtras().getInt("noteAlarmId");

        String notePath = intent.getStringExtra("notePath");

        // Initialised on demand, because the broadcast may come before any NotebookManager exists.
        if (NotebookManager.instance == null)
            NotebookManager.init(context);


        Note note = NotebookManager.instance.getNoteFromPath(notePath);
        // A missing or deleted note leaves the existing notification unchanged.
        if (note == null || !note.exists())
            return;

        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);


        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Both values are stored on the note so the next reminder for it stays ongoing and can
        // cancel this notification by its id.
        note.setPinNotificationId(noteAlarmId);
        note.setPinnedReminder(true);

        Intent mainIntent = new Intent(context, MainActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mainIntent.putExtra("notePath", notePath);
        mainIntent.putExtra("noteAlarmId", noteAlarmId);
        mainIntent.putExtra("callFrom", "ReminderNotification");
        // Uses the alarm id as its request code, as the reminder's tap intent does, so
        // FLAG_UPDATE_CURRENT reuses that PendingIntent with these extras.
        PendingIntent mainPendingIntent = PendingIntent.getActivity(context, noteAlarmId, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String channelId = context.getPackageName();
        String channelName = context.getString(R.string.app_name);

        NotificationCompat.Builder builder =
                new NotificationCompat
                        .Builder(context, channelId)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(note.getTitle())
                        .setContentText(note.getNotebook().getName())
                        .setSound(uri)
                        .setAutoCancel(false)
                        .setWhen(System.currentTimeMillis())
                        .setOngoing(true)
                        .setColor(Color.parseColor(note.getColor()))
                        .setContentIntent(mainPendingIntent);

        Notification notification = builder.build();
        NotificationChannel mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        manager.createNotificationChannel(mChannel);

        builder.setChannelId(channelId);
        // Posting under the same path tag and id replaces the earlier reminder notification in
        // place, dropping its Clear and Pin Here actions.
        manager.notify(notePath, noteAlarmId, notification);
    }
}
