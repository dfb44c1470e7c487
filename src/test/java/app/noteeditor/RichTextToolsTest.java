/*
 * Tests the rich text tools: the style buttons, the size and colour popups, checkbox lists and the
 * link dialog. Each case styles text, lists its spans with spans(), and usually saves, leaves and
 * reopens to check that the same spans come back. richNote switches rich text on first, because
 * the tools' toolbar is hidden otherwise. style selects a range and then clicks a tool. Popups are
 * answered from the latest popup window, and idle lets the posted work finish.
 */
package app.noteeditor;

import static app.noteeditor.EditorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.GridView;

import androidx.fragment.app.DialogFragment;

import com.zalterex.notepad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.dialogs.NoteEditorFragment;
import app.editor.tools.InsertLinkDialog;
import app.span.CheckboxSpan;

@RunWith(RobolectricTestRunner.class)
public class RichTextToolsTest {

    /** A note in rich text mode, with the tools' toolbar. */
    private static NoteEditorFragment richNote() {
        NoteEditorFragment f = newNote();
        menu(f, R.id.rich_text_toggle);
        return f;
    }

    private static void pickPopup(int id) {
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
        idle(100);
    }

    private static void pickColor(int position) {
        GridView grid = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.gridview);
        // Picks a grid cell by adapter position.
        grid.performItemClick(null, position, 0);
        idle(100);
    }

    private static void style(NoteEditorFragment f, int start, int end, int button) {
        editor(f).setSelection(start, end);
        click(f, button);
    }

    @Test
    public void styleToolsApplyAndReloadSameSpans() {
        NoteEditorFragment f = richNote();
        NoteEditor editor = editor(f);
        type(editor, "bold italic under strike big red mark");
        // The ranges follow the words of the typed text: 0-4 "bold", 5-11 "italic", 12-17 "under",
        // 18-24 "strike", 25-28 "big", 29-32 "red" and 33-37 "mark".
        style(f, 0, 4, R.id.button_bold);
        style(f, 5, 11, R.id.button_italic);
        style(f, 12, 17, R.id.button_underline);
        style(f, 18, 24, R.id.button_strikethrough);
        style(f, 25, 28, R.id.button_fontsize);
        pickPopup(R.id.font_size_large);
        style(f, 29, 32, R.id.button_fontcolor);
        pickColor(1); // #F44336
        style(f, 33, 37, R.id.button_bgcolor);
        pickColor(2); // #F28B82
        List<String> made = spans(editor.getText());
        // Italic is listed last although it was applied second. The reload check compares whole
        // lists, so it passes only if the reloaded spans come back in this same order.
        assertEquals("[0-4 style1, 12-17 underline, 18-24 strike, 25-28 size65, 29-32 colorfff44336,"
                + " 33-37 bgfff28b82, 5-11 style2]", made.toString());

        // The note is saved from the menu before leaving, so the reopened note reads the stored
        // HTML.
        menu(f, R.id.saveNote);
        assertEquals(made, spans(editor(leaveAndReopen()).getText()));
    }

    @Test
    public void onlyTheActiveToolIsHighlighted() {
        NoteEditorFragment f = richNote();
        type(editor(f), "word");
        style(f, 0, 4, R.id.button_bold);
        GradientDrawable bold = (GradientDrawable) f.getView().findViewById(R.id.button_bold).getBackground();
        GradientDrawable italic = (GradientDrawable) f.getView().findViewById(R.id.button_italic).getBackground();
        // The active tool's background gets a fill colour while the others are left with 0, so
        // only bold is highlighted over the bold word.
        assertEquals(0x88EDEAEA, bold.getColor().getDefaultColor());
        assertEquals(0, italic.getColor().getDefaultColor());
    }

    /**
     * Sends a down event and then an up event 50 ms later at the same point, then idles so any
     * delayed touch handling runs.
     */
    private static void tap(NoteEditor editor, float x, float y) {
        long t = SystemClock.uptimeMillis();
        editor.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        editor.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(500);
    }

    /**
     * Applies the span's draw state to a fresh paint and reads the strike flag, which a ticked box
     * sets.
     */
    private static boolean struck(CheckboxSpan box) {
        TextPaint paint = new TextPaint();
        box.updateDrawState(paint);
        return paint.isStrikeThruText();
    }

    @Test
    public void checkboxTickStrikesTheLine() {
        NoteEditorFragment f = richNote();
        NoteEditor editor = editor(f);
        click(f, R.id.button_checkbox);
        type(editor, "milk");
        type(editor, "\n"); // Enter continues the list
        type(editor, "eggs");
        // Each item starts with a zero width space, so "milk" gives 0-5. After the newline at 5,
        // "eggs" gives 6-11.
        assertEquals("[0-5 CheckboxSpan:zalterex://checkboxuncheckd, 6-11 CheckboxSpan:zalterex://checkboxuncheckd]",
                spans(editor.getText()).toString());

        // A point just inside the padding lands on the first line's box.
        tap(editor, editor.getTotalPaddingLeft() + 5, editor.getTotalPaddingTop() + 5); // the first box
        // Looking up one character into each item finds that item's checkbox span.
        CheckboxSpan milk = editor.getText().getSpans(0, 1, CheckboxSpan.class)[0];
        CheckboxSpan eggs = editor.getText().getSpans(7, 8, CheckboxSpan.class)[0];
        assertTrue(struck(milk));
        assertFalse(struck(eggs));

        menu(f, R.id.saveNote);
        NoteEditor reopened = editor(leaveAndReopen());
        assertEquals("[0-5 CheckboxSpan:zalterex://checkboxcheckd, 6-11 CheckboxSpan:zalterex://checkboxuncheckd]",
                spans(reopened.getText()).toString());
        assertTrue(struck(reopened.getText().getSpans(0, 1, CheckboxSpan.class)[0]));
    }

    @Test
    public void enterOnAnEmptyItemEndsTheList() {
        NoteEditorFragment f = richNote();
        NoteEditor editor = editor(f);
        click(f, R.id.button_checkbox);
        type(editor, "milk");
        type(editor, "\n");
        // A second Enter on an empty item removes its marker and span, leaving an empty line where
        // the list ends.
        type(editor, "\n");
        type(editor, "done");
        assertEquals("\u200bmilk\n\ndone", editor.getText().toString());
        assertEquals("[0-5 CheckboxSpan:zalterex://checkboxuncheckd]", spans(editor.getText()).toString());
    }

    private static DialogFragment linkDialog() {
        return (DialogFragment) activity().getSupportFragmentManager().findFragmentByTag(InsertLinkDialog.class.getName());
    }

    /**
     * Sets the address field, presses done and idles so the dialog can close or stay.
     */
    private static void fillLinkDialog(String link) {
        ((EditText) linkDialog().getView().findViewById(R.id.link_address)).setText(link);
        linkDialog().getView().findViewById(R.id.done).performClick();
        idle(100);
    }

    @Test
    public void insertLinkRefusesAnEmptyAddress() {
        NoteEditorFragment f = richNote();
        NoteEditor editor = editor(f);
        type(editor, "see docs");
        editor.setSelection(4, 8);
        click(f, R.id.button_insert_link);
        // The display text field is filled from the selected word "docs".
        assertEquals("docs", ((EditText) linkDialog().getView().findViewById(R.id.display_text)).getText().toString());

        fillLinkDialog("");
        // An empty address keeps the dialog open and adds no span.
        assertNotNull(linkDialog());
        assertEquals("[]", spans(editor.getText()).toString());

        fillLinkDialog("example.com/docs");
        assertNull(linkDialog());
        assertEquals("[4-8 URLSpan:http://example.com/docs]", spans(editor.getText()).toString());
        menu(f, R.id.saveNote);
        assertEquals("[4-8 URLSpan:http://example.com/docs]", spans(editor(leaveAndReopen()).getText()).toString());
    }

    @Test
    public void linkOverABackwardSelection() {
        NoteEditorFragment f = richNote();
        NoteEditor editor = editor(f);
        type(editor, "see docs");
        // The cursor is before the anchor, and the span must still cover 4 to 8.
        editor.setSelection(8, 4); // dragged from the end back to the start
        click(f, R.id.button_insert_link);
        fillLinkDialog("example.com");
        assertEquals("[4-8 URLSpan:http://example.com]", spans(editor.getText()).toString());
    }

    @Test
    public void markupCharactersSpacesAndLineCrossingStylesReloadTheSame() {
        NoteEditorFragment f = richNote();
        NoteEditor editor = editor(f);
        // The text holds leading and double spaces, markup characters, quotes, an empty line and
        // an emoji made of two surrogate chars, so the saved HTML must escape and keep all of
        // them.
        type(editor, "  a  <b> & \"c\"\n\n  two \ud83d\ude00\nthree");
        String text = editor.getText().toString();
        // 4 to 24 runs from the space before "<b>" across the empty line at 15 to the end of the
        // emoji at 22-23.
        style(f, 4, 24, R.id.button_bold); // across the empty line
        editor.setSelection(24);
        click(f, R.id.button_bold); // off again
        // 22 to 28 covers the emoji, the line break at 24 and "thr".
        style(f, 22, 28, R.id.button_strikethrough); // across a line end
        List<String> made = spans(editor.getText());
        menu(f, R.id.saveNote);
        NoteEditor reopened = editor(leaveAndReopen());
        assertEquals(text, reopened.getText().toString());
        assertEquals(made, spans(reopened.getText()));
    }
}
