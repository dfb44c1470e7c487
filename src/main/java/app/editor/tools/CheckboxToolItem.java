/*
 * Turns a toolbar view into a checkbox tool for the note editor. A click stores the selection
 * bounds in the inherited selection range. If the tool is inactive, it wraps the caret's line or
 * the selected range in a CheckboxSpan. If the tool is active, it switches off and removes the
 * first span found on the caret's line. While the tool is active, applySpan reacts to the text
 * before the caret: an empty line ends checkbox mode, a single newline re-attaches the span, and
 * other text stretches the span over the stored range.
 */
package app.editor.tools;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.text.style.URLSpan;
import android.view.View;

import app.noteeditor.NoteEditor;
import app.span.CheckboxSpan;

import com.zalterex.notepad.R;

public class CheckboxToolItem extends SpanToolItem
{
    /**
     * Static fields, so every constructor overwrites both icons and every item, plus the static
     * factory, shares them; they stay null until the first constructor has run.
     */
    public static Drawable checkedIcon;
    public static Drawable uncheckedIcon;


    public CheckboxToolItem(NoteEditor editor, View view)
    {
        this.tag = "CheckboxToolItem";

        checkedIcon = view.getContext().getDrawable(R.drawable.ic_checkbox_checkd);
        uncheckedIcon = view.getContext().getDrawable(R.drawable.ic_checkbox_uncheckd);


        this.editor = editor;

        this.view = view;
        this.setHighlight(view, this.active);
        this.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Raw bounds are stored as they are, so for a backwards selection start is greater
                // than end.
                selection.start = Selection.getSelectionStart(editor.getText());
                selection.end = Selection.getSelectionEnd(editor.getText());

                // The note is flagged dirty before any branch runs, even when no span ends up
                // changing.
                editor.setDirty(true);

                if (active == false)
                {
                    // A collapsed caret turns checkbox mode on, and the span range becomes the
                    // whole line that holds the caret.
                    if( selection.start == selection.end)
                    {
                        active = !active;
                        setHighlight(CheckboxToolItem.this.view, active);

                        Layout layout = editor.getLayout();

                        // Layout lines are visual lines, so in a wrapped paragraph only the
                        // segment holding the caret is used.
                        int line = layout.getLineForOffset(selection.start);

                        int lineStart= layout.getLineStart(line);
                        int lineEnd = layout.getLineEnd(line);

                        Editable editable = editor.getEditableText();
                        // The zero-width space goes at the very end of the text, not at the caret;
                        // lineStart and lineEnd were taken before this, so they still describe the
                        // caret's line.
                        editable.append("\u200B");

                        // An empty line (lineStart equals lineEnd) gets no span.
                        if(lineStart != lineEnd && isSelectionStored())
                        {
                            editable.setSpan(createUncheckedSpan("zalterex://checkboxuncheckd"), lineStart, lineEnd, getSpanFlags());
                        }
                    }
                    else
                    {

                        // With a range selected, the highlight is set on and then off. The range
                        // gets a span, and the stored selection is reset to 0..0, so the tool
                        // stays inactive.
                        setHighlight(CheckboxToolItem.this.view, true);

                        Editable editable = editor.getEditableText();
                        editable.append("\u200B");

                        if(isSelectionStored())
                        {
                            editable.setSpan(createUncheckedSpan("zalterex://checkboxuncheckd"), selection.start, selection.end, getSpanFlags());
                        }
                        setHighlight(CheckboxToolItem.this.view, false);
                        selection.start = 0;
                        selection.end = 0;
                    }
                }
                else
                {
                    // A second click while active leaves checkbox mode and detaches one span from
                    // the caret's line; the line's text is kept.
                    active = false;
                    setHighlight(CheckboxToolItem.this.view, active);


                    Layout layout = editor.getLayout();
                    Editable editable = editor.getEditableText();

                    int line = layout.getLineForOffset(selection.start);
                    int lineStart= layout.getLineStart(line);
                    int lineEnd = layout.getLineEnd(line);

                    Object[] spansAtLine = getSpansInRange(editable, lineStart,  lineEnd);

                    if(spansAtLine.length > 0)
                    {
                        // Only the first span returned is removed, even when several overlap the
                        // line.
                        Object spanToRemove = spansAtLine[0];
                        editable.removeSpan(spanToRemove);
                    }
                }
            }
        });
    }


    /**
     * Passes 35 where createUncheckedSpan passes 40; both read the shared static icons.
     */
    public static CheckboxSpan createCheckboxSpan(String divString) {
        return new CheckboxSpan(divString, checkedIcon, uncheckedIcon, 35);
    }


    public Object createUncheckedSpan(String divString) {
        return new CheckboxSpan(divString, checkedIcon, uncheckedIcon, 40);
    }


    /**
     * Span lookups through the base class search for URLSpan.class.
     */
    @Override
    public Class getSpanType()
    {
        return URLSpan.class;
    }


    @Override
    public Object createSpan()
    {
        // This tool builds its spans through createUncheckedSpan, not createSpan.
        return null;
    }


    @Override
    public void applySpan(Editable editable)
    {
        int min = Math.min(Selection.getSelectionStart(editable), Selection.getSelectionEnd(editable));
        int max = Math.max(Selection.getSelectionStart(editable), Selection.getSelectionEnd(editable));

        if(max < min) {
            return;
        }



        if (active == true)
        {
            // Only the end is refreshed; start keeps the value stored on the click, so the range
            // grows as the user types.
            selection.end = Math.max(Selection.getSelectionStart(editable), Selection.getSelectionEnd(editable));

            // Example: text "a\n\n" with the caret at 3. charAt(2) and charAt(1) are both
            // newlines, so the mode ends, the span at the caret is dropped, and delete(1, 2)
            // leaves "a\n". At least three characters must precede the caret.
            if (max > 2 && editable.charAt(max - 1) == '\n' && (editable.charAt(max - 2) == '\n' || String.valueOf(editable.charAt(max -2)).equals("\u200B")) ) {
                active = false;
                setHighlight(view, false);

                Object[] spansAtLine = getSpansInRange(editable, max, max);
                Object spanToRemove = spansAtLine.length > 0 ? spansAtLine[0] : null;

                if (spanToRemove != null) {
                    editable.removeSpan(spanToRemove);
                }
                editable.delete(max - 2, max - 1);
                return;
            }
            else if((max > 0  && editable.charAt(max - 1) == '\n'))
            {
                // A single newline detaches the span found over the stored range, appends a
                // zero-width space and sets the span again at its old bounds.
                Object[] spansAtLine = getSpansInRange(editable, selection.start, selection.end);
                Object spanToRemove = spansAtLine.length > 0 ? spansAtLine[0] : null;

                if(spanToRemove != null)
                {
                    int start = editable.getSpanStart(spanToRemove);
                    int end = editable.getSpanEnd(spanToRemove);

                    editable.removeSpan(spanToRemove);

                    selection.start = min;
                    selection.end = max;

                    // The append sits between setIgnoreTextChnages(false) and
                    // setIgnoreTextChnages(true), so the editor is left in the true state
                    // afterwards.
                    editor.setIgnoreTextChnages(false);
                    editable.append("\u200B");
                    editor.setIgnoreTextChnages(true);
                    editable.setSpan(spanToRemove, start, end, getSpanFlags());
                }
            }
            else
            {
                // For other typing, a missing span is created over the stored range, and an
                // existing one is re-set to cover selection.start..selection.end.
                Object[] spans = getSpansInRange(editable, selection.start, selection.end);

                Object span = spans.length > 0 ? spans[0] : null;
                boolean text = isSelectionStored();

                if(span == null)
                {
                    if(text)
                        editable.setSpan(createUncheckedSpan("zalterex://checkboxuncheckd"), selection.start, selection.end, getSpanFlags());
                }
                else
                {
                    if(text)
                    {
                        editable.removeSpan(span);
                        editable.setSpan(span, selection.start, selection.end, getSpanFlags());
                    }
                }
            }
        }

    }


}
