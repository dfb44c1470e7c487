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
import java.util.Collections;
import java.util.List;

import app.notebook.Note;
import app.notebook.Notebook;
import app.notebook.NotebookManager;

/**
 * Home-screen widget listing the most recently modified notes (Trash left out), newest first. A
 * tap on one opens it in MainActivity through the LaunchNote intent that the note shortcuts use.
 * It redraws on each update and on com.zalterex.notepad.UPDATE_WIDGETS, which WidgetUpdater sends
 * after note changes.
 */
public class NoteWidgetProvider extends AppWidgetProvider {
    static final int MAX_NOTES = 10;

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if (NoteBookWidgetProvider.ACTION_UPDATE_WIDGETS.equals(intent.getAction())) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            onUpdate(context, manager, manager.getAppWidgetIds(new ComponentName(context, NoteWidgetProvider.class)));
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (NotebookManager.instance == null)
            NotebookManager.init(context);
        List<Note> notes = new ArrayList<>();
        for (Object notebook : NotebookManager.instance.getNotebooksExcludingTrash()) {
            notes.addAll(((Notebook) notebook).listNotes());
        }
        Collections.sort(notes, (a, b) -> Long.compare(b.getLastModified(), a.getLastModified()));
        if (notes.size() > MAX_NOTES) {
            notes = notes.subList(0, MAX_NOTES);
        }
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_note_list);
            views.setTextViewText(R.id.widgetListTitle, context.getString(R.string.widget_notes_title));
            // A host reapplies an update onto the shown widget, so the old rows go first.
            views.removeAllViews(R.id.widgetListRows);
            for (int i = 0; i < notes.size(); i++) {
                Note note = notes.get(i);
                RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_note_list_row);
                row.setTextViewText(R.id.widgetListRowText, note.getTitle());

                Intent intent = new Intent(context, MainActivity.class);
                intent.setAction("LaunchNote");
                intent.putExtra("notePath", note.getSyncKey());
                intent.putExtra("callFrom", "ShortcutTitleClick");
                row.setOnClickPendingIntent(R.id.widgetListRowText, PendingIntent.getActivity(context, i, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                views.addView(R.id.widgetListRows, row);
            }
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
