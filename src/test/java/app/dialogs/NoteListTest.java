/*
 * Robolectric tests that drive MainActivity through one notebook's note list: the view types, the
 * main floating button, sorting, search, the All notes view, opening notes by type, and moving,
 * copying and deleting selected notes. Most tests begin with openWork, which writes three notes
 * into a Work notebook before the activity starts and then taps that notebook, so every assertion
 * reads the list as the app built it from files. The helpers at the bottom read notebooks straight
 * from storage, so the tests can check results on disk as well as on screen.
 */
package app.dialogs;

import static app.dialogs.NotesFixture.*;
import static app.notepad.ui.PhotoTestSteps.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import app.checklist.ChecklistNoteFragment;
import app.notebook.Note;
import app.noteeditor.NoteEditor;
import app.notebook.Notebook;
import app.notebook.NotebookManager;
import notepad.scan.ScanNoteFragment;

/** A notebook opened from the list: its notes, their order, search, All notes, opening, selection. */
@RunWith(RobolectricTestRunner.class)
public class NoteListTest {

    /** Work holds notes b, a, c (made in that order); the app is started and Work opened. */
    private static MainActivity openWork() throws Exception {
        // Storage is set up before any notebook is made, and all notes are written before start(),
        // so the app finds them as existing files.
        storage();
        Notebook work = notebook("Work");
        // The 200 NUL chars of a fresh array become 200 'b's, which makes b the largest note; the
        // size sort test depends on this.
        note(work, "b", 0, new String(new char[200]).replace('\0', 'b'));
        // Checklist-shaped JSON: tappingANoteOpensTheScreenOfItsType expects this note to open as
        // a checklist.
        note(work, "a", 1, "{\"todo_item\":\"a\",\"todolist_pending\":[],\"todolist_completed\":[]}");
        // The content "[]" is the note that opens as a scan.
        note(work, "c", 2, "[]");
        MainActivity activity = start();
        // On the notebook list Work comes third, after Notes and Trash, so row 2 is Work.
        row(activity, 2).performClick();
        return activity;
    }

    @Test
    public void openNotebookShowsItsNotesInThreeViewTypes() throws Exception {
        MainActivity activity = openWork();
        assertTrue(shown(activity) instanceof NoteListFragment);
        assertEquals("Work", String.valueOf(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle()));
        // The list shows the notes newest first, which is the reverse of the order they were made
        // in.
        assertEquals("c,a,b", titles(activity));
        menu(activity, R.id.action_list_viewtype_grid);
        assertTrue(list(activity).getLayoutManager() instanceof StaggeredGridLayoutManager);
        menu(activity, R.id.action_list_viewtype_list);
        assertTrue(list(activity).getLayoutManager() instanceof LinearLayoutManager);
        // In the plain list view the note's image view is hidden.
        assertEquals(View.GONE, row(activity, 0).findViewById(R.id.note_img).getVisibility());
        // The order must survive the switch to the simple list as well.
        menu(activity, R.id.action_list_viewtype_simplelist);
        assertEquals("c,a,b", titles(activity));
    }

    @Test
    public void mainFabMakesTextNoteAndChecklistInTheShownNotebook() throws Exception {
        MainActivity activity = openWork();
        View fab = activity.findViewById(R.id.fab_main);
        assertTrue(shown(activity) instanceof NoteListFragment);
        assertEquals(View.VISIBLE, fab.getVisibility());
        // While a note is being edited the FAB is hidden, and it comes back only when the list
        // shows again.
        newItem(activity, R.id.new_textnote);
        assertEquals(View.GONE, fab.getVisibility());
        find(shown(activity).getView(), NoteEditor.class).getText().append("seeds");
        // The first back press only leaves edit mode. The second leaves the note, and the typed
        // text is saved on the way out.
        activity.onBackPressed(); // out of edit mode
        activity.onBackPressed(); // out of the note, saved on the way
        // Saving and returning to the list finish in posted tasks, so the looper is run before the
        // FAB is checked.
        idle();
        assertEquals(View.VISIBLE, fab.getVisibility());
        newItem(activity, R.id.new_tasks);
        ((EditText) shown(activity).getView().findViewById(R.id.title)).setText("tools");
        activity.onBackPressed();
        idle();
        // The two new notes sit at the top in their order of making, which shows both went into
        // Work.
        assertEquals("tools,seeds,c,a,b", titles(activity));
        // The default notebook stays empty: new items go to the notebook on screen and not to the
        // default.
        assertEquals("[]", titlesIn(NotebookManager.instance.getDefaultNotebook()));
        activity.onBackPressed();
        assertTrue(shown(activity) instanceof NotebookListFragment);
        assertEquals(View.VISIBLE, fab.getVisibility());
        // On the notebook list row 1 is Trash. Nothing can be created there, so the FAB stays
        // hidden.
        row(activity, 1).performClick(); // Trash
        assertTrue(shown(activity) instanceof NoteListFragment);
        assertEquals(View.GONE, fab.getVisibility());
    }

    /** The main FAB tapped and the sheet's choice taken, with the editor's delayed set-up run. */
    public static void newItem(MainActivity activity, int choice) {
        // The FAB opens a sheet dialog. The looper must run before ShadowDialog can return that
        // dialog.
        activity.findViewById(R.id.fab_main).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
        // The second idle runs the editor's delayed set-up, so the caller can reach the new note's
        // views right away.
        idle();
    }

    private static void idle() {
        // Runs the main looper's tasks that fall due within the next 300 ms of fake time. Anything
        // posted later than that stays queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void sortDialogOrdersNotes() throws Exception {
        MainActivity activity = openWork();
        menu(activity, R.id.action_sort);
        View sort = dialog(activity, SortNoteDialogFragment.class).getView();
        sort.findViewById(R.id.sortByNameAscending).performClick();
        sort.findViewById(R.id.sort_button).performClick();
        assertEquals("a,b,c", titles(activity));
        menu(activity, R.id.action_sort);
        sort = dialog(activity, SortNoteDialogFragment.class).getView();
        // Descending size order: b holds 200 chars, a holds its checklist JSON and c holds two
        // chars, giving b, a, c.
        sort.findViewById(R.id.sortBySizeDescending).performClick();
        sort.findViewById(R.id.sort_button).performClick();
        assertEquals("b,a,c", titles(activity));
        // A size sort shows the size in the row's date field in place of the date.
        assertTrue(((TextView) row(activity, 0).findViewById(R.id.noteDateTime)).getText().toString().startsWith("Size:"));
    }

    @Test
    public void searchFiltersNotesByTitle() throws Exception {
        MainActivity activity = openWork();
        menu(activity, R.id.action_search);
        SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_search).getActionView();
        // Matching ignores case: "B" finds note b.
        search.setQuery("B", false);
        assertEquals("b", titles(activity));
        // An empty query brings back the full list in its first order.
        search.setQuery("", false);
        assertEquals("c,a,b", titles(activity));
    }

    @Test
    public void allNotesListsTheNotesOfEveryNotebookButTrash() throws Exception {
        storage();
        note(notebook("Work"), "w", 0, "w");
        note(NotebookManager.instance.getDefaultNotebook(), "n", 0, "n");
        // The Trash note is written too, so the assertion proves All notes leaves it out.
        note(NotebookManager.instance.getTrashNotebook(), "t", 0, "t");
        MainActivity activity = start();
        menu(activity, R.id.action_allNotesList);
        assertTrue(shown(activity) instanceof NoteListFragment);
        // Only the Notes and Work notes appear; the Trash note t is missing.
        assertEquals("n,w", titles(activity));
    }

    @Test
    public void tappingANoteOpensTheScreenOfItsType() throws Exception {
        MainActivity activity = openWork();
        // Row 2 is b, plain text, so it opens the text editor. Each opened screen is popped
        // straight away so the next row can be tapped on the list.
        row(activity, 2).performClick();
        assertTrue(shown(activity) instanceof NoteEditorFragment);
        activity.getSupportFragmentManager().popBackStackImmediate();
        row(activity, 1).performClick();
        assertTrue(shown(activity) instanceof ChecklistNoteFragment);
        activity.getSupportFragmentManager().popBackStackImmediate();
        row(activity, 0).performClick();
        assertTrue(shown(activity) instanceof ScanNoteFragment);
    }

    @Test
    public void selectedNotesGoToTrashAndFromTrashForGood() throws Exception {
        MainActivity activity = openWork();
        // The long click starts selection on c. The plain click that follows adds b, so two notes
        // are selected.
        row(activity, 0).performLongClick();
        row(activity, 2).performClick();
        menu(activity, R.id.action_delete);
        dialog(activity, DeleteNoteDialogFragment.class).getView().findViewById(R.id.ok).performClick();
        // The delete runs in the background, so the test waits until only a is left.
        waitFor(() -> titles(activity).equals("a"));
        // Both notes were moved into Trash, not erased.
        assertEquals(2, NotebookManager.instance.getTrashNotebook().listNotes().size());

        activity.onBackPressed();
        // Back on the notebook list, row 1 is Trash.
        row(activity, 1).performClick();
        assertEquals(2, list(activity).getAdapter().getItemCount());
        menu(activity, R.id.action_selectAll);
        menu(activity, R.id.action_delete);
        dialog(activity, DeleteNoteDialogFragment.class).getView().findViewById(R.id.ok).performClick();
        waitFor(() -> titles(activity).isEmpty());
        // Deleting from Trash erases the note folders. Only the notebook's own props file stays in
        // its folder.
        assertEquals("[notebook.props]", Arrays.toString(NotebookManager.instance.getTrashNotebook().getDir().list()));
    }

    @Test
    public void selectedNotesMoveAndCopyToAnotherNotebook() throws Exception {
        MainActivity activity = openWork();
        Notebook notes = NotebookManager.instance.getDefaultNotebook();
        // The long click selects c, the first row. Target 0 in the move dialog sends it to the
        // default notebook.
        row(activity, 0).performLongClick();
        menu(activity, R.id.action_move);
        ListView targets = dialog(activity, MoveNoteDialogFragment.class).getView().findViewById(R.id.notebookList);
        targets.performItemClick(null, 0, 0);
        waitFor(() -> titles(activity).equals("a,b"));
        // After the move a is the first row. It is copied, not moved, so Work still lists a,b.
        row(activity, 0).performLongClick();
        menu(activity, R.id.action_duplicate);
        targets = dialog(activity, MoveNoteDialogFragment.class).getView().findViewById(R.id.notebookList);
        targets.performItemClick(null, 0, 0);
        // The copy's props are written again after they are copied, so the files are read once
        // the task has ended, which takes the list out of selection mode.
        waitFor(() -> !selecting(activity));
        // The default notebook now holds the moved c and the copy of a.
        assertEquals("[a, c]", titlesIn(notes));
        assertEquals("a,b", titles(activity));
    }

    private static boolean selecting(MainActivity activity) {
        // The duplicate action is visible in the toolbar only while notes are selected, so it
        // tells whether selection mode is on.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_duplicate).isVisible();
    }

    private static String titlesIn(Notebook notebook) {
        // Sorting the titles makes the result independent of the order listNotes returns them in.
        ArrayList<String> titles = new ArrayList<>();
        for (Note note : notebook.listNotes()) {
            titles.add(note.getTitle());
        }
        Collections.sort(titles);
        return titles.toString();
    }
}
