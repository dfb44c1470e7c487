package com.zalterex.notepad.AppWidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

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
 */
public class NoteWidgetProvider extends ListWidgetProvider {
    static final int MAX_NOTES = 10;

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
        List<String> titles = new ArrayList<>();
        List<Intent> intents = new ArrayList<>();
        for (Note note : notes) {
            titles.add(note.getTitle());
            intents.add(launchIntent(context, "LaunchNote", "notePath", note.getSyncKey()));
        }
        showRows(context, appWidgetManager, appWidgetIds, R.string.widget_notes_title, titles, intents);
    }
}
