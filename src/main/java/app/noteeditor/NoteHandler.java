/*
 * Connects the editor view to its host: title source, fragment, note-list locking and focus
 * updates.
 */
package app.noteeditor;

import androidx.fragment.app.Fragment;

public interface NoteHandler {
  String getNoteTitle();
  Fragment getHostFragment();
  void setNoteListEnabled(boolean on);
  void onEditorFocusChanged(boolean hasFocus);
}
