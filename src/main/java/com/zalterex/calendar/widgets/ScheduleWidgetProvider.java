/*
 * Drives a home-screen schedule widget, where every broadcast it receives rebuilds all its
 * instances through onUpdate. Each rebuild shows today's date and weekday in the header and
 * applies light or dark colors from the "app_theme_pref2" setting and the system night mode. It
 * binds the list to ScheduleWidgetRemoteViewService with the theme as an extra, and sets a
 * template so that tapped rows open MainActivity.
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
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import androidx.core.app.TaskStackBuilder;

import app.calendar.CalendarUtils;

import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;

import java.util.Calendar;
import java.util.Locale;

public class ScheduleWidgetProvider extends AppWidgetProvider {
	String tag = "ScheduleWidgetProvider";// Tag to be used in logs.

	int themeSetting;
	boolean isNightMode;
	boolean isDarkTheme;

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

	@Override
	public void onReceive(Context context, Intent intent) {
		// For a standard update broadcast, super.onReceive already calls onUpdate with the
		// intent's ids. The call below then redraws every instance again.
		super.onReceive(context, intent);

		// Get an AppWidgetManager instance
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);
		int[] appWidgetIDs = appWidgetManager
				.getAppWidgetIds(new ComponentName(context.getPackageName(),
						ScheduleWidgetProvider.class.getName()));

		onUpdate(context, appWidgetManager, appWidgetIDs);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Read once per call, before the loop, so every instance gets the same theme.
		themeSetting = Integer.parseInt(pref.getString("app_theme_pref2", "0"));
		isNightMode = (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
		isDarkTheme = isDarkMode();

		final int N = appWidgetIds.length;
		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];

			RemoteViews rv = new RemoteViews(context.getPackageName(),
					R.layout.widget_schedule);
			Calendar calendar = Calendar.getInstance();
			// The header text is the day, then the short month and a trailing comma, for example
			// "5 Mar, ". txtDay then shows the short weekday after it.
			rv.setTextViewText(
					R.id.txtMonth,
					calendar.get(Calendar.DAY_OF_MONTH)
							+ " "
							+ calendar.getDisplayName(Calendar.MONTH,
									Calendar.SHORT, Locale.getDefault()) + ", ");

			rv.setTextViewText(R.id.txtDay, calendar.getDisplayName(
					Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));

			Intent intentBindGridView = new Intent(context,
					ScheduleWidgetRemoteViewService.class);
			intentBindGridView.putExtra("isDarkTheme", isDarkTheme);

			// set adapter to listview widget
			rv.setRemoteAdapter(R.id.widgetScheduleListView,
					intentBindGridView);

			int bgColor = Color.LTGRAY;
			int itemBgColor = Color.WHITE;

			if(isDarkTheme) {
				bgColor = Color.DKGRAY;
				itemBgColor = Color.BLACK;
			}

			rv.setInt(R.id.scheduleWidgetContainer, "setBackgroundColor", bgColor);
			rv.setInt(R.id.widgetScheduleListView, "setBackgroundColor", itemBgColor);

			Intent shortcutIntent = new Intent(context, MainActivity.class);

			shortcutIntent.setData(Uri.parse(intentBindGridView
					.toUri(Intent.URI_INTENT_SCHEME)));

			// FLAG_MUTABLE lets list rows add their own extras through fill-in intents.
			PendingIntent pendingIntent = TaskStackBuilder.create(context)
					.addNextIntentWithParentStack(shortcutIntent)
					.getPendingIntent(0,
							PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

			rv.setPendingIntentTemplate(R.id.widgetScheduleListView, pendingIntent);

			// Manually call to reattach the adapter / refresh.
			appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId,
					R.id.widgetScheduleListView);
			appWidgetManager.updateAppWidget(appWidgetId, rv);
			
			// Called once for every widget id in the loop.
			CalendarUtils.scheduleWidgetUpdate(context,
					ScheduleWidgetProvider.class);
		}
	}
}
