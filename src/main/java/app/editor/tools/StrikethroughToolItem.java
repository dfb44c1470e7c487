/*
 * Strikethrough tool that inherits all its behaviour from SpanToolItem, supplying
 * StrikethroughSpan as the lookup class and fresh StrikethroughSpan instances for new ranges.
 */
package app.editor.tools;

import android.text.style.StrikethroughSpan;
import android.view.View;

import app.noteeditor.NoteEditor;

public class StrikethroughToolItem extends SpanToolItem
{
    public StrikethroughToolItem(NoteEditor editor, View view)
    {
        super(editor, view);
        this.tag = "StrikethroughToolItem";
    }


    @Override
    public Class getSpanType()
    {
        return StrikethroughSpan.class;
    }


    @Override
    public Object createSpan()
    {
        return new StrikethroughSpan();
    }
}
