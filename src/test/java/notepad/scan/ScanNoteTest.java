/*
 * Robolectric tests of scan notes, with real bitmap rendering. The first builds a scan from the
 * calendar's add sheet, with one page picked from a file and one taken with the camera. It saves
 * the scan by going back, then reopens it from its notebook and moves through the page viewer and
 * editor. Another opens a scan from a quick-add intent naming a notebook. The last shares a
 * two-page scan as a PDF and reads it back with PdfBox, finding where each image is drawn by
 * parsing the page's content stream. The shared steps come from PhotoTestSteps.
 */
package notepad.scan;

import static app.notepad.ui.PhotoTestSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;
import com.zalterex.notepad.TestSupport;
import com.zalterex.notepad.camera.CameraActivity;

import com.tom_roush.pdfbox.contentstream.operator.Operator;
import com.tom_roush.pdfbox.cos.COSNumber;
import com.tom_roush.pdfbox.pdfparser.PDFStreamParser;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.dialogs.NotebookListFragment;
import app.dialogs.NotepadIntents;
import app.notebook.Note;
import app.notebook.NotebookManager;
import app.notepad.ui.PhotoEditFragment;
import app.notepad.ui.PhotoViewerFragment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanNoteTest {

    @Test
    public void aScanFromTheCalendarSheetGetsAPickedAndACapturedPageAndReopens() throws Exception {
        MainActivity activity = start();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_calendar, 0);
        idle();
        click(activity, R.id.fab_main);
        idle();
        // The add sheet is a dialog, so its New scan button is found in the dialog window's decor
        // view rather than in the activity.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.new_scan);
        ScanNoteFragment scan = (ScanNoteFragment) current(activity);

        click(scan.getView(), R.id.scan_pick);
        // Picking starts an ACTION_GET_CONTENT request for a result, which is answered here with a
        // file Uri of a generated image.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File photo = page(activity.getCacheDir(), "receipt.png");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        cropAndSave(activity, true);
        // After the crop is saved, the scan screen is current again, holding exactly one page.
        assertEquals(scan, current(activity));
        assertEquals(1, pages(scan).getAdapter().getItemCount());

        click(scan.getView(), R.id.scan_capture);
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, capture.intent).setup().get();
        idle();
        click(camera, R.id.captureImg);
        // Waits until the camera has recorded one shot before cropping it.
        waitFor("the shot", () -> CameraActivity.capturedImages.size() == 1);
        cropAndSave(camera, true);
        click(camera, R.id.captureDone);
        // The camera's result is handed back by hand, because the separately built activities are
        // not linked; the scan then shows two pages.
        shadowOf(activity).receiveResult(capture.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        idle();
        assertEquals(2, pages(scan).getAdapter().getItemCount());
        // The title is read before leaving, because the saved note is found by it after the
        // restart.
        String title = ((EditText) scan.getView().findViewById(R.id.scan_title)).getText().toString();
        // Back saves the scan and leaves it.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();

        MainActivity again = start();
        Note note = NotebookManager.instance.openNotebook(null);
        // The reopened scan is reached the way a user would get there: the notebook row first,
        // then the note row with the title read earlier.
        clickRow(current(again).getView(), note.getNotebook().getName());
        clickRow(current(again).getView(), title);
        ScanNoteFragment reopened = (ScanNoteFragment) current(again);
        Note saved = ((ArrayList<Note>) note.getNotebook().listNotes()).stream()
                .filter(n -> title.equals(n.getTitle())).findFirst().get();
        // The picked page is stored in the note's folder under a name that starts with Scan_.
        File[] picked = saved.getFolder().listFiles((dir, name) -> name.startsWith("Scan_"));
        // Its decoded width must be 320 pixels, give or take 6.
        assertEquals(320, BitmapFactory.decodeFile(picked[0].getPath()).getWidth(), 6);
        RecyclerView pages = pages(reopened);
        assertEquals(2, pages.getAdapter().getItemCount());
        pages.getChildAt(0).performClick();
        PhotoViewerFragment viewer = (PhotoViewerFragment) current(again);
        // Tapping the first page opens the viewer on page 1 of 2.
        assertEquals("1 / 2", ((TextView) viewer.getView().findViewById(R.id.current_count_text)).getText().toString());
        click(viewer.getView(), R.id.edit_image);
        idle();
        // Edit puts the photo editor into the viewer's child container.
        assertTrue(viewer.getChildFragmentManager().findFragmentById(R.id.child_frag_container) instanceof PhotoEditFragment);
        again.getOnBackPressedDispatcher().onBackPressed();
        idle();
        // The first back removes only the editor and shows the pager again; the second returns to
        // the scan.
        assertEquals(View.VISIBLE, viewer.getView().findViewById(R.id.pager_container).getVisibility());
        assertEquals(null, viewer.getChildFragmentManager().findFragmentById(R.id.child_frag_container));
        again.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(reopened, current(again));
    }

    @Test
    public void theNewScanQuickAddOpensAScanInTheNotebookItNames() throws Exception {
        start();
        NotebookManager.instance.createNotebook("Work");
        // Resetting the singletons after creating Work makes the next activity read the notebooks
        // as a fresh process would.
        TestSupport.resetSingletons();
        // The quick-add intent names its notebook through the NotebookPath extra.
        Intent quickAdd = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .setAction(NotepadIntents.actionNewScan).putExtra("NotebookPath", "Work");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, quickAdd).setup().get();
        ScanNoteFragment scan = (ScanNoteFragment) current(activity);
        assertEquals("Work", ((TextView) scan.getView().findViewById(R.id.scan_notebook_name)).getText().toString());
        activity.getOnBackPressedDispatcher().onBackPressed();
        // Back from a scan opened this way lands on the notebook list.
        assertTrue(current(activity) instanceof NotebookListFragment);
    }

    @Test
    public void theScanIsSharedAsAPdfOfOneFittedImageAPageWithItsFooter() throws Exception {
        MainActivity activity = start();
        Note note = NotebookManager.instance.openNotebook(null);
        note.setNoteType(2);
        note.setTitle("Pages");
        // Note type 2 with a JSON array of file names as content makes a scan whose pages are
        // these two images, in this order.
        note.setContent("[\"wide.png\",\"tall.png\"]");
        note.save();
        png(note.getFolder(), "wide.png", 400, 300, Color.GREEN, null);
        png(note.getFolder(), "tall.png", 300, 900, Color.BLUE, null);
        openNote(activity, note);
        Toolbar bar = current(activity).getView().findViewById(R.id.scan_toolbar);
        bar.getMenu().performIdentifierAction(R.id.scan_share_pdf, 0);
        // The share starts an activity only once the PDF is written, so the test waits for it.
        waitFor("the PDF", () -> shadowOf(activity).peekNextStartedActivity() != null);
        // The started intent carries the actual share intent in EXTRA_INTENT, as a chooser does.
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", shared.getType());
        // The PDF is written to the cache directory and named after the title.
        File pdf = new File(NotebookManager.instance.getCacheDirectory(), "Pages.pdf");
        assertEquals("Pages.pdf", ((Uri) shared.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
        try (PDDocument document = PDDocument.load(pdf)) {
            assertEquals(2, document.getNumberOfPages());
            // Each image is fitted inside 20 pt margins and centred. The 400×300 image is 555 pt
            // wide (20+555+20 = 595) and 555×300/400 ≈ 416 high, at y 212. The 300×900 image is
            // 801 high, 801×300/900 = 267 wide, and sits at x 164, since 164+267+164 = 595.
            assertEquals(Arrays.asList(20f, 212f, 555f, 416f), placement(document.getPage(0)));
            assertEquals(Arrays.asList(164f, 20f, 267f, 801f), placement(document.getPage(1)));
            PDFTextStripper text = new PDFTextStripper();
            // Reading from page 2 onward yields only the footer text.
            text.setStartPage(2);
            assertEquals("Scanned by Notepad", text.getText(document).trim());
        }
    }

    /** Where the page's image is drawn: x, y, width and height in points. */
    private static List<Float> placement(PDPage page) throws Exception {
        PDFStreamParser parser = new PDFStreamParser(page);
        parser.parse();
        List<Object> tokens = parser.getTokens();
        // The cm operator takes its six operands just before it, so the scan starts at index 6 and
        // i-6 never goes negative; the first cm found is the one read.
        for (int i = 6; i < tokens.size(); i++) {
            if (tokens.get(i) instanceof Operator && "cm".equals(((Operator) tokens.get(i)).getName())) {
                float[] m = new float[6];
                for (int k = 0; k < 6; k++) {
                    m[k] = ((COSNumber) tokens.get(i - 6 + k)).floatValue();
                }
                // In a cm matrix a b c d e f, e and f are the offset, and a and d are the size of
                // an image drawn into the unit square, as long as b and c are zero; the method
                // returns null when the page has no cm.
                return Arrays.asList(m[4], m[5], m[0], m[3]);
            }
        }
        return null;
    }

    private static RecyclerView pages(ScanNoteFragment scan) {
        // Idling first lets the adapter and the list reflect the latest page changes before the
        // count is read.
        idle();
        return scan.getView().findViewById(R.id.scan_pages);
    }

}
