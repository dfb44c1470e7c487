package app.notepad.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import android.os.SystemClock;
import android.view.MotionEvent;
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
import com.zalterex.notepad.TestSupport;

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

import app.notebook.Note;
import app.noteeditor.NoteEditor;
import app.span.FileLabelImageSpan;
import cropper.CropPolygonView;
import cropper.MagnifierView;
import ja.burhanrashid52.photoeditor.DrawingView;
import top.defaults.colorpicker.ColorPickerView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoEditorTest {

    @Test
    public void brushOfChosenSizeOpacityAndColourErasesUndoesRedoesAndIsSavedIntoTheNote() throws Exception {
        MainActivity activity = TestSupport.startApp();
        Note note = PhotoTestSteps.noteWithImages("Sketch", "a.png");
        PhotoTestSteps.png(note.getFolder(), "a.png", 200, 150, Color.WHITE, null);
        PhotoEditFragment editor = PhotoTestSteps.openEditor(activity, note, 0);
        View root = editor.getView();

        root.findViewById(R.id.button_draw_mode).performClick();
        View brush = PhotoTestSteps.popupContent();
        ((SeekBar) brush.findViewById(R.id.brush_size)).setProgress(40);
        ((SeekBar) brush.findViewById(R.id.opacity)).setProgress(50);
        root.findViewById(R.id.button_select_color).performClick();
        View colours = PhotoTestSteps.popupContent();
        PhotoTestSteps.swipe(colours.findViewById(R.id.colorPicker), 0, 0, 0, 0);
        colours.findViewById(R.id.button_done).performClick();

        View image = root.findViewById(R.id.photoEditorView);
        DrawingView canvas = PhotoTestSteps.find(image, DrawingView.class);
        float midY = canvas.getHeight() / 2f;
        PhotoTestSteps.swipe(canvas, 0, midY, canvas.getWidth(), midY);
        int x = canvas.getLeft() + canvas.getWidth() / 2;
        int y = canvas.getTop() + (int) midY;
        int drawn = PhotoTestSteps.screen(image).getPixel(x, y + 15);
        assertTrue("half-opaque red over white", halfRed(drawn));

        root.findViewById(R.id.button_eraser).performClick();
        PhotoTestSteps.swipe(canvas, 0, midY, canvas.getWidth(), midY);
        assertEquals(Color.WHITE, PhotoTestSteps.screen(image).getPixel(x, y));
        root.findViewById(R.id.button_undo).performClick();
        assertEquals(drawn, PhotoTestSteps.screen(image).getPixel(x, y + 15));
        root.findViewById(R.id.button_redo).performClick();
        assertEquals(Color.WHITE, PhotoTestSteps.screen(image).getPixel(x, y));
        root.findViewById(R.id.button_undo).performClick();

        root.findViewById(R.id.button_done).performClick();
        PhotoTestSteps.waitFor("the save", () -> "Image saved!".equals(ShadowToast.getTextOfLatestToast()));
        Bitmap saved = BitmapFactory.decodeFile(new File(note.getFolder(), "a.png").getPath());
        assertEquals(200, saved.getWidth());
        assertTrue(halfRed(saved.getPixel(100, 75)));
    }

    @Test
    public void addsTextAGalleryImageAnEmojiAndAnArrow() throws Exception {
        MainActivity activity = TestSupport.startApp();
        Note note = PhotoTestSteps.noteWithImages("Stickers", "a.png");
        PhotoEditFragment editor = PhotoTestSteps.openEditor(activity, note, 0);
        View root = editor.getView();
        ViewGroup image = root.findViewById(R.id.photoEditorView);
        int views = image.getChildCount();

        root.findViewById(R.id.button_add_text).performClick();
        AlertDialog textDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) textDialog.findViewById(R.id.add_text)).setText("Hello");
        textDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PhotoTestSteps.idle();
        assertEquals(views + 1, image.getChildCount());
        assertTrue(PhotoTestSteps.hasText(image.getChildAt(views), "Hello"));

        root.findViewById(R.id.button_add_image).performClick();
        PhotoTestSteps.popupContent().findViewById(R.id.insert_gallery_image).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File sticker = PhotoTestSteps.png(activity.getCacheDir(), "sticker.png", 60, 60, Color.BLUE, null);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(sticker)));
        PhotoTestSteps.waitFor("the sticker", () -> image.getChildCount() == views + 2);
        assertNotNull(PhotoTestSteps.find(image.getChildAt(views + 1), ImageView.class));

        root.findViewById(R.id.button_add_image).performClick();
        PhotoTestSteps.popupContent().findViewById(R.id.insert_emoji).performClick();
        PhotoTestSteps.idle();
        RecyclerView emojis = ShadowDialog.getLatestDialog().findViewById(R.id.rvEmoji);
        String emoji = ((TextView) emojis.getChildAt(0).findViewById(R.id.txtEmoji)).getText().toString();
        assertEquals("\uD83D\uDE00", emoji);
        emojis.getChildAt(0).performClick();
        PhotoTestSteps.idle();
        assertTrue(PhotoTestSteps.hasText(image.getChildAt(views + 2), emoji));

        root.findViewById(R.id.button_add_image).performClick();
        PhotoTestSteps.popupContent().findViewById(R.id.insert_arrow_image).performClick();
        PhotoTestSteps.idle();
        assertEquals(views + 4, image.getChildCount());
    }

    @Test
    public void rotatesBothWaysThenTurnsGreyAndBlackAndWhite() throws Exception {
        MainActivity activity = TestSupport.startApp();
        Note note = PhotoTestSteps.noteWithImages("Turns", "a.png");
        PhotoTestSteps.marked(note.getFolder(), "a.png", 200, 150);
        PhotoEditFragment editor = PhotoTestSteps.openEditor(activity, note, 0);
        View root = editor.getView();

        root.findViewById(R.id.button_rotate_right).performClick();
        Bitmap right = PhotoTestSteps.editorImage(editor);
        assertEquals(150, right.getWidth());
        assertEquals(Color.BLACK, right.getPixel(145, 5));
        root.findViewById(R.id.button_rotate_left).performClick();
        root.findViewById(R.id.button_rotate_left).performClick();
        Bitmap left = PhotoTestSteps.editorImage(editor);
        assertEquals(Color.BLACK, left.getPixel(5, 195));

        root.findViewById(R.id.button_gray).performClick();
        assertEquals("Save changes first!", ShadowToast.getTextOfLatestToast());
        save(root);
        root.findViewById(R.id.button_gray).performClick();
        int grey = PhotoTestSteps.editorImage(editor).getPixel(100, 100);
        assertEquals(Color.red(grey), Color.green(grey));
        assertEquals(Color.red(grey), Color.blue(grey));
        assertTrue(Color.red(grey) > 60 && Color.red(grey) < 110);

        save(root);
        root.findViewById(R.id.button_black_white).performClick();
        Bitmap blackWhite = PhotoTestSteps.editorImage(editor);
        assertEquals(Color.WHITE, blackWhite.getPixel(100, 100));
        assertEquals(Color.BLACK, blackWhite.getPixel(5, blackWhite.getHeight() - 5));
    }

    @Test
    public void cropsThePageFoundStraightThenARectangleThenTheWholeImage() throws Exception {
        MainActivity activity = TestSupport.startApp();
        Note note = PhotoTestSteps.noteWithImages("Receipt", "a.png");
        PhotoTestSteps.page(note.getFolder(), "a.png");
        PhotoEditFragment editor = PhotoTestSteps.openEditor(activity, note, 0);
        View root = editor.getView();
        CropPolygonView frame = PhotoTestSteps.find(root, CropPolygonView.class);

        root.findViewById(R.id.button_crop_image).performClick();
        PhotoTestSteps.idle();
        assertEquals(View.VISIBLE, frame.getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.toolbar_cropper).getVisibility());
        root.findViewById(R.id.button_crop_done).performClick();
        Bitmap straight = PhotoTestSteps.editorImage(editor);
        assertEquals(320, straight.getWidth(), 6);
        assertEquals(221, straight.getHeight(), 6);
        for (int[] corner : new int[][]{{4, 4}, {straight.getWidth() - 5, 4}, {4, straight.getHeight() - 5},
                {straight.getWidth() - 5, straight.getHeight() - 5}}) {
            assertTrue("page corner white", Color.red(straight.getPixel(corner[0], corner[1])) > 200);
        }

        save(root);
        root.findViewById(R.id.button_crop_image).performClick();
        root.findViewById(R.id.button_crop_rect).performClick();
        root.findViewById(R.id.button_crop_done).performClick();
        Bitmap quarter = PhotoTestSteps.editorImage(editor);
        assertEquals(straight.getWidth() / 2, quarter.getWidth(), 3);
        assertEquals(straight.getHeight() / 2, quarter.getHeight(), 3);

        save(root);
        root.findViewById(R.id.button_crop_image).performClick();
        root.findViewById(R.id.button_crop_full_image).performClick();
        root.findViewById(R.id.button_crop_done).performClick();
        assertEquals(quarter.getWidth(), PhotoTestSteps.editorImage(editor).getWidth(), 2);
        assertEquals(View.GONE, frame.getVisibility());
    }

    @Test
    public void backAsksToDiscardOrSaveAndTheSavedImageReplacesTheNotesOne() throws Exception {
        MainActivity activity = TestSupport.startApp();
        Note note = PhotoTestSteps.noteWithImages("Turned", "a.png");
        File file = new File(note.getFolder(), "a.png");
        PhotoEditFragment editor = PhotoTestSteps.openEditor(activity, note, 0);
        Fragment viewer = editor.getParentFragment();
        editor.getView().findViewById(R.id.button_rotate_right).performClick();
        activity.getOnBackPressedDispatcher().onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Discard & Exit", ask.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        PhotoTestSteps.idle();
        assertNull(viewer.getChildFragmentManager().findFragmentById(R.id.child_frag_container));
        assertEquals(200, BitmapFactory.decodeFile(file.getPath()).getWidth());

        viewer.getView().findViewById(R.id.edit_image).performClick();
        PhotoTestSteps.idle();
        editor = (PhotoEditFragment) viewer.getChildFragmentManager().findFragmentById(R.id.child_frag_container);
        View image = editor.getView().findViewById(R.id.photoEditorView);
        PhotoTestSteps.waitFor("the image in the editor", () -> image.getVisibility() == View.VISIBLE);
        editor.getView().findViewById(R.id.button_rotate_right).performClick();
        activity.getOnBackPressedDispatcher().onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PhotoTestSteps.waitFor("the save", () -> viewer.getChildFragmentManager().findFragmentById(R.id.child_frag_container) == null);
        assertEquals(150, BitmapFactory.decodeFile(file.getPath()).getWidth());

        activity.getOnBackPressedDispatcher().onBackPressed();
        NoteEditor noteEditor = PhotoTestSteps.find(PhotoTestSteps.current(activity).getView(), NoteEditor.class);
        Spanned text = noteEditor.getText();
        PhotoTestSteps.waitFor("the note's image", () -> {
            Drawable shown = text.getSpans(0, text.length(), FileLabelImageSpan.class)[0].getDrawable();
            return shown.getIntrinsicWidth() < shown.getIntrinsicHeight();
        });
    }

    @Test
    public void sharesAndDownloadsTheSavedImage() throws Exception {
        MainActivity activity = TestSupport.startApp();
        Note note = PhotoTestSteps.noteWithImages("Keep", "a.png");
        PhotoEditFragment editor = PhotoTestSteps.openEditor(activity, note, 0);
        View root = editor.getView();
        root.findViewById(R.id.button_rotate_left).performClick();
        root.findViewById(R.id.button_share_image).performClick();
        assertEquals("Save changes first!", ShadowToast.getTextOfLatestToast());
        save(root);

        root.findViewById(R.id.button_share_image).performClick();
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("a.png", ((Uri) shared.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());

        ByteArrayOutputStream downloaded = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), downloaded);
        root.findViewById(R.id.button_download).performClick();
        PhotoTestSteps.waitFor("the download", () -> "Saved to Downloads: a.png".equals(ShadowToast.getTextOfLatestToast()));
        ContentValues entry = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("Download", entry.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        byte[] bytes = downloaded.toByteArray();
        assertEquals(150, BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getWidth());
    }

    @Test
    public void cropWaitsForASaveAndItsCornersMoveAloneOrAsARectangleUnderAMagnifier() throws Exception {
        MainActivity activity = TestSupport.startApp();
        Note note = PhotoTestSteps.noteWithImages("Frame", "a.png");
        PhotoEditFragment editor = PhotoTestSteps.openEditor(activity, note, 0);
        View root = editor.getView();
        CropPolygonView frame = PhotoTestSteps.find(root, CropPolygonView.class);
        root.findViewById(R.id.button_done).performClick();
        assertEquals("No changes to save!", ShadowToast.getTextOfLatestToast());
        root.findViewById(R.id.button_rotate_left).performClick();
        root.findViewById(R.id.button_crop_image).performClick();
        assertEquals("Save changes first!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, frame.getVisibility());
        save(root);

        root.findViewById(R.id.button_crop_image).performClick();
        root.findViewById(R.id.button_crop_rect).performClick();
        Map<Integer, PointF> before = frame.getPoints();
        View topLeft = frame.getChildAt(0);
        long now = SystemClock.uptimeMillis();
        topLeft.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        PopupWindow magnifier = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(magnifier.isShowing());
        assertTrue(magnifier.getContentView() instanceof MagnifierView);
        topLeft.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 20, 10, 0));
        topLeft.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 20, 10, 0));
        assertFalse(magnifier.isShowing());
        Map<Integer, PointF> rect = frame.getPoints();
        assertEquals(before.get(0).x + 20, rect.get(0).x, 0.5);
        assertEquals(before.get(1).y + 10, rect.get(1).y, 0.5);
        assertEquals(before.get(2).x + 20, rect.get(2).x, 0.5);
        assertEquals(before.get(3).x, rect.get(3).x, 0.5);

        root.findViewById(R.id.button_crop_free).performClick();
        before = frame.getPoints();
        now = SystemClock.uptimeMillis();
        topLeft.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        topLeft.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 20, 10, 0));
        topLeft.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 20, 10, 0));
        Map<Integer, PointF> free = frame.getPoints();
        assertEquals(before.get(0).y + 10, free.get(0).y, 0.5);
        assertEquals(before.get(1).y, free.get(1).y, 0.5);
        assertEquals(before.get(2).x, free.get(2).x, 0.5);
        root.findViewById(R.id.button_crop_cancel).performClick();
        assertEquals(View.GONE, frame.getVisibility());
    }

    private static void save(View root) {
        ShadowToast.reset();
        root.findViewById(R.id.button_done).performClick();
        PhotoTestSteps.waitFor("the save", () -> "Image saved!".equals(ShadowToast.getTextOfLatestToast()));
    }

    private static boolean halfRed(int pixel) {
        return Color.red(pixel) > 240 && Math.abs(Color.green(pixel) - 128) < 30 && Math.abs(Color.blue(pixel) - 128) < 30;
    }
}
