/*
 * Drives the photo editor through Robolectric the way a user would. Each test starts the app and
 * builds a note whose body holds generated PNGs. It reaches the editor through the image viewer or
 * a notebook's cover menu, then taps toolbar buttons. It checks pixels of the on-screen rendering,
 * the editor's current bitmap, or the file written back to disk. The shared steps handle timing:
 * click idles the main looper for a tenth of a second, save waits for the "Image saved!" toast,
 * and waitFor polls background work for up to a minute. Several tests depend on the editor
 * refusing grey, share or crop until earlier changes are saved.
 */
package app.notepad.ui;

import static app.notepad.ui.PhotoTestSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.PointF;
import android.net.Uri;
import android.widget.PopupWindow;
import android.provider.MediaStore;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Map;

import app.dialogs.NotebookListFragment;
import app.notebook.Note;
import app.notebook.Notebook;
import app.notebook.NotebookManager;
import app.noteeditor.NoteEditor;
import app.span.FileLabelImageSpan;
import cropper.CropPolygonView;
import cropper.MagnifierView;
import ja.burhanrashid52.photoeditor.DrawingView;

/**
 * NATIVE graphics makes Canvas drawing, bitmap encoding and decoding produce real pixels, which
 * every getPixel and width assertion here depends on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoEditorTest {

    @Test
    public void brushOfChosenSizeOpacityAndColourErasesUndoesRedoesAndIsSavedIntoTheNote() throws Exception {
        MainActivity activity = start();
        Note note = noteWithImages("Sketch", "a.png");
        // noteWithImages wrote a.png in red; it is replaced by a white image of the same 200 by
        // 150 size, so a half-opaque red stroke blends to roughly (255,128,128) and can be told
        // apart from the background.
        png(note.getFolder(), "a.png", 200, 150, Color.WHITE, null);
        PhotoEditFragment editor = openEditor(activity, note, 0);
        View root = editor.getView();

        click(root, R.id.button_draw_mode);
        // popupContent idles first, then returns the latest popup window, here the brush settings
        // opened by draw mode.
        View brush = popupContent();
        ((SeekBar) brush.findViewById(R.id.brush_size)).setProgress(40);
        ((SeekBar) brush.findViewById(R.id.opacity)).setProgress(50);
        click(root, R.id.button_select_color);
        View colours = popupContent();
        // A zero-length swipe taps the picker at its top-left corner; the halfRed checks below
        // only pass if that point selects full red.
        swipe(colours.findViewById(R.id.colorPicker), 0, 0, 0, 0);
        click(colours, R.id.button_done);

        View image = root.findViewById(R.id.photoEditorView);
        DrawingView canvas = find(image, DrawingView.class);
        float midY = canvas.getHeight() / 2f;
        swipe(canvas, 0, midY, canvas.getWidth(), midY);
        // The canvas is a child of the editor view, so its local midpoint is shifted by its left
        // and top to address pixels in screen(image), which renders the whole editor view.
        int x = canvas.getLeft() + canvas.getWidth() / 2;
        int y = canvas.getTop() + (int) midY;
        // Samples 15 px below the stroke's centre line, which only lands on paint if the size-40
        // brush reaches that far.
        int drawn = screen(image).getPixel(x, y + 15);
        assertTrue("half-opaque red over white", halfRed(drawn));

        click(root, R.id.button_eraser);
        // The eraser follows the exact same line, so its centre must be back to plain white.
        swipe(canvas, 0, midY, canvas.getWidth(), midY);
        assertEquals(Color.WHITE, screen(image).getPixel(x, y));
        // Undo must restore the drawn pixel exactly, and redo must erase it again; the last undo
        // keeps the stroke for the save.
        click(root, R.id.button_undo);
        assertEquals(drawn, screen(image).getPixel(x, y + 15));
        click(root, R.id.button_redo);
        assertEquals(Color.WHITE, screen(image).getPixel(x, y));
        click(root, R.id.button_undo);

        save(root);
        // The note's file is overwritten in place at its original size, and the stroke across the
        // middle shows at the centre pixel (100, 75).
        Bitmap saved = BitmapFactory.decodeFile(new File(note.getFolder(), "a.png").getPath());
        assertEquals(200, saved.getWidth());
        assertTrue(halfRed(saved.getPixel(100, 75)));
    }

    @Test
    public void addsTextAGalleryImageAnEmojiAndAnArrow() throws Exception {
        MainActivity activity = start();
        Note note = noteWithImages("Stickers", "a.png");
        PhotoEditFragment editor = openEditor(activity, note, 0);
        View root = editor.getView();
        ViewGroup image = root.findViewById(R.id.photoEditorView);
        // Each added sticker is expected to append exactly one child to the editor view, so counts
        // are taken relative to this baseline.
        int views = image.getChildCount();

        click(root, R.id.button_add_text);
        AlertDialog textDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) textDialog.findViewById(R.id.add_text)).setText("Hello");
        textDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(views + 1, image.getChildCount());
        assertTrue(hasText(image.getChildAt(views), "Hello"));

        click(root, R.id.button_add_image);
        click(popupContent(), R.id.insert_gallery_image);
        // The gallery option starts an ACTION_GET_CONTENT activity for a result; the test answers
        // it with a file Uri to a 60 by 60 blue PNG.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File sticker = png(activity.getCacheDir(), "sticker.png", 60, 60, Color.BLUE, null);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(sticker)));
        // The picked image is loaded asynchronously, so the test waits for the second new child
        // instead of idling once.
        waitFor("the sticker", () -> image.getChildCount() == views + 2);
        assertNotNull(find(image.getChildAt(views + 1), ImageView.class));

        click(root, R.id.button_add_image);
        click(popupContent(), R.id.insert_emoji);
        idle();
        // The emoji choice opens a dialog whose RecyclerView lists emojis; the first cell's text
        // is compared with the expected string and then tapped.
        RecyclerView emojis = ShadowDialog.getLatestDialog().findViewById(R.id.rvEmoji);
        String emoji = ((TextView) emojis.getChildAt(0).findViewById(R.id.txtEmoji)).getText().toString();
        assertEquals("\uD83D\uDE00", emoji);
        emojis.getChildAt(0).performClick();
        idle();
        assertTrue(hasText(image.getChildAt(views + 2), emoji));

        click(root, R.id.button_add_image);
        click(popupContent(), R.id.insert_arrow_image);
        idle();
        // The arrow adds the fourth child since the baseline count.
        assertEquals(views + 4, image.getChildCount());
    }

    @Test
    public void rotatesBothWaysThenTurnsGreyAndBlackAndWhite() throws Exception {
        MainActivity activity = start();
        Note note = noteWithImages("Turns", "a.png");
        // marked draws a red 200 by 150 image with a black 20 by 20 square (a tenth of the width)
        // in its top-left corner, so each turn can be traced by where the square ends up.
        marked(note.getFolder(), "a.png", 200, 150);
        PhotoEditFragment editor = openEditor(activity, note, 0);
        View root = editor.getView();

        // Turning right makes the image 150 wide, and the top-left square moves to the top-right,
        // covering x 130 to 150; (145, 5) falls inside it.
        click(root, R.id.button_rotate_right);
        Bitmap right = editorImage(editor);
        assertEquals(150, right.getWidth());
        assertEquals(Color.BLACK, right.getPixel(145, 5));
        // Two left turns after one right give a net left turn from the original, so the square
        // sits at the bottom-left of a 150 by 200 image; (5, 195) falls inside it.
        click(root, R.id.button_rotate_left);
        click(root, R.id.button_rotate_left);
        Bitmap left = editorImage(editor);
        assertEquals(Color.BLACK, left.getPixel(5, 195));

        // Greyscale is refused while the rotation is unsaved, and shows this toast instead.
        click(root, R.id.button_gray);
        assertEquals("Save changes first!", ShadowToast.getTextOfLatestToast());
        save(root);
        click(root, R.id.button_gray);
        int grey = editorImage(editor).getPixel(100, 100);
        assertEquals(Color.red(grey), Color.green(grey));
        assertEquals(Color.red(grey), Color.blue(grey));
        // The body colour (200,40,40) weighted by the usual luminance factors gives about 88,
        // inside the 60 to 110 window.
        assertTrue(Color.red(grey) > 60 && Color.red(grey) < 110);

        save(root);
        click(root, R.id.button_black_white);
        Bitmap blackWhite = editorImage(editor);
        // The grey body comes out white while the black square, now bottom-left, stays black.
        assertEquals(Color.WHITE, blackWhite.getPixel(100, 100));
        assertEquals(Color.BLACK, blackWhite.getPixel(5, blackWhite.getHeight() - 5));
    }

    @Test
    public void cropsThePageFoundStraightThenARectangleThenTheWholeImage() throws Exception {
        MainActivity activity = start();
        Note note = noteWithImages("Receipt", "a.png");
        // page draws a white quadrilateral with corners (60,40), (340,60), (360,250) and (40,260)
        // on a dark grey 400 by 300 image.
        page(note.getFolder(), "a.png");
        PhotoEditFragment editor = openEditor(activity, note, 0);
        View root = editor.getView();
        CropPolygonView frame = find(root, CropPolygonView.class);

        // Opening crop shows the polygon frame and the cropper toolbar; Done crops to whatever the
        // frame holds.
        click(root, R.id.button_crop_image);
        idle();
        assertEquals(View.VISIBLE, frame.getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.toolbar_cropper).getVisibility());
        click(root, R.id.button_crop_done);
        Bitmap straight = editorImage(editor);
        // The expected size matches the longer edges of the page. The bottom edge is about 320 px,
        // from √(320² + 10²). The left edge is about 221 px, from √(20² + 220²). The 6 px
        // tolerance absorbs detection error.
        assertEquals(320, straight.getWidth(), 6);
        assertEquals(221, straight.getHeight(), 6);
        for (int[] corner : new int[][]{{4, 4}, {straight.getWidth() - 5, 4}, {4, straight.getHeight() - 5},
                {straight.getWidth() - 5, straight.getHeight() - 5}}) {
            // A corner pixel inset by 4 to 5 px must still be white, so the output is straightened
            // and holds no dark background at its corners.
            assertTrue("page corner white", Color.red(straight.getPixel(corner[0], corner[1])) > 200);
        }

        save(root);
        click(root, R.id.button_crop_image);
        // The rectangle mode's frame, left untouched, crops the straightened page to half its
        // width and height within 3 px.
        click(root, R.id.button_crop_rect);
        click(root, R.id.button_crop_done);
        Bitmap quarter = editorImage(editor);
        assertEquals(straight.getWidth() / 2, quarter.getWidth(), 3);
        assertEquals(straight.getHeight() / 2, quarter.getHeight(), 3);

        save(root);
        click(root, R.id.button_crop_image);
        // The full-image frame leaves the width unchanged within 2 px, and Done hides the frame
        // again.
        click(root, R.id.button_crop_full_image);
        click(root, R.id.button_crop_done);
        assertEquals(quarter.getWidth(), editorImage(editor).getWidth(), 2);
        assertEquals(View.GONE, frame.getVisibility());
    }

    @Test
    public void backAsksToDiscardOrSaveAndTheSavedImageReplacesTheNotesOne() throws Exception {
        MainActivity activity = start();
        Note note = noteWithImages("Turned", "a.png");
        File file = new File(note.getFolder(), "a.png");
        PhotoEditFragment editor = openEditor(activity, note, 0);
        // The editor lives in the viewer's child container, so closing it is checked there.
        Fragment viewer = editor.getParentFragment();
        click(editor.getView(), R.id.button_rotate_right);
        // Back with an unsaved rotation raises a dialog; its negative button discards, so the
        // editor leaves the container and the file stays 200 wide.
        activity.getOnBackPressedDispatcher().onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Discard & Exit", ask.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(viewer.getChildFragmentManager().findFragmentById(R.id.child_frag_container));
        assertEquals(200, BitmapFactory.decodeFile(file.getPath()).getWidth());

        // Editing again from the viewer gives a new editor fragment, and shown waits until its
        // image is visible.
        click(viewer.getView(), R.id.edit_image);
        idle();
        editor = shown(viewer.getChildFragmentManager().findFragmentById(R.id.child_frag_container));
        click(editor.getView(), R.id.button_rotate_right);
        activity.getOnBackPressedDispatcher().onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the save", () -> viewer.getChildFragmentManager().findFragmentById(R.id.child_frag_container) == null);
        assertEquals(150, BitmapFactory.decodeFile(file.getPath()).getWidth());

        // A second back closes the viewer; the note's image span reloads in the background until
        // its drawable is portrait, matching the turned file.
        activity.getOnBackPressedDispatcher().onBackPressed();
        NoteEditor noteEditor = find(current(activity).getView(), NoteEditor.class);
        Spanned text = noteEditor.getText();
        waitFor("the note's image", () -> {
            Drawable shown = text.getSpans(0, text.length(), FileLabelImageSpan.class)[0].getDrawable();
            return shown.getIntrinsicWidth() < shown.getIntrinsicHeight();
        });
    }

    @Test
    public void sharesAndDownloadsTheSavedImage() throws Exception {
        MainActivity activity = start();
        Note note = noteWithImages("Keep", "a.png");
        PhotoEditFragment editor = openEditor(activity, note, 0);
        View root = editor.getView();
        // Sharing, like greyscale and crop, is refused while the rotation is unsaved.
        click(root, R.id.button_rotate_left);
        click(root, R.id.button_share_image);
        assertEquals("Save changes first!", ShadowToast.getTextOfLatestToast());
        save(root);

        click(root, R.id.button_share_image);
        // The started activity is a chooser whose EXTRA_INTENT holds the real ACTION_SEND, and its
        // stream Uri ends in the note's file name.
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("a.png", ((Uri) shared.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());

        ByteArrayOutputStream downloaded = new ByteArrayOutputStream();
        // Writes to the Downloads row with id 1 are captured in this buffer; the test expects the
        // download's first insert to get that id.
        shadowOf(activity.getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), downloaded);
        click(root, R.id.button_download);
        waitFor("the download", () -> "Saved to Downloads: a.png".equals(ShadowToast.getTextOfLatestToast()));
        // The first insert's values must place the file under the Download relative path, and the
        // written bytes decode to the saved 150-wide image.
        ContentValues entry = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("Download", entry.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        byte[] bytes = downloaded.toByteArray();
        assertEquals(150, BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getWidth());
    }

    @Test
    public void cropWaitsForASaveAndItsCornersMoveAloneOrAsARectangleUnderAMagnifier() throws Exception {
        MainActivity activity = start();
        Note note = noteWithImages("Frame", "a.png");
        PhotoEditFragment editor = openEditor(activity, note, 0);
        View root = editor.getView();
        CropPolygonView frame = find(root, CropPolygonView.class);
        // Done with nothing changed only shows a toast.
        click(root, R.id.button_done);
        assertEquals("No changes to save!", ShadowToast.getTextOfLatestToast());
        click(root, R.id.button_rotate_left);
        // Crop is refused while the rotation is unsaved, and the frame stays hidden.
        click(root, R.id.button_crop_image);
        assertEquals("Save changes first!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, frame.getVisibility());
        save(root);

        click(root, R.id.button_crop_image);
        click(root, R.id.button_crop_rect);
        Map<Integer, PointF> before = frame.getPoints();
        // Drags the frame's first child (the handle of corner 0) by (20, 10). The magnifier popup
        // it uses must hold a MagnifierView and be closed once the finger lifts.
        swipe(frame.getChildAt(0), 0, 0, 20, 10);
        PopupWindow magnifier = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(magnifier.getContentView() instanceof MagnifierView);
        assertFalse(magnifier.isShowing());
        Map<Integer, PointF> rect = frame.getPoints();
        // In rectangle mode, dragging corner 0 carries both of its neighbours: corner 1 takes the
        // y change and corner 2 the x change, while corner 3 stays.
        assertEquals(before.get(0).x + 20, rect.get(0).x, 0.5);
        assertEquals(before.get(1).y + 10, rect.get(1).y, 0.5);
        assertEquals(before.get(2).x + 20, rect.get(2).x, 0.5);
        assertEquals(before.get(3).x, rect.get(3).x, 0.5);

        // In free mode only corner 0 moves; corners 1 and 2 keep their coordinates.
        click(root, R.id.button_crop_free);
        before = frame.getPoints();
        swipe(frame.getChildAt(0), 0, 0, 20, 10);
        Map<Integer, PointF> free = frame.getPoints();
        assertEquals(before.get(0).y + 10, free.get(0).y, 0.5);
        assertEquals(before.get(1).y, free.get(1).y, 0.5);
        assertEquals(before.get(2).x, free.get(2).x, 0.5);
        // Cancel hides the frame without cropping.
        click(root, R.id.button_crop_cancel);
        assertEquals(View.GONE, frame.getVisibility());
    }

    @Test
    public void coverFromTheGalleryIsEditedRemovedAndThenDrawn() throws Exception {
        MainActivity activity = start();
        // The cover is a fixed-name file in the default notebook's folder, checked directly after
        // each action.
        Notebook notebook = NotebookManager.instance.getDefaultNotebook();
        File cover = new File(notebook.getDir(), Notebook.COVER_FILE_NAME);

        // The gallery option asks for an image for a result, and the answer opens the editor in
        // the activity's main container instead of under a viewer.
        coverOption(activity, notebook, R.id.txtSetGalleryPic);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        File photo = png(activity.getCacheDir(), "beach.png", 200, 150, Color.CYAN, null);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        PhotoEditFragment editor = shown(current(activity));
        save(editor.getView());
        assertEquals(200, BitmapFactory.decodeFile(cover.getPath()).getWidth());
        // Going back returns to the notebook list, whose row cover loads in the background, hence
        // the wait for a drawable with a positive width.
        click(editor.getView(), R.id.button_go_back);
        assertTrue(current(activity) instanceof NotebookListFragment);
        ImageView shown = row(current(activity).getView(), notebook.getName()).findViewById(R.id.notebook_cover);
        waitFor("the cover", () -> shown.getDrawable() != null && shown.getDrawable().getIntrinsicWidth() > 0);

        // Editing the existing cover, turning it and saving rewrites the same file at 150 wide.
        coverOption(activity, notebook, R.id.txtEditPic);
        editor = shown(current(activity));
        click(editor.getView(), R.id.button_rotate_right);
        save(editor.getView());
        assertEquals(150, BitmapFactory.decodeFile(cover.getPath()).getWidth());
        click(editor.getView(), R.id.button_go_back);

        // Removing the cover deletes the file.
        coverOption(activity, notebook, R.id.txtRemovePic);
        assertFalse(cover.exists());

        // The draw option opens the editor on a blank canvas; after a stroke across the middle, a
        // quarter of the way down is white while the middle is not.
        coverOption(activity, notebook, R.id.txtSetDrawPic);
        editor = shown(current(activity));
        DrawingView canvas = find(editor.getView(), DrawingView.class);
        swipe(canvas, 0, canvas.getHeight() / 2f, canvas.getWidth(), canvas.getHeight() / 2f);
        save(editor.getView());
        Bitmap drawn = BitmapFactory.decodeFile(cover.getPath());
        assertEquals(Color.WHITE, drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 4));
        assertTrue(drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2) != Color.WHITE);
    }

    /**
     * Opens the notebook row's overflow menu and taps the given option in the popup it shows, then
     * lets the main looper settle.
     */
    private static void coverOption(MainActivity activity, Notebook notebook, int option) {
        View row = row(current(activity).getView(), notebook.getName());
        click(row, R.id.more);
        click(popupContent(), option);
        idle();
    }

    /**
     * Accepts the blend of a half-opaque pure red over white: for example (255,127,127) passes,
     * while full red (255,0,0) or white (255,255,255) fails the green and blue window of 128 ± 30.
     */
    private static boolean halfRed(int pixel) {
        return Color.red(pixel) > 240 && Math.abs(Color.green(pixel) - 128) < 30 && Math.abs(Color.blue(pixel) - 128) < 30;
    }
}
