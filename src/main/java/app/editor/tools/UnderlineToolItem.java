/*
 * Underline tool that inherits its behaviour from SpanToolItem. Lookups use the platform
 * UnderlineSpan class, while new ranges get UnderlinedSpan instances.
 */
package app.editor.tools;

import android.text.style.UnderlineSpan;
import android.view.View;

import app.noteeditor.NoteEditor;
import app.span.UnderlinedSpan;

public class UnderlineToolItem extends SpanToolItem
{
    public UnderlineToolItem(NoteEditor editor, View view)
    {
        super(editor, view);
        this.tag = "NoteUnderlineToolItem";
    }


    @Override
    public Class getSpanType()
    {
        return UnderlineSpan.class;
    }


    @Override
    public Object createSpan()
    {
        return new UnderlinedSpan();
    }
}
