package app.editor.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AlignmentSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.webkit.MimeTypeMap;

import app.noteeditor.ImageLoadTarget;
import app.noteeditor.NoteEditor;
import app.notebook.FileUtils;
import app.span.FileLabelImageSpan;
import app.ui.UiUtils;

import com.bumptech.glide.Glide;
import com.zalterex.notepad.MainActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class AttachmentTool {
    protected NoteEditor editor;
    protected SelectionRange selection = new SelectionRange();
    private View button;
    private FileTypeCallback typeCallback;

    public AttachmentTool(NoteEditor editor) {
        this.editor  = editor ;
    }

    public AttachmentTool(NoteEditor editor, View button, FileTypeCallback typeCallback) {
        this.editor = editor;
        this.typeCallback = typeCallback;
        this.button = button;
        button.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                typeCallback.onTypeSelected("*/*");
            }
        });
    }

    /**
     * Turns the provider's display name into a file name for the note directory: "/" and ":"
     * become "_" and one leading dot is dropped, so "a/b:c.txt" gives "a_b_c.txt". A name with no
     * known type and no extension past its first character gets one from the provider's MIME type,
     * so "scan" reported as image/jpeg gives "scan.jpg". A null display name throws here, and
     * copyAttachment falls back.
     */
    private String resolveFileName(Uri uri){
        String name = FileUtils.getDisplayName(editor.getContext(), uri);
        if(name.contains("/"))
            name = name.replaceAll("/","_");
        if(name.contains(":"))
            name = name.replaceAll(":","_");
        if(name.startsWith("."))
            name = name.substring(1);
        {
            String mimeType = FileUtils.getMimeTypeForName(name);
            if(mimeType == null
                    && name.lastIndexOf('.') <= 0){
                String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(
                        editor.getContext().getContentResolver().getType(uri));
                if(extension != null)
                    name = name + "." + extension;
            }
        }
        return name ;
    }

    /**
     * Called from addAttachment's background task, so only the editor work is posted. The type
     * falls back from the argument to the provider's type, then to a guess from the file name when
     * it is missing, is "application/octet-stream" or has no "/".
     */
    private void copyAttachment(Uri uri, String mimeType) throws IOException {


        String type = mimeType;
        if(type == null){
            type = editor.getContext().getContentResolver().getType(uri);
        }
        String fileName = null;
        try {
            fileName = resolveFileName(uri);
        }catch (Exception e){
            e.printStackTrace();
            fileName = uri.getLastPathSegment();
            if(fileName != null)
                fileName = fileName.replace("/", "_");
            if(mimeType != null)
                type = mimeType;
            else
                type = FileUtils.getMimeType(editor.getContext(), uri);
            if(type == null || type.isEmpty())
                type = mimeType;
        }

        // type equals the argument whenever one was given, so this only fills in a null argument.
        if(type != null){
            mimeType = type;
        }

        if("application/octet-stream".equalsIgnoreCase(mimeType)){
            mimeType = FileUtils.getMimeTypeForName(fileName);
        }

        if(mimeType == null){
            mimeType = FileUtils.getMimeTypeForName(fileName);
        }

        if(mimeType != null && !mimeType.contains("/")){
            mimeType = FileUtils.getMimeTypeForName(fileName);
        }

        if(fileName == null || fileName.isEmpty())
            fileName = "" + System.currentTimeMillis();

        File file = new File(editor.getNoteDir(), fileName);
        // An existing name gets "_<millis>" before its extension, so "report.pdf" becomes
        // "report_<millis>.pdf"; a name without an extension gets it at the end. Only one retry is
        // made.
        if(file.exists())
        {
            int idx = fileName.lastIndexOf(".");
            if(idx > 0){
                String extensin = fileName.substring(idx + 1);
                String baseName = fileName.substring(0, idx);
                fileName = baseName + "_" + System.currentTimeMillis() + "." + extensin;
            }else{
                fileName = fileName + "_" + System.currentTimeMillis();
            }
            file = new File(editor.getNoteDir(), fileName);
        }

        // The empty file exists before the copy, which is why Files.copy needs REPLACE_EXISTING;
        // without it the copy would fail on the existing target.
        if(!file.exists()){
            file.createNewFile();
        }
        try (InputStream stream =
                editor.getContext().getContentResolver().openInputStream(uri)) {

            Files.copy(stream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }


        final String target = "dmafile://" + mimeType + "://" + file.getName() ;

        // Index 0 space, 1 newline, 2 zero-width space, 3 space, 4 newline; the spans on 2..3
        // cover only the zero-width space, so the image replaces a character that draws nothing
        // and sits on its own centred line.
        final SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(" ");
        builder.append('\n');
        builder.append("\u200b");
        builder.append(" ");
        builder.append('\n');

        final File noteFile = new File(editor.getNoteDir(), fileName);
        Drawable drawable = editor.imageDrawableFor(mimeType, fileName);
        final FileLabelImageSpan fileSpan = new FileLabelImageSpan(drawable, target);
        builder.setSpan(
                fileSpan,
                2, 3,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Only images and videos get a preview load; other types keep the drawable from
        // imageDrawableFor.
        if(mimeType != null
            && (mimeType.contains("image/" ) || mimeType.contains("video/"))){

            ImageLoadTarget imageTarget = new ImageLoadTarget(editor, fileSpan);
            // Posted so the width read and the Glide load run on the editor's thread, not in the
            // background task. The width is the content width less 50, e.g. 1080 with 24 padding
            // on each side gives 982.
            editor.post(new Runnable() {
                @Override
                public void run() {

                    int width = editor.getWidth() - editor.getPaddingLeft() - editor.getPaddingRight() - 50;
                    Glide.with(editor.getContext())
                            .load(noteFile)
                            .override(width)
                            .into(imageTarget);
                }
            });

        }
        builder.setSpan(
                new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                2, 3,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        editor.post(new Runnable() {
            @Override
            public void run() {
                // The selection is read as the block goes in, after the blocks posted before it:
                // each lands after the one before. A negative selection means no cursor, so the
                // block is appended at the end.
                int selectionStart = editor.getSelectionStart();
                int selectionEnd = editor.getSelectionEnd();
                if(selectionStart >= 0 && selectionEnd >= 0){
                    editor.getEditableText().replace(selectionStart, selectionEnd, builder);
                }else{
                    editor.getEditableText().append(builder);
                }
                editor.setDirty(true);
            }
        });
    }

    public void addAttachment(Uri uri, String mimeType, String message) {

        try (AssetFileDescriptor fsGet =
                    editor.getContext().getContentResolver().openAssetFileDescriptor(uri, "r")) {
            // The limit is 100 * 1024 * 1024 = 104,857,600 bytes and the test is strict, so a file
            // of exactly that size passes. An unknown length (-1) also passes, and if the
            // descriptor cannot be opened the exception is printed and the copy goes ahead.
            long filesize = fsGet.getLength();
            long maxSize = (long)1024 * 1024 * 100;
            if(filesize > maxSize){
                UiUtils.showMessageDialog((Activity)this.editor.getContext(), "Attachment not added! Maximum file size allowed is 100MB.");
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        AlertDialog loadingDialog = UiUtils.createLoadingDialog(editor.getContext());
        loadingDialog.show();
        new AsyncTask<Void, Void, String>(){

            @Override
            protected String doInBackground(Void... uris) {
                String result = null;

                // On success the caller's message is the result and may be null; only I/O and
                // permission errors become error text.
                try {
                    AttachmentTool.this.copyAttachment(uri, mimeType);
                    result = message;
                } catch (IOException | SecurityException e) {
                    result = "Unable to add! error:" + e.getMessage();
                }
                return result;
            }

            protected void onPostExecute(String message) {
                this.showResult(message);
            }

            protected void showResult(String message) {
                super.onPostExecute(message);
                loadingDialog.dismiss();
                // A null result shows no toast. The editor's context must be a MainActivity for
                // this cast.
                if(message != null){
                    UiUtils.showToast((MainActivity) AttachmentTool.this.editor.getContext(),
                            message);
                }

            }
        }.execute();
    }

    /**
     * Inserts the same block as copyAttachment for a file already in the note directory, typed as
     * image/png. It inserts straight away rather than posting. The block replaces the selection
     * read at the start, or is appended when there is none. The returned span is the one given to
     * the ImageLoadTarget.
     */
    public ImageSpan insertImage(final String imageFile) {

        final String target = "dmafile://image/png://" + imageFile;

        int selectionStart = editor.getSelectionStart();
        int selectionEnd = editor.getSelectionEnd();

        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(" ");
        builder.append('\n');
        builder.append("\u200b");
        builder.append(" ");
        builder.append('\n');

        final File file = new File(editor.getNoteDir(), imageFile);
        Drawable drawable = editor.imageDrawableFor("image/png", imageFile);
        final FileLabelImageSpan span = new FileLabelImageSpan(drawable, target);
        builder.setSpan(
                span,
                2, 3,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ImageLoadTarget imageTarget = new ImageLoadTarget(editor, span);

        int width = editor.getWidth() - editor.getPaddingLeft() - editor.getPaddingRight() - 50;
        Glide.with(editor.getContext())
                .load(file)
                .override(width)
                .into(imageTarget);

            builder.setSpan(
                    new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                    2, 3,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if(selectionStart >= 0 && selectionEnd >= 0){
            editor.getEditableText().replace(selectionStart, selectionEnd, builder);
        }else{
            editor.getEditableText().append(builder);
        }
        editor.setDirty(true);
        return span;

    }

    /**
     * Runs inside addDrawing's background task. It saves the bitmap as "Drawing<millis>.png" in
     * the note directory and reads the selection at call time, posting only the text change.
     */
    public void insertDrawing(Bitmap bitmap) throws IOException {
        String fileName = "Drawing" + System.currentTimeMillis() +".png";
        Drawable drawable = new BitmapDrawable(editor.getContext().getResources(), bitmap);
        FileUtils.saveBitmap(editor.getNoteDir(), fileName, bitmap);
        // Scales down to the content width with the aspect ratio kept: 1200 x 800 with a 1000
        // limit gives width 1000, ratio 1.5 and height 666; a narrower drawing keeps its size.
        float width = drawable.getIntrinsicWidth()
                , height = drawable.getIntrinsicHeight();

        float ratio = width / height ;
        int maxWidth = editor.getWidth() - editor.getPaddingLeft() - editor.getPaddingRight() - 50;
        if(width < maxWidth){
            width = (int) width;

        }else {
            width = (int)maxWidth;
        }
        height = (int)(width / ratio);
        drawable.setBounds(0, 0, (int)width, (int)height);

        String target = "dmafile://image/png://" + fileName;

        final FileLabelImageSpan span = new FileLabelImageSpan(drawable, target, FileLabelImageSpan.ALIGN_BASELINE);


        final int selectionStart = editor.getSelectionStart();
        final int selectionEnd = editor.getSelectionEnd();

        final SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(" ");
        builder.append('\n');
        builder.append("\u200b");
        builder.append(" ");
        builder.append('\n');

        builder.setSpan(
                span,
                2, 3,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        builder.setSpan(
                new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                2, 3,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Unlike copyAttachment, the selection here was captured before posting, so text typed
        // meanwhile can leave it stale.
        editor.post(new Runnable() {
            @Override
            public void run() {
                if(selectionStart >= 0 && selectionEnd >= 0){
                    editor.getEditableText().replace(selectionStart, selectionEnd, builder);
                }else{
                    editor.getEditableText().append(builder);
                }

                editor.setDirty(true);

            }
        });
    }

    /**
     * Runs insertDrawing behind a loading dialog and always toasts, either "Added" or the error
     * text.
     */
    public void addDrawing(Bitmap bitmap) {

        AlertDialog loadingDialog = UiUtils.createLoadingDialog(editor.getContext());
        loadingDialog.show();
        new AsyncTask<Void, Void, String>(){

            @Override
            protected String doInBackground(Void... uris) {

                try {
                    AttachmentTool.this.insertDrawing(bitmap);
                    return "Added";
                } catch (IOException e) {
                    return "Unable to add! error:" + e.getMessage();
                }

            }

            protected void onPostExecute(String message) {
                this.showResult(message);
            }

            protected void showResult(String message) {
                super.onPostExecute(message);
                loadingDialog.dismiss();
                UiUtils.showToast((MainActivity) AttachmentTool.this.editor.getContext(),
                        message);
            }
        }.execute();
    }

    public interface FileTypeCallback{
        public void onTypeSelected(String fileMimeType);
    }
}
