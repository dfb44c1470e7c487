/*
 * Holds a note attachment's title, file, MIME type and icon; the private constructor makes EMPTY
 * the only instance shown.
 */
package app.noteeditor;

import android.graphics.drawable.Drawable;

import java.io.File;

public class NoteFileInfo {
  public static NoteFileInfo EMPTY = new NoteFileInfo();
  private NoteFileInfo() {}

  public String title = null;
  public File file = null;
  public String mimeType = null;
  public Drawable icon = null;
}
