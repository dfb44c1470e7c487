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

import java.util.ArrayList;

import app.notebook.Notebook;
import app.notebook.NotebookManager;

/**
 * Home-screen widget listing the notebooks (Trash left out). A tap on one opens it in
 * MainActivity through the LaunchNotebook intent that the notebook shortcuts use. It redraws on
 * each update and on com.zalterex.notepad.UPDATE_WIDGETS, which WidgetUpdater sends after note
 * changes.
 */
public class NoteBookWidgetProvider extends AppWidgetProvider {
    public static final String ACTION_UPDATE_WIDGETS = "com.zalterex.notepad.UPDATE_WIDGETS";

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if (ACTION_UPDATE_WIDGETS.equals(intent.getAction())) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            onUpdate(context, manager, manager.getAppWidgetIds(new ComponentName(context, NoteBookWidgetProvider.class)));
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (NotebookManager.instance == null)
            NotebookManager.init(context);
        ArrayList notebooks = NotebookManager.instance.getNotebooksExcludingTrash();
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_note_list);
            views.setTextViewText(R.id.widgetListTitle, context.getString(R.string.widget_notebooks_title));
            // A host reapplies an update onto the shown widget, so the old rows go first.
            views.removeAllViews(R.id.widgetListRows);
            for (int i = 0; i < notebooks.size(); i++) {
                Notebook notebook = (Notebook) notebooks.get(i);
                RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_note_list_row);
                row.setTextViewText(R.id.widgetListRowText, notebook.getName());

                Intent intent = new Intent(context, MainActivity.class);
                intent.setAction("LaunchNotebook");
                intent.putExtra("NotebookPath", notebook.getFolderName());
                intent.putExtra("callFrom", "ShortcutTitleClick");
                row.setOnClickPendingIntent(R.id.widgetListRowText, PendingIntent.getActivity(context, i, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                views.addView(R.id.widgetListRows, row);
            }
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
