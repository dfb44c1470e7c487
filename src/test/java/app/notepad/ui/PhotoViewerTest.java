package app.notepad.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertNull;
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
import com.zalterex.notepad.TestSupport;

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
        MainActivity activity = TestSupport.startApp();
        Note note = PhotoTestSteps.noteWithImages("Trip", "a.png", "b.png", "c.png");
        PhotoTestSteps.openNote(activity, note);
        Fragment editorFragment = PhotoTestSteps.current(activity);
        assertTrue(editorFragment instanceof NoteEditorFragment);
        NoteEditor editor = PhotoTestSteps.find(editorFragment.getView(), NoteEditor.class);
        PhotoTestSteps.tapImage(editor, 1);
        PhotoViewerFragment viewer = (PhotoViewerFragment) editorFragment.getChildFragmentManager()
                .findFragmentById(R.id.child_frag_container);
        assertNotNull(viewer);
        TextView count = viewer.getView().findViewById(R.id.current_count_text);
        assertEquals("2 / 3", count.getText().toString());
        ViewPager2 pager = viewer.getView().findViewById(R.id.photoViewPager);
        pager.setCurrentItem(2);
        PhotoTestSteps.idle();
        assertEquals("3 / 3", count.getText().toString());

        viewer.getView().findViewById(R.id.share_image).performClick();
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("c.png", ((Uri) shared.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());

        viewer.getView().findViewById(R.id.open_pdf).performClick();
        PhotoTestSteps.waitFor("the PDF", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("application/pdf", opened.getType());
        File pdf = new File(NotebookManager.instance.getCacheDirectory(), "c.pdf");
        try (PDDocument document = PDDocument.load(pdf)) {
            assertEquals(1, document.getNumberOfPages());
        }

        viewer.getView().findViewById(R.id.edit_image).performClick();
        PhotoTestSteps.idle();
        Fragment photoEditor = viewer.getChildFragmentManager().findFragmentById(R.id.child_frag_container);
        assertTrue(photoEditor instanceof PhotoEditFragment);
        assertEquals(View.GONE, viewer.getView().findViewById(R.id.pager_container).getVisibility());
        activity.getOnBackPressedDispatcher().onBackPressed();
        PhotoTestSteps.idle();
        assertNull(viewer.getChildFragmentManager().findFragmentById(R.id.child_frag_container));
        assertEquals(View.VISIBLE, viewer.getView().findViewById(R.id.pager_container).getVisibility());
        activity.getOnBackPressedDispatcher().onBackPressed();
        PhotoTestSteps.idle();
        assertNull(editorFragment.getChildFragmentManager().findFragmentById(R.id.child_frag_container));
        assertEquals(View.VISIBLE, editor.getVisibility());
    }

    @Test
    public void recognisedTextShowsToCopyAndShareAndABlankImageHasNone() throws Exception {
        MainActivity activity = TestSupport.startApp();
        Note note = PhotoTestSteps.noteWithImages("Signs", "text.png", "blank.png");
        PhotoTestSteps.png(note.getFolder(), "text.png", 480, 160, Color.WHITE, "HELLO WORLD");
        PhotoTestSteps.openNote(activity, note);
        Fragment editorFragment = PhotoTestSteps.current(activity);
        PhotoTestSteps.tapImage(PhotoTestSteps.find(editorFragment.getView(), NoteEditor.class), 0);
        View viewer = editorFragment.getChildFragmentManager().findFragmentById(R.id.child_frag_container).getView();

        viewer.findViewById(R.id.detect_text).performClick();
        PhotoTestSteps.waitFor("recognition", () -> activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof OcrTextDialogFragment));
        Dialog sheet = ShadowDialog.getLatestDialog();
        TextView shown = sheet.findViewById(R.id.text_to_display);
        assertEquals("HELLO WORLD", shown.getText().toString());
        sheet.findViewById(R.id.button_copy_text).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("HELLO WORLD", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        sheet.findViewById(R.id.button_share_text).performClick();
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("HELLO WORLD", shared.getStringExtra(Intent.EXTRA_TEXT));

        sheet.dismiss();
        ((ViewPager2) viewer.findViewById(R.id.photoViewPager)).setCurrentItem(1);
        viewer.findViewById(R.id.detect_text).performClick();
        PhotoTestSteps.waitFor("recognition", () -> "No text found!".equals(ShadowToast.getTextOfLatestToast()));
    }
}
