/*
 * Robolectric tests for the settings action that imports an old database in place of the current
 * data. importFile walks the UI: it opens settings, clicks the ImportData preference, confirms
 * Replace, idles the main looper, then answers the chooser the activity started for a result with
 * the file's Uri. notebook and onlyNote then read the outcome from NotebookManager.instance. One
 * test writes an old-format database through NotepadDbHelper and checks that each category becomes
 * a notebook holding its note; the other hands over a plain text file and checks that nothing
 * changes.
 */
package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import app.dialogs.NotepadDbHelper;
import app.notebook.Note;
import app.notebook.Notebook;
import app.notebook.NotebookManager;
import notepad.settings.SettingsTest;

@RunWith(RobolectricTestRunner.class)
public class ImportDataTest {

    /** Settings, Import data, Replace, and the picked file handed back to the settings. */
    private static void importFile(MainActivity main, Uri file) {
        SettingsTest.openSettings(main).findPreference("ImportData").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the tasks queued on the main looper, so the picker has been started before the next
        // line looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        // Answers the exact intent that was started for a result, so the activity gets the result
        // under its own request code.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file));
        // Idles again so the import, and the toast it shows, have finished before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Notebook notebook(String name) {
        // Linear scan that returns the first notebook with that name, or null when none has it.
        for (Object b : NotebookManager.instance.getNotebooks()) {
            if (name.equals(((Notebook) b).getName())) return (Notebook) b;
        }
        return null;
    }

    private static Note onlyNote(String notebook) {
        Notebook b = notebook(notebook);
        // Uses the notebook name as the failure message.
        assertNotNull(notebook, b);
        // Requires exactly one note, so get(0) is the note the test inserted and not some other.
        assertEquals(1, b.listNotes().size());
        return b.listNotes().get(0);
    }

    @Test
    public void oldDatabaseBecomesNotebooksAndNotes() throws Exception {
        MainActivity main = TestSupport.startApp();
        NotepadDbHelper.initInstance(main);
        NotepadDbHelper old = NotepadDbHelper.getInstance();
        // The last argument is the category, which becomes the notebook name; the assertions below
        // expect CheckNote to come out as note type 1 and TextNote as type 0.
        old.insertNote("Groceries", "[{\"note\":\"milk\",\"status\":true},{\"note\":\"eggs\",\"status\":false}]",
                "01/02/2020", 0, "#F28B82", "CheckNote", "Shopping");
        old.insertNote("Plan", "[{\"note\":\"Pack the tent\",\"status\":false}]",
                "01/02/2020", 1, "#AECBFA", "TextNote", "Vacation");
        // Closes the helper before the import reads the same database file.
        old.close();
        File db = main.getDatabasePath("Notepad.db");
        // Work exists only in the current data, so after Replace it must be gone.
        NotebookManager.instance.createNotebook("Work");

        importFile(main, Uri.fromFile(db));

        assertEquals("Import success!", ShadowToast.getTextOfLatestToast());
        // Diary exists afterwards even though neither inserted note names it.
        assertNotNull(notebook("Diary"));
        assertNull(notebook("Work"));
        Note list = onlyNote("Shopping");
        assertEquals("Groceries", list.getTitle());
        assertEquals(1, list.getNoteType());
        assertTrue(list.readContent().contains("milk"));
        assertEquals("#F28B82", list.getColor());
        Note text = onlyNote("Vacation");
        assertEquals(0, text.getNoteType());
        assertTrue(text.readContent().contains("Pack the tent"));
        assertTrue(text.readContent().contains("line-through"));
        // The replaced data leaves the app its Trash, which deleting a note needs.
        assertNotNull(notebook("Trash"));
    }

    @Test
    public void aFileThatIsNoOldDatabaseChangesNothing() throws Exception {
        MainActivity main = TestSupport.startApp();
        // A text file in the cache folder, which is no database, so the import must fail.
        File notADb = new File(main.getCacheDir(), "notes.txt");
        Files.write(notADb.toPath(), "just text".getBytes());
        NotebookManager.instance.createNotebook("Work");
        importFile(main, Uri.fromFile(notADb));
        // Checks only the start of the message, since the toast continues after this prefix.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unalbe to import!"));
        // Work still being there shows that the failed import left the existing notebooks in
        // place.
        assertNotNull(notebook("Work"));
    }
}
