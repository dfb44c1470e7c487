package app.notepad.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;
import com.zalterex.notepad.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

import app.dialogs.NotebookListFragment;
import app.notebook.Notebook;
import app.notebook.NotebookManager;
import ja.burhanrashid52.photoeditor.DrawingView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoCoverTest {

    @Test
    public void coverFromTheGalleryIsEditedRemovedAndThenDrawn() throws Exception {
        MainActivity activity = TestSupport.startApp();
        Notebook notebook = NotebookManager.instance.getDefaultNotebook();
        File cover = new File(notebook.getDir(), Notebook.COVER_FILE_NAME);

        coverOption(activity, notebook, R.id.txtSetGalleryPic);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        File photo = PhotoTestSteps.png(activity.getCacheDir(), "beach.png", 200, 150, Color.CYAN, null);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        PhotoEditFragment editor = editorOnScreen(activity);
        save(editor);
        assertEquals(200, BitmapFactory.decodeFile(cover.getPath()).getWidth());
        editor.getView().findViewById(R.id.button_go_back).performClick();
        assertTrue(PhotoTestSteps.current(activity) instanceof NotebookListFragment);
        ImageView shown = PhotoTestSteps.row(PhotoTestSteps.current(activity).getView(), notebook.getName()).findViewById(R.id.notebook_cover);
        PhotoTestSteps.waitFor("the cover", () -> shown.getDrawable() != null && shown.getDrawable().getIntrinsicWidth() > 0);

        coverOption(activity, notebook, R.id.txtEditPic);
        editor = editorOnScreen(activity);
        editor.getView().findViewById(R.id.button_rotate_right).performClick();
        save(editor);
        assertEquals(150, BitmapFactory.decodeFile(cover.getPath()).getWidth());
        editor.getView().findViewById(R.id.button_go_back).performClick();

        coverOption(activity, notebook, R.id.txtRemovePic);
        assertFalse(cover.exists());

        coverOption(activity, notebook, R.id.txtSetDrawPic);
        editor = editorOnScreen(activity);
        DrawingView canvas = PhotoTestSteps.find(editor.getView(), DrawingView.class);
        PhotoTestSteps.swipe(canvas, 0, canvas.getHeight() / 2f, canvas.getWidth(), canvas.getHeight() / 2f);
        save(editor);
        Bitmap drawn = BitmapFactory.decodeFile(cover.getPath());
        assertEquals(Color.WHITE, drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 4));
        assertTrue(drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2) != Color.WHITE);
    }

    private static void coverOption(MainActivity activity, Notebook notebook, int option) {
        View row = PhotoTestSteps.row(PhotoTestSteps.current(activity).getView(), notebook.getName());
        row.findViewById(R.id.more).performClick();
        PhotoTestSteps.popupContent().findViewById(option).performClick();
        PhotoTestSteps.idle();
    }

    private static PhotoEditFragment editorOnScreen(MainActivity activity) {
        PhotoEditFragment editor = (PhotoEditFragment) PhotoTestSteps.current(activity);
        View image = editor.getView().findViewById(R.id.photoEditorView);
        PhotoTestSteps.waitFor("the editor's image", () -> image.getVisibility() == View.VISIBLE);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        return editor;
    }

    private static void save(PhotoEditFragment editor) {
        ShadowToast.reset();
        editor.getView().findViewById(R.id.button_done).performClick();
        PhotoTestSteps.waitFor("the save", () -> "Image saved!".equals(ShadowToast.getTextOfLatestToast()));
    }
}
