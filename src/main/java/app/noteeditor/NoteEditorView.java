/*
 * Hosts one note's rich-text editor, its formatting toolbar and a container for child fragments
 * that view, edit or draw images. Content arrives through setNote, setText or insertContent, is
 * edited in NoteEditor, and is written back by saveNote, which derives a title and deletes
 * attachment files the text no longer references. Camera, video and file-picker screens are
 * started through the host fragment, whose results must be forwarded to onActivityResult. The
 * NoteHandler supplies the title and the host fragment and hears about focus changes; it must be
 * set before edits, saves or child screens are used. State shared across these paths is the
 * noteChanged flag, the read-failure flag and the saved scroll position.
 */
package app.noteeditor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;
import com.zalterex.notepad.camera.CameraActivity;

import app.core.WidgetUpdater;
import app.editor.tools.AttachmentTool;
import app.editor.tools.AudioRecorderTool;
import app.editor.tools.BackgroundColorToolItem;
import app.editor.tools.BoldToolItem;
import app.editor.tools.CheckboxToolItem;
import app.editor.tools.FontColorToolItem;
import app.editor.tools.FontSizeToolItem;
import app.editor.tools.InsertLinkButton;
import app.editor.tools.ItalicToolItem;
import app.editor.tools.MediaInsertButton;
import app.editor.tools.StrikethroughToolItem;
import app.editor.tools.UnderlineToolItem;
import app.html.HtmlParser;
import app.notebook.FileUtils;
import app.notebook.Note;
import app.notebook.Notebook;
import app.notebook.NotebookManager;
import app.notepad.ui.PhotoEditFragment;
import app.notepad.ui.PhotoViewerFragment;
import app.ui.UiUtils;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

public class NoteEditorView extends FrameLayout {

  /**
   * Request codes that onActivityResult compares against; results only reach this view if the host
   * fragment forwards them.
   */
  final int REQUEST_PICK_FILE = 400;
  final int REQUEST_CAMERA = 500;
  final int REQUEST_VIDEO = 800;
  final int REQUEST_ALT_A = 600;
  final int REQUEST_ALT_B = 700;

  private NoteHandler noteHandler;
  private LinearLayout noteContainer;
  private Fragment hostFragment;
  private AttachmentTool attachmentController;
  private InsertLinkButton linkController;
  private MediaInsertButton cameraController;
  private AudioRecorderTool richTextExtras;

  /**
   * Set for changes that the editor's own dirty flag does not track, such as inserted attachments
   * or returning from a child screen; a successful save clears it.
   */
  private boolean noteChanged;
  /**
   * Kept true while a stored note's content could not be read, so that saveNote refuses to write
   * the empty editor over it.
   */
  private boolean contentReadFailed;

  private LinearLayout toolbar;
  private ProgressBar progressBar;

  private Notebook noteInfo;
  private Note note;
  private NoteEditor noteEditor;
  public boolean richTextOn;
  private ScrollView scrollView;
  public EditText titleEdit;
  public TextView notebookNameView;
  public LinearLayout removePinContainer;
  public TextView removePinButton;
  private LinearLayout richTextToolbar;
  public View childFragmentContainer;
  /**
   * Vertical scroll taken before a child fragment covers the editor and reapplied when it closes.
   */
  int scrollPosition;

  /**
   * Work is posted to the view's queue so it runs on the UI thread after any pending layout; the
   * note counts as changed even if the text is identical.
   */
  public void setText(Spanned text) {
    post(new Runnable() {
      @Override
      public void run() {
        noteEditor.setText(text);
        noteChanged = true;
      }
    });
  }

  public void setText(String text) {
    post(new Runnable() {
      @Override
      public void run() {
        // Exactly one URL means the text is treated as a shared link: the URL is cut out, the rest
        // replaces the editor content, and the URL is inserted as a link. Zero or several URLs
        // append the text unchanged to the existing content.
        String urls[] = FileUtils.extractUrls(text);
        if (urls.length == 1) { // check for urls
          String newText = text.replace(urls[0], "");
          noteEditor.setHtml(newText);
          linkController.insertLink(urls[0], urls[0]);
        } else {
          noteEditor.append(text);
        }
        noteChanged = true;
      }
    });
  }

  public NoteEditorView(Context context, Fragment hostFragment) {
    super(context);
    View root = inflate(context, R.layout.note_editor_container, this);
    this.hostFragment = hostFragment;
    bindViews(root);
  }

  private void setFillParent() {
    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT);
    setLayoutParams(lp);
  }

  private void saveScrollPosition() {
    scrollPosition = scrollView.getScrollY();
  }

  /**
   * Posted so the scroll is applied after the editor becomes visible again and has been laid out;
   * setting it immediately could be clamped while the view is still hidden.
   */
  private void restoreScrollPosition() {
    scrollView.post(new Runnable() {
      @Override
      public void run() {
        scrollView.setScrollY(scrollPosition);
      }
    });
  }

  /**
   * The view's background must be a GradientDrawable or the cast throws; on gives a translucent
   * tint, off gives an alpha of zero, i.e. fully transparent.
   */
  private void tintBackground(View v, boolean on) {
    String color = on ? "#88EDEAEA" : "#00000000";
    int colorVal = Color.parseColor(color);
    GradientDrawable d = (GradientDrawable) v.getBackground();
    d.setColor(colorVal);
  }

  /**
   * Hides the editor, locks the note list and swaps the fragment into the child container. The
   * transaction is added to the back stack under the fragment's class name, which is what the
   * popBackStack calls in handleBackPress and goBack undo.
   */
  private void showChildFragment(Fragment fragment) {
    noteHandler.setNoteListEnabled(false);
    noteEditor.setVisibility(GONE);
    childFragmentContainer.setVisibility(VISIBLE);
    FragmentTransaction tx = getNoteHandler().getHostFragment().getChildFragmentManager().beginTransaction();
    tx.replace(R.id.child_frag_container, fragment);
    tx.addToBackStack(fragment.getClass().getName());
    tx.commit();
  }

  /**
   * Edits the tapped image; edited or new images are reported back through imageSpanCallback into
   * the note's folder.
   */
  private void showImageFragment(ImageSpan span) {
    PhotoEditFragment fragment = PhotoEditFragment.newInstanceFromSpan(span, imageSpanCallback, getNote().getFolder());
    showChildFragment(fragment);
  }

  /**
   * The viewer receives every image span in text order plus the tapped one, so it can page through
   * all images starting at the tapped image.
   */
  private void showImageEditor(ImageSpan span) {
    saveScrollPosition();
    Editable text = noteEditor.getEditableText();
    PhotoViewerFragment viewerFragment = PhotoViewerFragment.newInstanceFromSpans(getOrderedImageSpans(), span,
        imageSpanCallback, note.getFolder());
    showChildFragment(viewerFragment);
  }

  /**
   * Only ever shows the toolbar, and only in rich-text mode; hiding is done by the callers.
   */
  private void showToolbar() {
    if(this.richTextOn) {
      this.toolbar.setVisibility(VISIBLE);
    }
  }

  private void updateToolbarVisibility() {
    if(this.richTextOn) {
      this.toolbar.setVisibility(VISIBLE);
    } else {
      this.toolbar.setVisibility(GONE);
    }
  }

  private String getTitle() {
    return noteHandler.getNoteTitle();
  }

  /**
   * Collects the source of every image span and asks the note to delete files in its folder that
   * are not in that list. Sources with the dmafile scheme are rewritten to a "./" relative path
   * before matching. An IOException is only logged, and the cleanup flag is cleared either way.
   */
  private void saveImageSources() {
    Editable text = noteEditor.getText();
    ArrayList<String> sources = new ArrayList<>();
    ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
    if (spans != null || spans.length > 0) {
      for (int i = 0; i < spans.length; i++) {
        String src = spans[i].getSource();
        if (src != null) {
          if (src.startsWith("dmafile://")) {
            String parts[] = src.split("://");
            src = "./" + parts[2];
          }
          sources.add(src);
        }
      }
    }
    try {
      note.removeUnlistedFiles(sources);
    } catch (IOException e) {
      e.printStackTrace();
    }
    note.setCleanupRequired(false);
  }

  /**
   * Builds the editor programmatically into the note container, then wires every toolbar button to
   * it. Each formatting tool is registered as a span listener on the editor; the attach, camera
   * and draw buttons first route through validateTitle and saveNote before leaving the editor.
   */
  private void bindViews(View v) {
    setFillParent();
    toolbar = v.findViewById(R.id.toolbar);
    richTextToolbar = v.findViewById(R.id.richtext_toolbar);
    progressBar = v.findViewById(R.id.progressBar);

    scrollView = v.findViewById(R.id.scrollView);
    noteContainer = v.findViewById(R.id.note_container);
    childFragmentContainer = v.findViewById(R.id.child_frag_container);

    titleEdit = v.findViewById(R.id.title);
    notebookNameView = v.findViewById(R.id.notebookName);
    removePinContainer = v.findViewById(R.id.remove_pin_container);
    removePinButton = v.findViewById(R.id.remove_pin_button);

    noteEditor = new NoteEditor(getContext());
    noteContainer.addView(noteEditor);
    noteEditor.setFocusedByDefault(true);

    View insertButton = v.findViewById(R.id.button_insert_file);
    attachmentController = new AttachmentTool(noteEditor, insertButton, new AttachmentTool.FileTypeCallback() {
      @Override
      public void onTypeSelected(String selection) {
        pickAnyFile();
      }
    });

    View drawBtn = v.findViewById(R.id.button_draw);

    // initialize background colors
    tintBackground(insertButton, false);

    drawBtn.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        openDrawing();
      }
    });

    tintBackground(drawBtn, false);

    BoldToolItem boldToolItem = new BoldToolItem(noteEditor, v.findViewById(R.id.button_bold));
    noteEditor.addSpanListener(boldToolItem);

    ItalicToolItem italicToolItem = new ItalicToolItem(noteEditor, v.findViewById(R.id.button_italic));
    noteEditor.addSpanListener(italicToolItem);

    UnderlineToolItem underLineToolItem = new UnderlineToolItem(noteEditor, v.findViewById(R.id.button_underline));
    noteEditor.addSpanListener(underLineToolItem);

    FontSizeToolItem fontSizeToolItem = new FontSizeToolItem(noteEditor, v.findViewById(R.id.button_fontsize));
    noteEditor.addSpanListener(fontSizeToolItem);

    FontColorToolItem fontColorToolItem = new FontColorToolItem(noteEditor, v.findViewById(R.id.button_fontcolor));
    noteEditor.addSpanListener(fontColorToolItem);

    BackgroundColorToolItem bgColorToolItem = new BackgroundColorToolItem(noteEditor, v.findViewById(R.id.button_bgcolor));
    noteEditor.addSpanListener(bgColorToolItem);

    StrikethroughToolItem strikethroughToolItem = new StrikethroughToolItem(noteEditor, v.findViewById(R.id.button_strikethrough));
    noteEditor.addSpanListener(strikethroughToolItem);

    CheckboxToolItem checkboxToolItem = new CheckboxToolItem(noteEditor, v.findViewById(R.id.button_checkbox));
    noteEditor.addSpanListener(checkboxToolItem);

    View cameraBtn = v.findViewById(R.id.button_camera);
    cameraController = new MediaInsertButton(noteEditor, cameraBtn, new MediaInsertButton.MediaInsertListener() {
      @Override
      public void insertImage() {
        openCamera();
      }

      @Override
      public void insertVideo() {
        recordVideo();
      }
    });
    tintBackground(cameraBtn, false);
    View linkButton = v.findViewById(R.id.button_insert_link);
    linkController = new InsertLinkButton(noteEditor, linkButton);

    richTextExtras = new AudioRecorderTool(this, v);

    // Entering edit mode shows the toolbar in rich-text mode and closes the audio panel so the two
    // do not overlap; leaving edit mode always hides the toolbar.
    noteEditor.setNoteEditorListener(new NoteEditor.NoteEditorListener() {
      @Override
      public void onEditModeChanged(boolean editing) {
        if (editing) {
          showToolbar();
          if (richTextExtras.isPanelVisible()) {
            richTextExtras.hidePanel();
          }
        } else {
          toolbar.setVisibility(GONE);
        }
      }

      @Override
      public void onEditStarted(boolean started) {
        noteHandler.onEditorFocusChanged(started);
      }

      // validateTitle returns true when the title is missing, so these branches run only when a
      // title exists; the note is saved before the image screen replaces the editor.
      @Override
      public void onImageEdit(ImageSpan span) {
        if(!validateTitle()) {
          if (noteHandler != null) {
            saveScrollPosition();
            saveNote();
            UiUtils.hideKeyboard(getNoteHandler().getHostFragment().getActivity());
            showImageFragment(span);
          }
        }
      }

      @Override
      public void onImageOpen(ImageSpan span) {
        if(!validateTitle()) {
          if (noteHandler != null) {
            saveNote();
            UiUtils.hideKeyboard(getNoteHandler().getHostFragment().getActivity());
            showImageEditor(span);
          }
        }
      }
    });

    // The toolbar appears only when the editor has focus and is in edit mode; any other focus
    // change hides it. The handler hears every focus change.
    noteEditor.setOnFocusChangeListener(new OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean b) {
        if(b && noteEditor.isEditing()) {
          showToolbar();
        } else {
          toolbar.setVisibility(GONE);
        }
        noteHandler.onEditorFocusChanged(b);
      }
    });

    // The progress bar is sized to the load's maximum at the start, advanced per step, and hidden
    // when loading completes.
    noteEditor.setLoadProgressListner(new NoteEditor.LoadProgressListener() {
      @Override
      public void onProgress(int progress) {
        progressBar.setProgress(progress);
      }

      @Override
      public void onLoadStart(int max) {
        progressBar.setMax(max);
        progressBar.setVisibility(VISIBLE);
      }

      @Override
      public void onComplete() {
        progressBar.setVisibility(GONE);
      }
    });

    // Applies the initial rich-text setting, since richTextOn may already have been set before the
    // views were bound.
    updateToolbarVisibility();
  }

  /**
   * Each part is optional. An image URI marks the note changed and saves before attaching, so the
   * attachment lands in a stored note; a newline is appended in every case before any link.
   */
  public void insertContent(String text, Uri uri, String link) {
    post(new Runnable() {
      @Override
      public void run() {
        if(text != null) {
          noteEditor.append(text);
        }

        if(uri != null) {
          noteChanged = true;
          saveNote();
          attachmentController.addAttachment(uri, "image/jpg", null);
        }

        noteEditor.append("\n");

        if(link != null) {
          linkController.insertLink(link, link);
        }
      }
    });
  }

  /**
   * True if either this view's flag or the editor's dirty flag is set; saveNote uses the same test
   * to decide whether to write.
   */
  public boolean hasUnsavedChanges() {
    return noteChanged || noteEditor.isDirty();
  }

  /**
   * Multiple selection is allowed; the results arrive as ClipData or as a single data URI, both
   * handled in onActivityResult.
   */
  public void pickFile(String type) {

    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

    intent.setType(type);
    hostFragment.startActivityForResult(intent, REQUEST_PICK_FILE);
  }

  /**
   * A multi-selection posts one attachment per item in order; the first item with a null URI stops
   * the loop, so later items are skipped. Camera results are read from CameraActivity's static
   * list and inserted by file name. A cancelled result marks the note changed so the next saveNote
   * writes it.
   */
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (resultCode == Activity.RESULT_OK) {
      if (requestCode == REQUEST_PICK_FILE) {
        if (data.getClipData() != null) {
          int count = data.getClipData().getItemCount();
          int currentItem = 0;
          while (currentItem < count) {
            Uri imageUri = data.getClipData().getItemAt(currentItem).getUri();
            if (imageUri == null) {
              return;
            }
            post(new Runnable() {
              @Override
              public void run() {
                attachmentController.addAttachment(imageUri, null, null);
              }
            });
            currentItem = currentItem + 1;
          }
        } else if (data.getData() != null) {
          Uri imageUri = data.getData();
          if (imageUri == null) {
            return;
          }
          post(new Runnable() {
            @Override
            public void run() {
              attachmentController.addAttachment(imageUri, null, "Added");
            }
          });
        }
      }

      if(requestCode == REQUEST_VIDEO) {
        if(videoUri != null) {
          attachmentController.addAttachment(videoUri, "video/mp4", "Added");
        }
      }

      if (requestCode == REQUEST_CAMERA) {
        for (int i = 0; i <  CameraActivity.capturedImages.size(); i++) {
          attachmentController.insertImage(CameraActivity.capturedImages.get(i).getLastPathSegment());
        }
      }
    } else if(resultCode == Activity.RESULT_CANCELED) {
      UiUtils.showToast((MainActivity) getContext(), "Cancelled!");
      setIsNoteChanged(true);
    }
  }

  public void dismissExtras() {
    richTextExtras.hidePanel();
  }

  /**
   * Returns true when the title is empty, meaning the caller must stop; a toast asks for a title.
   * A false return means a title exists.
   */
  public boolean validateTitle() {
    String title = getTitle();
    if(title.isEmpty()) {
      UiUtils.showToast((Activity) getContext(), "Please enter title");
      return true;
    }
    return false;
  }

  /**
   * Writes only when something changed. Nothing is saved when both the title and the converted
   * content are empty, or when the title is empty and the text is a single zero-width space. The
   * title is chosen in order: the entered title; a timestamped "Note-" name if the text is empty
   * but the converted content is not; otherwise the first 100 characters of the text, e.g. a
   * 250-character text gives a 100-character title. A title containing "/" is replaced by the
   * timestamped name. Returns true only when a save succeeded.
   */
  public boolean saveNote() {
    if (contentReadFailed) {
      return false;
    }
    if(noteChanged || noteEditor.isDirty()) {
      String title = getTitle();
      Editable text = noteEditor.getPostProcessedHtmlString();
      String newHtml = text.toString();
      // The stored content is the HtmlParser output of the post-processed text; the flag value is
      // passed as it stands.
      String newPlainText = HtmlParser.toHtml(text, 63, new HtmlTagHandler(getContext()));

      if(title == null && newPlainText == null) {
        return false;
      }
      // do not save empty notes
      if (title.isEmpty() && newPlainText.isEmpty()) {
        return false;
      }
      if (title.isEmpty() && "\u200b".equals(newHtml)) {
        return false;
      }
      if (title.isEmpty() && (newHtml.isEmpty() || newHtml.equalsIgnoreCase(" ")) && !newPlainText.isEmpty()) {
        title = "Note-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"));
      }
      if(title == null || title.isEmpty()) {
        int maxLen = newHtml.length();
        int truncIndex = maxLen > 100 ? 100 : maxLen;
        title = newHtml.substring(0, truncIndex);
      }
      if(title != null && (title.contains("://") || title.contains("/"))) {
        title = "Note-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"));
      }
      if(newHtml.isEmpty() && newPlainText.isEmpty()) {
      }
      note.setTitle(title);
      note.setContent(newPlainText);
      if(newHtml.isEmpty()) {
      }

      try {
        // Flags are cleared and widgets refreshed only after a successful save; on failure they
        // stay set so a later save retries.
        note.save();
        noteChanged = false;
        noteEditor.setDirty(false);
        WidgetUpdater.broadcastWidgetUpdate(getContext());
      } catch (IOException e) {
        e.printStackTrace();
        Toast.makeText(getContext(), "Unable to save:" + e.getMessage(), Toast.LENGTH_SHORT).show();
        return false;
      }

      // Unreferenced files are removed only after the new content is stored, so no file is deleted
      // while the stored note still points to it.
      saveImageSources();
      return true;
    }

    // Without changes nothing is written, but a stored note that is marked for cleanup still has
    // its unreferenced files removed.
    if(!note.exists()) {
      return false;
    } else {
      if(note.isCleanupRequired()) {
        saveImageSources();
      }
    }
    return false;
  }

  public void insertImage(Uri uri, String src) {
    post(new Runnable() {
      @Override
      public void run() {
        attachmentController.addAttachment(uri, src, null);
      }
    });
  }
  /**
   * Unlike setRichTextOn, this also refreshes the toolbar visibility.
   */
  public void setRichTextMode(boolean on) {
    richTextOn = on;
    noteEditor.spanListening = on;
    updateToolbarVisibility();
  }

  public void setIsNoteChanged(boolean changed) {
    this.noteChanged = changed;
  }

  public Note getNote() {
    return note;
  }

  public NoteEditor getNoteEditor() {
    return noteEditor;
  }

  public NoteHandler getNoteHandler() {
    return noteHandler;
  }

  /**
   * Returns image spans in text order by growing a window from the current start: the first span
   * found is taken and the start jumps to the window end so it is not found again. For example,
   * with an image on characters 2 to 3 the windows 0–1 and 0–2 find nothing, 0–3 finds it, and the
   * search continues from 3. Only result[0] is kept per window. Dmafile sources count only if they
   * contain "image/", and others only if their drawable is loaded and is not the shared
   * placeholder icon. The loop body runs at least once.
   */
  public ImageSpan[] getOrderedImageSpans() {
    Editable text = noteEditor.getEditableText();
    ArrayList<ImageSpan> spans = new ArrayList<>();
    int MAX_RANGE = text.length();
    int iterator = 0;
    int size = 1;
    do {
      ImageSpan[] result = text.getSpans(iterator, size, ImageSpan.class);
      if(result.length >= 1) {
        String source = result[0].getSource();
        if (source.startsWith("dmafile://")) {
          if(source.contains("image/")) {
            spans.add(result[0]);
          }
        } else {
          Drawable drawable = result[0].getDrawable();
          if (drawable != null && drawable != NoteEditor.imageIcon) {
            spans.add(result[0]);
          }
        }
        iterator = size;
      }
      size++;
    } while (size <= MAX_RANGE);
    ImageSpan[] imageSpans = new ImageSpan[spans.size()];
    for(int i = 0; i < spans.size(); i++) {
      imageSpans[i] = spans.get(i);
    }
    return imageSpans;
  }

  public String getText() {
    return noteEditor.getText().toString();
  }

  public void clearFormatting() {
    noteEditor.clearImageTargets();
  }

  public boolean isFinishable() {
    MainActivity activity = (MainActivity) hostFragment.getActivity();
    return activity.requestAudioPermission();
  }

  public void disableEditing() {
    toolbar.setVisibility(GONE);
    noteEditor.setEnabled(false);
  }

  public void closeExtras() {
    richTextExtras.showPanel();
  }

  /**
   * The checkbox icons are static, so tinting them affects every editor that shares them; the
   * cursor drawable can only be set from API 29 on.
   */
  public void setColor(int color) {
    noteEditor.setTextColor(color);
    noteEditor.setLinkTextColor(color);
    UiUtils.tintDrawable(progressBar.getProgressDrawable(), color);
    UiUtils.tintDrawable(CheckboxToolItem.checkedIcon, color);
    UiUtils.tintDrawable(CheckboxToolItem.uncheckedIcon, color);
    if (Build.VERSION.SDK_INT >= 29) {
      Drawable cursor = getResources().getDrawable(R.drawable.cursor_black);
      cursor.setTint(color);
      noteEditor.setTextCursorDrawable(cursor);
    }
    // darker selection highlight on black text, lighter otherwise
    if (color == Color.BLACK) {
      noteEditor.setHighlightColor(Color.parseColor("#66000000"));
    } else {
      noteEditor.setHighlightColor(Color.parseColor("#66ffffff"));
    }
  }

  /**
   * The notebook name is shown at once, while reading and loading the content is posted to run
   * later on the UI thread.
   */
  public void setNote(Note note) {
    this.note = note;
    noteInfo = note.getNotebook();
    notebookNameView.setText(noteInfo.getName());
    post(new Runnable() {
      @Override
      public void run() {
        String html;
        contentReadFailed = false;
        try {
          // A read failure opens the note as empty and, for a stored note, blocks saving over it (a
          // new note has nothing to read); the notebook name is shown before the content loads.
          html = note.readContent();
        } catch (IOException e) {
          e.printStackTrace();
          html = "";
          contentReadFailed = note.exists();
        }
        noteEditor.setNote(note);
        noteEditor.setHtml(html);
      }
    });
  }

  public void setNoteHandler(NoteHandler handler) {
    noteHandler = handler;
  }

  /**
   * Does not touch the toolbar; use setRichTextMode when visibility must follow.
   */
  public void setRichTextOn(boolean on) {
    richTextOn = on;
    noteEditor.spanListening = on;
  }

  public void setTextSize(int size) {
    noteEditor.setTextSize(size);
  }

  /**
   * Handles back in layers: an open child screen first lets its top fragment consume the press,
   * otherwise the screen is closed, the list re-enabled and the scroll restored. Without a child
   * screen an enabled editor is disabled and its toolbar hidden. False means nothing was handled
   * and the caller should act.
   */
  public boolean handleBackPress() {
    if (childFragmentContainer.getVisibility() == VISIBLE) {
      FragmentManager mgr = getNoteHandler().getHostFragment().getChildFragmentManager();
      List<Fragment> frags = mgr.getFragments();
      if(frags.size() > 0) {
        Fragment f = frags.get(frags.size() - 1);
        if (f instanceof BackPressConsumer) {
          BackPressConsumer consumer = (BackPressConsumer) f;
          if(consumer.consumesBackPress()) {
            return true;
          }
        }
      }
      childFragmentContainer.setVisibility(GONE);
      noteEditor.setVisibility(VISIBLE);
      mgr.popBackStack();
      noteHandler.setNoteListEnabled(true);
      restoreScrollPosition();
      return true;
    } else if (noteEditor.isEnabled()) {
      noteEditor.setEnabled(false);
      noteHandler.onEditorFocusChanged(false);
      toolbar.setVisibility(GONE);
      return true;
    }
    return false;
  }

  /**
   * Stops if the title is missing and saves before the permission check. The note's sync key and
   * folder URI go to the camera screen, and the note is marked changed because images will be
   * added.
   */
  public void openCamera() {
    // open the app's own camera screen
    if (validateTitle()) {
      return;
    }
    saveNote();
    MainActivity activity = (MainActivity) hostFragment.getActivity();
    if(!activity.requestCameraPermission()) return;
    Intent intent = new Intent(getContext(), CameraActivity.class);
    if (note != null) {
      intent.putExtra("notePath", note.getSyncKey());
      intent.setData(Uri.fromFile(note.getFolder()));
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      setIsNoteChanged(true);
    }
    hostFragment.startActivityForResult(intent, REQUEST_CAMERA);
  }

  /**
   * Kept between launching the capture and onActivityResult, which attaches the file at this URI
   * for a REQUEST_VIDEO result.
   */
  private Uri videoUri;
  public void recordVideo() {
    if (validateTitle()) {
      return;
    }

    saveNote();

    MainActivity activity = (MainActivity) hostFragment.getActivity();
    if(!activity.requestCameraPermission()) return;

    Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
    // Nothing is launched when no app handles video capture. The output file lives in the notebook
    // cache directory and is shared through the app's FileProvider authority, the package name
    // plus ".fileprovider".
    if(videoIntent.resolveActivity(hostFragment.getActivity().getPackageManager()) != null) {
      String fileName = "Video_" + System.currentTimeMillis() + ".mp4";
      Context context = getContext();
      File outputFile = new File(NotebookManager.instance.getCacheDirectory(), fileName);
      videoUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", outputFile);

      videoIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
      videoIntent.setFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
      hostFragment.startActivityForResult(videoIntent, REQUEST_VIDEO);
    }
  }

  /**
   * Opens an empty drawing editor for the note's folder; the result returns through
   * imageSpanCallback.
   */
  public void openDrawing() {
    if (validateTitle()) return;
    saveNote();
    UiUtils.hideKeyboard(getNoteHandler().getHostFragment().getActivity());
    noteEditor.setVisibility(GONE);
    showChildFragment(PhotoEditFragment.newInstanceFromDir(imageSpanCallback, getNote().getFolder()));
  }

  public void pickAnyFile() {
    pickFileWithType("*/*");
  }

  /**
   * Requires a title and a handler; the note is marked changed and saved before the picker opens.
   */
  public void pickFileWithType(String type) {
    if (!validateTitle()) {
      if (noteHandler != null) {
        noteChanged = true;
        saveNote();
        pickFile(type);
      }
    }
  }

  /**
   * Receives results from the image fragments. A null path reloads the target span's image,
   * otherwise its source is replaced. findImageSpan inserts a new image for a file name and
   * returns its span. goBack undoes showChildFragment in the same way as handleBackPress and also
   * refocuses the editor.
   */
  PhotoEditFragment.EditorCallback imageSpanCallback = new PhotoEditFragment.EditorCallback() {
    @Override
    public void onImageInserted(ImageSpan target, String path) {
      if(path == null) {
        noteEditor.loadImage(target);
      } else {
        noteEditor.replaceImageSource(target, path);
      }
      setIsNoteChanged(true);
    }

    @Override
    public ImageSpan findImageSpan(String fileName) {
      noteEditor.setVisibility(View.VISIBLE);
      ImageSpan target = attachmentController.insertImage(fileName);
      setIsNoteChanged(true);
      return target;
    }

    @Override
    public void onImageRemoved(String path) {
      noteEditor.reloadImage(path);
      setIsNoteChanged(true);
    }

    @Override
    public void goBack() {
      childFragmentContainer.setVisibility(GONE);
      getNoteHandler().getHostFragment().getChildFragmentManager().popBackStack();
      noteHandler.setNoteListEnabled(true);
      noteEditor.setVisibility(VISIBLE);
      noteEditor.requestFocus();
      restoreScrollPosition();
    }
  };
}
