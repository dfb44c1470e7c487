/*
 * Callbacks a note list uses to report a highlighted or a chosen note.
 */
package app.ui;

import app.notebook.Note;

public interface NoteSelectionListener {
    public void onNoteHighlighted(Note t);

    public void onNoteChosen(Note t);
}
