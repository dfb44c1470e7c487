/*
 * Tests the note and notebook widgets, whose rows are TextView children of widgetListRows in the
 * widget view, not rows from a collection factory. save writes a note through NotebookManager,
 * broadcasts the widget update, and idles the main looper so the provider redraws. rows reads the
 * row texts in order, and tap clicks a row child and returns the next started activity. The app is
 * started first in each test, before NotebookManager.instance is used.
 */
package com.zalterex.notepad.AppWidget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;
import com.zalterex.notepad.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.core.WidgetUpdater;
import app.notebook.Note;
import app.notebook.Notebook;
import app.notebook.NotebookManager;

@RunWith(RobolectricTestRunner.class)
public class NoteWidgetsTest {

    @Test
    public void noteWidgetListsRecentNotesAfterASaveAndATapLaunchesTheNote() throws Exception {
        TestSupport.startApp();
        save("Notes", "Groceries");
        AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        int id = shadowOf(manager).createWidget(NoteWidgetProvider.class, R.layout.widget_note_list);
        // The widget is created after the first save, so its first update already shows Groceries.
        assertEquals(List.of("Groceries"), rows(manager, id));

        // The 5 ms sleep keeps the two saves apart in time. The assertion that follows expects the
        // newest note first, Ideas before Groceries.
        Thread.sleep(5);
        Note ideas = save("Notes", "Ideas");
        assertEquals(List.of("Ideas", "Groceries"), rows(manager, id));

        // Row 0 is Ideas, the newest note, so the intent must carry its sync key as notePath.
        Intent launched = tap(manager, id, 0);
        assertEquals("LaunchNote", launched.getAction());
        assertEquals(ideas.getSyncKey(), launched.getStringExtra("notePath"));
        assertEquals("ShortcutTitleClick", launched.getStringExtra("callFrom"));
        assertEquals(MainActivity.class.getName(), launched.getComponent().getClassName());
    }

    @Test
    public void notebookWidgetListsNotebooksAfterASaveAndATapLaunchesTheNotebook() throws Exception {
        TestSupport.startApp();
        AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        int id = shadowOf(manager).createWidget(NoteBookWidgetProvider.class, R.layout.widget_note_list);
        // A freshly started app has a single notebook named Notes.
        assertEquals(List.of("Notes"), rows(manager, id));

        Notebook work = NotebookManager.instance.createNotebook("Work");
        save("Work", "Plan");
        // The row order is not assumed, so indexOf finds where Work is listed.
        assertEquals(2, rows(manager, id).size());
        int row = rows(manager, id).indexOf("Work");

        Intent launched = tap(manager, id, row);
        assertEquals("LaunchNotebook", launched.getAction());
        assertEquals(work.getFolderName(), launched.getStringExtra("NotebookPath"));
        assertEquals(MainActivity.class.getName(), launched.getComponent().getClassName());
    }

    /** A note saved as the editor saves it, which then tells the widgets. */
    private static Note save(String notebook, String title) throws Exception {
        // openNotebook is given the notebook name and returns the Note that receives the title and
        // the content.
        Note note = NotebookManager.instance.openNotebook(notebook);
        note.setTitle(title);
        note.setContent(title + " text");
        note.save();
        WidgetUpdater.broadcastWidgetUpdate(RuntimeEnvironment.getApplication());
        // Idling lets the update broadcast reach the providers before the rows are read.
        ShadowLooper.idleMainLooper();
        return note;
    }

    private static ViewGroup rowsView(AppWidgetManager manager, int id) {
        return shadowOf(manager).getViewFor(id).findViewById(R.id.widgetListRows);
    }

    private static List<String> rows(AppWidgetManager manager, int id) {
        List<String> texts = new ArrayList<>();
        ViewGroup rows = rowsView(manager, id);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Every row child is cast to TextView, so any other child type would throw
            // ClassCastException.
            texts.add(((TextView) rows.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    private static Intent tap(AppWidgetManager manager, int id, int row) {
        View view = rowsView(manager, id).getChildAt(row);
        // performClick fires the row's click intent, and the shadow application records the
        // started activity for getNextStartedActivity.
        view.performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
