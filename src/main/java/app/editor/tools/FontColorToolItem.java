/*
 * Colour tool for the editor. A click on a selection that already holds a colour span cuts that
 * span out of the selection. Any other click while inactive switches the tool on, stores the
 * selection and opens a colour grid. Picking a colour stores the hex value and calls applySpan. A
 * click while active switches off and calls applySpan once more. createSpan parses colorValue each
 * time, so every new span takes the most recently picked colour.
 */
package app.editor.tools;

import android.graphics.Color;
import android.text.Editable;
import android.text.Selection;
import android.view.View;

import app.noteeditor.NoteEditor;
import app.span.TextColorSpan;
import app.ui.ColorGridPopup;

import com.zalterex.notepad.R;

public class FontColorToolItem extends SpanToolItem
{
    /**
     * Hex string read by Color.parseColor in createSpan; it keeps the last choice across clicks.
     */
    private String colorValue = "#000000";


    public FontColorToolItem(NoteEditor editor, View view)
    {
        super();

        this.editor = editor;
        this.view = view;
        this.setHighlight(view, active);

        this.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                if(active == false)
                {
                    Editable editable = editor.getEditableText();
                    int start = Selection.getSelectionStart(editor.getText());
                    int end = Selection.getSelectionEnd(editor.getText());

                    // Example: a span on 0..20 and a selection on 5..10 give a fresh span in the
                    // current colorValue on 0..5. The old span object moves to 10..20, and 5..10
                    // is left with neither.
                    if(start !=  end )
                    {
                        Object[] spansInRange = getSpansInRange(editable, start, end);

                        if(spansInRange.length > 0)
                        {

                            Object existingSpan = spansInRange[0];
                            int existingSpanStart = editable.getSpanStart(existingSpan);
                            int existingSpanEnd = editable.getSpanEnd(existingSpan);

                            editable.removeSpan(existingSpan);

                            if(existingSpanStart < start) {
                                editable.setSpan(createSpan(), existingSpanStart, start, getSpanFlags());
                            }

                            if(existingSpanEnd > end) {
                                editable.setSpan(existingSpan, end, existingSpanEnd, getSpanFlags());
                            }

                            active = false;
                            setHighlight(view, active);

                            return;
                        }
                    }

                    // This branch needs active to be false, so the toggle always switches the tool
                    // on here.
                    active = !active;
                    setHighlight(view, active);
                    editor.setDirty(true);

                    if (active == true)
                    {
                        selection.start = Selection.getSelectionStart(editor.getText());
                        selection.end = Selection.getSelectionEnd(editor.getText());
                    }

                    // A new popup is built on every click; the chosen colour is applied while
                    // active is still true.
                    ColorGridPopup colorsPopup = new ColorGridPopup(view.getContext(), new ColorGridPopup.OnColorChosenListener() {
                        @Override
                        public void onColorSelected(String value) {
                            colorValue = value;
                            reapplySpan();
                        }
                    });

                    String[] colors = view.getContext().getResources().getStringArray(R.array.font_color_choices);
                    colorsPopup.setColors(colors);
                    colorsPopup.showAtAnchor(v);
                }
                else
                {
                    active = false;
                    setHighlight(view, active);
                    // The final applySpan runs with active already false.
                    applySpan(editor.getEditableText());
                }

            }
        });
    }



    private void reapplySpan()
    {
        applySpan(editor.getEditableText());
    }


    @Override
    public Class getSpanType()
    {
        return TextColorSpan.class;
    }


    @Override
    public Object createSpan()
    {
        return new TextColorSpan(Color.parseColor(colorValue));
    }
}
