/*
 * Checks that the print and share menu actions write the note as a PDF in the cache directory,
 * named after the note's title. The PrintingWebView shadow makes the WebView finish its page load
 * and hand out a print adapter for the HTML it was given, so printing can run under Robolectric.
 */
package app.noteeditor;

import static app.noteeditor.EditorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.zalterex.notepad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import app.dialogs.NoteEditorFragment;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrintingWebView.class)
public class PdfExportTest {

    @Test
    public void printAndShareTheNoteAsPdf() throws Exception {
        NoteEditorFragment f = newNote();
        type(editor(f), "Quarterly plan");
        String title = view(f).titleEdit.getText().toString();
        // The title field already holds a generated title, so the expected file name is read from
        // it.
        File pdf = new File(activity().getCacheDir(), title + ".pdf");

        menu(f, R.id.print_pdf); // saves the note, renders its HTML and prints it to a file
        Intent open = shadowOf(activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        assertEquals(pdf.getName(), open.getData().getLastPathSegment());
        // ISO-8859-1 maps each byte to one character, so the binary PDF can be searched as text
        // without any bytes being lost.
        String printed = new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1");
        assertTrue(printed.startsWith("%PDF-"));
        // The typed text must appear as a PDF string literal in parentheses.
        assertTrue(printed.contains("(Quarterly plan)"));

        // The file is deleted so sharing has to write it again; it is checked to exist at the end.
        pdf.delete();
        menu(f, R.id.share);
        // Sharing starts a chooser, and the send intent sits inside it under EXTRA_INTENT.
        Intent share = shadowOf(activity()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/pdf", share.getType());
        assertEquals(pdf.getName(), ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
        assertTrue(pdf.exists());
    }
}
