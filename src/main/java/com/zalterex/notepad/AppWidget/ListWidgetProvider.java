package com.zalterex.notepad.AppWidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;

import java.util.List;

/**
 * What the notebook and note widgets share: a titled list of rows, each opening MainActivity
 * through the intent that the shortcuts use, redrawn on com.zalterex.notepad.UPDATE_WIDGETS,
 * which WidgetUpdater sends after note changes.
 */
abstract class ListWidgetProvider extends AppWidgetProvider {
    public static final String ACTION_UPDATE_WIDGETS = "com.zalterex.notepad.UPDATE_WIDGETS";

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if (ACTION_UPDATE_WIDGETS.equals(intent.getAction())) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            onUpdate(context, manager, manager.getAppWidgetIds(new ComponentName(context, getClass())));
        }
    }

    /** The shortcut intent (LaunchNotebook or LaunchNote) with the extra that names its target. */
    static Intent launchIntent(Context context, String action, String extra, String value) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(action);
        intent.putExtra(extra, value);
        intent.putExtra("callFrom", "ShortcutTitleClick");
        return intent;
    }

    static void showRows(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, int title,
                         List<String> labels, List<Intent> intents) {
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_note_list);
            views.setTextViewText(R.id.widgetListTitle, context.getString(title));
            // A host reapplies an update onto the shown widget, so the old rows go first.
            views.removeAllViews(R.id.widgetListRows);
            for (int i = 0; i < labels.size(); i++) {
                RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_note_list_row);
                row.setTextViewText(R.id.widgetListRowText, labels.get(i));
                row.setOnClickPendingIntent(R.id.widgetListRowText, PendingIntent.getActivity(context, i, intents.get(i),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                views.addView(R.id.widgetListRows, row);
            }
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
