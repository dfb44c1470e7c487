/*
 * Italic tool that takes its click and apply behaviour from SpanToolItem through the (editor,
 * view) constructor. It narrows span lookups to italic StyleSpans and makes new spans as
 * ItalicSpan instances.
 */
package app.editor.tools;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.style.StyleSpan;
import android.view.View;

import app.noteeditor.NoteEditor;
import app.span.ItalicSpan;

import java.util.ArrayList;

public class ItalicToolItem extends SpanToolItem
{
    public ItalicToolItem(NoteEditor editor, View view)
    {
        super(editor, view);
        this.tag = "NoteItalicToolItem";
    }


    @Override
    public Object[] getSpansInRange(Editable editable, int start, int end)
    {
        // getSpans returns every overlapping StyleSpan, bold ones included. The loop keeps only
        // those whose style equals Typeface.ITALIC exactly, so a BOLD_ITALIC span is left out.
        Object[] spans = editable.getSpans(start, end, getSpanType());
        ArrayList<Object> spansOfSpecificType = new ArrayList<>();

        if(spans.length > 0)
        {
            for(Object span : spans)
            {
                if(span instanceof StyleSpan)
                {
                    StyleSpan boldSpan = (StyleSpan)span;
                    if(boldSpan.getStyle() == Typeface.ITALIC)
                        spansOfSpecificType.add(boldSpan);
                }
            }
        }

        return spansOfSpecificType.toArray();
    }


    @Override
    public Class getSpanType()
    {
        return StyleSpan.class;
    }


    @Override
    public Object createSpan()
    {
        return new ItalicSpan();
    }
}
