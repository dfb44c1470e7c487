package app.noteeditor;

import static app.noteeditor.EditorTestSupport.*;
import static app.notepad.ui.PhotoTestSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zalterex.notepad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import app.dialogs.NoteEditorFragment;
import app.dialogs.NotepadIntents;
import app.notepad.ui.PhotoTestSteps;
import app.span.FileLabelImageSpan;

@RunWith(RobolectricTestRunner.class)
public class AttachmentsTest {

    static Uri png(String name) throws Exception {
        // Makes a 40x30 PNG in the activity's cache folder and returns it as a file Uri, the form
        // a picker result can carry.
        return Uri.fromFile(PhotoTestSteps.png(activity().getCacheDir(), name, 40, 30, 0xFF2196F3, null));
    }

    static Uri file(String name, String content) throws Exception {
        // Writes the text in the platform default charset into the cache folder and returns its
        // file Uri.
        File file = new File(activity().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes());
        }
        return Uri.fromFile(file);
    }

    static FileLabelImageSpan[] tiles(NoteEditor editor) {
        // Every tile across the whole text, in the order getSpans returns them.
        return editor.getText().getSpans(0, editor.length(), FileLabelImageSpan.class);
    }

    static FileLabelImageSpan tile(NoteEditor editor, String fileName) {
        for (FileLabelImageSpan tile : tiles(editor)) {
            if (tile.getSource().endsWith("://" + fileName)) {
                return tile;
            }
        }
        throw new AssertionError("no tile for " + fileName);
    }

    static String[] files(NoteEditorFragment f) {
        return files(view(f).getNote().getFolder());
    }

    static String[] files(File folder) {
        // Sorted because File.list gives no fixed order, so that results can be compared as
        // strings like [note.html, note.props, ...].
        String[] names = folder.list();
        Arrays.sort(names);
        return names;
    }

    @Test
    public void attachAFileAndAnImageFromThePicker() throws Exception {
        NoteEditorFragment f = newNote();
        NoteEditor editor = editor(f);
        menu(f, R.id.add_attachment);
        // The picker is launched with ACTION_GET_CONTENT, and the result below answers that same
        // intent.
        Intent pick = shadowOf(activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Two picks go in one ClipData with the PDF first, so the order of the tiles can be
        // checked against the order of picking.
        ClipData picked = ClipData.newRawUri("", file("report.pdf", "%PDF-1.4 test"));
        picked.addItem(new ClipData.Item(png("photo.png")));
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(activity()).receiveResult(pick, Activity.RESULT_OK, result);
        // The photo's tile becomes its preview once loaded; the file's tile is its labelled icon.
        waitFor("the previews", () -> tiles(editor).length == 2 && tile(editor, "photo.png").getDrawable() instanceof BitmapDrawable);
        // The PDF tile sits before the photo tile in the text, matching the pick order.
        assertTrue(editor.getText().getSpanStart(tile(editor, "report.pdf")) < editor.getText().getSpanStart(tile(editor, "photo.png")));

        // Both picked files were copied into the note folder beside note.html and note.props.
        assertEquals("[note.html, note.props, photo.png, report.pdf]", Arrays.toString(files(f)));
        assertEquals("dmafile://application/pdf://report.pdf", tile(editor, "report.pdf").getSource());
        assertTrue(tile(editor, "report.pdf").getDrawable() instanceof BitmapDrawable);
        FileLabelImageSpan photo = tile(editor, "photo.png");
        assertEquals("dmafile://image/png://photo.png", photo.getSource());
        // The expected width is the editor's inner width less 50 px, and the height keeps the
        // 40:30 ratio; a width of 600 would give 600*30/40 = 450.
        int width = editor.getWidth() - editor.getPaddingLeft() - editor.getPaddingRight() - 50;
        assertEquals(width, photo.getDrawable().getBounds().width()); // 40x30 fitted to the text width
        assertEquals(width * 30 / 40, photo.getDrawable().getBounds().height());

        // Saving adds no files. The spans taken here are compared with those of the reopened note,
        // which must rebuild the same tiles in the same places.
        menu(f, R.id.saveNote);
        assertEquals("[note.html, note.props, photo.png, report.pdf]", Arrays.toString(files(f)));
        List<String> attached = spans(editor.getText());
        NoteEditor reopened = editor(leaveAndReopen());
        waitFor("the preview", () -> tile(reopened, "photo.png").getDrawable() instanceof BitmapDrawable);
        assertEquals(attached, spans(reopened.getText()));
        assertTrue(tile(reopened, "report.pdf").getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void recordAVideo() throws Exception {
        NoteEditorFragment f = newNote();
        NoteEditor editor = editor(f);
        // The camera permission is granted and a video camera activity installed, so the video
        // entry has something to launch.
        shadowOf(activity().getApplication()).grantPermissions(Manifest.permission.CAMERA);
        installVideoCamera();

        menu(f, R.id.camera_video);
        Intent capture = shadowOf(activity()).getNextStartedActivity();
        // The app picks where the video goes and passes it as EXTRA_OUTPUT. The test writes bytes
        // there as the camera app would, then returns a result with no data.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = activity().getContentResolver().openOutputStream(output)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'}); // the camera app records
        }
        shadowOf(activity()).receiveResult(capture, Activity.RESULT_OK, new Intent());
        waitFor("the video", () -> tiles(editor).length == 1);

        // The tile and the saved file both take the last path segment of that output Uri as the
        // file name.
        String name = output.getLastPathSegment();
        assertEquals("dmafile://video/mp4://" + name, tiles(editor)[0].getSource());
        assertTrue(Arrays.asList(files(f)).contains(name));
    }

    @Test
    @Config(shadows = RecorderStandIn.class)
    public void recordAudioWithPause() throws Exception {
        NoteEditorFragment f = newNote();
        NoteEditor editor = editor(f);
        shadowOf(activity().getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        click(f, R.id.button_microphone);
        // The microphone button shows the recording panel, and the timer is read from it while
        // idle advances the main looper.
        View panel = f.getView().findViewById(R.id.audio_conainer);
        TextView timer = f.getView().findViewById(R.id.record_timer_text);
        assertEquals(View.VISIBLE, panel.getVisibility());

        click(f, R.id.start_recording);
        idle(2500);
        click(f, R.id.pause_recording);
        // The timer text is taken at the pause, and 3 seconds later it must be unchanged.
        CharSequence paused = timer.getText();
        idle(3000);
        assertEquals(paused, timer.getText()); // the clock stands still while paused
        click(f, R.id.continue_recording);
        idle(1000);
        click(f, R.id.stop_recording);
        waitFor("the recording", () -> tiles(editor).length == 1);

        // Stopping hides the panel and adds one audio tile.
        assertEquals(View.GONE, panel.getVisibility());
        String source = tiles(editor)[0].getSource();
        assertTrue(source, source.startsWith("dmafile://audio/mp4://AudioRecording_"));
        assertTrue(Arrays.asList(files(f)).contains(source.split("://")[2]));
    }

    /**
     * Attaches one file through the picker, returned as the result's data rather than a ClipData,
     * and waits until the tile count has grown by exactly one.
     */
    static void attach(NoteEditorFragment f, Uri uri) throws Exception {
        NoteEditor editor = editor(f);
        int before = tiles(editor).length;
        menu(f, R.id.add_attachment);
        Intent pick = shadowOf(activity()).getNextStartedActivity();
        shadowOf(activity()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        waitFor("the attachment", () -> tiles(editor).length == before + 1);
    }

    /** Long-presses the first attachment tile and picks an entry of its menu. */
    static void longPressMenu(NoteEditor editor, String entry) {
        // The press point is 5 px right of and below the top-left of the first tile, in the
        // editor's own coordinates including its padding.
        int offset = editor.getText().getSpanStart(tiles(editor)[0]);
        Layout layout = editor.getLayout();
        float x = editor.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset) + 5;
        float y = editor.getTotalPaddingTop() + layout.getLineTop(layout.getLineForOffset(offset)) + 5;
        long t = SystemClock.uptimeMillis();
        editor.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding for 1000 ms on the main looper before the up event lets the long-press fire, and
        // the menu then shows as the latest dialog.
        idle(1000);
        editor.onTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y, 0));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks each menu row whose item equals the entry; if none matches, nothing is clicked.
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            if (entry.equals(menu.getListView().getAdapter().getItem(i))) {
                menu.getListView().performItemClick(null, i, i);
            }
        }
        idle(300);
    }

    @Test
    public void attachmentLongPressMenu() throws Exception {
        NoteEditorFragment f = newNote();
        NoteEditor editor = editor(f);
        attach(f, file("report.pdf", "%PDF-1.4 test"));

        longPressMenu(editor, "Copy");
        ClipboardManager clipboard = (ClipboardManager) activity().getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the file name on the clipboard as text.
        assertEquals("report.pdf", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        longPressMenu(editor, "Open");
        // Open may not start its viewer at once, so the test waits for the started intent.
        waitFor("the opened copy", () -> shadowOf(activity()).peekNextStartedActivity() != null);
        Intent open = shadowOf(activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());

        longPressMenu(editor, "Download");
        waitFor("the download", () -> "Saved to Downloads: report.pdf".equals(ShadowToast.getTextOfLatestToast()));

        longPressMenu(editor, "Share");
        // The started intent wraps the send intent in EXTRA_INTENT, as a chooser does, and the
        // file travels as the stream.
        Intent share = shadowOf(activity()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("report.pdf", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());

        longPressMenu(editor, "Remove");
        // Remove drops the tile and deletes the file, leaving only note.html and note.props.
        assertEquals(0, tiles(editor).length);
        assertEquals("[note.html, note.props]", Arrays.toString(files(f)));
    }

    @Test
    public void pasteAnAttachmentCopiedFromAnotherNote() throws Exception {
        NoteEditorFragment first = newNote();
        File firstFolder = view(first).getNote().getFolder();
        attach(first, file("report.pdf", "%PDF-1.4 test"));
        // The copy is made in the first note, and then a second new note is opened in the same
        // running app.
        longPressMenu(editor(first), "Copy");

        deliver(new Intent(NotepadIntents.actionNewTextNote));
        NoteEditorFragment second = shown();
        NoteEditor editor = editor(second);
        // The paste goes through the editor's context menu handler, as the system paste action
        // does.
        editor.onTextContextMenuItem(android.R.id.paste);
        waitFor("the pasted file", () -> tiles(editor).length == 1);

        assertEquals("dmafile://application/pdf://report.pdf", tiles(editor)[0].getSource());
        assertTrue(Arrays.asList(files(second)).contains("report.pdf"));
        // The pasted file is copied rather than moved, so both note folders hold report.pdf
        // afterwards.
        assertTrue(Arrays.asList(files(firstFolder)).contains("report.pdf"));
        // The paste uses up the copied attachment: NoteFileInfo.EMPTY no longer holds a file, and
        // the clipboard has no clip.
        assertNull(NoteFileInfo.EMPTY.file); // pasted once
        assertFalse(((ClipboardManager) activity().getSystemService(Context.CLIPBOARD_SERVICE)).hasPrimaryClip());
    }
}
