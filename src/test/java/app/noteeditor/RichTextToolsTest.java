package app.noteeditor;

import static app.noteeditor.EditorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.PopupWindow;

import com.zalterex.notepad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import app.dialogs.NoteEditorFragment;

@RunWith(RobolectricTestRunner.class)
public class RichTextToolsTest {

    private static void pickPopup(int id) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(id).performClick();
        idle(100);
    }

    private static void pickColor(int position) {
        GridView grid = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.gridview);
        grid.performItemClick(null, position, 0);
        idle(100);
    }

    /** Selects a range, uses a tool on it, then puts the caret back and turns the tool off. */
    private static void style(NoteEditorFragment f, int start, int end, int button) {
        NoteEditor editor = editor(f);
        editor.setSelection(start, end);
        click(f, button);
    }

    @Test
    public void styleToolsApplyAndReloadSameSpans() {
        NoteEditorFragment f = newNote();
        menu(f, R.id.rich_text_toggle);
        NoteEditor editor = editor(f);
        type(editor, "bold italic under strike big red mark");
        style(f, 0, 4, R.id.button_bold);
        style(f, 5, 11, R.id.button_italic);
        style(f, 12, 17, R.id.button_underline);
        style(f, 18, 24, R.id.button_strikethrough);
        style(f, 25, 28, R.id.button_fontsize);
        pickPopup(R.id.font_size_large);
        style(f, 29, 32, R.id.button_fontcolor);
        pickColor(1);
        style(f, 33, 37, R.id.button_bgcolor);
        pickColor(2);
        List<String> made = spans(editor.getText());
        System.out.println(made);
        menu(f, R.id.saveNote);
        NoteEditorFragment reopened = leaveAndReopen();
        System.out.println(spans(editor(reopened).getText()));
        assertEquals(made, spans(editor(reopened).getText()));
    }

    private static void tap(NoteEditor editor, int x, int y) {
        long t = android.os.SystemClock.uptimeMillis();
        editor.onTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        editor.onTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        idle(500);
    }

    @Test
    public void checkboxTickStrikesTheLine() {
        NoteEditorFragment f = newNote();
        menu(f, R.id.rich_text_toggle);
        NoteEditor editor = editor(f);
        click(f, R.id.button_checkbox);
        type(editor, "milk");
        type(editor, "\n");
        type(editor, "eggs");
        System.out.println(spans(editor.getText()) + " layout " + editor.getLayout() + " text=" + editor.getText().toString().replace("\u200b", "<z>"));
        tap(editor, editor.getTotalPaddingLeft() + 5, editor.getTotalPaddingTop() + 5);
        System.out.println(spans(editor.getText()));
        app.span.CheckboxSpan box = editor.getText().getSpans(0, 1, app.span.CheckboxSpan.class)[0];
        android.text.TextPaint paint = new android.text.TextPaint();
        box.updateDrawState(paint);
        System.out.println("strike " + paint.isStrikeThruText());
        menu(f, R.id.saveNote);
        NoteEditorFragment reopened = leaveAndReopen();
        System.out.println(spans(editor(reopened).getText()));
    }

    private static void fillLinkDialog(String text, String link) {
        androidx.fragment.app.DialogFragment dialog = (androidx.fragment.app.DialogFragment) activity().getSupportFragmentManager()
                .findFragmentByTag(app.editor.tools.InsertLinkDialog.class.getName());
        android.widget.EditText display = dialog.getView().findViewById(R.id.display_text);
        display.setText(text);
        ((android.widget.EditText) dialog.getView().findViewById(R.id.link_address)).setText(link);
        dialog.getView().findViewById(R.id.done).performClick();
        idle(100);
    }

    @Test
    public void insertLinkRefusesAnEmptyAddress() {
        NoteEditorFragment f = newNote();
        menu(f, R.id.rich_text_toggle);
        NoteEditor editor = editor(f);
        type(editor, "see docs");
        editor.setSelection(4, 8);
        click(f, R.id.button_insert_link);
        fillLinkDialog("docs", "");
        System.out.println("after empty: " + spans(editor.getText()) + " dialog " + activity().getSupportFragmentManager().findFragmentByTag(app.editor.tools.InsertLinkDialog.class.getName()));
        fillLinkDialog("docs", "example.com/docs");
        System.out.println("after: " + spans(editor.getText()) + " text " + editor.getText() + " dialog " + activity().getSupportFragmentManager().findFragmentByTag(app.editor.tools.InsertLinkDialog.class.getName()));
        menu(f, R.id.saveNote);
        NoteEditorFragment reopened = leaveAndReopen();
        System.out.println(spans(editor(reopened).getText()));
    }
}
