/*
 * Drives whole text note journeys through the activity under Robolectric. The EditorTestSupport
 * helpers open, edit, leave and reopen a note. The tests then check the note.html written in the
 * note's folder, and the text and spans the editor shows. The usual order is: make or open a note,
 * type, press back twice to leave, then read the file or reopen the note through the list rows.
 * The note folder is read before leaving, so the file can still be found once the editor is gone.
 */
package app.noteeditor;

import static app.noteeditor.EditorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.zalterex.notepad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import app.core.PreferenceHelper;
import app.dialogs.NoteEditorFragment;
import app.dialogs.NotebookListFragment;

@RunWith(RobolectricTestRunner.class)
public class NoteEditorJobsTest {

    /**
     * Reads the saved file in the platform default charset. The tests compare it whole, so any
     * change in paragraph markup, the dir attribute or the trailing newline fails them.
     */
    static String html(File folder) throws Exception {
        return new String(Files.readAllBytes(new File(folder, "note.html").toPath()));
    }

    @Test
    public void createTypeLeaveAndReopen() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        activity().findViewById(R.id.fab).performClick(); // the notebook list's "+"
        // The "+" opens a popup window rather than a dialog, so the text note entry is found in
        // the latest popup's content view.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.add_text_note).performClick();
        // The entry starts an activity intent that Robolectric only records, so the test takes
        // that intent and hands it back to the activity with deliver.
        deliver(shadowOf(activity()).getNextStartedActivity());
        NoteEditorFragment f = shown();
        NoteEditor editor = editor(f);
        // Rich text is switched on first because the bold button sits on the tools toolbar, which
        // is hidden while rich text is off.
        menu(f, R.id.rich_text_toggle);
        type(editor, "Shopping\nbread and jam");
        // The range 0 to 8 covers exactly "Shopping", which is why one bold span "0-8 style1" is
        // expected. The spans are copied now so the reopened note can be compared with them.
        editor.setSelection(0, 8);
        click(f, R.id.button_bold);
        String text = editor.getText().toString();
        List<String> styles = spans(editor.getText());
        File folder = view(f).getNote().getFolder();

        back(); // out of edit mode
        back(); // out of the note: saved on the way (autosave is on by default)
        assertTrue(activity().getSupportFragmentManager().findFragmentById(R.id.container) instanceof NotebookListFragment);
        assertEquals("<p dir=\"ltr\"><b>Shopping</b></p>\n<p dir=\"ltr\">bread and jam</p>\n", html(folder));
        // After leaving, the activity's own toolbar must be visible again.
        assertEquals(View.VISIBLE, activity().findViewById(R.id.toolbar).getVisibility());

        // Reopening takes the first row twice, so it relies on the new note being in the first
        // notebook and being the first note in it.
        clickRow(0); // the notebook
        clickRow(0); // the note
        NoteEditor reopened = editor(shown());
        assertEquals(text, reopened.getText().toString());
        assertEquals(styles, spans(reopened.getText()));
        assertEquals("[0-8 style1]", styles.toString());
    }

    @Test
    public void withoutAutosaveLeavingAsksToSaveOrDiscard() throws Exception {
        // Autosave is switched off through the stored preference, so leaving the note shows the
        // save-or-discard dialog instead of saving.
        PreferenceHelper.putBoolean("autoSaveOnBack", false, RuntimeEnvironment.getApplication());
        NoteEditorFragment f = newNote();
        File folder = view(f).getNote().getFolder();
        type(editor(f), "draft");
        back();
        back();
        // The dialog is found by its fragment tag; the cast expects an androidx DialogFragment.
        androidx.fragment.app.DialogFragment ask = (androidx.fragment.app.DialogFragment)
                activity().getSupportFragmentManager().findFragmentByTag("AlertDialogFragment");
        ask.getView().findViewById(R.id.cancel).performClick(); // Discard
        // idle lets the dismissal and the discard work posted after the click finish before the
        // file is read.
        idle(300);
        // After a discard, note.html exists but is empty: the typed "draft" never reaches disk.
        assertEquals("", html(folder));

        // The same note is reopened, so the folder read earlier is still the one checked after
        // Save.
        clickRow(0);
        clickRow(0);
        NoteEditorFragment again = shown();
        type(editor(again), "kept");
        back();
        back();
        ask = (androidx.fragment.app.DialogFragment) activity().getSupportFragmentManager().findFragmentByTag("AlertDialogFragment");
        ask.getView().findViewById(R.id.positive).performClick(); // Save
        idle(300);
        assertEquals("<p dir=\"ltr\">kept</p>\n", html(folder));
        // After Save, the screen is the note list of the notebook.
        assertTrue(activity().getSupportFragmentManager().findFragmentById(R.id.container) instanceof app.dialogs.NoteListFragment);
    }

    @Test
    public void typingOverAWordWithOneAsLongIsSaved() throws Exception {
        NoteEditorFragment f = newNote();
        File folder = view(f).getNote().getFolder();
        type(editor(f), "cat");
        // leaveAndReopen saves by leaving, so "cat" is on disk before the word is replaced.
        NoteEditor reopened = editor(leaveAndReopen());
        reopened.setSelection(0, 3);
        // Replacing three characters with three leaves the text length unchanged. The saved file
        // still has to show the new word.
        type(reopened, "dog"); // as long as the word it replaces
        back();
        back();
        assertEquals("<p dir=\"ltr\">dog</p>\n", html(folder));
    }

    @Test
    public void noteActionsNeedATitle() {
        NoteEditorFragment f = newNote();
        // With an empty title, printing is refused with a toast and no activity is started.
        view(f).titleEdit.setText("");
        menu(f, R.id.print_pdf);
        assertEquals("Please enter title", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity()).getNextStartedActivity());
        // A slash is refused in the title.
        for (String c : new String[]{"a", "/", "b"}) {
            // Each character is appended alone, so the slash is refused as a single edit; the two
            // letters around it are kept.
            view(f).titleEdit.getText().append(c);
        }
        assertEquals("ab", view(f).titleEdit.getText().toString());
        // A multi-character insert containing a slash keeps every other character and shows the
        // same toast.
        view(f).titleEdit.getText().append("Q1/Q2"); // pasted: only the slash is dropped
        assertEquals("abQ1Q2", view(f).titleEdit.getText().toString());
        assertEquals(" / is not allowed in title", ShadowToast.getTextOfLatestToast());
    }
}
