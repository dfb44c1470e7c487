package com.zalterex.notepad.AppWidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import com.zalterex.notepad.R;

import java.util.ArrayList;
import java.util.List;

import app.notebook.Notebook;
import app.notebook.NotebookManager;

/**
 * Home-screen widget listing the notebooks (Trash left out). A tap on one opens it in
 * MainActivity through the LaunchNotebook intent that the notebook shortcuts use.
 */
public class NoteBookWidgetProvider extends ListWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (NotebookManager.instance == null)
            NotebookManager.init(context);
        List<String> names = new ArrayList<>();
        List<Intent> intents = new ArrayList<>();
        for (Object item : NotebookManager.instance.getNotebooksExcludingTrash()) {
            Notebook notebook = (Notebook) item;
            names.add(notebook.getName());
            intents.add(launchIntent(context, "LaunchNotebook", "NotebookPath", notebook.getFolderName()));
        }
        showRows(context, appWidgetManager, appWidgetIds, R.string.widget_notebooks_title, names, intents);
    }
}
