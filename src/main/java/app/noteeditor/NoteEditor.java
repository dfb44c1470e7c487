/*
 * A rich-text note editor built on an EditText. setHtml parses a note's HTML into spans,
 * refreshSpans swaps image and checkbox spans for the app's own span types, and loadImageSpans
 * fetches each image with Glide, counting pending loads to drive a progress listener and to decide
 * when the view becomes enabled. Touch input goes through a gesture detector: taps start editing
 * (subject to the double-tap-to-edit preference), taps on file spans open them, taps in a
 * checkbox's leading margin toggle it, and a long press on a file span shows a copy, remove, open
 * or edit, download and share menu. Copying a file fills the static NoteFileInfo.EMPTY holder,
 * which the paste handler reads to attach that file or picture to the current note. Edits mark the
 * note dirty through a text watcher attached only after loading, and registered span tools hear
 * about text and selection changes; setNote and the editor listener must be set before content is
 * loaded or touched.
 */
package app.noteeditor;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.AlignmentSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.view.GestureDetectorCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import app.core.PreferenceHelper;
import app.editor.tools.AttachmentTool;
import app.editor.tools.CheckboxToolItem;
import app.editor.tools.SpanToolItem;
import app.html.HtmlParser;
import app.notebook.FileUtils;
import app.notebook.Note;
import app.notebook.NotebookManager;
import app.span.CheckboxSpan;
import app.span.FileLabelImageSpan;
import app.ui.UiUtils;

public class NoteEditor extends AppCompatEditText {
  /**
   * True from startLoading until pendingSpanCount reaches zero; while set, the watcher ignores
   * edits, double taps show a wait message and image spans can't be opened.
   */
  private boolean loading;
  /**
   * Number of image spans counted when the current load began; progress is reported as this minus
   * pendingSpanCount.
   */
  private int totalSpanCount;
  /**
   * Image loads still outstanding; each finished target or sourceless span lowers it by one, and
   * reaching zero ends loading.
   */
  private int pendingSpanCount;
  /**
   * Dirty flag read by isDirty; set by the watcher on edits outside loading, and by removals, link
   * pastes and setDirty.
   */
  private boolean changed;
  /**
   * Span tools told about text changes in afterTextChanged and about selection changes in
   * onSelectionChanged, but only while spanListening is true.
   */
  private ArrayList<SpanToolItem> spanListeners = new ArrayList<>();
  public boolean spanListening;
  /**
   * Glide targets started by loadImageSpans that haven't reported back; clearImageTargets cancels
   * and empties them.
   */
  private Set loadingTargets;
  private LoadProgressListener loadProgressListener;
  private Note note;
  /**
   * Edit mode: set by startEditing, cleared when back is released while focused; finishLoading
   * reads it to decide whether to enable the view.
   */
  private boolean editing;
  private NoteEditorListener noteEditorListener;
  /**
   * The placeholder icons are static, so every instance shares them, and each new editor's
   * initialize reloads them with fixed pixel bounds.
   */
  public static Drawable videoIcon;
  public static Drawable audioIcon;
  public static Drawable pdfIcon;
  public static Drawable genericFileIcon;
  public static Drawable fileBackground;
  public static Drawable imageIcon;
  private GestureDetectorCompat gestureDetector;
  private boolean initialized;
  /**
   * Read once from preferences in initialize, defaulting to true; when set, a non-empty note stays
   * disabled until a double tap.
   */
  private boolean doubleTapToEdit;

  /**
   * Reentry guard for afterTextChanged, so a span tool that edits the text doesn't set off the
   * tool loop again.
   */
  private volatile boolean ignoreTextChanges;

  public NoteEditor(Context context) {
    super(context);
    initialize();
  }

  private TextWatcher textWatcher = new TextWatcher() {
    private int start;
    private int end;

    @Override
    public void onTextChanged(CharSequence s, int startIndex, int before, int count) {
      start = startIndex;
      end = start + count;

      // Changes made while images are loading are not counted as edits.
      if (!loading) {
        // Any change marks the note dirty, including typing over one character with another
        // (before == count).
        if (before != 0 || count != 0) {
          changed = true;
        }
      }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
      // The guard is set before the loop and cleared after it, so a tool that edits the text
      // re-enters this method, sees the flag and returns at once. An exception from one tool is
      // swallowed so the remaining tools still run and the flag gets reset.
      if (spanListening) {
        if (ignoreTextChanges) return;
        ignoreTextChanges = true;
        for (SpanToolItem spanChecker : spanListeners) {
          try {
            spanChecker.onTextChanged(getText());
          } catch (Exception e) {
            // listener failures are ignored
          }
        }
        ignoreTextChanges = false;
      }
    }
  };

  /**
   * Rewraps every ImageSpan, including ones already of the labelled type, as a FileLabelImageSpan
   * centred on its line, and turns URLSpans carrying either checkbox URL into checkbox spans, each
   * keeping its range and flags. The edited text is then set back so the view lays out with the
   * new spans. Runs after setHtml and after a default paste.
   */
  private void refreshSpans() {
    Editable editable = getEditableText();
    int len = length();
    ImageSpan[] spans = editable.getSpans(0, len, ImageSpan.class);
    for (ImageSpan span : spans) {
      int start = editable.getSpanStart(span);
      int end = editable.getSpanEnd(span);
      int flags = editable.getSpanFlags(span);
      editable.removeSpan(span);
      Drawable drawable = imageIcon;
      String type = span.getSource();
      if (type != null && type.startsWith("dmafile://")) {
        String tokens[] = type.split("://");
        if (tokens.length == 3) {
          drawable = imageDrawableFor(tokens[1], tokens[2]);
        }
      }
      FileLabelImageSpan fileLabelImageSpan = new FileLabelImageSpan(drawable, span.getSource(), span
          .getVerticalAlignment());
      editable.setSpan(fileLabelImageSpan, start, end, flags);
      // Centring comes from a separate AlignmentSpan over the same range as the image.
      editable.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), start, end, Spanned
          .SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    // URLSpans whose URL matches one of the two checkbox markers, ignoring case, are replaced in
    // place with the span built by CheckboxToolItem, which onTouchEvent can toggle.
    URLSpan spansa[] = editable.getSpans(0, length(), URLSpan.class);
    for (Object o1 : spansa) {
      URLSpan urlSpan = (URLSpan) o1;
      String url = urlSpan.getURL();
      if ("zalterex://checkboxcheckd".equalsIgnoreCase(url) || "zalterex://checkboxuncheckd"
          .equalsIgnoreCase(url)) {
        int s = editable.getSpanStart(o1);
        int e = editable.getSpanEnd(o1);
        int f = editable.getSpanFlags(o1);
        editable.removeSpan(urlSpan);
        editable.setSpan(CheckboxToolItem.createCheckboxSpan(url), s, e, f);
      }
    }
    setText(editable);
  }

  private void notifyProgress(int index) {
    if (loadProgressListener != null) {
      loadProgressListener.onProgress(index);
    }
  }

  /**
   * Fills the parent with a fully transparent background, 20 dp side and 5 dp top and bottom
   * padding (60 px and 15 px at density 3), top gravity and wrapped multi-line text.
   */
  private void setupAppearance() {
    setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    setBackgroundColor(Color.parseColor("#00000000"));
    float paddingInDpH = 20;
    float paddingInDpV = 5;
    float d_h = dpToPx((int) paddingInDpH);
    float d_v = dpToPx((int) paddingInDpV);
    setPadding((int) d_h, (int) d_v, (int) d_h, (int) d_v);
    setGravity(Gravity.TOP);
    setHint("Note");
    setHintTextColor(getResources().getColor(R.color.themeEditTextHintFontColor));
    setSingleLine(false);
    setTextColor(Color.parseColor("#000000"));
    setHorizontallyScrolling(false);
    setCursorVisible(true);
  }

  /**
   * Flags used by initialize: capitalised multi-line text with suggestions turned off;
   * getInputTypeForSuggests swaps that flag for auto-correct.
   */
  public static int getInputTypeForNoSuggests() {
    return (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType
        .TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
  }

  public static int getInputTypeForSuggests() {
    return (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType
        .TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
  }

  public boolean isEditing() {
    return editing;
  }

  /**
   * onLoadStart receives the number of image spans, onProgress how many have finished, and
   * onComplete fires when the count reaches zero or the targets are cleared.
   */
  public interface LoadProgressListener {
    public void onLoadStart(int refrenceTo);

    public void onProgress(int progress);

    public void onComplete();
  }

  public void setDirty(boolean changed) {
    this.changed = changed;
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    return super.dispatchTouchEvent(ev);
  }

  /**
   * Receives events forwarded from onTouchEvent through gestureDetector.
   */
  class GestureListener extends GestureDetector.SimpleOnGestureListener {
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
      // A tap on a file or link span is handled there and doesn't start editing.
      if (handleSpanTap(e)) {
        return true;
      }
      boolean r = super.onSingleTapConfirmed(e);
      // With text present and double-tap mode on, a disabled editor only shows a hint; an empty
      // note is enabled at once so the first tap can start typing.
      if (!getText().toString().isEmpty()) {
        if (doubleTapToEdit && !isEnabled()) {
          Toast.makeText(getContext(), "Double tap to edit", Toast.LENGTH_SHORT).show();
          return r;
        }
      } else {
        NoteEditor.this.setEnabled(true);
      }
      startEditing();
      return r;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
      // Double tap enables the view and enters edit mode unless images are still loading.
      if (loading) {
        Toast.makeText(NoteEditor.this.getContext(), "Loading... please wait", Toast.LENGTH_SHORT)
            .show();
      } else {
        NoteEditor.this.setEnabled(true);
        startEditing();
      }
      return super.onDoubleTap(e);
    }

    @Override
    public void onLongPress(MotionEvent e) {
      int action = e.getAction();
      // Only down or up events are mapped to a text offset.
      if (!(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN)) return;

      int x = (int) e.getX();
      int y = (int) e.getY();

      // The touch point is moved into layout coordinates by subtracting the total padding and
      // adding the scroll; e.g. y=300 with 15 px top padding and scrollY 1000 gives layout y 1285,
      // which picks the line and then the character offset under x.
      x -= getTotalPaddingLeft();
      y -= getTotalPaddingTop();

      x += getScrollX();
      y += getScrollY();

      Layout layout = getLayout();
      int line = layout.getLineForVertical(y);
      int off = layout.getOffsetForHorizontal(line, x);

      // A zero-length range at the offset finds spans covering it; the first labelled file span
      // gets the menu and the view is disabled.
      FileLabelImageSpan[] fileLabelImageSpans = getText().getSpans(off, off, FileLabelImageSpan
          .class);
      if (fileLabelImageSpans.length > 0) {
        FileLabelImageSpan span = fileLabelImageSpans[0];
        setEnabled(false);
        showImageMenu(span);
      }
    }
  }

  /**
   * Builds the menu for a file span. For note files the title and MIME type come from the source
   * and the file size is added under the title; for external sources with a loaded drawable, the
   * title is the URI's last path segment and the type is resolved by FileUtils. The third item
   * reads "Edit" for images and "Open" otherwise.
   */
  private void showImageMenu(final FileLabelImageSpan span) {
    final MainActivity context = (MainActivity) getContext();
    final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    TextView textView = new TextView(getContext());
    textView.setBackgroundColor(Color.DKGRAY);
    textView.setTextColor(Color.WHITE);
    textView.setTextSize(18);
    textView.setPadding(20, 20, 20, 20);
    String fileSize = null;
    String title = null;
    String mimeType = null;
    String source = span.getSource();
    // A span without a source gets no menu.
    if (source == null) return;
    if (source.startsWith("dmafile://")) {
      String[] tokens = source.split("://");
      if (tokens.length == 3) {
        title = tokens[2];
        mimeType = tokens[1];
      }
      fileSize = " (" + note.getFileSizeText(title) + ")";
    } else if (span.getDrawable() != null && span.getDrawable() != imageIcon) {
      //external uri
      Uri uri = Uri.parse(source);
      title = uri.getLastPathSegment();
      mimeType = FileUtils.getMimeType(getContext(), uri);
    }
    final String finalTitle = title;
    final String mimeType1 = mimeType;
    textView.setText(fileSize != null ? finalTitle + "\n" + fileSize : finalTitle);
    builder.setCustomTitle(textView);
    String type = "Open";
    if (mimeType1 != null && mimeType1.contains("image/")) {
      type = "Edit";
    }

    // Item order fixes the indexes handled in onClick: 0 copy, 1 remove, 2 open or edit, 3
    // download, 4 share.
    String options[] = new String[]{"Copy", "Remove", type, "Download", "Share"};
    builder.setItems(options, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case 0:
            // Copy puts the title on the clipboard as text and records the file in the static
            // NoteFileInfo.EMPTY holder; the paste branch of onTextContextMenuItem reads that
            // holder to attach the file, or for external images the drawable, to whichever note is
            // being edited.
            ClipboardManager clipboard = (ClipboardManager) NoteEditor.this.getContext()
                .getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("CopyNoteFile", "" + finalTitle);
            clipboard.setPrimaryClip(clip);

            if (source.startsWith("dmafile://")) {
              File file = new File(getNoteDir(), finalTitle);
              NoteFileInfo.EMPTY.file = file;
              NoteFileInfo.EMPTY.title = finalTitle;
              NoteFileInfo.EMPTY.mimeType = mimeType1;
            } else {
              NoteFileInfo.EMPTY.file = null;
              NoteFileInfo.EMPTY.icon = span.getDrawable();
              NoteFileInfo.EMPTY.title = finalTitle;
              NoteFileInfo.EMPTY.mimeType = mimeType1;
            }
            break;
          case 1:
            // Remove drops the span and deletes the text it covered, then asks the note to delete
            // the backing file; delete failures are ignored and the note is marked dirty either
            // way.
            Editable e = getEditableText();
            int s = e.getSpanStart(span);
            int f = e.getSpanEnd(span);
            int flg = e.getSpanFlags(span);
            e.removeSpan(span);
            e.replace(s, f, "");
            try {
              note.deleteFile(span.getSource());
            } catch (Exception ex) {
            }
            setDirty(true);
            break;
          case 2:
            // Images go to the listener's image editor; other files are copied for export and
            // opened.
            if (mimeType1 != null && mimeType1.contains("image/")) {
              noteEditorListener.onImageEdit(span);
            } else {
              openFile(finalTitle);
            }
            break;
          case 3:
            // Note files are saved straight from the note folder, images under a name from
            // FileUtils.withImageExtension. External images are first rasterised and written to
            // the cache directory in the background, and the save starts only from onSuccess, with
            // a toast on failure.
            if (source.startsWith("dmafile://")) {
              File file1 = new File(getNoteDir(), finalTitle);
              if (mimeType1 != null && mimeType1.contains("image/")) {
                String name = FileUtils.withImageExtension(finalTitle);
                UiUtils.saveFileWithName((MainActivity) getContext(), Uri.fromFile(file1), name);
              } else {
                UiUtils.saveFileToDownloads((MainActivity) getContext(), Uri.fromFile(file1));
              }
            } else {
              final String finalName = finalTitle;
              UiUtils.runWithCallback(getContext(), new Runnable() {
                @Override
                public void run() {
                  Bitmap bitmap = UiUtils.drawableToBitmap(span.getDrawable());
                  try {
                    FileUtils.saveBitmap(NotebookManager.instance.getCacheDirectory(), finalName,
                        bitmap);
                  } catch (IOException e) {
                    e.printStackTrace();
                  }
                }
              }, new UiUtils.ResultCallback() {
                @Override
                public void onFailure(Exception e) {
                  UiUtils.showToast((Activity) getContext(), "Unable to create! " + e.getMessage
                      ());
                }

                @Override
                public void onSuccess() {
                  File file1 = new File(NotebookManager.instance.getCacheDirectory(), finalName);
                  if (mimeType1 != null && mimeType1.contains("image/")) {
                    String name = FileUtils.withImageExtension(finalTitle);
                    UiUtils.saveFileWithName((MainActivity) getContext(), Uri.fromFile
                        (file1), name);
                  } else {
                    UiUtils.saveFileToDownloads((MainActivity) getContext(), Uri.fromFile(
                        file1));
                  }
                }
              });
            }
            break;
          case 4:
            // Share sends the note file with its MIME type, or for external sources the drawable
            // itself.
            if (source.startsWith("dmafile://")) {
              File file1 = new File(getNoteDir(), finalTitle);
              UiUtils.shareFile((Activity) getContext(), file1, mimeType1);
            } else {
              UiUtils.shareDrawable((Activity) getContext(), span.getDrawable());
            }
            break;
        }
      }
    });
    builder.show();
  }

  /**
   * Enters edit mode and tells the listener; onEditStarted is called without a null check, so the
   * listener must be set before a tap or setHtml reaches here. An empty note is also made
   * text-selectable.
   */
  private void startEditing() {
    editing = true;
    notifyEditing(true);
    if (getText().toString().isEmpty()) {
      setTextIsSelectable(true);
    }
    noteEditorListener.onEditStarted(true);
  }

  /**
   * Records the span count, disables the view for the load and reports the start.
   */
  private void startLoading(int numberOfSpans) {
    totalSpanCount = numberOfSpans;
    loading = true;
    setEnabled(false);
    if (loadProgressListener != null) loadProgressListener.onLoadStart(numberOfSpans);
  }

  private void notifyEditing(boolean editing) {
    if (noteEditorListener != null) {
      noteEditorListener.onEditModeChanged(editing);
    }
  }

  /**
   * In double-tap mode the editor stays disabled after loading, until the user double-taps, unless
   * editing has already started.
   */
  private void finishLoading() {
    loading = false;
    if (loadProgressListener != null) loadProgressListener.onComplete();
    if (!doubleTapToEdit || editing) {
      setEnabled(true);
    }
  }

  public interface NoteEditorListener {
    public void onImageEdit(final ImageSpan span);

    public void onImageOpen(ImageSpan span);

    public void onEditModeChanged(boolean editing);

    public void onEditStarted(boolean editing);
  }

  /**
   * e.g. 20 dp at density 2.0 gives 40 px.
   */
  private float dpToPx(int dp) {
    Resources resources = getResources();
    float px =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources
            .getDisplayMetrics());
    return px;
  }

  /**
   * Uses the same coordinate mapping as onLongPress. A labelled file span is opened through
   * openImageSource; a checkbox span is left to onTouchEvent by returning false; any other URLSpan
   * is clicked directly. Returning true keeps the tap from starting edit mode.
   */
  private boolean handleSpanTap(MotionEvent e) {
    int action = e.getAction();
    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
      int x = (int) e.getX();
      int y = (int) e.getY();

      x -= getTotalPaddingLeft();
      y -= getTotalPaddingTop();

      x += getScrollX();
      y += getScrollY();

      Layout layout = getLayout();
      int line = layout.getLineForVertical(y);
      int off = layout.getOffsetForHorizontal(line, x);

      FileLabelImageSpan[] fileLabelImageSpans = getText().getSpans(off, off, FileLabelImageSpan.class);
      if (fileLabelImageSpans.length > 0) {
        FileLabelImageSpan span = fileLabelImageSpans[0];
        setEnabled(false);
        openImageSource(span);
        return true;
      }
      URLSpan[] urlSpans = getText().getSpans(off, off, URLSpan.class);
      if (urlSpans.length > 0) {
        URLSpan urlSpan = urlSpans[0];
        if (urlSpan instanceof CheckboxSpan) {
          return false;
        }
        urlSpan.onClick(this);
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean onKeyPreIme(int keyCode, KeyEvent event) {
    // Releasing back while focused leaves edit mode; the event still goes on to super.
    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
      if (hasFocus()) {
        editing = false;
        notifyEditing(false);
      }
    }
    return super.onKeyPreIme(keyCode, event);
  }

  @Override
  protected void onSelectionChanged(int selStart, int selEnd) {
    super.onSelectionChanged(selStart, selEnd);
    // Each span tool gets the editable text and the new selection bounds to update its state.
    if (spanListening) {
      if (spanListeners != null) {
        for (SpanToolItem spanChecker : spanListeners) {
          spanChecker.updateState(getEditableText(), selStart, selEnd);
        }
      }
    }
  }

  @Override
  protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
    super.onTextChanged(text, start, lengthBefore, lengthAfter);

  }

  @Override
  public boolean onTextContextMenuItem(int id) {
    // Paste order: a note without a folder refuses paste; then a copied note file, then a copied
    // external drawable, then a clipboard holding a single http or https URL; anything else falls
    // through to the default paste.
    if (id == android.R.id.paste) {
      //Check if an external document is copied and proceed to save it
      if (note.getFolder() == null) {
        UiUtils.showToast((MainActivity) getContext(), "Please save the note first");
        return true;
      }
      // A file copied from a file menu is attached to this note, the holder is emptied, and the
      // clipboard is cleared (API 28 and up) or overwritten with empty text so the title text left
      // by the copy isn't pasted later.
      if (NoteFileInfo.EMPTY.file != null) {
        final Dialog d = UiUtils.createLoadingDialogWithMessage(getContext(), "Copying...");
        d.show();
        AttachmentTool tool = new AttachmentTool(NoteEditor.this);
        tool.addAttachment(Uri.fromFile(NoteFileInfo.EMPTY.file), NoteFileInfo.EMPTY.mimeType, "Success");

        NoteFileInfo.EMPTY.title = null;
        NoteFileInfo.EMPTY.file = null;
        NoteFileInfo.EMPTY.icon = null;
        NoteFileInfo.EMPTY.mimeType = null;

        d.dismiss();
        ClipboardManager clipboard = (ClipboardManager) getContext()
            .getSystemService(Context.CLIPBOARD_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          clipboard.clearPrimaryClip();
        } else {
          ClipData clip = ClipData.newPlainText("CopyNoteFile", "");
          clipboard.setPrimaryClip(clip);
        }
        return true;
      } else if (NoteFileInfo.EMPTY.icon != null) {
        final Dialog d = UiUtils.createLoadingDialogWithMessage(getContext(), "Copying...");
        d.show();
        AttachmentTool tool = new AttachmentTool(NoteEditor.this);
        tool.addDrawing(UiUtils.drawableToBitmap(NoteFileInfo.EMPTY.icon));

        NoteFileInfo.EMPTY.title = null;
        NoteFileInfo.EMPTY.file = null;
        NoteFileInfo.EMPTY.icon = null;
        NoteFileInfo.EMPTY.mimeType = null;
        d.dismiss();
        ClipboardManager clipboard = (ClipboardManager) getContext()
            .getSystemService(Context.CLIPBOARD_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          clipboard.clearPrimaryClip();
        } else {
          ClipData clip = ClipData.newPlainText("CopyNoteFile", "");
          clipboard.setPrimaryClip(clip);
        }
        return true;
      } else {
        String copiedText = null;
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService
            (Context.CLIPBOARD_SERVICE);
        if (clipboard.hasPrimaryClip()) {
          CharSequence clipText = clipboard.getPrimaryClip().getItemAt(0).getText();
          if (clipText != null) {
            copiedText = clipText.toString();
            // Text starting with a scheme becomes a linked URL followed by a space only when
            // extractUrls finds exactly one URL; several URLs, or text not starting with a scheme,
            // take the default paste.
            if (copiedText != null && (copiedText.startsWith("http://") || copiedText.startsWith
                ("https://"))) {
              String[] urls = FileUtils.extractUrls(copiedText);
              if (urls.length == 1) {
                //Insert the link followed by a space
                String url = urls[0];
                SpannableStringBuilder urlText = new SpannableStringBuilder();
                urlText.append(url);
                URLSpan span = new URLSpan(url);
                urlText.setSpan(span, 0, urlText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                urlText.append(" ");
                int start = getSelectionStart();
                int end = getSelectionEnd();
                // With no selection the link is appended at the end; otherwise it replaces the
                // selected range.
                if (start < 0 || end < 0) {
                  getEditableText().append(urlText);
                } else {
                  getEditableText().replace(start, end, urlText);
                }
                setDirty(true);
                return true;
              }
            }
          }
        }
      }
      // After a default paste, pasted image and checkbox spans are converted and images loaded, as
      // after setHtml.
      boolean r = super.onTextContextMenuItem(id);
      refreshSpans();
      loadImageSpans();
      return r;
    }

    return super.onTextContextMenuItem(id);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Every event also feeds the gesture detector, which drives taps, double taps and long
    // presses.
    gestureDetector.onTouchEvent(event);
    int action = event.getAction();
    if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN)) {

      int x = (int) event.getX();
      int y = (int) event.getY();

      x -= getTotalPaddingLeft();
      y -= getTotalPaddingTop();

      x += getScrollX();
      y += getScrollY();

      Layout layout = getLayout();
      int line = layout.getLineForVertical(y);
      int off = layout.getOffsetForHorizontal(line, x);

      // A touch in a checkbox span left of its leading-margin width counts as a toggle: both down
      // and up are consumed so super.onTouchEvent doesn't move the cursor there, and the click
      // fires only on up. Spans whose URL lacks the app's marker fall through.
      CheckboxSpan[] spans = getText().getSpans(off, off, CheckboxSpan.class);
      if (spans.length != 0) {
        CheckboxSpan checkboxSpan = spans[0];
        if (x < checkboxSpan.getLeadingMargin(true)) {
          if (checkboxSpan.getURL().contains("zalterex")) {
            if (action == MotionEvent.ACTION_UP) {
              checkboxSpan.onClick(NoteEditor.this);
            }
            return true;
          }
        }
      }
    }
    return super.onTouchEvent(event);
  }

  private void loadImageSpans() {
    Spanned spanned = getText();
    int length = length();
    ImageSpan[] spans = spanned.getSpans(0, length, ImageSpan.class);
    // No image spans: loading ends at once, enabling the view unless double-tap mode holds it.
    if (spans == null || spans.length == 0) {
      finishLoading();
      return;
    }

    // Every span is counted as pending; a span with a null source starts no load and is counted
    // as done at once. Loading finishes only when onImageLoaded brings the count back to zero.
    int count = spans.length;
    startLoading(count);
    pendingSpanCount = count;

    for (int i = 0; i < count; i++) {
      String source = spans[i].getSource();
      if (source != null) {
        try {
          ImageLoadTarget target = new ImageLoadTarget(this, spans[i]);
          int width = getWidth() - getPaddingLeft() - getPaddingRight() - 50;
          RequestBuilder<Drawable> r = null;
          if (source.startsWith("./")) {
            File file = new File(getNoteDir(), source.substring(2));
            r = Glide.with(getContext()).load(file).override(width)
                .transition(DrawableTransitionOptions.withCrossFade()).signature(new ObjectKey(String.valueOf(file
                    .lastModified())));
          } else if (source.startsWith("dmafile://")) {
            String[] tokens = source.split("://");
            String path = tokens[2];
            File file = new File(getNoteDir(), path);
            r = Glide.with(getContext()).load(file).override(width)
                .transition(DrawableTransitionOptions.withCrossFade()).signature(new ObjectKey(String.valueOf(file
                    .lastModified())));
          } else {
            r = Glide.with(getContext()).load(source).override(width)
                .transition(DrawableTransitionOptions.withCrossFade());
          }
          r.into(target);
          loadingTargets.add(target);
        } catch (Exception e) {
          e.printStackTrace();
        }
      } else {
        onImageLoaded(null);
      }
    }
  }

  /**
   * Sets the input type without suggestions, a done action without the full-screen extract UI, the
   * gesture detector and the span movement method, then reads the double-tap preference and loads
   * the shared icons, most at 200 px square and the video icon at 100.
   */
  private void initialize() {
    setupAppearance();
    loadingTargets = new HashSet();
    setInputType(getInputTypeForNoSuggests());
    setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
    gestureDetector = new GestureDetectorCompat(getContext(), new GestureListener());
    setMovementMethod(SpanMovementMethod.getInstance());
    initialized = true;
    doubleTapToEdit = PreferenceHelper.getBoolean("doubletap_toedit", true, getContext());
    videoIcon = getResources().getDrawable(R.drawable.ic_play_circle);
    videoIcon.setBounds(0, 0, 100, 100);
    audioIcon = getResources().getDrawable(R.drawable.ic_audiofile);
    audioIcon.setBounds(0, 0, 200, 200);
    pdfIcon = getResources().getDrawable(R.drawable.ic_pdffile);
    pdfIcon.setBounds(0, 0, 200, 200);
    genericFileIcon = getResources().getDrawable(R.drawable.ic_file);
    genericFileIcon.setBounds(0, 0, 200, 200);
    fileBackground = getResources().getDrawable(R.drawable.rectangle_filled);
    fileBackground.setTint(getResources().getColor(R.color.file_background));
    imageIcon = getResources().getDrawable(R.drawable.toolitem_pic_gallery_image);
    imageIcon.setBounds(0, 0, 200, 200);
  }

  /**
   * With a progress dialog, copies the named note file for export and opens it; an IOException
   * shows a toast.
   */
  private void openFile(final String title) {
    UiUtils.runWithProgressDialog(getContext(), new Runnable() {
      @Override
      public void run() {
        try {
          File file = note.copyFileToExport(title);
          UiUtils.openFile(getContext(), file);
        } catch (IOException e) {
          UiUtils.showToast((MainActivity) getContext(), "Unable to open! error:" + e.getMessage());
        }
      }
    });
  }

  /**
   * Called for each finished target, and from loadImageSpans with null for a sourceless span. With
   * 3 spans, the first call leaves 2 pending and reports progress 1; the third reports 3 and ends
   * loading.
   */
  void onImageLoaded(ImageLoadTarget target) {
    pendingSpanCount--;
    if (target != null) {
      loadingTargets.remove(target);
    }
    notifyProgress(totalSpanCount - pendingSpanCount);
    if (pendingSpanCount == 0) {
      finishLoading();
    }
  }

  /**
   * Reloads one span outside the counted load, touching neither pendingSpanCount nor
   * loadingTargets. Unlike loadImageSpans, remote sources bypass both Glide caches so a changed
   * remote image is fetched again. The span's source must be non-null.
   */
  public void loadImage(final ImageSpan span) {
    String source = span.getSource();
    ImageLoadTarget target = new ImageLoadTarget(this, span);
    int width = getWidth() - getPaddingLeft() - getPaddingRight() - 50;
    RequestBuilder<Drawable> r = null;
    if (source.startsWith("./")) {
      File file = new File(getNoteDir(), source.substring(2));
      r = Glide.with(getContext()).load(file).override(width)
          .transition(DrawableTransitionOptions.withCrossFade()).signature(new ObjectKey(String.valueOf(file
              .lastModified())));
    } else if (source.startsWith("dmafile://")) {
      String[] tokens = source.split("://");
      String path = tokens[2];
      File file = new File(getNoteDir(), path);
      r = Glide.with(getContext()).load(file).override(width)
          .transition(DrawableTransitionOptions.withCrossFade()).signature(new ObjectKey(String.valueOf(file
              .lastModified())));
    } else {
      r = Glide.with(getContext()).load(source).override(width)
          .transition(DrawableTransitionOptions.withCrossFade()).diskCacheStrategy(DiskCacheStrategy.NONE)
          .skipMemoryCache(true);
    }
    r.into(target);
  }

  public void setIgnoreTextChnages(boolean ignore) {
    ignoreTextChanges = ignore;
  }

  public void setLoadProgressListner(LoadProgressListener loadProgressListner) {
    this.loadProgressListener = loadProgressListner;
  }

  public Note getNote() {
    return note;
  }

  public void setNote(Note note) {
    this.note = note;
  }

  /**
   * Folder of the current note; paste refuses while it is null.
   */
  public File getNoteDir() {
    return note.getFolder();
  }

  /**
   * Loads a note: parses the HTML into spans, converts them, starts image loads, then sets the
   * enabled and editing state. The watcher is attached 100 ms later, so the setText calls made
   * during this load never reach it and don't mark the note dirty.
   */
  public void setHtml(String html) {
    Spanned spanned = HtmlParser.fromHtml(html, 63,
        new HtmlTagHandler(getContext()), new HtmlImageGetter());
    setText(spanned);
    refreshSpans();
    loadImageSpans();

    postDelayed(new Runnable() {
      @Override
      public void run() {
        addTextChangedListener(textWatcher);
      }
    }, 100);
    // A non-empty note in double-tap mode opens read-only; otherwise the editor is enabled,
    // focused and put in edit mode. These calls run after loadImageSpans, so they override the
    // enabled state it set.
    if (doubleTapToEdit && !getText().toString().isEmpty()) {
      setEnabled(false);
    } else {
      setEnabled(true);
      requestFocus();
      startEditing();
    }
  }

  public boolean isDirty() {
    return changed;
  }

  /**
   * Returns a copy of the text with its spans, so changes to the result leave the editor
   * untouched.
   */
  public Editable getPostProcessedHtmlString() {
    Editable e = getText();
    return new SpannableStringBuilder(e);
  }

  public void setNoteEditorListener(NoteEditorListener noteEditorListener) {
    this.noteEditorListener = noteEditorListener;
  }

  public void addSpanListener(SpanToolItem tool) {
    spanListeners.add(tool);
  }

  public void reloadImage(String path) {
    ImageSpan[] spans = getText().getSpans(0, length(), ImageSpan.class);
    for (int i = 0; i < spans.length; i++) {
      String src = spans[i].getSource();
      if (src.startsWith("dmafile://")) {
        String[] tokens = src.split("://");
        String _path = tokens[2];
        if (path != null && path.equals(_path)) {
          loadImage(spans[i]);
          return;
        }
      }
    }
  }

  //Ask the listener to open the image span
  public void openImageSpan(ImageSpan span) {
    // Opening is refused while images are loading.
    if (loading) {
      UiUtils.showToast((MainActivity) getContext(), "Loading... Please wait.");
      return;
    }
    noteEditorListener.onImageOpen(span);
  }

  public void replaceImageSource(ImageSpan oldSpan, String mimeType) {
    if (mimeType != null) {
      if (!mimeType.startsWith("dmafile://")) {
        //We got only path, infer the mimetype dmafile
        mimeType = "dmafile://image/png://" + mimeType;
      }
      FileLabelImageSpan span = new FileLabelImageSpan(oldSpan.getDrawable(), mimeType);
      Editable e = getEditableText();
      int s = e.getSpanStart(oldSpan);
      int f = e.getSpanEnd(oldSpan);
      int flg = e.getSpanFlags(oldSpan);
      e.removeSpan(oldSpan);
      if (s >= 0 && f >= 0) {
        e.setSpan(span, s, f, flg);
      }
      loadImage(span);
    }
  }

  /**
   * Images and videos get the bare shared icon; audio, PDF and any other or null type get their
   * icon labelled with source through FileLabelImageSpan.createLabeledImage. Checks use contains,
   * so "application/pdf" matches the PDF case.
   */
  public Drawable imageDrawableFor(String mimeType, String source) {
    Drawable drawable = genericFileIcon;
    if (mimeType != null) {
      if (mimeType.contains("image/")) {
        return imageIcon;
      } else if (mimeType.contains("video/")) {
        return videoIcon;
      } else if (mimeType.contains("audio/")) {
        drawable = audioIcon;
      } else if (mimeType.contains("pdf")) {
        drawable = pdfIcon;
      }
    }

    return FileLabelImageSpan.createLabeledImage(source, drawable, this);
  }

  /**
   * Cancels every outstanding counted load, empties the set and reports completion.
   */
  public void clearImageTargets() {
    Iterator<ImageLoadTarget> iterator = loadingTargets.iterator();
    while (iterator.hasNext()) {
      Glide.with(getContext()).clear(iterator.next());
    }
    loadingTargets.clear();
    if (loadProgressListener != null) {
      loadProgressListener.onComplete();
    }
  }

  /**
   * Routes a tap: dmafile images and external sources with a loaded drawable go to openImageSpan;
   * other dmafile files open through openFile; external spans still showing the placeholder and
   * dmafile sources that don't split into three parts do nothing. Exceptions are printed and
   * dropped.
   */
  public void openImageSource(FileLabelImageSpan span) {
    String source = span.getSource();

    try {
      String title = null;
      if (source.startsWith("dmafile://")) {
        String[] tokens = source.split("://");
        if (tokens.length == 3) {
          title = tokens[2];
          if (tokens[1].contains("image/")) {
            openImageSpan(span);
            return;
          }
        }
      } else if (span.getDrawable() != imageIcon) {
        openImageSpan(span);
        return;
      }

      if (title != null) {
        openFile(title);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
