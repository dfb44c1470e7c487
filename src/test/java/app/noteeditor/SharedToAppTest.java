/*
 * Delivers share, view and quick-add intents to the running activity and checks that each opens a
 * new text note with the shared content or the right tool. Files and image tiles are checked
 * through AttachmentsTest helpers. Attachments load in the background, so the tests wait for their
 * tiles with waitFor. Counting the folders in the Notes notebook shows that each intent made a
 * note of its own.
 */
package app.noteeditor;

import static app.noteeditor.EditorTestSupport.*;
import static app.notepad.ui.PhotoTestSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.zalterex.notepad.R;
import com.zalterex.notepad.camera.CameraActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import app.dialogs.NoteEditorFragment;
import app.dialogs.NotepadIntents;
import app.notepad.ui.PhotoEditFragment;

/** What other apps share to the app, and the quick-add actions: each opens a new text note. */
@RunWith(RobolectricTestRunner.class)
public class SharedToAppTest {

    /** Sent as the system hands a share on: it copies the text and the streams into the ClipData. */
    static void share(Intent intent) {
        // Copies the intent's text and streams into its ClipData, as the system does when it
        // passes a share on. Only sends go through here; the view intent is delivered directly.
        intent.migrateExtraStreamToClipData(RuntimeEnvironment.getApplication());
        deliver(intent);
    }

    /**
     * Lists the note folders of the Notes notebook; plain files are skipped.
     */
    static String[] noteFolders() {
        return new File(activity().getFilesDir(), "NotesFolder/Notes").list((dir, name) -> new File(dir, name).isDirectory());
    }

    @Test
    public void sharesBecomeNewNotes() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Buy milk"));
        NoteEditorFragment text = shown();
        assertEquals("Buy milk", editor(text).getText().toString());

        share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://example.com/a")
                .putExtra(Intent.EXTRA_SUBJECT, "Example"));
        NoteEditorFragment link = shown();
        assertEquals("Example", view(link).titleEdit.getText().toString());
        // The subject becomes the title and the first line. "Example\n" is 8 chars, so the 21-char
        // URL is linked from 8 to 29, and a space follows it.
        assertEquals("Example\nhttps://example.com/a ", editor(link).getText().toString());
        assertEquals("[8-29 URLSpan:https://example.com/a]", spans(editor(link).getText()).toString());

        Uri pdf = AttachmentsTest.file("report.pdf", "%PDF-1.4");
        deliver(new Intent(Intent.ACTION_VIEW).setDataAndType(pdf, "application/pdf"));
        NoteEditorFragment file = shown();
        // Waits for the file's tile, which is added in the background.
        waitFor("the file", () -> AttachmentsTest.tiles(editor(file)).length == 1);
        assertEquals("report.pdf", view(file).titleEdit.getText().toString());
        assertEquals("dmafile://application/pdf://report.pdf", AttachmentsTest.tiles(editor(file))[0].getSource());

        ArrayList<Uri> images = new ArrayList<>(Arrays.asList(AttachmentsTest.png("a.png"), AttachmentsTest.png("b.png"),
                AttachmentsTest.png("c.png"), AttachmentsTest.png("d.png")));
        share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, images));
        NoteEditorFragment multi = shown();
        NoteEditor shared = editor(multi);
        waitFor("the images", () -> AttachmentsTest.tiles(shared).length == 4);
        // With no subject, the title is a generated one that starts with "Note-".
        assertTrue(view(multi).titleEdit.getText().toString().startsWith("Note-"));
        // The shared images are kept in the note's folder next to note.html and note.props.
        assertEquals("[a.png, b.png, c.png, d.png, note.html, note.props]", Arrays.toString(AttachmentsTest.files(multi)));
        // Tiles are sorted by their span start, and the third "://" part of each source gives the
        // file name. The result must match the order in which the images were shared.
        assertEquals("[a.png, b.png, c.png, d.png]", Arrays.toString(Arrays.stream(AttachmentsTest.tiles(shared)) // in the order shared
                .sorted(Comparator.comparingInt(shared.getText()::getSpanStart)).map(t -> t.getSource().split("://")[2]).toArray()));

        back();
        back();
        // Four notes: the plain text, the link, the file and the images.
        assertEquals(4, noteFolders().length); // each share was saved as a note of its own
    }

    @Test
    public void quickAddActionsOpenTheEditorWithTheirTool() {
        start(new Intent(NotepadIntents.actionNewDrawing));
        // The long idle lets the drawing tool's child fragment be added.
        idle(1000);
        assertTrue(shown().getChildFragmentManager().findFragmentById(R.id.child_frag_container) instanceof PhotoEditFragment);

        // The audio and camera permissions are granted before the actions that need them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        deliver(new Intent(NotepadIntents.actionNewAudioRecord));
        assertEquals(View.VISIBLE, shown().getView().findViewById(R.id.audio_conainer).getVisibility());

        deliver(new Intent(NotepadIntents.actionNewCamImage));
        assertEquals(CameraActivity.class.getName(), shadowOf(activity()).getNextStartedActivity().getComponent().getClassName());

        // installVideoCamera is set up before the video action, whose result is a started video
        // capture intent.
        installVideoCamera();
        deliver(new Intent(NotepadIntents.actionNewVideo));
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, shadowOf(activity()).getNextStartedActivity().getAction());

        deliver(new Intent(NotepadIntents.actionNewAttachFile));
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity()).getNextStartedActivity().getAction());
        // Five notes: each of the five quick-add actions made one, even those that only started
        // another activity.
        assertEquals(5, noteFolders().length);
    }
}
