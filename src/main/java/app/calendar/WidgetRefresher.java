package app.calendar;

import android.content.Context;
import android.content.Intent;

/**
 * Tells both calendar widgets to reload their events, after a change of the calendar selection or
 * of the events themselves. (Not app.billingapi.WidgetRefresher, a billing listener.)
 */
public class WidgetRefresher {
    /**
     * Action the widget providers answer by reloading their data; the month widget keeps the
     * month it shows.
     */
    static final String ACTION_EVENT_UPDATE = "com.zalterex.calendar.EVENT_UPDATE";

    public static void refresh(Context context) {
        // Named by class name, so the calendar screens build without the widget package.
        send(context, "com.zalterex.calendar.widgets.MonthWidgetProvider");
        send(context, "com.zalterex.calendar.widgets.ScheduleWidgetProvider");
    }

    private static void send(Context context, String providerClass) {
        Intent intent = new Intent(ACTION_EVENT_UPDATE);
        intent.setClassName(context, providerClass);
        context.sendBroadcast(intent);
    }
}
