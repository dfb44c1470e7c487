package app.noteeditor;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.style.ImageSpan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import app.span.FileLabelImageSpan;

/**
 * Glide target of one attachment span. The loaded preview takes the span's place in the editor
 * (same range, flags and source); a video frame gets the play icon and the file name over it. A
 * load that fails leaves the tile as it is. Either way the editor counts the span as done.
 */
public class ImageLoadTarget extends CustomTarget<Drawable> {
  private final NoteEditor editor;
  private ImageSpan span;

  public ImageLoadTarget(NoteEditor editor, ImageSpan span) {
    this.editor = editor;
    this.span = span;
  }

  @Override
  public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
    String source = span.getSource();
    String[] tokens = source == null ? new String[0] : source.split("://");
    Drawable preview = resource;
    if (tokens.length == 3 && tokens[1].contains("video/") && resource instanceof BitmapDrawable) {
      preview = FileLabelImageSpan.createHighlightedLabel((BitmapDrawable) resource, NoteEditor.videoIcon, tokens[2], editor);
    }
    // Fitted to the text width, keeping the aspect ratio.
    int width = preview.getIntrinsicWidth();
    int height = preview.getIntrinsicHeight();
    int maxWidth = editor.getWidth() - editor.getPaddingLeft() - editor.getPaddingRight() - 50;
    if (maxWidth > 0 && width > maxWidth && height > 0) {
      height = height * maxWidth / width;
      width = maxWidth;
    }
    preview.setBounds(0, 0, width, height);

    Editable text = editor.getEditableText();
    int start = text.getSpanStart(span);
    int end = text.getSpanEnd(span);
    if (start >= 0 && end >= 0) {
      int flags = text.getSpanFlags(span);
      FileLabelImageSpan loaded = new FileLabelImageSpan(preview, source, span.getVerticalAlignment());
      text.removeSpan(span);
      text.setSpan(loaded, start, end, flags);
      span = loaded;
    }
    editor.onImageLoaded(this);
  }

  @Override
  public void onLoadFailed(@Nullable Drawable errorDrawable) {
    editor.onImageLoaded(this);
  }

  @Override
  public void onLoadCleared(@Nullable Drawable placeholder) {
  }
}
