/*
 * Checks the image viewer that opens on a tapped note image. It covers the page counter and
 * paging, sharing and PDF export of the current image, and the edit and back stack. It also checks
 * text recognition, whose results dialog copies and shares the text and which reports a blank
 * image with a toast. Both tests run under Robolectric with native graphics, so the generated PNGs
 * hold real pixels.
 */
package app.notepad.ui;

import static app.notepad.ui.PhotoTestSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;

import com.tom_roush.pdfbox.pdmodel.PDDocument;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.dialogs.NoteEditorFragment;
import app.notebook.Note;
import app.notebook.NotebookManager;
import app.noteeditor.NoteEditor;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoViewerTest {

    @Test
    public void tapOnANotesImageOpensTheViewerOnIt() throws Exception {
        MainActivity activity = start();
        // The three images are red, green and blue 200 by 150 PNGs written by noteWithImages.
        Note note = noteWithImages("Trip", "a.png", "b.png", "c.png");
        openNote(activity, note);
        Fragment editorFragment = current(activity);
        assertTrue(editorFragment instanceof NoteEditorFragment);
        NoteEditor editor = find(editorFragment.getView(), NoteEditor.class);
        // tapImage counts from 0, so index 1 is b.png, while the counter counts from 1 and reads
        // "2 / 3".
        tapImage(editor, 1);
        PhotoViewerFragment viewer = (PhotoViewerFragment) editorFragment.getChildFragmentManager()
                .findFragmentById(R.id.child_frag_container);
        assertNotNull(viewer);
        TextView count = viewer.getView().findViewById(R.id.current_count_text);
        assertEquals("2 / 3", count.getText().toString());
        ViewPager2 pager = viewer.getView().findViewById(R.id.photoViewPager);
        pager.setCurrentItem(2);
        idle();
        assertEquals("3 / 3", count.getText().toString());

        // Sharing acts on the page now shown, c.png, through a chooser whose EXTRA_INTENT holds
        // the ACTION_SEND.
        click(viewer.getView(), R.id.share_image);
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("c.png", ((Uri) shared.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());

        click(viewer.getView(), R.id.open_pdf);
        // The PDF is built in the background; it is expected in the cache directory as the image's
        // name with a pdf extension, holding one page.
        waitFor("the PDF", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("application/pdf", opened.getType());
        File pdf = new File(NotebookManager.instance.getCacheDirectory(), "c.pdf");
        try (PDDocument document = PDDocument.load(pdf)) {
            assertEquals(1, document.getNumberOfPages());
        }

        // Editing nests the photo editor in the viewer's own child container and hides the pager
        // container.
        click(viewer.getView(), R.id.edit_image);
        idle();
        Fragment photoEditor = viewer.getChildFragmentManager().findFragmentById(R.id.child_frag_container);
        assertTrue(photoEditor instanceof PhotoEditFragment);
        assertEquals(View.GONE, viewer.getView().findViewById(R.id.pager_container).getVisibility());
        // The first back pops only the editor and shows the pager again; the second closes the
        // viewer and shows the note editor.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertNull(viewer.getChildFragmentManager().findFragmentById(R.id.child_frag_container));
        assertEquals(View.VISIBLE, viewer.getView().findViewById(R.id.pager_container).getVisibility());
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertNull(editorFragment.getChildFragmentManager().findFragmentById(R.id.child_frag_container));
        assertEquals(View.VISIBLE, editor.getVisibility());
    }

    @Test
    public void recognisedTextShowsToCopyAndShareAndABlankImageHasNone() throws Exception {
        MainActivity activity = start();
        Note note = noteWithImages("Signs", "text.png", "blank.png");
        // text.png is overwritten with a white 480 by 160 image carrying "HELLO WORLD" in 32 px
        // text, while blank.png keeps its plain green fill.
        png(note.getFolder(), "text.png", 480, 160, Color.WHITE, "HELLO WORLD");
        openNote(activity, note);
        Fragment editorFragment = current(activity);
        tapImage(find(editorFragment.getView(), NoteEditor.class), 0);
        View viewer = editorFragment.getChildFragmentManager().findFragmentById(R.id.child_frag_container).getView();

        click(viewer, R.id.detect_text);
        // Recognition runs in the background, and its result is found once an
        // OcrTextDialogFragment joins the activity's fragments.
        waitFor("recognition", () -> activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof OcrTextDialogFragment));
        Dialog sheet = ShadowDialog.getLatestDialog();
        TextView shown = sheet.findViewById(R.id.text_to_display);
        assertEquals("HELLO WORLD", shown.getText().toString());
        click(sheet.getWindow().getDecorView(), R.id.button_copy_text);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("HELLO WORLD", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Share text goes through a chooser, whose EXTRA_INTENT carries the recognised text as
        // EXTRA_TEXT.
        click(sheet.getWindow().getDecorView(), R.id.button_share_text);
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("HELLO WORLD", shared.getStringExtra(Intent.EXTRA_TEXT));

        sheet.dismiss();
        ((ViewPager2) viewer.findViewById(R.id.photoViewPager)).setCurrentItem(1);
        click(viewer, R.id.detect_text);
        waitFor("recognition", () -> "No text found!".equals(ShadowToast.getTextOfLatestToast()));
    }
}
