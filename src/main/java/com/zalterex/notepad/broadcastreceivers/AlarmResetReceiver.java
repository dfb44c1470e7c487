/*
 * Reschedules every stored alarm and then asks widgets to refresh whenever this receiver gets a
 * broadcast. A package-replaced broadcast for another app is ignored. On API levels 31 and 32,
 * rescheduling runs only if ReminderAlarms reports that alarms may be scheduled. The widget update
 * has its own try block, so it still runs when rescheduling is skipped or throws; both steps print
 * exceptions instead of propagating them.
 */
package com.zalterex.notepad.broadcastreceivers;

import app.core.ReminderAlarms;
import app.core.WidgetUpdater;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.alarms.AlarmIds;

public class AlarmResetReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // For a package replacement, continue only if the data ("package:<name>") names this app's
        // package. Every other action goes straight on to rescheduling.
        if ("android.intent.action.PACKAGE_REPLACED".equalsIgnoreCase(intent.getAction())) {
            String packageName = intent.getData().getSchemeSpecificPart();
            if (!context.getPackageName().equalsIgnoreCase(packageName))
                return;
        }

        boolean canSchedule = false;
        if (Build.VERSION.SDK_INT == 31 || Build.VERSION.SDK_INT == 32) {
            canSchedule = ReminderAlarms.canScheduleAlarms(context);
        } else {
            canSchedule = true;
        }

        if (canSchedule) {
            try {
                AlarmIds.rescheduleAll(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            WidgetUpdater.broadcastWidgetUpdate(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
