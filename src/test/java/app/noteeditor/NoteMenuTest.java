/*
 * Exercises the text note's options menu entries through menu(f, id). Each test checks what the
 * entry changes on screen and what it keeps: the background colour and note.props, the rich text
 * preference, status bar notifications, pinned shortcuts, note folders under NotesFolder, and the
 * info dialog. The dialogs these entries open are fetched from the fragment manager by tag and
 * driven by clicking their buttons, and idle lets the work posted after a click finish. typedNote
 * gives each test a fresh note that already has text.
 */
package app.noteeditor;

import static app.noteeditor.EditorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.zalterex.notepad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.core.PreferenceHelper;
import app.dialogs.MoveNoteDialogFragment;
import app.dialogs.NoteEditorFragment;
import app.dialogs.NotebookListFragment;
import app.notebook.Note;
import app.notebook.Notebook;
import app.notebook.NotebookManager;

/** The text note's own menu: colour, rich text, pin, shortcut, move, copy, delete and info. */
@RunWith(RobolectricTestRunner.class)
public class NoteMenuTest {

    /**
     * Returns null when no fragment has that tag, so a dialog that has not shown yet gives a
     * NullPointerException at getView.
     */
    static DialogFragment dialog(String tag) {
        return (DialogFragment) activity().getSupportFragmentManager().findFragmentByTag(tag);
    }

    static NoteEditorFragment typedNote(String text) {
        NoteEditorFragment f = newNote();
        type(editor(f), text);
        return f;
    }

    @Test
    public void noteColour() {
        NoteEditorFragment f = typedNote("colours");
        menu(f, R.id.change_note_color);
        GridView swatches = dialog("NoteColorDialogFragment").getView().findViewById(R.id.gridview);
        // Position 2 of the swatch adapter is expected to be "#F28B82", and the click below picks
        // that same position.
        assertEquals("#F28B82", swatches.getAdapter().getItem(2));
        swatches.performItemClick(null, 2, 2);
        idle(200);
        assertEquals(Color.parseColor("#F28B82"), ((ColorDrawable) f.getView().getBackground()).getColor());
        Note note = view(f).getNote();
        // reloadProps reads the props again, so the check is against the stored value and not only
        // the one already in memory.
        note.reloadProps();
        assertEquals("#F28B82", note.getColor()); // kept in note.props
    }

    @Test
    public void richTextToggle() {
        NoteEditorFragment f = typedNote("rich");
        View tools = view(f).findViewById(R.id.toolbar);
        assertEquals(View.GONE, tools.getVisibility());
        menu(f, R.id.rich_text_toggle);
        assertEquals(View.VISIBLE, tools.getVisibility());
        // The two reads use opposite defaults, so each result is known to come from the stored
        // preference and not from the default.
        assertTrue(PreferenceHelper.getBoolean("RICH_TEXT_ON", false, activity()));
        menu(f, R.id.rich_text_toggle);
        assertEquals(View.GONE, tools.getVisibility());
        assertFalse(PreferenceHelper.getBoolean("RICH_TEXT_ON", true, activity()));
    }

    @Test
    public void pinAsNotificationAndUnpin() {
        // The notification permission is granted first so the pin can post its notification.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NoteEditorFragment f = typedNote("pinned");
        NotificationManager notifications = (NotificationManager) activity().getSystemService(Context.NOTIFICATION_SERVICE);
        // The same entry toggles the pin: the first call pins the note and the second removes it.
        menu(f, R.id.pin_to_statusbar);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals(view(f).titleEdit.getText().toString(),
                shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle());
        // While pinned, a pin bar with a remove button shows in the note.
        assertEquals(View.VISIBLE, view(f).removePinContainer.getVisibility());

        menu(f, R.id.pin_to_statusbar);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        assertEquals(View.GONE, view(f).removePinContainer.getVisibility());

        // The third path unpins from the pin bar, which asks for confirmation before removing the
        // notification.
        menu(f, R.id.pin_to_statusbar); // pinned again, then unpinned from the pin bar
        view(f).removePinButton.performClick();
        idle(100);
        dialog("AlertDialogFragment").getView().findViewById(R.id.positive).performClick();
        idle(100);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        assertEquals(View.GONE, view(f).removePinContainer.getVisibility());
    }

    @Test
    public void homeScreenShortcutOpensTheNote() {
        NoteEditorFragment f = typedNote("shortcut body");
        menu(f, R.id.addshortcut);
        // Takes the first pinned shortcut; each test starts fresh, so it is the one just made.
        ShortcutInfo shortcut = activity().getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0);
        assertEquals(view(f).titleEdit.getText().toString(), shortcut.getShortLabel().toString());
        back();
        back();
        assertTrue(activity().getSupportFragmentManager().findFragmentById(R.id.container) instanceof NotebookListFragment);

        // The shortcut's intent is delivered after the note is left, and it must open the editor
        // again with the saved text.
        deliver(shortcut.getIntent());
        assertEquals("shortcut body", editor(shown()).getText().toString());
    }

    /**
     * Clicks every row whose notebook name matches, then idles so the move or copy finishes.
     */
    static void pickNotebook(String name) {
        ListView list = dialog(MoveNoteDialogFragment.class.getName()).getView().findViewById(R.id.notebookList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Notebook) list.getAdapter().getItem(i)).getName().equals(name)) {
                list.performItemClick(null, i, i);
            }
        }
        idle(200);
    }

    static File notebookDir(String name) {
        return new File(activity().getFilesDir(), "NotesFolder/" + name);
    }

    /**
     * Counts only subdirectories, one per note; the plain files in a notebook folder are not
     * counted.
     */
    static int notes(String notebook) {
        return notebookDir(notebook).list((dir, n) -> new File(dir, n).isDirectory()).length;
    }

    @Test
    public void moveAndCopy() throws Exception {
        NoteEditorFragment f = typedNote("one two three");
        // The notebook is made before the move dialog opens, so "Work" is in its list.
        NotebookManager.instance.createNotebook("Work");
        menu(f, R.id.move_note);
        pickNotebook("Work");
        assertEquals(0, notes("Notes"));
        assertEquals(1, notes("Work"));
        // The open editor follows the note: its folder now sits inside Work.
        assertEquals(notebookDir("Work"), view(f).getNote().getFolder().getParentFile());

        // Copying back to Notes adds a note there and leaves the one in Work in place.
        menu(f, R.id.copy_note);
        pickNotebook("Notes");
        assertEquals(1, notes("Notes"));
        assertEquals(1, notes("Work"));
    }

    @Test
    public void deleteMovesToTheTrash() {
        NoteEditorFragment f = typedNote("bye");
        // A shortcut is made before deleting so its intent can be tried once the note is gone.
        menu(f, R.id.addshortcut);
        ShortcutInfo shortcut = activity().getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0);
        menu(f, R.id.delete);
        dialog("AlertDialogFragment").getView().findViewById(R.id.positive).performClick();
        idle(300);
        assertFalse(activity().getSupportFragmentManager().findFragmentById(R.id.container) instanceof NoteEditorFragment);
        assertEquals(0, notes("Notes"));
        // Deleting moves the note folder into the Trash notebook rather than removing it.
        assertEquals(1, notes("Trash"));

        // Its home-screen shortcut finds no note any more.
        deliver(shortcut.getIntent());
        assertFalse(activity().getSupportFragmentManager().findFragmentById(R.id.container) instanceof NoteEditorFragment);
        // The toast text shows that the shortcut leads to no note and the editor is not opened.
        assertEquals("Note not available! This note might be trashed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noteInfo() {
        // The text has a double space and a line break, and still counts as four words: "one",
        // "two", "three", "four".
        NoteEditorFragment f = typedNote("one two  three\nfour");
        menu(f, R.id.noteinfo);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(info).getMessage().toString();
        assertEquals("Note Info", shadowOf(info).getTitle().toString());
        // Only the start and end of the message are checked, because the created date in between
        // varies.
        assertTrue(message, message.startsWith("Notebook: Notes\nCreated date: "));
        assertTrue(message, message.endsWith("\nWord count: 4(Approx)"));
    }
}
