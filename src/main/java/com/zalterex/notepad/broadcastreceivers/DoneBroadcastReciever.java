/*
 * Dismisses a reminder or toolbar notification when its Clear action is broadcast. A notePath
 * extra selects the notification tagged with that path. Without one, the toolbar request code
 * cancels the toolbar notification and turns its preference off, and any other id cancels the
 * untagged notification with that id.
 */
package com.zalterex.notepad.broadcastreceivers;

import app.core.PreferenceHelper;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.dialogs.NotepadIntents;

public class DoneBroadcastReciever extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int noteAlarmId = 0;

        // The id is tried as a long first, but Bundle's typed getters return the default for a
        // value stored as another type, so an int extra yields zero here and is then read as an
        // int below.
        try {
            noteAlarmId = (int) intent.getExtras().getLong("noteAlarmId");
        } catch (Exception e) {

        }

        if (noteAlarmId == 0)
            noteAlarmId = intent.getExtras().getInt("noteAlarmId");


        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        String notePath = intent.getExtras().getString("notePath");
        if (notePath != null)
            manager.cancel(notePath, noteAlarmId);
        else if (noteAlarmId == NotepadIntents.alarmRequestCode) {
            manager.cancel(NotepadIntents.notificationToolbarTag, NotepadIntents.alarmRequestCode);
            PreferenceHelper.putBoolean("show_notification_toolbar", false, context);
        } else
            manager.cancel(noteAlarmId);
    }
}
