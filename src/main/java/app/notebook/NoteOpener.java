/*
 * Opens a note in the editor that matches its type, or shows a toast saying why it cannot be
 * opened.
 */
package app.notebook;

import androidx.fragment.app.Fragment;

import com.zalterex.notepad.MainActivity;

import app.dialogs.NoteEditorFragment;

import app.checklist.ChecklistNoteFragment;

import app.ui.UiUtils;

import notepad.scan.ScanNoteFragment;

abstract public class NoteOpener {
    public static void openNote(Note note, MainActivity activity) {
        String message = null;
        // Checks run in order: a missing note and a note reported as synced are refused before its
        // type is looked at.
        if(!note.exists()) {
            message = "Note not available! This note might be trashed";
        } else if(note.isSynced()) {
            message = "Sync in progress!";
        } else {
            Fragment fragment = null;
            // Type 0 opens NoteEditorFragment, 1 opens ChecklistNoteFragment and 2 opens
            // ScanNoteFragment; any other type leaves fragment null.
            if(note.getNoteType() == 0) {
                fragment = NoteEditorFragment.newInstance(note);
            } else if(note.getNoteType() == 1) {
                fragment = ChecklistNoteFragment.newInstanceForNote(note);
            } else if(note.getNoteType() == 2) {
                fragment =  ScanNoteFragment.newInstanceForNote(note);
            }
            if(fragment == null) {
                message = "Unable to show note";
            } else {
                activity.showFragment(fragment, true, fragment.getTag());
                // Returning here skips the toast, which is shown only when a message was set.
                return;
            }
        }
        UiUtils.showToast(activity, message);
    }
}
