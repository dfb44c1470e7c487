/*
 * Drives a home-screen month calendar widget: it draws the header, the weekday strip and the
 * button intents, and binds the day grid to MonthWidgetRemoteViewsService. The month being shown
 * is stored as a millisecond time under "dateTime" in the preferences file named after the app.
 * The Prev, Next and Today buttons shift that time, and onUpdate resets it to now. onReceive and
 * onUpdate both work out isDarkTheme from the "app_theme_pref2" setting and the system night mode
 * before setupWeekDays reads it. Each month change sends a "WidgetUpdateData" broadcast with the
 * new time, then partially updates the widget 100 ms later.
 */
package com.zalterex.calendar.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.widget.RemoteViews;

import androidx.core.app.TaskStackBuilder;

import app.calendar.CalendarUtils;

import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;

import java.util.Calendar;
import java.util.Locale;

public class MonthWidgetProvider extends AppWidgetProvider {

    /**
     * Converts density-independent pixels to pixels using the display density; for example, 58 dp
     * at density 2.625 gives 152.25 px.
     */
    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    public static String dayEventAction = "WidgetDayEvent";
    public static String dayNoEventAction = "WidgetDayNoEvent";
    /** The key of the fill-in extra that carries "<millis>/<day action>" to MainActivity. */
    public static String pendingAction = "MonthWidgetPendingAction";

    String prevAction; // Action text
    String nextAction; // Action text
    String todayAction; // Action text

    private String dateKey;
    String tag = "MonthWidgetProvider";// Tag to be used in logs.
    int maxHeight; // Max height of widget
    int minHeight; // Minimum height of widget
    boolean showToday; // Info if current day press

    /**
     * Set by onUpdate, and by onReceive before its branches, so setupWeekDays reads the current
     * isDarkTheme.
     */
    int themeSetting;
    boolean isNightMode;
    boolean isDarkTheme;

    /**
     * These action strings label the button broadcasts built by createActionIntent, and onReceive
     * compares incoming actions against them.
     */
    public MonthWidgetProvider() {
        prevAction = "Prev";
        nextAction = "Next";
        todayAction = "Today";
        dateKey = "dateTime";
        showToday = false;
    }

    /**
     * Builds a broadcast back to this provider that carries only the action. All of them use
     * request code 0, but their different actions make them separate PendingIntents, and
     * FLAG_UPDATE_CURRENT refreshes any existing one.
     */
    protected PendingIntent createActionIntent(Context context, String action) {
        Intent intent = new Intent(context, MonthWidgetProvider.class);
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Setting 0 follows the system night mode, 1 forces dark, and any other value gives light.
     */
    public boolean isDarkMode() {
        // When setting is auto, read value from config
        boolean isDarkMode = themeSetting == 0 ? isNightMode : false;
        // If theme is night or day
        if (themeSetting == 1) {
            isDarkMode = true;
        }
        return isDarkMode;
    }

    void setupWeekDays(Context context, RemoteViews rv) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // startOfWeek holds a Calendar day number, with 1 (Sunday) as the default. A non-numeric
        // value makes parseInt throw.
        int startDay = Integer.parseInt(pref.getString("startOfWeek", "1"));
        Calendar cal = Calendar.getInstance();
        // The calendar is lenient, so values past Saturday wrap into the next week. For startDay 2
        // the labels run Mon through Sat, and then 8 gives Sun.
        cal.set(Calendar.DAY_OF_WEEK, startDay);
        rv.setTextViewText(R.id.txtDay1, cal.getDisplayName(Calendar.DAY_OF_WEEK,
                Calendar.SHORT, Locale.US));
        cal.set(Calendar.DAY_OF_WEEK, startDay + 1);
        rv.setTextViewText(R.id.txtDay2, cal.getDisplayName(Calendar.DAY_OF_WEEK,
                Calendar.SHORT, Locale.US));
        cal.set(Calendar.DAY_OF_WEEK, startDay + 2);
        rv.setTextViewText(R.id.txtDay3, cal.getDisplayName(Calendar.DAY_OF_WEEK,
                Calendar.SHORT, Locale.US));
        cal.set(Calendar.DAY_OF_WEEK, startDay + 3);
        rv.setTextViewText(R.id.txtDay4, cal.getDisplayName(Calendar.DAY_OF_WEEK,
                Calendar.SHORT, Locale.US));
        cal.set(Calendar.DAY_OF_WEEK, startDay + 4);
        rv.setTextViewText(R.id.txtDay5, cal.getDisplayName(Calendar.DAY_OF_WEEK,
                Calendar.SHORT, Locale.US));
        cal.set(Calendar.DAY_OF_WEEK, startDay + 5);
        rv.setTextViewText(R.id.txtDay6, cal.getDisplayName(Calendar.DAY_OF_WEEK,
                Calendar.SHORT, Locale.US));
        cal.set(Calendar.DAY_OF_WEEK, startDay + 6);
        rv.setTextViewText(R.id.txtDay7, cal.getDisplayName(Calendar.DAY_OF_WEEK,
                Calendar.SHORT, Locale.US));

        int textColor = Color.BLACK;
        int stripColor = Color.WHITE;
        int gridColor = Color.LTGRAY;

        if (isDarkTheme) {
            textColor = Color.WHITE;
            stripColor = Color.BLACK;
            gridColor = Color.parseColor("#333333");
        }
        // Set color for text view
        rv.setTextColor(R.id.txtDay1, textColor);
        rv.setTextColor(R.id.txtDay2, textColor);
        rv.setTextColor(R.id.txtDay3, textColor);
        rv.setTextColor(R.id.txtDay4, textColor);
        rv.setTextColor(R.id.txtDay5, textColor);
        rv.setTextColor(R.id.txtDay6, textColor);
        rv.setTextColor(R.id.txtDay7, textColor);
        // Set background color
        rv.setInt(R.id.weekDaysStrip, "setBackgroundColor", stripColor);
        rv.setInt(R.id.gridTopSeperator, "setBackgroundColor", gridColor);
        rv.setInt(R.id.gridViewWidgetMonth, "setBackgroundColor", gridColor);


        // These colors are applied after the theme color, so they replace it on the named labels.
        // A Sunday start colors the first label as Sunday, a Monday start the seventh, and a
        // Saturday start the second.
        if (startDay == Calendar.SUNDAY) {
            rv.setTextColor(R.id.txtDay1, context.getResources().getColor(
                    R.color.widgetSunday));
            rv.setTextColor(R.id.txtDay7, context.getResources().getColor(
                    R.color.widgetDay));
        } else if (startDay == Calendar.MONDAY) {
            rv.setTextColor(R.id.txtDay7, context.getResources().getColor(
                    R.color.widgetSunday));
            rv.setTextColor(R.id.txtDay1, context.getResources().getColor(
                    R.color.widgetDay));
        } else {
            if (startDay == Calendar.SATURDAY) {
                rv.setTextColor(R.id.txtDay2, context.getResources().getColor(
                        R.color.widgetSunday));
                rv.setTextColor(R.id.txtDay1, context.getResources().getColor(
                        R.color.widgetDay));
                rv.setTextColor(R.id.txtDay7, context.getResources().getColor(
                        R.color.widgetDay));
            }
            // Start days other than Sunday and Monday stop here, so txtDay2 keeps the color set
            // just above.
            return;
        }

        // Reached only for Sunday and Monday starts.
        rv.setTextColor(R.id.txtDay2, context.getResources().getColor(
                R.color.widgetDay));
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context,
                                          AppWidgetManager appWidgetManager, int appWidgetId,
                                          Bundle newOptions) {
        // The stored heights are overwritten for each widget in onUpdate, which this call runs for
        // just the changed widget.
        Bundle opts = appWidgetManager.getAppWidgetOptions(appWidgetId);
        opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        minHeight = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        maxHeight = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

        int[] appWidgetIDs = { appWidgetId };
        onUpdate(context, appWidgetManager, appWidgetIDs);
        // Refresh the view.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId,
                newOptions);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        // Each pass writes the same current time, so the stored month restarts at today however
        // many widgets are removed.
        for (int appWidgetId : appWidgetIds) {
            Calendar calendar = Calendar.getInstance();
            SharedPreferences savedData = context.getSharedPreferences(context.getString(R.string.app_name), 0);
            savedData.edit().putLong(dateKey, calendar.getTimeInMillis()).commit();
        }
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        // The theme fields are refreshed before any branch runs, because setupWeekDays and
        // onUpdate both read isDarkTheme.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        themeSetting = Integer.parseInt(pref.getString("app_theme_pref2", "0"));
        isNightMode = (context.getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        isDarkTheme = isDarkMode();

        // Get an AppWidgetManager instance
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName widgetComponentName = new ComponentName(context.getPackageName(), MonthWidgetProvider.class.getName());
        int[] appWidgetIDs = appWidgetManager.getAppWidgetIds(widgetComponentName);

        final RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_monthview);

        Intent updateIntent = new Intent("WidgetUpdateData");

        SharedPreferences savedData;
        long date;
        final Calendar calendar = Calendar.getInstance();
        savedData = context.getSharedPreferences(context.getString(R.string.app_name), 0);
        // last date shown by the widget
        date = savedData.getLong(dateKey, calendar.getTimeInMillis());

        if (date == 0) {
            // Get current date time
            date = calendar.getTimeInMillis();
            //store current date
            savedData.edit().putLong(dateKey, date).commit();
        }

        // System enable, update, time and date broadcasts rebuild every widget through onUpdate.
        if (AppWidgetManager.ACTION_APPWIDGET_ENABLED.equalsIgnoreCase(intent.getAction()) ||
                AppWidgetManager.ACTION_APPWIDGET_UPDATE.equalsIgnoreCase(intent.getAction()) ||
                Intent.ACTION_TIME_CHANGED.equalsIgnoreCase(intent.getAction()) ||
                Intent.ACTION_DATE_CHANGED.equalsIgnoreCase(intent.getAction())) {
            onUpdate(context, appWidgetManager, appWidgetIDs);
        } else if (intent.getAction().equals("com.zalterex.calendar.SCHEDULED_UPDATE")) {
            //update widget on alarm receive
            long tomorrow = calendar.getTimeInMillis();

            //store current date
            savedData.edit().putLong(dateKey, tomorrow).commit();
            // The stored month is reset to the current time and the new time is broadcast. The day
            // number and month label are then redrawn.
            updateIntent.putExtra("date", tomorrow);
            context.sendBroadcast(updateIntent);

            // rv is a new RemoteViews. partiallyUpdateAppWidget pushes only the fields set on it, including
            // the weekday strip set up next.
            final Handler handler = new Handler();
            // rv is a fresh RemoteViews, so the partial update pushes only the weekday strip and
            // the fields the runnable sets.
            setupWeekDays(context, rv);
            Runnable runnable = new Runnable() {

                @Override
                public void run() {
                    rv.setTextViewText(R.id.widgetToday, calendar.get(Calendar.DAY_OF_MONTH) + "");
                    rv.setTextViewText(R.id.widgetMonth,
                            calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT,
                                    Locale.getDefault()) +
                                    "  " + calendar.get(Calendar.YEAR));
                    appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetManager.getAppWidgetIds(
                            widgetComponentName), R.id.gridViewWidgetMonth);
                    appWidgetManager.partiallyUpdateAppWidget(appWidgetIDs, rv);
                }
            };
            // The runnable runs 100 ms later on the looper of the thread that created the Handler.
            handler.postDelayed(runnable, 100);

        } else if (Intent.ACTION_PROVIDER_CHANGED.equalsIgnoreCase(intent.getAction()) ||
                "com.zalterex.calendar.EVENT_UPDATE".equalsIgnoreCase(intent.getAction())) {

            // Provider or event changes keep the stored month and save it again. They redraw the
            // label, weekday strip and grid without changing the day number.
            calendar.setTimeInMillis(date);
            //store current date
            savedData.edit().putLong(dateKey, date).commit();
            updateIntent.putExtra("date", date);
            context.sendBroadcast(updateIntent);

            final Handler handler = new Handler();
            setupWeekDays(context, rv);
            Runnable runnable = new Runnable() {

                @Override
                public void run() {
                    rv.setTextViewText(R.id.widgetMonth, calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT,
                            Locale.getDefault()) +
                            "  " + calendar.get(Calendar.YEAR));
                    appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetManager.getAppWidgetIds(
                            widgetComponentName), R.id.gridViewWidgetMonth);
                    appWidgetManager.partiallyUpdateAppWidget(appWidgetIDs, rv);
                }
            };
            handler.postDelayed(runnable, 100);

        } else if (todayAction.equals(intent.getAction()) || prevAction.equals(intent.getAction()) ||
                nextAction.equals(intent.getAction())) {

            // Next from a stored 31 January gives 28 or 29 February, because Calendar.add clamps
            // the day to the new month's length. Today discards the stored time.
            calendar.setTimeInMillis(date);

            if (prevAction.equals(intent.getAction())) {
                calendar.add(Calendar.MONTH, -1);
            } else if (nextAction.equals(intent.getAction())) {
                calendar.add(Calendar.MONTH, 1);
            } else if (todayAction.equals(intent.getAction())) {
                // The constructor starts showToday as false, so only the Today action redraws the
                // day number.
                showToday = true;
                calendar.setTimeInMillis(Calendar.getInstance().getTimeInMillis());
            }

            // Nothing in this branch sets the weekday strip. The partial update changes the month
            // label, the grid data and, for Today, the day number.
            long setDate = calendar.getTimeInMillis();
            savedData.edit().putLong(dateKey, setDate).commit();
            updateIntent.putExtra("date", setDate);
            context.sendBroadcast(updateIntent);

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (showToday) {
                        rv.setTextViewText(R.id.widgetToday, calendar.get(Calendar.DAY_OF_MONTH) + "");
                    }
                    rv.setTextViewText(R.id.widgetMonth,
                            calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT,
                                    Locale.getDefault()) +
                                    "  " + calendar.get(Calendar.YEAR));
                    appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetManager.getAppWidgetIds(
                            widgetComponentName), R.id.gridViewWidgetMonth);
                    appWidgetManager.partiallyUpdateAppWidget(appWidgetIDs, rv);
                    // Called from inside run, this only drops copies of this runnable still queued
                    // on the handler.
                    handler.removeCallbacks(this);
                }
            }, 100);
        } else {
            onUpdate(context, appWidgetManager, appWidgetIDs);
        }
    }


    @Override
    public void onUpdate(Context context, final AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        /**
         * Update All Widgets
         */

        Calendar calendar;
        long date;
        RemoteViews rvWidget;

        // Each widget is rebuilt in full and shown at the current month, whatever month was
        // stored.
        final int N = appWidgetIds.length;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        themeSetting = Integer.parseInt(pref.getString("app_theme_pref2", "0"));
        isNightMode = (context.getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        isDarkTheme = isDarkMode();

        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];

            rvWidget = new RemoteViews(context.getPackageName(), R.layout.widget_monthview);
            calendar = Calendar.getInstance();
            date = calendar.getTimeInMillis();

            rvWidget.setOnClickPendingIntent(R.id.widgetPrev, createActionIntent(context, prevAction));
            rvWidget.setOnClickPendingIntent(R.id.widgetNext, createActionIntent(context, nextAction));
            rvWidget.setOnClickPendingIntent(R.id.widgetToday, createActionIntent(context, todayAction));

            rvWidget.setTextViewText(R.id.widgetToday, calendar.get(Calendar.DAY_OF_MONTH) + "");

            Bundle opts = appWidgetManager.getAppWidgetOptions(appWidgetIds[i]);
            opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            minHeight = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            maxHeight = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
            // Grid height is the widget's maximum height minus 58 dp. At density 2.625 with
            // maxHeight 200 this gives (int) 372.75 = 372, while the next line gives 525 - 152 =
            // 373.
            int gridHeight = (int) (dpToPx(context, maxHeight) - dpToPx(context, 23 + 35));
            // same height, with each part rounded down separately
            int gridHeightPx = (int) dpToPx(context, maxHeight) - (int) dpToPx(context, 23 + 35);

            Intent intentBindGridView = new Intent(context, MonthWidgetRemoteViewsService.class);
            // The service receives the rounded height joined to the current time, for example
            // "372-<millis>". It also gets the theme and the separately rounded height.
            intentBindGridView.putExtra("minHeightAndDate", gridHeight + "-" + date);
            intentBindGridView.putExtra("isDarkTheme", isDarkTheme);
            intentBindGridView.putExtra("gridHeight", gridHeightPx);
            // Intent equality ignores extras, so writing the whole intent into its data URI makes
            // intents with different extras compare as distinct.
            intentBindGridView.setData(Uri.parse(intentBindGridView.toUri(Intent.URI_INTENT_SCHEME)));
            // set adapter
            rvWidget.setRemoteAdapter(R.id.gridViewWidgetMonth, intentBindGridView);

            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.gridViewWidgetMonth);

            Intent shortcutIntent = new Intent(context, MainActivity.class);

            shortcutIntent.setData(Uri.parse(intentBindGridView.toUri(Intent.URI_INTENT_SCHEME)));

            // The template opens MainActivity with its parent stack. FLAG_MUTABLE lets each grid
            // item's fill-in intent add its own extras, such as pendingAction.
            PendingIntent pendingIntent = TaskStackBuilder.create(context)
                    .addNextIntentWithParentStack(shortcutIntent)
                    .getPendingIntent(0, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);


            rvWidget.setPendingIntentTemplate(R.id.gridViewWidgetMonth, pendingIntent);


            SharedPreferences savedData = context.getSharedPreferences(context.getString(R.string.app_name), 0);
            Calendar calendar1 = CalendarUtils.getCalendar();
            calendar1.setTimeInMillis(date);

            // Saving now under dateKey makes later Prev and Next steps start from the current
            // month.
            savedData.edit().putLong(dateKey, date).commit();
            // The month label here puts one space before the year, while onReceive puts two.
            rvWidget.setTextViewText(R.id.widgetMonth,
                    calendar1.getDisplayName(Calendar.MONTH, Calendar.SHORT,
                            Locale.getDefault()) +
                            " " + calendar1.get(Calendar.YEAR));

            setupWeekDays(context, rvWidget);
            appWidgetManager.updateAppWidget(appWidgetId, rvWidget);

            // Called once for every widget id in the loop.
            CalendarUtils.scheduleWidgetUpdate(context,
                    MonthWidgetProvider.class);
        }
    }
}
