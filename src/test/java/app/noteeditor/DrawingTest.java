/*
 * Checks that a freehand drawing made in the editor's drawing screen ends up as an image tile in
 * the note. The draw entry opens PhotoEditFragment in the editor's child container and hides the
 * editor. A down, move and up touch sequence draws one stroke, the done button saves it, and back
 * returns to the editor.
 */
package app.noteeditor;

import static app.noteeditor.EditorTestSupport.*;
import static app.notepad.ui.PhotoTestSteps.find;
import static app.notepad.ui.PhotoTestSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.zalterex.notepad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import app.dialogs.NoteEditorFragment;
import app.notepad.ui.PhotoEditFragment;
import app.span.FileLabelImageSpan;
import ja.burhanrashid52.photoeditor.DrawingView;

@RunWith(RobolectricTestRunner.class)
public class DrawingTest {

    @Test
    public void aDrawingLandsInTheNote() throws Exception {
        NoteEditorFragment f = newNote();
        NoteEditor editor = editor(f);
        menu(f, R.id.add_draw_image);
        idle(1000);
        // The drawing screen lives in the note fragment's child fragment manager, not in the
        // activity's.
        Fragment child = f.getChildFragmentManager().findFragmentById(R.id.child_frag_container);
        assertTrue(child instanceof PhotoEditFragment);
        assertEquals(View.GONE, editor.getVisibility());

        DrawingView drawing = find(child.getView(), DrawingView.class);
        long t = SystemClock.uptimeMillis();
        // Three events, 10 ms apart, form one stroke from (10,10) through (50,60) to (90,80).
        drawing.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        drawing.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, 60, 0));
        drawing.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 90, 80, 0));
        idle(100);
        child.getView().findViewById(R.id.button_done).performClick();
        waitFor("the drawing", () -> editor.getText().getSpans(0, editor.length(), FileLabelImageSpan.class).length == 1);

        String source = editor.getText().getSpans(0, editor.length(), FileLabelImageSpan.class)[0].getSource();
        // The tile names a file of PhotoEditor_ followed by digits and .jpg, under the image/png
        // type.
        assertTrue(source, source.matches("dmafile://image/png://PhotoEditor_\\d+\\.jpg"));
        File saved = new File(view(f).getNote().getFolder(), source.split("://")[2]);
        // A decoded bitmap of positive width shows that a readable image was written to the note
        // folder.
        assertTrue(BitmapFactory.decodeFile(saved.getPath()).getWidth() > 0);

        back();
        // Back closes the drawing screen, showing the editor again and hiding the child container.
        assertEquals(View.VISIBLE, editor.getVisibility());
        assertEquals(View.GONE, view(f).childFragmentContainer.getVisibility());
    }
}
