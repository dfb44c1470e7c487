/*
 * Robolectric tests of the limits the notebook and note screens enforce: the default notebook and
 * Trash cannot be renamed or deleted, a full Trash takes no more notes, a name in use is refused,
 * and a note being synced does not open. Each refusal is checked by what the user sees: a hidden
 * OK button, a toast, or the screen left unchanged.
 */
package app.dialogs;

import static app.dialogs.NotesFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

import app.notebook.Notebook;
import app.notebook.NotebookManager;

/** The rules the notebook and note jobs rest on: what is protected, what is refused. */
@RunWith(RobolectricTestRunner.class)
public class NotebookRulesTest {

    @Test
    public void defaultNotebookAndTrashCanBeNeitherDeletedNorRenamed() throws Exception {
        storage();
        MainActivity activity = start();
        more(activity, 0, R.id.txtDelete);
        // Row 0 is Notes, the default notebook. Its delete dialog opens, but with the OK button
        // hidden.
        assertEquals(View.GONE, dialog(activity, DeleteNotebookDialogFragment.class).getView().findViewById(R.id.ok).getVisibility());
        // Dismissed so that the next dialog lookup finds the rename dialog and not this one.
        dialog(activity, DeleteNotebookDialogFragment.class).dismiss();
        more(activity, 1, R.id.txtRename);
        assertEquals(View.GONE, dialog(activity, RenameNotebookDialogFragment.class).getView().findViewById(R.id.ok).getVisibility());
        more(activity, 1, R.id.txtDelete);
        assertEquals(View.GONE, dialog(activity, DeleteNotebookDialogFragment.class).getView().findViewById(R.id.ok).getVisibility());
    }

    @Test
    public void fullTrashRefusesMoreNotes() throws Exception {
        storage();
        File trash = NotebookManager.instance.getTrashNotebook().getDir();
        // The loop runs from 0 to 1000 inclusive, so 1001 note folders go into Trash, each with a
        // minimal props file.
        for (int i = 0; i <= 1000; i++) {
            File folder = new File(trash, "n" + i);
            folder.mkdir();
            try (FileWriter props = new FileWriter(new File(folder, "note.props"))) {
                props.write("{\"NoteTitle\":\"n\"}");
            }
        }
        Notebook work = notebook("Work");
        note(work, "a", 0, "a");
        MainActivity activity = start();
        row(activity, 2).performClick();
        row(activity, 0).performLongClick();
        menu(activity, R.id.action_delete);
        // With Trash full, the delete dialog for a selected note hides its OK button.
        assertEquals(View.GONE, dialog(activity, DeleteNoteDialogFragment.class).getView().findViewById(R.id.ok).getVisibility());
    }

    @Test
    public void aNameInUseIsRefusedWithAMessage() throws Exception {
        storage();
        notebook("Work");
        MainActivity activity = start();
        menu(activity, R.id.action_addNotebook);
        View create = dialog(activity, CreateNotebookDialogFragment.class).getView();
        ((EditText) create.findViewById(R.id.notebook)).setText("Work");
        create.findViewById(R.id.ok).performClick();
        // The refusal is shown as the repeatNotebook toast, and the list keeps only one Work.
        assertEquals(activity.getString(R.string.repeatNotebook), ShadowToast.getTextOfLatestToast());
        assertEquals("Notes,Trash,Work", titles(activity));
    }

    @Test
    public void aNoteBeingSyncedDoesNotOpen() throws Exception {
        storage();
        // The sync flag is set on the note's files before the app starts.
        note(notebook("Work"), "a", 0, "a").setSyncedKey(true);
        MainActivity activity = start();
        row(activity, 2).performClick();
        row(activity, 0).performClick();
        // The tap leaves the note list on screen and shows a toast instead.
        assertTrue(shown(activity) instanceof NoteListFragment);
        assertEquals("Sync is in progress for this note", ShadowToast.getTextOfLatestToast());
    }
}
